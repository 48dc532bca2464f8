/*
 * Calls parsers, the local store and sync directly, without screens. The RailsJSONManager and
 * GramJSONManager checks are pure string-in, value-out. RailsClient.getRailsCooks queries
 * RailsServer for a bowl the base class has created. The final test seeds RailsServer by POST,
 * starts Sync.updateBowlTitles, and waits until its callback has added a result to a list before
 * checking LocalClient.
 */
package com.lanralia.sprinkles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanralia.sprinkles.data.Constants;
import com.lanralia.sprinkles.data.GramClient.GramJSONManager;
import com.lanralia.sprinkles.data.LocalClient;
import com.lanralia.sprinkles.data.RailsClient;
import com.lanralia.sprinkles.data.RailsClient.RailsJSONManager;
import com.lanralia.sprinkles.data.Sync;
import com.lanralia.sprinkles.kitchen.Bowl;
import com.lanralia.sprinkles.kitchen.Cook;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;

/**
 * The rules under the jobs: the parsers' fallbacks, the local store's dedupes and the sync's
 * choice of what to pull.
 */
public class RulesTest extends SprinklesTestCase {

	@Test
	public void railsParsersKeepWhatCameBeforeABadEntryAndFallBackOnMissingKeys() {
		// The second entry has only a uid: the parser keeps "a", which came before it, and stops
		// there, giving a size of 1.
		String videos = "{\"videos\":[{\"uid\":\"a\",\"thumbnail\":\"t\",\"vid_uri\":\"v\"},{\"uid\":\"b\"}]}";
		assertEquals("a", RailsJSONManager.parseForVideos(videos).get(0).getUid());
		assertEquals(1, RailsJSONManager.parseForVideos(videos).size());
		// A body with no project key gives an empty title; a body with no bowls key gives an empty
		// list, not an exception.
		assertEquals("", RailsJSONManager.parseForTitle("{\"users\":[]}"));
		assertEquals("Brunch", RailsJSONManager.parseForTitle("{\"project\":{\"uid\":\"b\",\"title\":\"Brunch\"}}"));
		assertTrue(RailsJSONManager.parseForBowls("{\"users\":[]}").isEmpty());
	}

	@Test
	public void railsCooksOfAProjectOrNoneForAnUnknownOne() throws Exception {
		Bowl bowl = bowl("Brunch");
		assertEquals("chef", RailsClient.getRailsCooks(bowl).get(0).getUsername());
		// A Bowl that is only constructed has no project on RailsServer, and the answer is an
		// empty list rather than an error.
		assertTrue(RailsClient.getRailsCooks(new Bowl("Nowhere")).isEmpty());
	}

	@Test
	public void gramSearchAnswersOnlyTheExactUsername() throws Exception {
		// annabel comes first and starts with "anna", yet the lookup picks id 2 and p2, so
		// matching compares whole usernames; "ann" matches nobody and gives null.
		JSONArray users = GramJSONManager.parseMediaResponse("{\"data\":[{\"id\":\"1\",\"username\":\"annabel\","
				+ "\"profile_picture\":\"p1\"},{\"id\":\"2\",\"username\":\"anna\",\"profile_picture\":\"p2\"}]}");
		assertEquals("2", GramJSONManager.getCookUidFromJson(users, "anna"));
		assertEquals("p2", GramJSONManager.getCookPictureUrlFromJson(users, "anna"));
		assertNull(GramJSONManager.getCookUidFromJson(users, "ann"));
	}

	@Test
	public void localStoreKeepsOneCookPerUidAndLeavesNoFileOfARemovedBowl() throws Exception {
		cook("2002", "anna");
		// Saving a second cook with uid 2002 is ignored: the list stays at one entry and keeps the
		// first username.
		LocalClient.saveCook(new Cook("2002", "anna_renamed"));
		assertEquals(1, LocalClient.getCooks().size());
		assertEquals("anna", LocalClient.getCooks().get(0).getUsername());

		Bowl bowl = new Bowl("Brunch");
		LocalClient.createBowl(bowl);
		// getBatter creates the batter file on disk as a side effect, which the next line checks.
		LocalClient.getBatter(bowl);
		assertTrue(Constants.getBatterFile(bowl.getUid()).exists());
		// Removing the bowl empties the bowl list and deletes the bowl's file.
		LocalClient.removeBowl(bowl);
		assertTrue(LocalClient.getBowls().isEmpty());
		assertFalse(Constants.getBowlFile(bowl).exists());
	}

	@Test
	public void pullingBowlsAddsOnlyTheMissingOnesAndKeepsLocalTitles() throws Exception {
		Bowl mine = bowl("Local title");
		// Same base URL property as rails(); paths are appended directly after it.
		String url = System.getProperty("sprinkles.rails.url");
		// mine exists locally and on RailsServer under a different title; b2 exists only on
		// RailsServer, with chef added as a member.
		post(url + "projects/", "project[uid]=" + mine.getUid() + "&project[title]=Rails+title");
		post(url + "projects/", "project[uid]=b2&project[title]=Picnic");
		post(url + "users/add_to_project", "project_uid=b2&user_uid=1001&username=chef");
		final List<String> done = new ArrayList<String>();

		// The callback can run off the test thread; the test only waits for the list to become
		// non-empty.
		Sync.updateBowlTitles("1001", new Sync.StringCallback() {
			public void callbackCall(int resultCode, String result) {
				done.add(result);
			}
		});
		waitFor("the bowls", new Callable<Boolean>() {
			public Boolean call() {
				return !done.isEmpty();
			}
		});

		// Two bowls, not three: b2 was added with its Rails title, and mine kept its local title
		// instead of taking "Rails title".
		assertEquals(2, LocalClient.getBowls().size());
		assertEquals("Local title", LocalClient.getBowl(mine.getUid()).getTitle());
		assertEquals("Picnic", LocalClient.getBowl("b2").getTitle());
	}
}
