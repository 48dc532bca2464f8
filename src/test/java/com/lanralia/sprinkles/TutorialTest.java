/*
 * Drives the tutorial activity under Robolectric. The first test walks all 14 pager pages. It
 * checks each of the first 13 for its image and a hidden stop button, then taps the stop button
 * shown on the last page and expects a preference flag cleared and MainActivity started. The
 * second test builds the tutorial twice and expects the second one's first page to belong to it.
 */
package com.lanralia.sprinkles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.lanralia.sprinkles.tutorial.ScreenSlideActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TutorialTest extends SprinklesTestCase {

	/**
	 * Expected image for each page, in pager order. There are 13 entries for 14 pages because the
	 * last page is checked for its buttons instead of an image.
	 */
	private static final int[] IMAGES = { R.drawable.tutorial_welcome, R.drawable.tutorial_events_tab,
			R.drawable.tutorial_new_event, R.drawable.tutorial_videos_tab, R.drawable.tutorial_sprinkles_tab,
			R.drawable.tutorial_edit_event, R.drawable.tutorial_edit_event_title,
			R.drawable.tutorial_edit_event_filmreel, R.drawable.tutorial_edit_event_videos,
			R.drawable.tutorial_edit_event_users, R.drawable.tutorial_edit_event_save,
			R.drawable.tutorial_edit_event_remove, R.drawable.tutorial_share_sprinkle };

	@Test
	public void pagesShowTheirImagesAndTheEndPageStopsTheTutorial() {
		prefs.edit().putString("yodawgi'mtheaccesstokenkey", "token").commit();
		ScreenSlideActivity tutorial = Robolectric.buildActivity(ScreenSlideActivity.class).setup().get();
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
		assertEquals(14, pager.getAdapter().getCount());

		View page = null;
		for (int i = 0; i < 14; i++) {
			pager.setCurrentItem(i);
			// Runs pending main-looper work so the selected page's fragment and its view exist
			// before the lookup below.
			shadowOf(Looper.getMainLooper()).idle();
			// Relies on the tag scheme FragmentPagerAdapter uses, android:switcher:<pager
			// id>:<item id>, where the item id defaults to the position; an adapter naming
			// fragments otherwise would leave fragment null.
			Fragment fragment = tutorial.getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
			page = fragment.getView();
			if (i < 13) {
				ImageView image = (ImageView) page.findViewById(R.id.tutorial_image);
				// Compares the resource id that Robolectric records for the drawable, not its
				// pixels.
				assertEquals(IMAGES[i], shadowOf(image.getDrawable()).getCreatedFromResId());
				assertEquals(View.GONE, page.findViewById(R.id.button_stop_tutorial).getVisibility());
			}
		}
		assertEquals(View.VISIBLE, page.findViewById(R.id.privacy_warning).getVisibility());
		View stop = page.findViewById(R.id.button_stop_tutorial);
		assertEquals(View.VISIBLE, stop.getVisibility());

		stop.performClick();

		// With true as the default, this passes only if the tap wrote false, not if the key stayed
		// absent.
		assertFalse(prefs.getBoolean("yodawgiherduneededaneedstutorialboolean", true));
		assertEquals(MainActivity.class.getName(),
				shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aTutorialOpenedAgainShowsItsOwnPages() {
		// The first tutorial stays alive beside the second, so a page wrongly tied to the first
		// would fail the assertSame below.
		Robolectric.buildActivity(ScreenSlideActivity.class).setup();
		ScreenSlideActivity again = Robolectric.buildActivity(ScreenSlideActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		Fragment first = again.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		assertSame(again, first.getActivity());
		ImageView image = (ImageView) first.getView().findViewById(R.id.tutorial_image);
		assertEquals(R.drawable.tutorial_welcome, shadowOf(image.getDrawable()).getCreatedFromResId());
	}
}
