/*
 * Stands in for the captive portal of a DALTATOR Wi-Fi hotspot: a WISPr 1.0 smart-client gateway on
 * 127.0.0.1:80, reached through the probe http://clients3.google.com/generate_204 (the JVM's
 * jdk.net.hosts.file maps that host here). Until a login the probe is redirected to the portal page
 * that carries the gateway's Redirect message; a POST of UserName/Password to its LoginURL for an
 * account of the Backend opens a session (ResponseCode 50, with a LogoffURL), after which the probe
 * answers 204; the LogoffURL closes it. The hotspot's NAS and place are in stubs/data/portal.properties.
 */
package com.daltator.wififree.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class CaptivePortal {

	public static final int MSG_INITIAL = 100;
	public static final int MSG_AUTH_NOTIFICATION = 120;
	public static final int MSG_LOGOFF_NOTIFICATION = 130;
	public static final int CODE_NO_ERROR = 0;
	public static final int CODE_LOGIN_SUCCEEDED = 50;
	public static final int CODE_LOGIN_FAILED = 100;
	public static final int CODE_LOGOFF_SUCCEEDED = 150;

	private final Backend backend;
	private final Properties hotspot = new Properties();
	/** Client address -> logged-in user; shared across class loaders (see StandInServers). */
	private final Map<String, String> sessions;

	@SuppressWarnings("unchecked")
	CaptivePortal(Backend backend, File dataDir, Map<String, Object> state) {
		this.backend = backend;
		try {
			InputStream in = new FileInputStream(new File(dataDir, "portal.properties"));
			try {
				hotspot.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read portal.properties", e);
		}
		synchronized (state) {
			if (!state.containsKey("portalSessions")) {
				state.put("portalSessions", new ConcurrentHashMap<String, String>());
			}
		}
		sessions = (Map<String, String>) state.get("portalSessions");
	}

	public String getNasName() {
		return hotspot.getProperty("nas");
	}

	/** The user logged in from this machine, or null before a login and after a logoff. */
	public String getLoggedInUser() {
		return sessions.get(StandInServers.HOST);
	}

	/** Ends every session, as a gateway restart would. */
	public void reset() {
		sessions.clear();
	}

	void listen(String host, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 50);
		server.createContext("/", new Backend.Handler() {
			void handle(HttpExchange ex, Map<String, String> p) throws IOException {
				String path = ex.getRequestURI().getPath();
				if (path.equals("/wispr/login")) {
					login(ex, p);
				} else if (path.equals("/wispr/logoff")) {
					logoff(ex);
				} else if (path.equals("/wispr/portal")) {
					portalPage(ex);
				} else {
					probe(ex, path);
				}
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(Backend.daemons()));
		server.start();
	}

	private String base() {
		return "http://" + StandInServers.HOST + (StandInServers.PORTAL_PORT == 80 ? "" : ":" + StandInServers.PORTAL_PORT);
	}

	private static String client(HttpExchange ex) {
		return ex.getRemoteAddress().getAddress().getHostAddress();
	}

	/** Any page asked for through the hotspot: the walled garden sends it to the portal until a login. */
	private void probe(HttpExchange ex, String path) throws IOException {
		if (sessions.containsKey(client(ex))) {
			if (path.equals("/generate_204")) {
				Backend.send(ex, 204, "text/plain", "");
			} else {
				Backend.send(ex, 404, "text/plain", "not found");
			}
			return;
		}
		String portal = base() + "/wispr/portal";
		ex.getResponseHeaders().set("Location", portal);
		Backend.send(ex, 302, "text/html", "<html><head><title>302 Found</title></head><body><a href=\"" + portal
				+ "\">Log in to " + Backend.xml(hotspot.getProperty("locationName")) + "</a></body></html>");
	}

	/** The portal's login page, with the gateway's Redirect message in a comment for smart clients. */
	private void portalPage(HttpExchange ex) throws IOException {
		String name = Backend.xml(hotspot.getProperty("locationName"));
		if (sessions.containsKey(client(ex))) {
			Backend.send(ex, 200, "text/html", "<html><head><title>" + name + "</title></head><body><p>You are connected as "
					+ Backend.xml(sessions.get(client(ex))) + ".</p><a href=\"" + base() + "/wispr/logoff\">Log off</a></body></html>");
			return;
		}
		String location = "isocc=" + hotspot.getProperty("isocc") + ",cc=" + hotspot.getProperty("cc") + ",ac="
				+ hotspot.getProperty("ac") + ",network=DALTATOR,DALTATOR_SmartZone_" + getNasName();
		String wispr = "<WISPAccessGatewayParam xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:noNamespaceSchemaLocation=\"http://www.acmewisp.com/WISPAccessGatewayParam.xsd\">\n"
				+ "<Redirect>\n<AccessProcedure>1.0</AccessProcedure>\n<AccessLocation>" + location + "</AccessLocation>\n"
				+ "<LocationName>" + name + "</LocationName>\n<LoginURL>" + base() + "/wispr/login?nas=" + getNasName()
				+ "</LoginURL>\n<AbortLoginURL>" + base() + "/wispr/portal</AbortLoginURL>\n<MessageType>" + MSG_INITIAL
				+ "</MessageType>\n<ResponseCode>" + CODE_NO_ERROR + "</ResponseCode>\n</Redirect>\n</WISPAccessGatewayParam>";
		Backend.send(ex, 200, "text/html", "<html><head><title>" + name + "</title></head><body>\n<!--\n"
				+ "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + wispr + "\n-->\n"
				+ "<form method=\"post\" action=\"" + base() + "/wispr/login?nas=" + getNasName() + "\">"
				+ "<input name=\"UserName\"><input name=\"Password\" type=\"password\"><input type=\"submit\" name=\"button\" value=\"Login\">"
				+ "</form></body></html>");
	}

	/** POST UserName (user@network) and Password: an AuthenticationReply. */
	private void login(HttpExchange ex, Map<String, String> p) throws IOException {
		String user = Backend.opt(p, "UserName", "");
		boolean ok = ex.getRequestMethod().equals("POST") && backend.checkPassword(user, Backend.opt(p, "Password", ""));
		StringBuilder reply = new StringBuilder("<WISPAccessGatewayParam xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:noNamespaceSchemaLocation=\"http://www.acmewisp.com/WISPAccessGatewayParam.xsd\">\n<AuthenticationReply>\n")
				.append("<MessageType>").append(MSG_AUTH_NOTIFICATION).append("</MessageType>\n<ResponseCode>")
				.append(ok ? CODE_LOGIN_SUCCEEDED : CODE_LOGIN_FAILED).append("</ResponseCode>\n");
		if (ok) {
			sessions.put(client(ex), user);
			reply.append("<LogoffURL>").append(base()).append("/wispr/logoff</LogoffURL>\n");
		} else {
			reply.append("<ReplyMessage>Invalid user name or password</ReplyMessage>\n");
		}
		reply.append("</AuthenticationReply>\n</WISPAccessGatewayParam>");
		Backend.send(ex, 200, "text/html", "<html><head><title>" + (ok ? "Connected" : "Login failed")
				+ "</title></head><body>\n<!--\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + reply + "\n-->\n</body></html>");
	}

	/** Ends this client's session: a LogoffReply. */
	private void logoff(HttpExchange ex) throws IOException {
		sessions.remove(client(ex));
		Backend.send(ex, 200, "text/html", "<html><head><title>Logged off</title></head><body>\n<!--\n"
				+ "<WISPAccessGatewayParam xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:noNamespaceSchemaLocation=\"http://www.acmewisp.com/WISPAccessGatewayParam.xsd\">\n<LogoffReply>\n"
				+ "<MessageType>" + MSG_LOGOFF_NOTIFICATION + "</MessageType>\n<ResponseCode>" + CODE_LOGOFF_SUCCEEDED
				+ "</ResponseCode>\n</LogoffReply>\n</WISPAccessGatewayParam>\n-->\n</body></html>");
	}
}
