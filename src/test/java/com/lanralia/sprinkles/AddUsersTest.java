/*
 * Exercises the add-users screen with Robolectric: picking known cooks from the grid into the
 * bowl's horizontal list, unpicking, saving with Done versus leaving with Up, a cook whose picture
 * file is gone, and finding a new cook by username. Each test builds the activity for one bowl. It
 * then checks the saved bowl, the next started activity and the toasts, and where the change also
 * goes to the server it polls with waitFor until the server shows it.
 */
package com.lanralia.sprinkles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lanralia.sprinkles.adapters.HorizontalListView;
import com.lanralia.sprinkles.data.LocalClient;
import com.lanralia.sprinkles.kitchen.Bowl;
import com.lanralia.sprinkles.kitchen.Cook;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

public class AddUsersTest extends SprinklesTestCase {

	private AddUsersActivity open(Bowl bowl) {
		// The activity reads the bowl uid from this extra key, so the key has to match the one it
		// looks up.
		Intent i = new Intent().putExtra("yodawgi'mtheuidfordatbowlyouwant", bowl.getUid());
		return Robolectric.buildActivity(AddUsersActivity.class, i).setup().get();
	}

	private String cookUids(Bowl bowl) {
		String uids = "";
		for (Cook cook : LocalClient.getBowl(bowl.getUid()).getCooks())
			uids += cook.getUid() + " ";
		// Joins the uids with spaces in list order, as in "1001 2002 3003", so a single assertion
		// checks both membership and order.
		return uids.trim();
	}

	@Test
	public void pickedCooksJoinTheBowlOnceLocallyAndOnRails() throws Exception {
		cook("2002", "anna");
		cook("3003", "ben");
		final Bowl bowl = bowl("Brunch");
		AddUsersActivity add = open(bowl);
		GridView known = (GridView) add.findViewById(R.id.grid_cooks);
		HorizontalListView inBowl = (HorizontalListView) add.findViewById(R.id.list_users_in_bowl);

		known.performItemClick(null, 0, 0);
		known.performItemClick(null, 1, 0);
		// Picking position 0 a second time adds nothing, so the list holds the saved cook plus
		// anna and ben, three in all.
		known.performItemClick(null, 0, 0);
		assertEquals(3, inBowl.getAdapter().getCount());
		// Position 0 is the cook already saved in the bowl, and this screen refuses to remove it.
		inBowl.performItemClick(null, 0, 0);
		assertEquals("You can't remove someone already in the event", ShadowToast.getTextOfLatestToast());
		shadowOf(add).clickMenuItem(R.id.action_done);

		// The saved bowl keeps its first cook and adds the picks in the order they were made.
		assertEquals("1001 2002 3003", cookUids(bowl));
		assertEquals(EditBowlActivity.class.getName(),
				shadowOf(add).getNextStartedActivity().getComponent().getClassName());
		// The server is updated asynchronously, so its project is polled rather than checked right
		// after Done.
		waitFor("both cooks in the project on Rails", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				String project = rails("projects/get_project?project_uid=" + bowl.getUid());
				return project.contains("\"2002\"") && project.contains("\"3003\"");
			}
		});
	}

	@Test
	public void anUnsavedPickCanBeUnpickedAndUpSavesNothing() throws Exception {
		cook("2002", "anna");
		Bowl bowl = bowl("Brunch");
		AddUsersActivity add = open(bowl);
		HorizontalListView inBowl = (HorizontalListView) add.findViewById(R.id.list_users_in_bowl);

		GridView known = (GridView) add.findViewById(R.id.grid_cooks);
		known.performItemClick(null, 0, 0);
		// Position 1 is the unsaved pick, so tapping it removes it and leaves only the saved cook.
		inBowl.performItemClick(null, 1, 0);
		assertEquals(1, inBowl.getAdapter().getCount());
		known.performItemClick(null, 0, 0);
		assertEquals(2, inBowl.getAdapter().getCount());
		// Up leaves without saving, so the second pick is never stored.
		shadowOf(add).clickMenuItem(android.R.id.home);

		assertEquals("1001", cookUids(bowl));
		assertEquals(EditBowlActivity.class.getName(),
				shadowOf(add).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aCookWhosePictureIsMissingStillShowsInTheGrid() throws Exception {
		Cook anna = cook("2002", "anna");
		new File(anna.getThumbnailPath()).delete();
		// As on a device, a file that isn't there decodes to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		GridView known = (GridView) open(bowl("Brunch")).findViewById(R.id.grid_cooks);

		// Binds position 0 straight through the adapter, which still has to fill in the username.
		View box = known.getAdapter().getView(0, null, known);
		assertEquals("anna", ((TextView) box.findViewById(R.id.user_username)).getText());
	}

	@Test
	public void aNewCookIsFoundByUsernameInAnyCase() throws Exception {
		signIn();
		gram.addUser("2002", "anna", "picture.jpg");
		AddUsersActivity add = open(bowl("Brunch"));
		EditText username = (EditText) add.findViewById(R.id.username);
		final GridView known = (GridView) add.findViewById(R.id.grid_cooks);

		// The mixed case checks that the search still finds the user named anna.
		username.setText("AnNa");
		add.findViewById(R.id.button_find_new_user).performClick();
		// The field is cleared as soon as the search starts, before any answer arrives.
		assertEquals("", username.getText().toString());
		waitFor("anna in the grid", new Callable<Boolean>() {
			public Boolean call() {
				// Two entries means anna was appended after the cook known at the start, which is
				// why index 1 is checked next.
				return known.getAdapter().getCount() == 2;
			}
		});
		assertEquals("2002", LocalClient.getCooks().get(1).getUid());
		assertTrue(new File(LocalClient.getCooks().get(1).getThumbnailPath()).isFile());
		waitFor("anna on Rails", new Callable<Boolean>() {
			public Boolean call() {
				return "anna".equals(rails.username("2002"));
			}
		});

		username.setText("nobody");
		add.findViewById(R.id.button_find_new_user).performClick();
		waitFor("the toast", new Callable<Boolean>() {
			public Boolean call() {
				return "This user does not exist".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		username.setText("");
		add.findViewById(R.id.button_find_new_user).performClick();
		// Runs everything posted to the main looper, so a toast from the empty search would be
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		// Only the "does not exist" toast was shown: an empty username shows no toast and adds no
		// cook.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(2, known.getAdapter().getCount());
	}
}
