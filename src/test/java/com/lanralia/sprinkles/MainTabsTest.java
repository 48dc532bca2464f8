/*
 * Checks MainActivity's three tabs and the list files behind them. main() opens a chosen tab
 * through the intent extra and idles the looper so the tab's posted work runs. row() forces a
 * layout so ListView rows exist without a window. Tests set up state through LocalClient, Sync and
 * the base class helpers, act on the views, then check LocalClient and, through waitFor,
 * RailsServer.
 */
package com.lanralia.sprinkles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanralia.sprinkles.data.Constants;
import com.lanralia.sprinkles.data.LocalClient;
import com.lanralia.sprinkles.data.Sync;
import com.lanralia.sprinkles.kitchen.Bowl;
import com.lanralia.sprinkles.kitchen.Cook;
import com.lanralia.sprinkles.kitchen.Video;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MainTabsTest extends SprinklesTestCase {

	/**
	 * The extra selects the starting tab: 0 is bowls, 1 is videos, 2 is sprinkles. Idling runs the
	 * tab switch and adapter loading that onCreate posted.
	 */
	private MainActivity main(int tab) {
		Intent i = new Intent().putExtra("yodawgoyougottagotothistabinmainactivity", tab);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/**
	 * The activity is not attached to a window, so the list is measured and laid out by hand at
	 * 1000 by 3000 pixels to create child views; positions with no laid-out row give null.
	 */
	private View row(MainActivity main, int position) {
		ListView list = (ListView) main.findViewById(R.id.list_my_events);
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 3000);
		return list.getChildAt(position);
	}

	@Test
	public void selectedVideosGoIntoThePickedBowlLocallyAndOnRails() throws Exception {
		signIn();
		Video v1 = video("v1", "clip1.mp4");
		Video v2 = video("v2", "clip2.mp4");
		// v3 reuses clip1 but has its own uid, so bowls and Rails tell it apart from v1 only by
		// uid.
		Video v3 = video("v3", "clip1.mp4");
		LocalClient.setMyVideos(new ArrayList<Video>(Arrays.asList(v1, v2, v3)));
		final Bowl brunch = bowl("Brunch");
		bowl("Dinner");
		MainActivity main = main(1);
		GridView grid = (GridView) main.findViewById(R.id.grid_my_videos);

		// Taps on 0, 1, 2 and 2: the second tap on position 2 deselects v3, leaving v1 and v2
		// selected. The child view is passed so the adapter can recolour it.
		for (int pos : new int[] { 0, 1, 2, 2 })
			grid.performItemClick(grid.getChildAt(pos), pos, pos);
		// A selected cell gets an opaque colour background; a deselected one has no background at
		// all.
		assertEquals(0xFF33B5E5, ((ColorDrawable) grid.getChildAt(1).getBackground()).getColor());
		assertNull(grid.getChildAt(2).getBackground());
		((Spinner) main.findViewById(R.id.spinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.add_videos).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList(v1, v2), LocalClient.getBowl(brunch.getUid()).getVideos());
		// After the add, the pager is back on the bowls tab and row 0 shows Brunch, even though
		// Dinner is newer.
		assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		View row = row(main, 0);
		assertEquals("Brunch", ((TextView) row.findViewById(R.id.event_title)).getText());
		assertEquals(2, ((GridView) row.findViewById(R.id.grid_event_videos)).getAdapter().getCount());
		waitFor("both videos in the project on Rails", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				String project = rails("projects/get_project?project_uid=" + brunch.getUid());
				// The quotes make the uids match as whole JSON strings; v3 must be absent because
				// its second tap deselected it.
				return project.contains("\"v1\"") && project.contains("\"v2\"") && !project.contains("\"v3\"");
			}
		});
	}

	@Test
	public void emptyListFilesReadAsEmptyListsThatTakeNewEntries() throws Exception {
		signIn();
		Video v1 = video("v1", "clip1.mp4");
		// Zero-byte fridge, cooks and my-videos files must read as empty lists rather than cause
		// an error.
		for (File list : new File[] { Constants.getFridgeFile(), Constants.getCooksFile(), Constants.getMyVideosFile() })
			FileUtils.write(list, "", StandardCharsets.UTF_8);

		MainActivity main = main(0);
		assertEquals(0, ((ListView) main.findViewById(R.id.list_my_events)).getAdapter().getCount());
		// The first Sync write after an empty read has to store its entry, as the three checks
		// below confirm.
		Sync.createCook(new Cook("2002", "anna"));
		Sync.addToMyVideos(v1);
		Sync.createBowl("Brunch");

		assertEquals("anna", LocalClient.getCooks().get(0).getUsername());
		assertEquals(Arrays.asList(v1), LocalClient.getMyVideos());
		assertEquals("Brunch", LocalClient.getBowls().get(0).getTitle());
	}

	@Test
	public void bowlsTabListsNewestFirstAndOpensTheEditorAndThePlayer() throws Exception {
		signIn();
		bowl("Older", video("v1", "clip1.mp4"));
		Bowl newer = bowl("Newer", video("v2", "clip2.mp4"), video("v3", "clip1.mp4"));
		MainActivity main = main(0);

		View first = row(main, 0);
		assertEquals("Newer", ((TextView) first.findViewById(R.id.event_title)).getText());
		assertEquals("Older", ((TextView) row(main, 1).findViewById(R.id.event_title)).getText());
		GridView clips = (GridView) first.findViewById(R.id.grid_event_videos);
		assertEquals(2, clips.getAdapter().getCount());

		ListView list = (ListView) main.findViewById(R.id.list_my_events);
		// Tapping the row and tapping its edit button both open EditBowlActivity for that row's
		// bowl uid.
		list.performItemClick(first, 0, 0);
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(EditBowlActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(newer.getUid(), edit.getStringExtra("yodawgi'mtheuidfordatbowlyouwant"));
		first.findViewById(R.id.button_edit_event).performClick();
		assertEquals(newer.getUid(), shadowOf(main).getNextStartedActivity().getStringExtra("yodawgi'mtheuidfordatbowlyouwant"));
		// Position 1 of the newer bowl's clips is v3. Playing it starts ACTION_VIEW with the
		// clip's local path as data and type video/mp4.
		clips.performItemClick(null, 1, 1);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(newer.getVideos().get(1).getLocalVideoPath(), play.getData().toString());
		assertEquals("video/mp4", play.getType());
	}
}
