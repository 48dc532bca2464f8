/*
 * Starts MainActivity with the package's launcher intent and checks first-run state. With nothing
 * stored, the local stores are empty, the action bar has three tabs and LoginActivity is started.
 * With a saved token, launch starts UpdateIntentService and the tutorial. Once the tutorial flag
 * is stored as false, a launch starts no activity.
 */
package com.lanralia.sprinkles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;

import com.lanralia.sprinkles.data.LocalClient;
import com.lanralia.sprinkles.service.UpdateIntentService;
import com.lanralia.sprinkles.tutorial.ScreenSlideActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends SprinklesTestCase {

	/**
	 * The intent comes from the package manager's launcher entry, so the test runs MainActivity
	 * the way the home screen would.
	 */
	private MainActivity launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.lanralia.sprinkles");
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	@Test
	public void freshInstallHasEmptyStoresThreeTabsAndOpensLogin() {
		MainActivity main = launch();

		assertEquals(0, LocalClient.getBowls().size());
		assertEquals(0, LocalClient.getCooks().size());
		assertEquals(0, LocalClient.getMyVideos().size());
		ActionBar bar = main.getActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals("MY BOWLS", bar.getTabAt(0).getText());
		assertEquals("MY VIDEOS", bar.getTabAt(1).getText());
		assertEquals("MY SPRINKLES", bar.getTabAt(2).getText());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void savedTokenStartsUpdateAndTutorialUntilTutorialIsDone() {
		// The same token key that signIn writes; commit() writes at once, so the launch below
		// reads the token.
		prefs.edit().putString("yodawgi'mtheaccesstokenkey", "token").commit();
		MainActivity main = launch();

		assertEquals(UpdateIntentService.class.getName(),
				shadowOf(main).getNextStartedService().getComponent().getClassName());
		assertEquals(ScreenSlideActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The service is not checked again; this second launch only confirms that the false flag
		// stops the tutorial from starting.
		prefs.edit().putBoolean("yodawgiherduneededaneedstutorialboolean", false).commit();
		assertNull(shadowOf(launch()).getNextStartedActivity());
	}
}
