/*
 * Checks, under Robolectric, the app's data rules that need no screen: the database manager's
 * single instance, its sorting, table replacement and listener calls; the upgrade of an older
 * SQLite file; the headers the REST connector sends to a local HTTP server; hotspot equality; and
 * the JSON and Gson parsers on the shipped assets and on broken input. The database and equality
 * tests build their rows with the hotspot helper, and the parser tests read assets through asset.
 * The upgrade test redirects the static DB_PATH and restores it in a finally block, so later tests
 * see the device path again.
 */
package com.daltator.wififree.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.daltator.wififree.AppStart;
import com.daltator.wififree.db.DALTATORDataBase;
import com.daltator.wififree.db.DALTATORDataBaseManager;
import com.daltator.wififree.db.GOWEXDDBBListener;
import com.daltator.wififree.models.Hotspot;
import com.daltator.wififree.models.HotspotOldDaltator;
import com.daltator.wififree.parsers.HotSpotJSONParser;
import com.daltator.wififree.parsers.HotSpotOffJSONParser;
import com.daltator.wififree.request.GSonParser;
import com.daltator.wififree.request.responseModels.HotspotsOldDaltatorFullResponse;
import com.daltator.wififree.request.responseModels.RoamingHotspotsFullResponse;
import com.daltator.wififree.task.WifiHotspotsClusterTask;
import com.daltator.wififree.utils.DefaultRestConnector;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class HotspotRulesTest {

	/**
	 * The Robolectric application, which supplies the database folder and the assets.
	 */
	final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void databaseManagerCountsTablesAndTellsEachListenerOnce() {
		AppStart.device();
		DALTATORDataBaseManager.initialize(app);
		DALTATORDataBaseManager db = DALTATORDataBaseManager.getInstance();
		// A second initialize must keep the first instance, as the assertSame below checks.
		DALTATORDataBaseManager.initialize(app);
		assertSame(db, DALTATORDataBaseManager.getInstance());
		// A one-element array lets the anonymous listener count its calls, since a local int
		// cannot be changed from inside it.
		final int[] told = new int[1];
		GOWEXDDBBListener listener = new GOWEXDDBBListener() {
			public void notifyDefaultHotspotsChanged() {
				told[0]++;
			}
		};
		db.addListener(listener);
		// The same listener is added twice, yet the test expects one call per change, not two.
		db.addListener(listener);

		// Ids 7 and 8 sit at latitudes 40.42 and 40.41, and the manager returns them sorted by
		// latitude, so 8 comes first.
		db.setHotspots(Arrays.asList(hotspot("7", 0, 40.42), hotspot("8", 0, 40.41)));
		assertEquals(2, db.getNumHotspots());
		assertEquals("8", db.getAllHotspots().get(0).getId()); // by latitude
		assertEquals(0, db.getAllHotspots().get(1).getType());
		// setHotspots tells no listener; only the default list does.
		assertEquals(0, told[0]);
		// A second setHotspots replaces the table rather than appending to it: the count drops
		// from 2 to 1.
		db.setHotspots(Arrays.asList(hotspot("9", 0, 40.43)));
		assertEquals(1, db.getNumHotspots());
		assertEquals("9", db.getAllHotspots().get(0).getId());

		// Three type 3 hotspots; the lowest latitude, 40.40, puts 2002 first, giving the key
		// 3-2002.
		db.setDefaultHotspots(Arrays.asList(hotspot("2001", 3, 40.41), hotspot("2002", 3, 40.40), hotspot("2003", 3, 40.44)));
		assertEquals(1, told[0]);
		assertEquals(3, db.getNumDefaultHotspots());
		assertEquals("3-2002", db.getAllDefaultHotspots().get(0).getIdAndType());

		// Given type 2, the hotspot comes back as type 1, so setRoamingHotspots sets the type
		// itself; it tells no listener either, since the count stays at 1.
		db.setRoamingHotspots(Arrays.asList(hotspot("4001", 2, 40.42)));
		assertEquals("1-4001", db.getAllRoamingHotspots().get(0).getIdAndType());
		assertEquals(1, told[0]);
	}

	@Test
	public void anOlderDatabaseFileIsUpgradedInPlaceToFreshTablesThatKeepWhatIsWritten() throws Exception {
		// the file where Android keeps the app's databases, as DB_PATH names it on a device
		File file = app.getDatabasePath("daltator");
		// The databases folder may not exist yet in a fresh sandbox.
		file.getParentFile().mkdirs();
		// DB_PATH is a private static field, so reflection points it at the sandbox folder and
		// keeps the device value for the finally block.
		Field path = DALTATORDataBase.class.getDeclaredField("DB_PATH");
		path.setAccessible(true);
		Object devicePath = path.get(null);
		path.set(null, file.getParent() + "/");
		try {
			// Builds a version 6 file by hand, with an older hotspot table holding one row.
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
			old.execSQL("CREATE TABLE hotspot (id TEXT PRIMARY KEY, ssid TEXT)");
			old.execSQL("INSERT INTO hotspot VALUES ('1', 'an older version')");
			old.setVersion(6);
			old.close();
			// Opening through DALTATORDataBase upgrades the file to version 7, and the write below
			// shows that the roaming_hotspots table is usable.
			DALTATORDataBase db = new DALTATORDataBase(app);
			db.setRoamingHotspots(Arrays.asList(hotspot("4001", 1, 40.42)));
			db.close();
			SQLiteDatabase reopened = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			assertEquals(7, reopened.getVersion());
			// The old row is gone: the upgrade recreates the table empty instead of carrying rows
			// over.
			assertEquals(0, DatabaseUtils.queryNumEntries(reopened, "hotspot"));
			assertEquals(1, DatabaseUtils.queryNumEntries(reopened, "roaming_hotspots"));
			reopened.close();
		} finally {
			path.set(null, devicePath);
		}
	}

	@Test
	public void restConnectorSendsTheCallersHeaders() throws Exception {
		// Port 0 lets the system pick a free port, which getAddress reads back for the URI.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// The handler echoes the Accept and X-Device request headers, so the body shows
				// what the connector sent; an absent header gives null, which prints as "null".
				byte[] body = (ex.getRequestHeaders().getFirst("Accept") + " " + ex.getRequestHeaders().getFirst("X-Device"))
						.getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();
		try {
			URI uri = new URI("http://127.0.0.1:" + server.getAddress().getPort() + "/");
			// performGet sets Accept: application/json itself and passes the caller's extra
			// headers through.
			assertEquals("application/json abc", DefaultRestConnector.performGet(uri,
					new Header[] { new BasicHeader("X-Device", "abc") }).toString("UTF-8"));
			// With no headers given, no X-Device is sent.
			assertEquals("application/json null", DefaultRestConnector.performGet(uri).toString("UTF-8"));
		} finally {
			// stop(0) closes the server at once, even when an assertion failed.
			server.stop(0);
		}
	}

	@Test
	public void hotspotsAreEqualByIdAndTypeOnly() {
		// Same id and type as shown, but a different latitude.
		Hotspot shown = hotspot("42", 1, 40.4);
		Hotspot fresh = hotspot("42", 1, 41.0);
		assertEquals("1-42", shown.getIdAndType());
		// equals and hashCode ignore coordinates, so the two are equal and hash alike.
		assertEquals(shown, fresh);
		assertEquals(shown.hashCode(), fresh.hashCode());
		assertFalse(shown.equals(hotspot("42", 0, 40.4)));
		assertFalse(shown.equals(hotspot("43", 1, 40.4)));
		// equals is false for a non-Hotspot, even a String that matches getIdAndType.
		assertFalse(shown.equals("1-42"));
		List<Hotspot> visible = new ArrayList<Hotspot>(Arrays.asList(hotspot("41", 1, 40.4), shown));
		assertTrue(visible.remove(fresh)); // how the map drops a hotspot that left the view
		assertEquals(1, visible.size());
	}

	@Test
	public void parsersReadTheShippedListsAndRejectBrokenOnes() throws Exception {
		// Parses the shipped default list; its first entry is 2001, of type 3.
		List<Hotspot> defaults = WifiHotspotsClusterTask.parseDefaultDaltatorHotspotsFromString(
				asset("default_hotspots.dat"), app);
		assertEquals(8, defaults.size());
		assertEquals("3-2001", defaults.get(0).getIdAndType());
		assertEquals("Calle de Alcala 45, 28014 Madrid", defaults.get(0).getAddress());
		assertEquals("DALTATOR SmartZone", defaults.get(0).getSsid());
		assertEquals(-3.69616, defaults.get(0).getLongitude(), 1e-9);

		HotSpotJSONParser parser = new HotSpotJSONParser();
		// Keys and strings use unquoted or single-quoted JSON, which org.json accepts.
		parser.parseHotSpots("{response:{numFound:1,docs:[{id:'5',nas_Name:'N',location_Address:'A',SSID:'S',"
				+ "latitude:1.5,longitude:2.5}]}}"); // no country: still a hotspot
		assertEquals(1, parser.getHotSpotsList().size());
		try {
			// The second doc has no SSID, address or name, so parsing throws JSONException.
			parser.parseHotSpots("{response:{numFound:2,docs:[{id:'6',nas_Name:'N',location_Address:'A',SSID:'S',"
					+ "latitude:1,longitude:2},{id:'7',latitude:1,longitude:2}]}}");
			fail("a hotspot without its SSID");
		} catch (JSONException expected) {
			// The list keeps earlier results: one hotspot from the first call plus doc 6, added
			// before doc 7 failed, gives 2.
			assertEquals(2, parser.getHotSpotsList().size());
		}
		// An empty string, an HTML error page and a response without docs must each throw
		// JSONException.
		for (String broken : new String[] { "", "<html>502</html>", "{response:{numFound:0}}" }) {
			try {
				WifiHotspotsClusterTask.parseDefaultDaltatorHotspotsFromString(broken, app);
				fail(broken);
			} catch (JSONException expected) {
			}
		}

		HotSpotOffJSONParser offParser = new HotSpotOffJSONParser();
		// The off-hotspot parser reads its own set of fields, such as coordenadas and daysAgo.
		offParser.parseHotSpots("{response:{numFound:1,docs:[{id:'3002',ssid:'Cafe',active:true,daysAgo:'4',rating:3,"
				+ "coordenadas:'-3.7,40.41',description:'D',hostname:'h',latitude:40.41,longitude:-3.7,roaming:0}]}}");
		assertEquals("3002", offParser.getHotSpotsList().get(0).getId());

		// GSonParser maps the shipped asset onto the response model, and numFound must match the
		// number of docs read.
		HotspotsOldDaltatorFullResponse shipped = (HotspotsOldDaltatorFullResponse) GSonParser
				.getJsonFromContent(asset("hotspots.json"), HotspotsOldDaltatorFullResponse.class);
		HotspotOldDaltator first = shipped.getResponse().getDocs().get(0);
		assertEquals(shipped.getResponse().getNumFound(), shipped.getResponse().getDocs().size());
		assertEquals("Puerta del Sol 1, 28013 Madrid", first.getLocationAddress());
		assertEquals("DALTATOR WiFi Free", first.getSSID());
		RoamingHotspotsFullResponse off = (RoamingHotspotsFullResponse) GSonParser.getJsonFromContent(
				"{\"response\":{\"numFound\":1,\"docs\":[{\"id\":\"3002\",\"ssid\":\"Cafe\",\"latitude\":40.41}]}}",
				RoamingHotspotsFullResponse.class);
		assertEquals("Cafe", off.getResponse().getDocs().get(0).getSsid());
		// Cut-off JSON and a response of the wrong shape both give null instead of throwing.
		assertNull(GSonParser.getJsonFromContent("{\"response\":{\"docs\":[", HotspotsOldDaltatorFullResponse.class));
		assertNull(GSonParser.getJsonFromContent("{\"response\":\"down\"}", RoamingHotspotsFullResponse.class));
	}

	/**
	 * Fixes the longitude at -3.7 and gives every fixture the same SSID, so only id, type and
	 * latitude vary.
	 */
	static Hotspot hotspot(String id, int type, double latitude) {
		Hotspot hotspot = new Hotspot(latitude, -3.7);
		hotspot.setId(id);
		hotspot.setType(type);
		hotspot.setSsid("DALTATOR WiFi Free");
		return hotspot;
	}

	String asset(String name) throws Exception {
		// The \A delimiter matches only at the start of input, so next() returns the whole stream
		// as one token.
		return new Scanner(app.getAssets().open(name), "UTF-8").useDelimiter("\\A").next();
	}
}
