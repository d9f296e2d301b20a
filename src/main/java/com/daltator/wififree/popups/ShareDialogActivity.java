/*
 * Shows a custom dialog listing the apps that can receive a plain-text send intent, sorted by
 * label ignoring case, and passes the text from the launching intent's EXTRA_TEXT to whichever
 * entry is tapped. onCreate fills packageManager and resolveInfoList once. The inner adapter and
 * the item click handler both index that same sorted list, so a row's position maps directly to
 * its app. The cancel button closes the activity.
 */
package com.daltator.wififree.popups;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daltator.wififree.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShareDialogActivity extends FragmentActivity	implements AdapterView.OnItemClickListener, View.OnClickListener 
{
	/**
	 * Text taken from the launching intent; it may be null if no extra was given and is forwarded
	 * unchanged.
	 */
	private String shareText;
	private PackageManager packageManager;
	private List<ResolveInfo> resolveInfoList;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_dialog);

		shareText = getIntent().getStringExtra(Intent.EXTRA_TEXT);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);

		packageManager = getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities that accept the default category, as an
		// implicit startActivity would.
		resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		// Sorting once here keeps the row order and onItemClick positions aligned; labels are
		// reloaded on every comparison.
		Collections.sort(resolveInfoList, new Comparator<ResolveInfo>()
		{
			public int compare(ResolveInfo ri1, ResolveInfo ri2)
			{
				return ri1.loadLabel(packageManager).toString().compareToIgnoreCase(ri2.loadLabel(packageManager).toString());
			}
		});

		ListView listView = new ListView(this);
		listView.setCacheColorHint(Color.WHITE);
		listView.setOnItemClickListener(this);
		listView.setAdapter(new ShareAdapter());

		((LinearLayout) findViewById(R.id.dialogContent)).addView(listView);
		((TextView) findViewById(R.id.dialogTitle)).setText(getResources().getString(R.string.share));
		findViewById(R.id.dialogTitleLayout).setVisibility(View.VISIBLE);

		Button cancelbutton = (Button) findViewById(R.id.dialogNegativeButton);
		cancelbutton.setOnClickListener(this);
		cancelbutton.setText(android.R.string.cancel);
		cancelbutton.setVisibility(View.VISIBLE);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// The position indexes the same sorted list the adapter displays, so it names the tapped
		// app.
		ActivityInfo activityInfo = resolveInfoList.get(position).activityInfo;

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		// Setting the explicit class sends the intent straight to the chosen activity rather than
		// through the system chooser.
		intent.setClassName(activityInfo.packageName, activityInfo.name);
		startActivity(intent);
	}

	public void onClick(View v) 
	{
		// Only the cancel button registers this listener.
		finish();
	}

	private class ShareAdapter extends BaseAdapter 
	{
		public int getCount() 
		{
			return resolveInfoList.size();
		}

		public Object getItem(int position) 
		{
			return resolveInfoList.get(position);
		}

		public long getItemId(int position) 
		{
			// The list position doubles as the id, since entries have no other key.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A recycled row is reused when one is given; a new row is inflated only otherwise.
			if (convertView == null) 
				convertView = View.inflate(ShareDialogActivity.this, R.layout.share_dialog_row, null);

			ResolveInfo resolveInfo = resolveInfoList.get(position);
			TextView textView = (TextView) convertView.findViewById(android.R.id.text1);

			textView.setText(resolveInfo.loadLabel(packageManager));
			textView.setCompoundDrawablesWithIntrinsicBounds(resolveInfo.loadIcon(packageManager), null, null, null);

			return convertView;
		}
	}
}
