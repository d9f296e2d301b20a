package com.daltator.wififree.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentValues;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.daltator.wififree.R;
import com.daltator.wififree.stubs.Backend;
import com.daltator.wififree.stubs.StandInServers;
import com.daltator.wififree.utils.DaltatorPreferencesManager;

/** The rules the messages jobs rest on: the store's upsert and queries, the JSON model, the replay. */
@RunWith(RobolectricTestRunner.class)
public class MessagesRulesTest {

	private Application app;
	private MessagesDBHelper db;
	private Backend backend;

	@Before
	public void device() throws Exception {
		app = MessagesDevice.fresh();
		db = MessagesDBHelper.getInstance(app);
		backend = StandInServers.start();
	}

	@After
	public void forgetStore() throws Exception {
		MessagesDevice.forget();
	}

	@Test
	public void storeUpsertsByTokenAndKeepsUnreadAndCouponsApart() {
		// a new store holds two unread notifications and the default coupon
		assertEquals(2, db.getAllMessages().size());
		assertEquals(2, db.getAllUnopenedMessages().size());
		assertEquals(1, db.getAllCoupons().size());

		db.insert(message("Old", 100, "S", Message.TYPE_NOTIFICATION));
		db.insert(message("New", 100, "r", Message.TYPE_NOTIFICATION));
		assertEquals(3, db.getAllMessages().size());
		assertEquals("New", find(db.getAllMessages(), 100).title);
		assertEquals(2, db.getAllUnopenedMessages().size());

		db.insert(message("Gone", 200, Message.STATE_DELETED, "COUPON"));
		db.insert(message("Kept", 201, "s", Message.TYPE_COUPON));
		db.insert(message("Unread", 101, "s", Message.TYPE_NOTIFICATION));
		assertEquals(3, db.getAllCoupons().size());
		assertEquals(Message.STATE_DELETED, find(db.getAllCoupons(), 200).getStatus());
		assertEquals(4, db.getAllMessages().size());
		assertEquals(3, db.getAllUnopenedMessages().size());

		db.update(message("Nobody", 300, "S", Message.TYPE_NOTIFICATION));
		assertNull(find(db.getAllMessages(), 300));
	}

	@Test
	public void messageFromJsonNeedsEveryKey() throws Exception {
		JSONObject o = new JSONObject().put("title", "T").put("idNotificationToken", 7).put("status", "S")
				.put("notificationType", "coupon").put("createdAt", 1000).put("lastUpdate", 2000)
				.put("description", "<b>D</b>").put("imageURL", "i").put("iconURL", "c");
		Message m = Message.fromJSONObject(o);
		assertEquals(7, m.idNotificationToken);
		assertEquals(2000, m.lastUpdate);
		assertEquals("c", m.iconURL);

		o.remove("iconURL");
		assertNull(Message.fromJSONObject(o));
		o.put("iconURL", "c").put("createdAt", "yesterday");
		assertNull(Message.fromJSONObject(o));
	}

	@Test
	public void queuedUpdatesReplayInOrderAndAFailureStopsTheDownload() throws Exception {
		db.insertUpdateRequest(22, Message.STATE_READ);
		assertEquals(app.getString(R.string.messagesURL) + app.getString(R.string.URL_POST_NOTIF_UPDATE)
				+ "?id_not_token=22&status=R", db.getAllUpdateRequests().get(0).request);
		ContentValues unreachable = new ContentValues();
		unreachable.put(MessagesUpdateRequest.REQUEST, "http://127.0.0.1:9/messages/notifications/update?id_not_token=14&status=R");
		db.getWritableDatabase().insert("updates", null, unreachable);
		db.insertUpdateRequest(14, Message.STATE_DELETED);

		assertEquals(-1, download());
		assertEquals("R", backend.getMessageStatus(22));
		assertEquals("S", backend.getMessageStatus(14));
		ArrayList<MessagesUpdateRequest> left = db.getAllUpdateRequests();
		assertEquals(2, left.size());
		assertNull("nothing fetched", find(db.getAllMessages(), 35));
		assertEquals("", DaltatorPreferencesManager.getStringValue("lastRequest"));

		db.deleteUpdateRequest(left.get(0).id);
		// 22 read, coupon 31 and 35 new; 14 comes deleted and is not stored
		assertEquals(3, download());
		assertEquals("D", backend.getMessageStatus(14));
		assertEquals(0, db.getAllUpdateRequests().size());
		assertEquals("R", find(db.getAllMessages(), 22).getStatus());
		assertEquals("S", find(db.getAllMessages(), 14).getStatus());
		assertEquals(19, DaltatorPreferencesManager.getStringValue("lastRequest").length());
	}

	@Test
	public void aChangeWhileAFetchRunsComesWithTheNextFetch() throws Exception {
		MessagesGetterTask task = new MessagesGetterTask(false, app, new MessagesGetterTask.MensajesUpdateCallback() {
			public void updateMessages(int numMessagesAdded) {
			}
		}, MessagesDevice.UUID);
		task.execute(app.getString(R.string.messagesURL) + app.getString(R.string.URL_GET_NOTIFICATIONS));
		task.get(); // fetched and stored; the date is saved on the main thread
		MessagesDevice.serverStatus(35, Message.STATE_READ);
		long second = System.currentTimeMillis() / 1000;
		while (System.currentTimeMillis() / 1000 == second) {
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		assertEquals(1, download());
		assertEquals("R", find(db.getAllMessages(), 35).getStatus());
	}

	private int download() throws Exception {
		final int[] result = { Integer.MIN_VALUE };
		new MessagesGetterTask(false, app, new MessagesGetterTask.MensajesUpdateCallback() {
			public void updateMessages(int numMessagesAdded) {
				result[0] = numMessagesAdded;
			}
		}, MessagesDevice.UUID).execute(app.getString(R.string.messagesURL) + app.getString(R.string.URL_GET_NOTIFICATIONS));
		MessagesDevice.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return result[0] != Integer.MIN_VALUE;
			}
		});
		return result[0];
	}

	private static Message message(String title, long token, String status, String type) {
		return new Message(title, token, status, type, 1000, 2000, "d", "", "");
	}

	private static Message find(ArrayList<Message> list, long token) {
		for (Message m : list) {
			if (m.idNotificationToken == token) {
				return m;
			}
		}
		return null;
	}
}
