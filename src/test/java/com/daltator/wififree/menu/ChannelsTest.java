/*
 * Drives HomeActivity's channel menu against the local backend, whose published tree version each
 * test sets; the After hook returns it to "2". The first test deletes the cached channels.json and
 * starts with version "0", so the tree comes from the assets. It then starts with "2", so the
 * server's tree replaces it, and follows one channel's contents into a section, a web page, a
 * video and an app. The second test checks Back and an app link that nothing can open, and the
 * third feeds ChannelsJSONParser a literal tree. content() and contents() flush pending fragment
 * transactions before looking anything up, so each click's result is seen at once.
 */
package com.daltator.wififree.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import com.daltator.wififree.R;
import com.daltator.wififree.home.ChannelContentFragment;
import com.daltator.wififree.home.ChannelsFragment;
import com.daltator.wififree.home.HomeActivity;
import com.daltator.wififree.models.ChannelContent;
import com.daltator.wififree.models.ChannelModel;
import com.daltator.wififree.parsers.ChannelsJSONParser;
import com.daltator.wififree.stubs.Backend;
import com.daltator.wififree.utils.Constants;
import com.daltator.wififree.utils.DaltatorPreferencesManager;
import com.daltator.wififree.utils.WebViewFragment;

/** The channel menu: its tree from the assets and then the server, and what its contents open. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

	private HomeActivity home;
	private Backend backend;

	private Fragment content() {
		// Item clicks only queue fragment changes; without this flush, findFragmentById could
		// still return the previous screen.
		home.getSupportFragmentManager().executePendingTransactions();
		return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private ListView contents() {
		// Only works while a channel's contents are shown; on any other content the view lookup
		// gives null and the cast or the call fails.
		return (ListView) content().getView().findViewById(R.id.channelContentList);
	}

	@Before
	public void device() {
		backend = Idle.freshDevice();
	}

	@After
	public void publishedTree() {
		// Leaves the server on version "2" after every test, since the first test switches it to
		// "0" midway.
		backend.setChannelsVersion("2");
	}

	@Test
	public void treeFromAssetsThenServerAndContentsOpenByType() throws Exception {
		// Removes the tree saved by earlier runs, so the first start has to read the assets' tree.
		new File(Constants.APP_DIR, "channels.json").delete();
		// Registers an app with a launcher activity, so the app entry clicked later resolves to a
		// component that can be started.
		ComponentName metro = new ComponentName("com.example.metromadrid", "com.example.metromadrid.Main");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(metro);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(metro, launcher);

		backend.setChannelsVersion("0"); // the server's tree is the assets' one
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Five steps, about half a second of sleeps plus looper time, let the version check
		// finish; the list then holds a header row and the assets' two channels.
		for (int i = 0; i < 5; i++) Idle.step();
		assertEquals(1 + 2, ((ListView) home.findViewById(R.id.channelList)).getAdapter().getCount()); // header + 2

		backend.setChannelsVersion("2"); // the server publishes a new tree
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Waits, for at most 50 steps, until the stored "channels_version" reads "2", then takes
		// one more step so the list built from the new tree is in place.
		for (int i = 0; i < 50 && !"2".equals(DaltatorPreferencesManager.getStringValue("channels_version")); i++) Idle.step();
		Idle.step();
		ListView channels = (ListView) home.findViewById(R.id.channelList);
		assertEquals(1 + 3, channels.getAdapter().getCount()); // its channels for en-US
		ChannelsFragment menu = (ChannelsFragment) home.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		// Builds a new request task on the live menu fragment and blocks on its result through
		// get(), so the check runs on this thread.
		assertFalse(menu.new ChannelsRequestTask().execute().get()); // same version: kept

		// The header is row 0, so position and id 2 select the second channel.
		channels.performItemClick(null, 2, 2); // Madrid guide
		assertTrue(content() instanceof ChannelContentFragment);
		// Shows the channel's four top-level entries; row 0 is a section with two entries of its
		// own.
		assertEquals(4, contents().getAdapter().getCount());
		contents().performItemClick(null, 0, 0); // a section: its own contents
		assertEquals(2, contents().getAdapter().getCount());
		contents().performItemClick(null, 0, 0); // a web page
		WebViewFragment page = (WebViewFragment) content();
		assertEquals("http://127.0.0.1:8089/pages/museums",
				shadowOf((WebView) page.getView().findViewById(R.id.webView)).getLastLoadedUrl());

		// Reopening the channel shows its top level again, where rows 2 and 3 hold the video and
		// the app.
		channels.performItemClick(null, 2, 2);
		contents().performItemClick(null, 2, 2); // a video: the browser
		// getNextStartedActivity consumes the intent it returns, so the later call sees only the
		// app's launch.
		Intent browser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1:8089/pages/video-tour", browser.getDataString());
		contents().performItemClick(null, 3, 3); // an app: launched
		assertEquals(metro, shadowOf(home).getNextStartedActivity().getComponent());
	}

	@Test
	public void backToAChannelShowsItsOwnContentsAndALinkNoAppOpensKeepsThem() throws Exception {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Nothing is deleted here, so the menu follows the server's default version "2"; the wait
		// matches the first test.
		for (int i = 0; i < 50 && !"2".equals(DaltatorPreferencesManager.getStringValue("channels_version")); i++) Idle.step();
		Idle.step();
		ListView channels = (ListView) home.findViewById(R.id.channelList);
		channels.performItemClick(null, 2, 2); // Madrid guide
		contents().performItemClick(null, 1, 1); // a web page, kept on the back stack
		channels.performItemClick(null, 2, 2);
		contents().performItemClick(null, 0, 0); // a nested channel
		home.onBackPressed(); // back to the guide
		assertEquals(4, contents().getAdapter().getCount());
		// From here, starting an activity that nothing resolves throws, so the click below goes
		// down the path where the app is missing; the unchanged count of 4 shows the guide stays
		// on screen.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		contents().performItemClick(null, 3, 3); // an app not installed, and no store for its link
		assertEquals(4, contents().getAdapter().getCount());
	}

	@Test
	public void parserReadsChannelsContentsAndTheirKinds() throws Exception {
		ChannelsJSONParser parser = new ChannelsJSONParser();
		// Keys are unquoted and strings use single quotes, which the org.json tokener accepts. An
		// iconURL of 'null' and an empty imageURL both come back as null, and types 'S', 'p' and
		// 'P' map to section and page.
		parser.parseChannels("{channels:[{name:'a',description:'d',title:'A',iconURL:'null',imageURL:'',operator:'all',"
				+ "privateChannel:true,colour:'c.png',contents:["
				+ "{name:'s',type:'S',url:'',title:'S',contentType:'webview',offline:true,contents:["
				+ "{name:'p',type:'p',url:'u',title:'P',contentType:'app',offline:false,iconURL:'i.png'}]},"
				+ "{name:'v',type:'P',url:'v',title:'V',contentType:'video',offline:false},"
				+ "{name:'f',type:'P',url:'f',title:'F',contentType:'feed',offline:false}]}]}", null);
		ChannelModel channel = parser.getChannelModelList().get(0);
		assertNull(channel.iconURL);
		assertNull(channel.imageURL);
		assertTrue(channel.isPrivate);
		ChannelContent section = channel.channelContents.get(0);
		// The indexed getter returns the same object as the first list entry, not a copy.
		assertSame(section, channel.getChannelContentForIndex(0));
		assertEquals(ChannelContent.CONTENT_TYPE_SECTION, section.type);
		assertEquals(ChannelContent.CONTENT_DESCRIPTION_WEB, section.description);
		ChannelContent app = section.channelContents.get(0);
		assertEquals(ChannelContent.CONTENT_TYPE_PAGE, app.type);
		assertEquals(ChannelContent.CONTENT_DESCRIPTION_APP, app.description);
		assertEquals("i.png", app.iconURL);
		assertEquals(ChannelContent.CONTENT_DESCRIPTION_VIDEO, channel.channelContents.get(1).description);
		assertEquals(ChannelContent.CONTENT_DESCRIPTION_FEED, channel.channelContents.get(2).description);

		// A document with no "channels" array has to throw JSONException rather than give an empty
		// list.
		try {
			new ChannelsJSONParser().parseChannels("{\"version\":\"2\"}", null);
			fail();
		} catch (JSONException expected) {
		}
	}
}
