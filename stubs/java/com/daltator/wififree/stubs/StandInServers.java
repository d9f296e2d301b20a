/*
 * Stands in for the outside servers the app talks to, none of which can be reached here: starts the
 * app's backend (Backend, 127.0.0.1:8089) and a hotspot's captive portal (CaptivePortal, 127.0.0.1:80)
 * once per JVM, for the start command and the tests. Data files are read from stubs/data (or the
 * directory named by the system property wififree.stubs.data).
 */
package com.daltator.wififree.stubs;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInServers {

	public static final String HOST = "127.0.0.1";
	public static final int BACKEND_PORT = 8089;
	public static final int PORTAL_PORT = 80;

	/**
	 * Robolectric loads this class once per sandbox class loader, so the servers' mutable state
	 * lives in JDK maps kept in the system properties: every loader's view shares it, and the
	 * sockets are bound only by the first caller.
	 */
	private static final String STATE_KEY = "com.daltator.wififree.stubs.state";

	private static Backend backend;
	private static CaptivePortal portal;

	private StandInServers() {
	}

	/**
	 * Starts both servers if no one in this JVM has yet; safe to call from every test.
	 * @return the backend, whose state the tests may inspect
	 */
	@SuppressWarnings("unchecked")
	public static synchronized Backend start() {
		if (backend == null) {
			Properties props = System.getProperties();
			synchronized (props) {
				Map<String, Object> state = (Map<String, Object>) props.get(STATE_KEY);
				boolean first = state == null;
				if (first) {
					state = new ConcurrentHashMap<String, Object>();
				}
				File dataDir = new File(System.getProperty("wififree.stubs.data", "stubs/data"));
				Backend newBackend = new Backend(dataDir, state);
				CaptivePortal newPortal = new CaptivePortal(newBackend, dataDir, state);
				if (first) {
					try {
						newBackend.listen(HOST, BACKEND_PORT);
					} catch (IOException e) {
						throw new IllegalStateException("backend stand-in cannot listen on " + BACKEND_PORT, e);
					}
					try {
						newPortal.listen(HOST, PORTAL_PORT);
					} catch (IOException e) {
						System.err.println("captive portal stand-in cannot listen on port " + PORTAL_PORT + ": " + e);
					}
					props.put(STATE_KEY, state);
				}
				backend = newBackend;
				portal = newPortal;
			}
		}
		return backend;
	}

	public static CaptivePortal portal() {
		start();
		return portal;
	}
}
