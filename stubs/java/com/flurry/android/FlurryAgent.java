// Stand-in for the Flurry Analytics SDK's FlurryAgent (not served by any registry); records in memory, sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps what the app reports: the sessions it opens and closes and the events it logs, in order.
 */
public final class FlurryAgent {

	/** One logged event: its name and parameters (empty when none were given). */
	public static final class Event {
		public final String name;
		public final Map<String, String> params;

		Event(String name, Map<String, String> params) {
			this.name = name;
			this.params = params;
		}

		@Override
		public String toString() {
			return name + params;
		}
	}

	private static final List<Event> events = new ArrayList<Event>();
	private static String apiKey;
	private static int openSessions;

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String key) {
		apiKey = key;
		openSessions++;
	}

	public static synchronized void onEndSession(Context context) {
		if (openSessions > 0) {
			openSessions--;
		}
	}

	public static void logEvent(String eventId) {
		logEvent(eventId, null);
	}

	public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
		Map<String, String> copy = parameters == null ? new HashMap<String, String>()
				: new HashMap<String, String>(parameters);
		events.add(new Event(eventId, Collections.unmodifiableMap(copy)));
	}

	/** The events logged so far, oldest first. */
	public static synchronized List<Event> getLoggedEvents() {
		return new ArrayList<Event>(events);
	}

	/** The key of the last session started, or null. */
	public static synchronized String getApiKey() {
		return apiKey;
	}

	public static synchronized boolean isSessionActive() {
		return openSessions > 0;
	}

	public static synchronized void clear() {
		events.clear();
		apiKey = null;
		openSessions = 0;
	}
}
