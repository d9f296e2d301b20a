/*
 * Shows the user's coupons from the local messages database and opens a detail view when one is
 * tapped. onViewCreated starts a MessagesGetterTask on the notifications URL. The task calls back
 * updateMessages, which reloads the list from the database and hides the progress bar. The refresh
 * button repeats that fetch, and each reload reuses the same WalletListAdapter by replacing its
 * content.
 */
package com.daltator.wififree.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.daltator.wififree.R;
import com.daltator.wififree.messages.Message;
import com.daltator.wififree.messages.MessagesDBHelper;
import com.daltator.wififree.messages.MessagesGetterTask;
import com.daltator.wififree.messages.WalletListAdapter;
import com.daltator.wififree.utils.DaltatorPreferencesManager;

import java.util.ArrayList;
import java.util.List;

public class PassWallet extends HomeFragment implements MessagesGetterTask.MensajesUpdateCallback {

	private RelativeLayout couponDetailLayout;
	private ListView couponsListView;
	private ProgressBar progressBar;
	/**
	 * Static, so the helper obtained from MessagesDBHelper.getInstance is shared by every
	 * PassWallet instance once the first one asks for it.
	 */
	private static MessagesDBHelper dbhelper;
	private List<Message> couponsList;
	private WalletListAdapter couponsAdapter;
	private CouponDetailFragment couponDetailFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.pass_wallet, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		couponDetailLayout = (RelativeLayout) view.findViewById(R.id.couponDetail);
		couponsListView = (ListView) view.findViewById(R.id.couponsList);
		couponsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int clickedIndex, long id) {
				couponDetailFragment = new CouponDetailFragment();
				couponDetailFragment.setHomeController(homeController);

				// clickedIndex indexes couponsList, the filtered list the adapter was last given,
				// so rows and data line up.
				couponDetailFragment.setData(couponsList.get(clickedIndex));
				// A layout without the couponDetail container swaps the whole content for the
				// detail. A layout with it puts the detail in that container and sets its
				// background colour.
				if (couponDetailLayout == null) {
					homeController.replaceContent(couponDetailFragment, true, "couponDetail");
				} else {
					homeController.replaceFragment(R.id.couponDetail, couponDetailFragment, true, "couponDetail");
					couponDetailFragment.setBackgroundColor(getResources().getColor(R.color.coupon_detail_tablet_background));
				}
			}
		});

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

		refreshCouponList();

		view.findViewById(R.id.buttonRefresh).setOnClickListener(new View.OnClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onClick(View view) {
				refreshCouponList();
			}
		});
	}

	private MessagesDBHelper getDBHelper(Context context) {
        if (dbhelper == null) {
            dbhelper = MessagesDBHelper.getInstance(context);
        }
        return dbhelper;
    }

	private void refreshListFromDB(){
		ArrayList<Message> dbMensajeList = getDBHelper(getActivity()).getAllCoupons();
		// A fresh list on each reload, so coupons gone from the database also drop out of the
		// list.
		couponsList = new ArrayList<Message>();
		for (Message msg : dbMensajeList) {
			// Coupons with status "D" are left out of the list
			if (!msg.getStatus().equalsIgnoreCase("D"))
				couponsList.add(msg);
		}
		recreateAdapter(couponsList);
	}

	private void recreateAdapter(List<Message> couponsList){
		// The adapter is created once and afterwards only has its content swapped; setAdapter is
		// still called every time.
		if(couponsAdapter==null){
			this.couponsAdapter = new WalletListAdapter(getActivity(), couponsList);
		}else{
			couponsAdapter.setContent(couponsList);
		}
		this.couponsListView.setAdapter(couponsAdapter);
	}

	@Override
	public void updateMessages(int number) {
		refreshListFromDB();
        refreshFinished();
	}

	@SuppressLint("NewApi")
	private void refreshCouponList(){
		// The request URL is the messages base string followed by the notifications path, both
		// taken from resources.
		String messagesUrl = getActivity().getString(R.string.messagesURL) + getActivity().getString(R.string.URL_GET_NOTIFICATIONS);
		// From Honeycomb on, the task runs on the thread pool executor so it does not wait behind
		// other AsyncTasks on the serial default; older versions use execute.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			new MessagesGetterTask(true, getActivity(), this, DaltatorPreferencesManager.getStringValue("DEVICE_UDID")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, messagesUrl);
		}else{
			new MessagesGetterTask(true, getActivity(), this, DaltatorPreferencesManager.getStringValue("DEVICE_UDID")).execute(messagesUrl);
		}
	}

    private void refreshFinished(){
        progressBar.setVisibility(View.GONE);
    }
}
