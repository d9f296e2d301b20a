/*
 * Shows one Message in detail. onCreateView only inflates the layout, and onActivityCreated then
 * calls refreshView to fill it from the message set through setMessage. A host can later swap the
 * message with setMessage followed by refreshView, which updates the same inflated view in place.
 * When no message has been set, updateContent only logs and leaves the layout unfilled.
 */
package com.daltator.wififree.messages;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.daltator.wififree.R;
import com.daltator.wififree.home.HomeFragment;
import com.daltator.wififree.utils.Ln;

public class MessagesDetailFragment extends HomeFragment {

	/**
	 * Supplied by setMessage before or after the view exists; while null, updateContent does
	 * nothing but log.
	 */
	private Message message;
	private final static String tag = "MensajesDetailFragment";
	/**
	 * Inflated root that updateContent reads every widget from, so updateContent must not run
	 * before onCreateView has set it.
	 */
	private View view;

	public void setMessage(Message m) {
		this.message = m;
	}

	/**
	 * Callers set a new message first; this only re-renders whatever message is currently stored.
	 */
	public void refreshView() {
		this.updateContent();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Ln.d(tag + ".onAttach(...)");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
			Ln.d(tag + " .onCreateView(...)");
        // Sólo inflamos la vista. El contenido se rellena en onActivityCreated(...) porque en este punto el
        // objeto 'message' puede no haberse seteado todavía
		view = inflater.inflate(R.layout.mensaje_detail_fragment, container,
				false);
		return view;
	}

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

			Ln.d(tag + " .onActivityCreated(...)");

        // Actualizamos la información que vamos a pintar
		refreshView();
	}

	public void updateContent() {
		if (message != null) {
			// Searched in the whole activity rather than this fragment's view, so it can hide a
			// placeholder from a sibling layout; layouts without it give null, hence the check.
			LinearLayout llNoMessages = (LinearLayout) getActivity().findViewById(R.id.linearLayoutNoMessages);
			if (llNoMessages != null)
				llNoMessages.setVisibility(View.GONE);

			// AQuery wraps the inflated view so images can be loaded from URLs into child
			// ImageViews by id.
			AQuery aq = new AQuery(view);

			TextView tvSubject = (TextView) view.findViewById(R.id.textViewTitle);
			tvSubject.setText(message.title);
			TextView tvBody = (TextView) view.findViewById(R.id.textViewDescription);
			// The description is rendered as HTML, and LinkMovementMethod makes its links
			// tappable.
			tvBody.setText(Html.fromHtml(message.description));
			tvBody.setMovementMethod(LinkMovementMethod.getInstance());

			// Imagen del mensaje
			ImageView ivImage = (ImageView) view.findViewById(R.id.imageViewImage);
			// Removing spaces makes a blank or spaces-only URL count as empty; the image is then
			// cleared so a previously shown message's picture does not remain.
			if (message.imageURL.replace(" ", "").equalsIgnoreCase(""))
				ivImage.setImageDrawable(null);
			else
                aq.id(R.id.imageViewImage).image(message.imageURL);

			ImageView ivIcon = (ImageView) this.view.findViewById(R.id.iconView);
			// The icon is only loaded when its URL has a non-space character; nothing is set
			// otherwise.
			if (!message.iconURL.replace(" ", "").equalsIgnoreCase(""))
                aq.id(R.id.iconView).image(message.iconURL);
		} else
				Ln.d(tag + " .updateContent(...), 'Mensaje' object passed is NULL'");
	}
}
