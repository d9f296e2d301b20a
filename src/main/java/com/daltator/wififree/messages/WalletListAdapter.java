/*
 * Backs a list view with Message items. Each row shows the item's title and, when iconURL is
 * non-empty, loads the icon through AQuery. setContent swaps in a new list and tells the view to
 * redraw. The list must not be null, since the count and every lookup read it directly.
 */
package com.daltator.wififree.messages;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.daltator.wififree.R;
import com.daltator.wififree.utils.Ln;

import java.util.List;

public class WalletListAdapter extends BaseAdapter {

	private Context context;
	private List<Message> couponsList;
	
	public WalletListAdapter(Context context, List<Message> couponsList) {
		super();
		
		this.context = context;
		this.couponsList = couponsList;
		
		Ln.d("couponsList SIZE: " + couponsList.size());
	}
	
	public void setContent(List<Message> couponList){
		this.couponsList = couponList;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return couponsList.size();
	}

	@Override
	public Object getItem(int i) {
		return couponsList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return couponsList.get(i).idNotificationToken;
	}

	@Override
	public View getView(int couponIndex, View convertView, ViewGroup parent) {
		
		Message coupon = couponsList.get(couponIndex);
		
		// Inflates a row only when no recycled view is passed in; otherwise the old row's views
		// are overwritten with this item's data.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.coupon_shrinked, null);
		}
		
		AQuery aq = new AQuery(convertView);
		
		TextView titleTextView = (TextView) convertView.findViewById(R.id.couponTitle); 
		ImageView view = (ImageView) convertView.findViewById(R.id.couponIcon);

		titleTextView.setText(coupon.title);
		
		if ((coupon.iconURL != null) && (!coupon.iconURL.equals("")))
			aq.id(R.id.couponIcon).image(coupon.iconURL);
		
		return convertView;
	}
}
