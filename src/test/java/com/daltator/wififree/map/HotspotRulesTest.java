package com.daltator.wififree.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.daltator.wififree.AppStart;
import com.daltator.wififree.db.DALTATORDataBaseManager;
import com.daltator.wififree.db.GOWEXDDBBListener;
import com.daltator.wififree.models.Hotspot;
import com.daltator.wififree.models.HotspotOldDaltator;
import com.daltator.wififree.parsers.HotSpotJSONParser;
import com.daltator.wififree.request.GSonParser;
import com.daltator.wififree.request.responseModels.HotspotsOldDaltatorFullResponse;
import com.daltator.wififree.request.responseModels.RoamingHotspotsFullResponse;
import com.daltator.wififree.task.WifiHotspotsClusterTask;

@RunWith(RobolectricTestRunner.class)
public class HotspotRulesTest {

	final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void databaseManagerCountsTablesAndTellsEachListenerOnce() {
		AppStart.device();
		DALTATORDataBaseManager.initialize(app);
		DALTATORDataBaseManager db = DALTATORDataBaseManager.getInstance();
		DALTATORDataBaseManager.initialize(app);
		assertSame(db, DALTATORDataBaseManager.getInstance());
		final int[] told = new int[1];
		GOWEXDDBBListener listener = new GOWEXDDBBListener() {
			public void notifyDefaultHotspotsChanged() {
				told[0]++;
			}
		};
		db.addListener(listener);
		db.addListener(listener);

		db.setHotspots(Arrays.asList(hotspot("7", 0, 40.42), hotspot("8", 0, 40.41)));
		assertEquals(2, db.getNumHotspots());
		assertEquals("8", db.getAllHotspots().get(0).getId()); // by latitude
		assertEquals(0, db.getAllHotspots().get(1).getType());
		assertEquals(0, told[0]);
		db.setHotspots(Arrays.asList(hotspot("9", 0, 40.43)));
		assertEquals(1, db.getNumHotspots());
		assertEquals("9", db.getAllHotspots().get(0).getId());

		db.setDefaultHotspots(Arrays.asList(hotspot("2001", 3, 40.41), hotspot("2002", 3, 40.40), hotspot("2003", 3, 40.44)));
		assertEquals(1, told[0]);
		assertEquals(3, db.getNumDefaultHotspots());
		assertEquals("3-2002", db.getAllDefaultHotspots().get(0).getIdAndType());

		db.setRoamingHotspots(Arrays.asList(hotspot("4001", 2, 40.42)));
		assertEquals("1-4001", db.getAllRoamingHotspots().get(0).getIdAndType());
		assertEquals(1, told[0]);
	}

	@Test
	public void hotspotsAreEqualByIdAndTypeOnly() {
		Hotspot shown = hotspot("42", 1, 40.4);
		Hotspot fresh = hotspot("42", 1, 41.0);
		assertEquals("1-42", shown.getIdAndType());
		assertEquals(shown, fresh);
		assertEquals(shown.hashCode(), fresh.hashCode());
		assertFalse(shown.equals(hotspot("42", 0, 40.4)));
		assertFalse(shown.equals(hotspot("43", 1, 40.4)));
		assertFalse(shown.equals("1-42"));
		List<Hotspot> visible = new ArrayList<Hotspot>(Arrays.asList(hotspot("41", 1, 40.4), shown));
		assertTrue(visible.remove(fresh)); // how the map drops a hotspot that left the view
		assertEquals(1, visible.size());
	}

	@Test
	public void parsersReadTheShippedListsAndRejectBrokenOnes() throws Exception {
		List<Hotspot> defaults = WifiHotspotsClusterTask.parseAndStoreDefaultDaltatorHotspotsFromString(
				asset("default_hotspots.dat"), app);
		assertEquals(8, defaults.size());
		assertEquals("3-2001", defaults.get(0).getIdAndType());
		assertEquals("Calle de Alcala 45, 28014 Madrid", defaults.get(0).getAddress());
		assertEquals("DALTATOR SmartZone", defaults.get(0).getSsid());
		assertEquals(-3.69616, defaults.get(0).getLongitude(), 1e-9);

		HotSpotJSONParser parser = new HotSpotJSONParser();
		parser.parseHotSpots("{response:{numFound:1,docs:[{id:'5',nas_Name:'N',location_Address:'A',SSID:'S',"
				+ "latitude:1.5,longitude:2.5}]}}"); // no country: still a hotspot
		assertEquals(1, parser.getHotSpotsList().size());
		try {
			parser.parseHotSpots("{response:{numFound:2,docs:[{id:'6',nas_Name:'N',location_Address:'A',SSID:'S',"
					+ "latitude:1,longitude:2},{id:'7',latitude:1,longitude:2}]}}");
			fail("a hotspot without its SSID");
		} catch (JSONException expected) {
			assertEquals(2, parser.getHotSpotsList().size());
		}
		for (String broken : new String[] { "", "<html>502</html>", "{response:{numFound:0}}" }) {
			try {
				WifiHotspotsClusterTask.parseAndStoreDefaultDaltatorHotspotsFromString(broken, app);
				fail(broken);
			} catch (JSONException expected) {
			}
		}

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
		assertNull(GSonParser.getJsonFromContent("{\"response\":{\"docs\":[", HotspotsOldDaltatorFullResponse.class));
		assertNull(GSonParser.getJsonFromContent("{\"response\":\"down\"}", RoamingHotspotsFullResponse.class));
	}

	static Hotspot hotspot(String id, int type, double latitude) {
		Hotspot hotspot = new Hotspot(latitude, -3.7);
		hotspot.setId(id);
		hotspot.setType(type);
		hotspot.setSsid("DALTATOR WiFi Free");
		return hotspot;
	}

	String asset(String name) throws Exception {
		return new Scanner(app.getAssets().open(name), "UTF-8").useDelimiter("\\A").next();
	}
}
