/*
 * An activity that lists three map-pin filter rows, each with an icon, a label and a checkbox. The
 * first row is locked on. The other two checkboxes show and save the "filter_ROAMING_enabled" and
 * "filter_OFF_enabled" preferences through DaltatorPreferencesManager. Each change is written when
 * it happens, so closing the screen only has to finish the activity. The roaming row is hidden but
 * stays bound to its preference.
 */
package com.daltator.wififree.popups;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltator.wififree.R;
import com.daltator.wififree.utils.DaltatorPreferencesManager;

public class FiltersActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_filters);

		// The rows share child ids such as filterCheckBox, filter_map_icon and filter_text, so
		// each lookup is scoped to its own row layout.
		LinearLayout filtersList = (LinearLayout) findViewById(R.id.filtersList);
		RelativeLayout daltatorFilter = (RelativeLayout) filtersList
				.findViewById(R.id.points_daltator);
		RelativeLayout freeFilter = (RelativeLayout) filtersList
				.findViewById(R.id.points_roaming);
		RelativeLayout privateDaltatorFilter = (RelativeLayout) filtersList
				.findViewById(R.id.points_off);
		setLayoutData(daltatorFilter, R.drawable.map_pin,
				getString(R.string.filter_daltator));
		setLayoutData(freeFilter, R.drawable.map_pin_daltator_roaming,
				getString(R.string.filter_free));
		setLayoutData(privateDaltatorFilter, R.drawable.map_pin_daltator_off_s,
				getString(R.string.filter_free));

		CheckBox daltatorFilterCheckBox = (CheckBox) daltatorFilter
				.findViewById(R.id.filterCheckBox);
		CheckBox freeFilterCheckBox = (CheckBox) freeFilter
				.findViewById(R.id.filterCheckBox);
		CheckBox privateDaltatorFilterCheckBox = (CheckBox) privateDaltatorFilter
				.findViewById(R.id.filterCheckBox);

		// The Daltator filter is always on and cannot be changed by the user.
		daltatorFilterCheckBox.setEnabled(false);
		daltatorFilterCheckBox.setChecked(true);
		daltatorFilterCheckBox.setButtonDrawable(R.drawable.daltator_checkbox_disabled);

		// The saved value is loaded before the listener is attached, so setting the initial state
		// does not write the preference back.
		freeFilterCheckBox.setChecked(DaltatorPreferencesManager
				.getBooleanValue("filter_ROAMING_enabled"));
		freeFilterCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						DaltatorPreferencesManager.setBooleanValue(
								"filter_ROAMING_enabled", isChecked);
					}
				});
		// Only the row is hidden; its checkbox is still loaded and bound, and the stored value is
		// left as it was.
		freeFilter.setVisibility(View.GONE);

		privateDaltatorFilterCheckBox
				.setChecked(DaltatorPreferencesManager
						.getBooleanValue("filter_OFF_enabled"));
		privateDaltatorFilterCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						DaltatorPreferencesManager.setBooleanValue(
								"filter_OFF_enabled", isChecked);
					}
				});

		// No save step is needed on close, because each checkbox listener has already stored its
		// change.
		ImageView btnCerrarDialog = (ImageView) findViewById(R.id.closeFiltersButton);
		btnCerrarDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Fills the icon and label of one row; the row must contain filter_map_icon and filter_text.
	 */
	private void setLayoutData(RelativeLayout elementLayout, int icon,
			String text) {
		((ImageView) elementLayout.findViewById(R.id.filter_map_icon))
				.setImageResource(icon);
		((TextView) elementLayout.findViewById(R.id.filter_text)).setText(text);
	}

}
