/*
 * Lists messages stored in the local database and keeps them updated from the server.
 * onActivityCreated fills an adapter from the database, wires the edit, done, read, trash and
 * refresh buttons, and starts a MessagesGetterTask when enough minutes have passed since the saved
 * last request. The task reports back through updateMessages, which reloads the whole list from
 * the database. A row click lets the adapter record it, pushes the unread count to the hosting
 * activity, and outside edit mode opens the detail either through the MessagesInterface set by
 * setMainMessageFragment or by replacing content with homeController.
 */
package com.daltator.wififree.messages;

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

import com.daltator.wififree.R;
import com.daltator.wififree.home.HomeFragment;
import com.daltator.wififree.utils.DaltatorPreferencesManager;
import com.daltator.wififree.utils.DaltatorUtils;
import com.daltator.wififree.utils.Ln;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MessagesListFragment extends HomeFragment implements MessagesGetterTask.MensajesUpdateCallback {

	private ArrayList<HashMap<String, String>> data;
	ListView listview;
	MessagesAdapter adapter;
	/**
	 * Static, so it is shared by all instances; getDBHelper fills it on first use.
	 */
	private static MessagesDBHelper dbhelper;
	View v;

	/**
	 * Set by the parent fragment; while null, row clicks open the detail through homeController
	 * instead.
	 */
	MessagesInterface msgInterface;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public interface OnMessageSelectedListener {
		public void onMessageClicked(Message message);
	}
	private OnMessageSelectedListener listener = null;

	public void setMessageListener(OnMessageSelectedListener onMessageListener) {
		listener = onMessageListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Kept so the button handlers wired in onActivityCreated can toggle the bars inside this
		// layout.
		v = inflater.inflate(R.layout.mensajes_list_fragment, container, false);
		// Must be assigned here because onActivityCreated calls refreshListFromDB, which sets the
		// adapter on it.
		listview = (ListView) v.findViewById(R.id.listView1);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The base URL and the notifications path come from two string resources; the task appends
		// the uuid and lastupdate query parameters.
		final String url = getActivity().getString(R.string.messagesURL) + getActivity().getString(R.string.URL_GET_NOTIFICATIONS);

		// Stored messages are shown straight away, before any network fetch finishes.
		refreshListFromDB();

		// Botón para editar (tachar como leídos, borrado, etc)
		v.findViewById(R.id.buttonEdit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adapter != null) {
					// Edit mode swaps the Edit/Refresh bar for the Done/Read/Trash bar; nothing
					// changes when no adapter exists.
					adapter.setInEditMode(true);
					MessagesListFragment.this.v.findViewById(R.id.RelativeLayoutEditRefresh).setVisibility(View.GONE);
					MessagesListFragment.this.v.findViewById(R.id.RelativeLayoutDoneReadTrash).setVisibility(View.VISIBLE);
				}
			}
		});

		// Botón cancelar en el modo edición (salir de este)
		v.findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adapter != null) {
					adapter.setInEditMode(false);
				}

				// Leaving edit mode restores the Edit/Refresh bar even when there is no adapter.
				MessagesListFragment.this.v.findViewById(R.id.RelativeLayoutEditRefresh).setVisibility(View.VISIBLE);
				MessagesListFragment.this.v.findViewById(R.id.RelativeLayoutDoneReadTrash).setVisibility(View.GONE);
			}
		});

		v.findViewById(R.id.buttonRead).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adapter != null) {
					// The unread count is pushed to the activity right after, so its display
					// matches the adapter.
					adapter.markAllAsRead();
					refreshUnreadMessages();
				}
			}
		});

		v.findViewById(R.id.buttonTrash).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adapter != null) {
					adapter.markAllAsDeleted();
					refreshUnreadMessages();
				}
			}
		});

		// Botón para, manualmente, refrescar (pedir los mensajes nuevos al servidor)
		v.findViewById(R.id.buttonRefresh).setOnClickListener(new View.OnClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) {
				final String url = getActivity().getString(R.string.messagesURL) + getActivity().getString(R.string.URL_GET_NOTIFICATIONS);
				// From API 11, execute() runs tasks one after another on a single background
				// thread; the thread-pool executor lets a manual refresh run alongside other
				// tasks.
				if (Build.VERSION.SDK_INT >= 11)
					new MessagesGetterTask(true, getActivity(), MessagesListFragment.this, DaltatorPreferencesManager.getStringValue( "DEVICE_UDID")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
				else
					new MessagesGetterTask(true, getActivity(), MessagesListFragment.this, DaltatorPreferencesManager.getStringValue( "DEVICE_UDID")).execute(url);
			}
		});

		// Si ha pasado el tiempo de refresco, pedimos los mensajes nuevos al servidor
		if (itIsTimeToRefresh()) {
			// Passing this as the callback means updateMessages reloads the list when the fetch
			// ends; notify true shows progress toasts.
			new MessagesGetterTask(true, getActivity(), this, DaltatorPreferencesManager.getStringValue( "DEVICE_UDID")).execute(url);
		}

	}

	/**
	 * Lazily created on first call and reused afterwards by all instances.
	 */
	public static MessagesDBHelper getDBHelper(Context context) {
		if (dbhelper == null)
			dbhelper = MessagesDBHelper.getInstance(context);

		return dbhelper;
	}

	private void refreshListFromDB() {
		ArrayList<Message> mensajeList = getDBHelper(getActivity()).getAllMessages();
		recreateAdapter(mensajeList);
	}

	/**
	 * Si existen cambios en la lista de mensajes, tenemos que actualizar nuestro adaptador
	 *
	 * @param mensajeList Nueva lista de mensajes
	 */
	private void recreateAdapter(ArrayList<Message> mensajeList) {
		// The adapter may come back null, so every handler checks for it; refreshUnreadMessages
		// does its own check.
		adapter = MessagesAdapter.getInstance(getActivity(), mensajeList);
		refreshUnreadMessages();

		if (adapter != null) {
			listview.setAdapter(adapter);

			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
					// The adapter records the click first, so the unread count pushed next already
					// reflects it.
					adapter.userClick(position);
					refreshUnreadMessages();

					if (!adapter.isInEditMode()) {

						if (msgInterface != null){
							// The position indexes the adapter's own message list, the same list
							// the row was drawn from.
							msgInterface.showDetailMessage(adapter.getMensajeList().get(position));
						}

						else {
			                // Fallback when no parent MessagesInterface was set: a fresh detail
			                // fragment replaces the main content.
			                MessagesDetailFragment mensajesDetail = new MessagesDetailFragment();
							mensajesDetail.setMessage(adapter.getMensajeList().get(position));

							homeController.replaceContent(mensajesDetail, false, "messageDetail");
						}
					}
				}
			});
		}
	}

	public void setMainMessageFragment(MessagesInterface controller) {
		this.msgInterface = controller;
	}

	/**
	 * The hosting activity must implement MessageController, or this cast throws
	 * ClassCastException.
	 */
	private void refreshUnreadMessages() {
		if (adapter != null) {
			((MessageController) getActivity()).refreshUnreadMessages(adapter.getUnreadMessages());
		}
	}

	// recibimos el numero de mensajes recibidos desde la última petición
	@Override
	public void updateMessages(int numMessagesAdded) {
		// The count is ignored, so the list is reloaded from the database even after a negative
		// error result.
		refreshListFromDB();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Determina si es tiempo de refrescar la lista de mensajes
	 *
	 * @return true si han pasado al menos MINUTES_TO_REFRESH minutos desde la última petición
	 */
	@SuppressLint("SimpleDateFormat")
	private boolean itIsTimeToRefresh() {
		// Reads the same "lastRequest" preference that MessagesFragment saves; the default early
		// date makes a first run refresh. If the stored text fails to parse, lastRequest stays at
		// the current time, so the difference is about zero and no refresh happens unless
		// MINUTES_TO_REFRESH is zero or less. Example: if minutesDiff returns 20 and
		// MINUTES_TO_REFRESH is 15, then 20 >= 15 and a refresh starts.
		boolean refresh = false;

		// Buscamos el tiempo que transcurre desde el último refresco
		String lastRequestStr = DaltatorPreferencesManager.getStringValue("lastRequest" , "1970-01-01 10:00:00");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date lastRequest = new Date();
		try {
			lastRequest = sdf.parse(lastRequestStr);
		} catch (ParseException e) {
			Ln.e(e, "Error parsing the last request string.");
		}

		// Aplicamos diferencia de tiempo en minutos entre las dos fechas
		int diffInMinutes = DaltatorUtils.minutesDiff(lastRequest, new Date());

		// Si hubo más de MINUTES_TO_REFRESH minutos desde el último refresco, refrescamos de nuevo
		if (diffInMinutes >= getResources().getInteger(R.integer.MINUTES_TO_REFRESH)) {
			refresh = true;
		}
		return refresh;
	}
}
