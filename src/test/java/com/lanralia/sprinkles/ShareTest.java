/*
 * Covers ShareSprinkleActivity: baking the batter into a cake, playing it, the share buttons,
 * Facebook upload conditions, and the sprinkles tab that opens the share screen without baking.
 * The first test captures the bake's AsyncTask so it can see the baking state before the task runs
 * on a real thread. The other tests bake up front with Oven.bake and open the screen with the bake
 * flag false or from the sprinkles list. Navigation is checked through next(), which consumes each
 * started intent.
 */
package com.lanralia.sprinkles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.facebook.Session;
import com.facebook.SessionState;
import com.lanralia.sprinkles.data.Constants;
import com.lanralia.sprinkles.data.LocalClient;
import com.lanralia.sprinkles.kitchen.Batter;
import com.lanralia.sprinkles.kitchen.Bowl;
import com.lanralia.sprinkles.kitchen.Oven;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends SprinklesTestCase {

	/**
	 * Intent extra key for the bowl uid, the same one BowlTest uses.
	 */
	private static final String BOWL_UID = "yodawgi'mtheuidfordatbowlyouwant";

	/**
	 * Returns the latest toast, which may be an older one if the click showed none.
	 */
	private String click(Activity activity, int button) {
		activity.findViewById(button).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Consumes the next started intent and checks its class before returning it for extra checks.
	 */
	private Intent next(Activity activity, Class<?> expected) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void doneInTheEditorBakesTheBatterIntoTheCakeAndPlaysIt() throws Exception {
		Bowl bowl = bowl("Pancakes", video("v1", "clip1.mp4"), video("v2", "clip2.mp4"));
		EditBowlActivity edit = Robolectric.buildActivity(EditBowlActivity.class,
				new Intent().putExtra(BOWL_UID, bowl.getUid())).setup().get();
		GridView videos = (GridView) edit.findViewById(R.id.grid_bowl_videos);
		videos.performItemClick(null, 0, 0);
		videos.performItemClick(null, 1, 1);
		shadowOf(edit).clickMenuItem(R.id.action_done);

		// The bake waits until the screen has been seen baking
		final List<Runnable> bake = new ArrayList<Runnable>();
		// Replacing Robolectric's AsyncTask executor queues the bake task instead of running it,
		// so the share screen can be seen mid-bake: status visible, share bar gone.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable task) {
				bake.add(task);
			}
		});
		final ShareSprinkleActivity share = Robolectric.buildActivity(ShareSprinkleActivity.class,
				next(edit, ShareSprinkleActivity.class)).setup().get();
		assertEquals("Pancakes", ((TextView) share.findViewById(R.id.sprinkle_title)).getText());
		assertEquals(View.VISIBLE, share.findViewById(R.id.bake_status).getVisibility());
		assertEquals(View.GONE, share.findViewById(R.id.share_bar).getVisibility());
		// reset() puts the default executor back for later tests. The captured task runs on a real
		// thread, and waitFor idles the main looper so the task's result can reach the UI.
		ShadowPausedAsyncTask.reset();
		// Index 0 assumes the bake is the first task executed after the override.
		new Thread(bake.get(0)).start();
		waitFor("the cake", new Callable<Boolean>() {
			public Boolean call() {
				return share.findViewById(R.id.share_bar).getVisibility() == View.VISIBLE;
			}
		});

		assertEquals(View.GONE, share.findViewById(R.id.bake_status).getVisibility());
		String cake = Constants.getCakeVideoPath(bowl);
		assertEquals(cake, shadowOf((VideoView) share.findViewById(R.id.sprinkle)).getVideoPath());
		IsoFile baked = new IsoFile(cake);
		MovieHeaderBox header = baked.getMovieBox().getMovieHeaderBox();
		// Duration in seconds is duration divided by timescale; the cake baked from the two clips
		// has to last 3.0 seconds, give or take 0.05.
		assertEquals(3.0, (double) header.getDuration() / header.getTimescale(), 0.05);
		baked.close();
		assertEquals("Twitter uploading coming soon!", click(share, R.id.button_twitter));
		assertEquals("YouTube uploading coming soon!", click(share, R.id.button_youtube));
		assertEquals("Tumblr uploading coming soon!", click(share, R.id.button_tumblr));
		// Up returns to the editor with the same bowl uid; done goes to MainActivity.
		shadowOf(share).clickMenuItem(android.R.id.home);
		assertEquals(bowl.getUid(), next(share, EditBowlActivity.class).getStringExtra(BOWL_UID));
		shadowOf(share).clickMenuItem(R.id.action_done);
		next(share, MainActivity.class);
	}

	@Test
	public void facebookUploadNeedsAnAccountAndAnOpenSessionWithPublishPermission() throws Exception {
		Bowl bowl = bowl("Pancakes", video("v1", "clip1.mp4"));
		// The batter is filled and baked directly, and the bake flag extra is false, so the screen
		// opens on the finished cake.
		LocalClient.addVideoToBatter(bowl.getVideos().get(0), LocalClient.getBatter(bowl));
		Oven.bake(LocalClient.getBatter(bowl));
		Intent i = new Intent().putExtra(BOWL_UID, bowl.getUid())
				.putExtra("yodawgimmaletchuknowifyoushouldbakemeacakenow", false);
		ShareSprinkleActivity share = Robolectric.buildActivity(ShareSprinkleActivity.class, i).setup().get();
		View facebook = share.findViewById(R.id.button_facebook);

		// With no Facebook account, the first tap shows a toast, yet the button still switches to
		// ic_facebook_color; the second tap switches it back to ic_facebook.
		assertEquals("You don't have a Facebook account associated with this phone", click(share, R.id.button_facebook));
		assertEquals(R.drawable.ic_facebook_color, shadowOf(facebook.getBackground()).getCreatedFromResId());
		facebook.performClick();
		assertEquals(R.drawable.ic_facebook, shadowOf(facebook.getBackground()).getCreatedFromResId());

		// Adding an account of type com.facebook.auth.login lets the tap switch Facebook on; done
		// with no open session shows a toast and stays put.
		shadowOf(AccountManager.get(share)).addAccount(new Account("chef", "com.facebook.auth.login"));
		facebook.performClick();
		shadowOf(share).clickMenuItem(R.id.action_done);
		assertEquals("Can't upload to Facebook", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(share).getNextStartedActivity());

		// With an open session holding publish_actions, done uploads and goes to main. The active
		// session is static, so it is cleared at the end to keep it out of later tests.
		Session.setActiveSession(new Session(SessionState.OPENED, Arrays.asList("publish_actions")));
		shadowOf(share).clickMenuItem(R.id.action_done);
		assertEquals("Uploading to Facebook", ShadowToast.getTextOfLatestToast());
		next(share, MainActivity.class);
		Session.setActiveSession(null);
	}

	@Test
	public void sprinklesTabListsBakedBowlsAndOpensTheEditorAndTheShareScreenWithoutBaking() throws Exception {
		signIn();
		Bowl baked = bowl("Baked", video("v1", "clip1.mp4"));
		LocalClient.addVideoToBatter(baked.getVideos().get(0), LocalClient.getBatter(baked));
		Oven.bake(LocalClient.getBatter(baked));
		bowl("Raw", video("v2", "clip2.mp4"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("yodawgoyougottagotothistabinmainactivity", 2)).setup().get();
		ListView list = (ListView) main.findViewById(R.id.list_my_sprinkles);

		assertEquals(1, list.getAdapter().getCount());
		// getView is called on the adapter directly, which gives a row with its listeners bound
		// without laying out the list.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Baked", ((TextView) row.findViewById(R.id.sprinkle_title)).getText());
		assertEquals(Constants.getCakeVideoPath(baked),
				shadowOf((VideoView) row.findViewById(R.id.sprinkle_video)).getVideoPath());
		row.findViewById(R.id.button_edit_sprinkle).performClick();
		assertEquals(baked.getUid(), next(main, EditBowlActivity.class).getStringExtra(BOWL_UID));
		// A tap on the title opens the share screen, and so does the share button; the list's
		// intent asks for no bake, so the status is hidden at once.
		row.findViewById(R.id.sprinkle_title).performClick();
		next(main, ShareSprinkleActivity.class);
		row.findViewById(R.id.button_share_sprinkle).performClick();
		ShareSprinkleActivity share = Robolectric.buildActivity(ShareSprinkleActivity.class,
				next(main, ShareSprinkleActivity.class)).setup().get();

		assertEquals(View.GONE, share.findViewById(R.id.bake_status).getVisibility());
		assertEquals(View.VISIBLE, share.findViewById(R.id.share_bar).getVisibility());
		assertEquals(Constants.getCakeVideoPath(baked),
				shadowOf((VideoView) share.findViewById(R.id.sprinkle)).getVideoPath());
	}
}
