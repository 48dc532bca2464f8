/*
 * Exercises the update flow against the Rails server at sprinkles.rails.url and the Instagram API.
 * update() taps the Update menu item, checks that a progress bar shows, and runs the
 * UpdateIntentService it started, while a receiver records every status the service broadcasts.
 * The tests then act as the system download manager: they copy each queued file, broadcast its
 * completion, wait for status 0 as the end signal, and check what LocalClient stored and what the
 * tabs list. One test calls Sync directly to check that two overlapping chains keep their own
 * callbacks.
 */
package com.lanralia.sprinkles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lanralia.sprinkles.data.LocalClient;
import com.lanralia.sprinkles.data.Sync;
import com.lanralia.sprinkles.kitchen.Bowl;
import com.lanralia.sprinkles.kitchen.Cook;
import com.lanralia.sprinkles.kitchen.Video;
import com.lanralia.sprinkles.service.UpdateIntentService;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

public class UpdateTest extends SprinklesTestCase {

	/**
	 * Statuses from the displayevent broadcasts, in arrival order, with -1 where the extra is
	 * missing. JUnit makes a new instance for each test, so every test starts with this list
	 * empty.
	 */
	private final List<Integer> received = new ArrayList<Integer>();

	/**
	 * Presses Update and runs the service it starts, recording what MainActivity is sent.
	 */
	private MainActivity update() {
		Context app = RuntimeEnvironment.getApplication();
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getIntExtra("yodawgthisupdatebetterbegood", -1));
			}
		}, new IntentFilter("com.lanralia.sprinkles.service.displayevent"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_update);
		// The progress bar must show as soon as Update is pressed, before the service has run.
		assertTrue(showsProgress(main.getWindow().getDecorView()));
		Intent service = shadowOf(main).getNextStartedService();
		assertEquals(UpdateIntentService.class.getName(), service.getComponent().getClassName());
		// Robolectric only records a started service, as read just above, so its onCreate and
		// onStartCommand are run here by hand; without this the service never runs.
		Robolectric.buildService(UpdateIntentService.class, service).create().startCommand(0, 1);
		return main;
	}

	private boolean showsProgress(View view) {
		// Idles the main looper on every call so posted UI changes, such as hiding the bar at the
		// end, apply before visibility is read.
		shadowOf(Looper.getMainLooper()).idle();
		if (view instanceof ProgressBar && view.isShown())
			return true;
		// Searches depth-first. isShown also needs every ancestor to be visible, so a bar inside a
		// hidden group does not count.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (showsProgress(((ViewGroup) view).getChildAt(i)))
				return true;
		}
		return false;
	}

	private void waitForTheEnd() throws Exception {
		waitFor("the update to end", new Callable<Boolean>() {
			public Boolean call() {
				// Status 0 is the end signal; the first test checks that it is the last status
				// broadcast.
				return received.contains(0);
			}
		});
	}

	@Test
	public void updatePullsBowlsVideosAndCooksAndStoresWhatFinishedDownloading() throws Exception {
		signIn();
		gram.addUser("2002", "anna", "picture.jpg");
		gram.addVideo("m1", "1001", "thumb.jpg", "clip1.mp4");
		gram.addVideo("m2", "1001", "thumb.jpg", "clip2.mp4");
		String rails = System.getProperty("sprinkles.rails.url");
		// Project b1, Picnic, gets users 1001 and 2002 and one video, r1, while Instagram holds
		// videos m1 and m2 of user 1001.
		post(rails + "projects/", "project[uid]=b1&project[title]=Picnic");
		post(rails + "users/add_to_project", "project_uid=b1&user_uid=1001&username=chef");
		post(rails + "users/add_to_project", "project_uid=b1&user_uid=2002&username=anna");
		post(rails + "videos/add_to_project", "project_uid=b1&user_uid=2002&video[uid]=r1&video[thumbnail]="
				+ "https://api.instagram.com/media/thumb.jpg&video[vid_uri]=https://api.instagram.com/media/clip1.mp4");
		MainActivity main = update();

		// The host's part: each download in place, then reported complete
		final ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
		// The loop below reads request ids 0 to 6, so all seven requests must be queued first; the
		// download manager shadow numbers them from 0.
		waitFor("the bowl in the fridge and the downloads", new Callable<Boolean>() {
			public Boolean call() {
				return LocalClient.getBowls().size() == 1 && downloads.getRequestCount() == 7;
			}
		});
		for (long id = 0; id < 7; id++) {
			DownloadManager.Request request = downloads.getRequest(id);
			// Acts as the system download manager: fetches each URL to the requested destination,
			// then broadcasts completion with the same id.
			FileUtils.copyURLToFile(new URL(shadowOf(request).getUri().toString()),
					new File(shadowOf(request).getDestination().getPath()));
			main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
					.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		}
		waitForTheEnd();

		assertEquals(2, LocalClient.getMyVideos().size());
		Bowl picnic = LocalClient.getBowl("b1");
		assertEquals("Picnic", picnic.getTitle());
		assertEquals("r1", picnic.getVideos().get(0).getUid());
		assertTrue(picnic.getCooks().contains(new Cook("1001", "chef")));
		assertTrue(picnic.getCooks().contains(new Cook("2002", "anna")));
		// Expected status order: 1 first, 2 at least once, 0 last.
		assertEquals(Integer.valueOf(1), received.get(0));
		assertTrue(received.contains(2));
		assertEquals(Integer.valueOf(0), received.get(received.size() - 1));
		assertFalse(showsProgress(main.getWindow().getDecorView()));
		// Tab 1 must list the two stored videos and tab 0 the one event.
		main.getActionBar().setSelectedNavigationItem(1);
		assertEquals(2, ((GridView) main.findViewById(R.id.grid_my_videos)).getAdapter().getCount());
		main.getActionBar().setSelectedNavigationItem(0);
		assertEquals(1, ((ListView) main.findViewById(R.id.list_my_events)).getAdapter().getCount());
	}

	@Test
	public void myVideosAndABowlsVideosUpdatedTogetherReachTheirOwnCallbacks() throws Exception {
		signIn();
		gram.addVideo("m1", "1001", "thumb.jpg", "clip1.mp4");
		Bowl picnic = bowl("Picnic");
		post(System.getProperty("sprinkles.rails.url") + "videos/add_to_project", "project_uid=" + picnic.getUid()
				+ "&user_uid=1001&video[uid]=r1&video[thumbnail]=https://api.instagram.com/media/thumb.jpg"
				+ "&video[vid_uri]=https://api.instagram.com/media/clip1.mp4");
		String token = prefs.getString("yodawgi'mtheaccesstokenkey", null);
		DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
		final List<String> mine = new ArrayList<String>();
		final List<String> bowls = new ArrayList<String>();

		// The two calls start back to back without waiting, so the chains can overlap; each chain
		// gets callbacks that write to its own list.
		Sync.updateMyVideos(token, "1001", downloads, started(mine), downloaded(mine));
		Sync.updateVideosForBowl(picnic, token, downloads, started(bowls), downloaded(bowls));
		waitFor("both chains", new Callable<Boolean>() {
			public Boolean call() {
				// Four entries in all: a started entry and a downloaded entry for each of m1 and
				// r1.
				return mine.size() + bowls.size() == 4;
			}
		});

		// Comparing exact lists also checks the order and that neither video reached the other
		// chain's callbacks.
		assertEquals(Arrays.asList("started m1", "downloaded m1"), mine);
		assertEquals(Arrays.asList("started r1", "downloaded r1"), bowls);
	}

	/**
	 * Callbacks that log the stage and the video uid into the list they close over.
	 */
	private Sync.VideoDownloadStartedCallback started(final List<String> into) {
		return new Sync.VideoDownloadStartedCallback() {
			public void callbackCall(int statusCode, Video video, long downloadID) {
				into.add("started " + video.getUid());
			}
		};
	}

	private Sync.VideoCallback downloaded(final List<String> into) {
		return new Sync.VideoCallback() {
			public void callbackCall(int resultCode, Video video) {
				into.add("downloaded " + video.getUid());
			}
		};
	}

	@Test
	public void anUpdateWithNothingNewStillEnds() throws Exception {
		signIn();
		update();

		// Nothing is added to Rails or Instagram and no download is completed here, so status 0
		// must still arrive without any download.
		waitForTheEnd();

		assertEquals(0, LocalClient.getBowls().size());
		assertEquals(0, LocalClient.getMyVideos().size());
	}
}
