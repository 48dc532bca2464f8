package com.lanralia.sprinkles.tutorial;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lanralia.sprinkles.MainActivity;
import com.lanralia.sprinkles.R;

public class ScreenSlideActivity extends FragmentActivity {

    /**
     * Set in onCreate and read by ScreenSlidePageFragment to look up drawables by name, so it must
     * be assigned before any page view is created.
     */
    public static String PACKAGE_NAME;

    // Tutorial pages, one per drawable name; "end" is the final page. Each activity makes its own,
    // since a fragment belongs to one fragment manager.
    private Fragment[] mScreens = {
        ScreenSlidePageFragment.create("tutorial_welcome"),
        ScreenSlidePageFragment.create("tutorial_events_tab"),
        ScreenSlidePageFragment.create("tutorial_new_event"),
        ScreenSlidePageFragment.create("tutorial_videos_tab"),
        ScreenSlidePageFragment.create("tutorial_sprinkles_tab"),
        ScreenSlidePageFragment.create("tutorial_edit_event"),
        ScreenSlidePageFragment.create("tutorial_edit_event_title"),
        ScreenSlidePageFragment.create("tutorial_edit_event_filmreel"),
        ScreenSlidePageFragment.create("tutorial_edit_event_videos"),
        ScreenSlidePageFragment.create("tutorial_edit_event_users"),
        ScreenSlidePageFragment.create("tutorial_edit_event_save"),
        ScreenSlidePageFragment.create("tutorial_edit_event_remove"),
        ScreenSlidePageFragment.create("tutorial_share_sprinkle"),
        ScreenSlidePageFragment.create("end")
    };

    private final int NUM_PAGES = mScreens.length;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next wizard steps.
     */
    private ViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_slide);

        // Get package name
        PACKAGE_NAME = getApplicationContext().getPackageName();

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        // The adapter hands out the Fragment instances from mScreens rather than building new ones
        // per position.
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Rebuilds the options menu each time the user moves to another page.
                invalidateOptionsMenu();
            }
        });
    }

    // shared preference stopping the tutorial/app presentation

    public void stopTutorial(View v) {

        // This preferences file and key must match the ones MainActivity reads to decide whether
        // to show the tutorial.
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.lanralia.sprinkles.SHARED_PREFS", MODE_PRIVATE);

        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putBoolean("yodawgiherduneededaneedstutorialboolean", false);
        // commit() writes synchronously, so the flag is already false when MainActivity starts
        // below.
        ed.commit();

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * A simple pager adapter that represents the {@link ScreenSlidePageFragment} objects of the
     * tutorial, in sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The position runs from 0 to NUM_PAGES - 1 because of getCount, so it always indexes
            // inside mScreens.
            return mScreens[position];
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
