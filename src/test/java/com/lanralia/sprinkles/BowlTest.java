/*
 * Drives EditBowlActivity in Robolectric through its main paths: making a bowl from MainActivity's
 * menu, tapping videos into the batter and out again, saving or keeping the title on done, the
 * help link, leaving by up, and leaving through the confirmation dialog. Each test makes its bowl
 * with the base class's bowl(), which returns only once RailsServer holds the project. It then
 * clicks views or menu items and checks LocalClient's stored state. Server-side results are polled
 * with waitFor, because Sync reaches RailsServer asynchronously.
 */
package com.lanralia.sprinkles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.lanralia.sprinkles.adapters.HorizontalListView;
import com.lanralia.sprinkles.data.LocalClient;
import com.lanralia.sprinkles.kitchen.Bowl;
import com.lanralia.sprinkles.kitchen.Video;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class BowlTest extends SprinklesTestCase {

	/**
	 * Intent extra key for the bowl uid, passed to EditBowlActivity and read back from intents the
	 * activities start; it has to match the key the app uses.
	 */
	private static final String BOWL_UID = "yodawgi'mtheuidfordatbowlyouwant";

	/**
	 * setup() runs create, start and resume, so the editor's grids and adapters exist before any
	 * click is simulated.
	 */
	private EditBowlActivity edit(Bowl bowl) {
		Intent i = new Intent().putExtra(BOWL_UID, bowl.getUid());
		return Robolectric.buildActivity(EditBowlActivity.class, i).setup().get();
	}

	/**
	 * getNextStartedActivity removes the intent from the shadow's queue, so a later call returns
	 * the activity started after this one.
	 */
	private String nextActivity(android.app.Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void newBowlHasMeAsCookLocallyAndOnRailsAndOpensInTheEditor() throws Exception {
		signIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		shadowOf(main).clickMenuItem(R.id.action_new_bowl);

		Intent editor = shadowOf(main).getNextStartedActivity();
		assertEquals(EditBowlActivity.class.getName(), editor.getComponent().getClassName());
		final Bowl bowl = LocalClient.getBowl(editor.getStringExtra(BOWL_UID));
		assertEquals("Untitled event", bowl.getTitle());
		// 1001 is the uid signIn stores for chef, so the new bowl's first cook is the signed-in
		// user.
		assertEquals("1001", bowl.getCooks().get(0).getUid());
		assertEquals(1, LocalClient.getBowls().size());
		// The null check is needed because rails() returns null for a non-200 answer, which can
		// happen while the project is not yet on RailsServer.
		waitFor("me in the project on Rails", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				String project = rails("projects/get_project?project_uid=" + bowl.getUid());
				return project != null && project.contains("{\"uid\":\"1001\",\"username\":\"chef\"}");
			}
		});
		// The stored title is "Untitled event", yet a freshly opened editor shows an empty field,
		// so the default title is not copied into the text box.
		EditBowlActivity edit = Robolectric.buildActivity(EditBowlActivity.class, editor).setup().get();
		assertEquals("", ((EditText) edit.findViewById(R.id.bowl_title)).getText().toString());
	}

	@Test
	public void tapsFillAndEmptyTheBatterAndDoneSavesTheTitleThenShares() throws Exception {
		Video first = video("v1", "clip1.mp4");
		Video second = video("v2", "clip2.mp4");
		final Bowl bowl = bowl("Untitled event", first, second);
		EditBowlActivity edit = edit(bowl);
		GridView videos = (GridView) edit.findViewById(R.id.grid_bowl_videos);
		HorizontalListView batter = (HorizontalListView) edit.findViewById(R.id.list_batter);

		// Grid positions follow the bowl's video order: position 0 is v1 and position 1 is v2, and
		// each tap adds that video to the batter, giving 2.
		videos.performItemClick(null, 0, 0);
		videos.performItemClick(null, 1, 1);
		assertEquals(2, LocalClient.getBatter(bowl).getVideos().size());
		assertEquals(2, batter.getAdapter().getCount());
		// Tapping batter position 0 removes v1, so one video is left and it is v2.
		batter.performItemClick(null, 0, 0);
		ArrayList<Video> left = LocalClient.getBatter(bowl).getVideos();
		assertEquals(1, left.size());
		assertEquals("v2", left.get(0).getUid());

		((EditText) edit.findViewById(R.id.bowl_title)).setText("Pancakes");
		shadowOf(edit).clickMenuItem(R.id.action_done);

		assertEquals("Pancakes", LocalClient.getBowl(bowl.getUid()).getTitle());
		assertEquals(ShareSprinkleActivity.class.getName(), nextActivity(edit));
		waitFor("the title on Rails", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return rails("projects/get_project?project_uid=" + bowl.getUid()).contains("\"title\":\"Pancakes\"");
			}
		});
	}

	@Test
	public void emptyTitleKeepsTheTitleAndEmptyBatterGoesToMain() throws Exception {
		Bowl bowl = bowl("Brunch", video("v1", "clip1.mp4"));
		EditBowlActivity edit = edit(bowl);
		((EditText) edit.findViewById(R.id.bowl_title)).setText("");

		// With the field cleared, done keeps "Brunch"; no video was tapped into the batter, so
		// done starts MainActivity instead of ShareSprinkleActivity.
		shadowOf(edit).clickMenuItem(R.id.action_done);

		assertEquals("Brunch", LocalClient.getBowl(bowl.getUid()).getTitle());
		assertEquals(MainActivity.class.getName(), nextActivity(edit));
	}

	@Test
	public void helpTextOpensTheVideosTab() throws Exception {
		EditBowlActivity edit = edit(bowl("Untitled event"));

		edit.findViewById(R.id.help_edit_bowl).performClick();

		Intent main = shadowOf(edit).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The help link asks MainActivity for tab 1 through the same tab extra that MainTabsTest
		// sets.
		assertEquals(1, main.getIntExtra("yodawgoyougottagotothistabinmainactivity", 0));
	}

	@Test
	public void upLeavesAnUntitledEmptyBowlOfMine() throws Exception {
		Bowl bowl = bowl("Untitled event");
		EditBowlActivity edit = edit(bowl);

		// android.R.id.home is the action bar's up item; a bowl still titled "Untitled event" with
		// no videos is deleted from the local store on the way out.
		shadowOf(edit).clickMenuItem(android.R.id.home);

		assertEquals(0, LocalClient.getBowls().size());
		assertEquals(MainActivity.class.getName(), nextActivity(edit));
	}

	@Test
	public void leavingAfterConfirmationRemovesTheBowlAndMeFromTheProject() throws Exception {
		final Bowl bowl = bowl("Brunch");
		EditBowlActivity edit = edit(bowl);

		shadowOf(edit).clickMenuItem(R.id.action_leave_event);
		// The first idle lets the dialog appear before its positive button is clicked; the second
		// runs whatever that click posted before the checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertTrue(LocalClient.getBowls().isEmpty());
		assertEquals(MainActivity.class.getName(), nextActivity(edit));
		waitFor("me out of the project on Rails", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Passes only when "1001", chef's uid, appears nowhere in the project JSON.
				return !rails("projects/get_project?project_uid=" + bowl.getUid()).contains("1001");
			}
		});
	}
}
