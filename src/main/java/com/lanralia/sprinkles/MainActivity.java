/*
 * Runs the app's main screen: a three-tab pager of bowls, videos and sprinkles, plus an update
 * action. On create it copies the stored access token and cook ids from shared preferences into
 * DataManager, sends the user to login when no token is stored, and may start the tutorial. A
 * broadcast from the update service reaches updateUI, which sets the static refresh flags; the
 * next page change calls notifyDataSetChanged, and getItemPosition uses those flags to rebuild the
 * flagged page. The videos page writes the chosen bowl and selected videos into mBowl and mVideos,
 * which updateVideosInBowl hands to Sync.
 */
package com.lanralia.sprinkles;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.lanralia.sprinkles.adapters.EventAdapter;
import com.lanralia.sprinkles.adapters.ImageAdapter;
import com.lanralia.sprinkles.adapters.SprinkleAdapter;
import com.lanralia.sprinkles.data.Constants;
import com.lanralia.sprinkles.data.DataManager;
import com.lanralia.sprinkles.data.LocalClient;
import com.lanralia.sprinkles.data.RailsClient;
import com.lanralia.sprinkles.data.Sync;
import com.lanralia.sprinkles.kitchen.Bowl;
import com.lanralia.sprinkles.kitchen.Cook;
import com.lanralia.sprinkles.kitchen.Video;
import com.lanralia.sprinkles.service.UpdateIntentService;
import com.lanralia.sprinkles.tutorial.ScreenSlideActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class MainActivity extends FragmentActivity implements ActionBar.TabListener {
	/**
	 * Set by loginIfNecessary and read by showTutorialIfNecessary, so the login check must run
	 * first.
	 */
	static boolean mNeedsLogin = false;
	/**
	 * Written by updateUI and updateVideosInBowl, and cleared one at a time by getItemPosition
	 * when the matching page is rebuilt.
	 */
	static boolean mRefreshEvents, mRefreshVideos;
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	/**
	 * Second item of the options menu; it stays null until onCreateOptionsMenu runs, which is why
	 * onResume and onPause check it first.
	 */
	private MenuItem mProgress;
	Button mUpdateButton;
	View mUpdateStatusView;

	/**
	 * Chosen through the videos page's spinner; mVideos is emptied each time that page is built.
	 */
	Bowl mBowl;
	ArrayList<Video> mVideos;

	SharedPreferences mPrefs;

	/**
	 * Registered in onResume and unregistered in onPause, so status broadcasts are only handled
	 * while the activity is in the foreground.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUI(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		Constants.buildOrEnsureAllDirectories();
		mPrefs = getSharedPreferences("com.lanralia.sprinkles.SHARED_PREFS", MODE_PRIVATE);

		// A missing key yields the fallback string "Key or Value Error"; loginIfNecessary treats
		// that value for the token as meaning nobody is logged in.
		DataManager dm = DataManager.getInstance();
		dm.setAccessToken(mPrefs.getString("yodawgi'mtheaccesstokenkey",
				"Key or Value Error"));
		dm.setCookUid(mPrefs.getString("yodawgi'mliketheinstagramidyouget",
				"Key or Value Error"));
		dm.setCookUsername(mPrefs.getString("yodawgizlykugottahaveausernamenaaaahmsayin??",
				"Key or Value Error"));

		// Order matters: loginIfNecessary sets mNeedsLogin, and showTutorialIfNecessary returns
		// early when it is true.
		loginIfNecessary();
		showTutorialIfNecessary();
		showWelcomeIfEmptyFridge();

		// These flags are static, so they can keep values from an earlier instance in the same
		// process; clearing them avoids an unrequested rebuild.
		mRefreshEvents = false;
		mRefreshVideos = false;

		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// With three pages and a limit of two, every page stays alive, so notifyDataSetChanged
		// asks getItemPosition about all three.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
				// Each page change gives the adapter a chance to rebuild pages whose refresh flag
				// was set since the last change.
				mSectionsPagerAdapter.notifyDataSetChanged();
			}
		});

		// One tab per page in the same order, so a tab's position equals its page index in both
		// directions.
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			actionBar.addTab(actionBar.newTab().setText(
					mSectionsPagerAdapter.getPageTitle(i)).setTabListener(this));
		}

		// The caller can choose the starting tab through this extra; without it the bowls tab (0)
		// is shown.
		int tab = getIntent().getIntExtra("yodawgoyougottagotothistabinmainactivity", 0);
		mViewPager.setCurrentItem(tab);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// Takes the item by index, so it depends on the item order in R.menu.main.
		mProgress = menu.getItem(1);

		updateUpdateView(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean result = true;
		switch (id) {
		case R.id.action_new_bowl:
			// The new bowl gets the stored cook and is handed to Sync.createBowl before the editor
			// opens, because EditBowlActivity receives only its uid.
			Bowl newEvent = new Bowl();
			Cook me = new Cook(mPrefs.getString("yodawgi'mliketheinstagramidyouget", "Key or Value Error"),
					mPrefs.getString("yodawgizlykugottahaveausernamenaaaahmsayin??", "Key or Value Error"));
			newEvent.addCook(me);
			Sync.createBowl(newEvent);
			
			Intent i = new Intent(this, EditBowlActivity.class);
			String bowlUidKey = "yodawgi'mtheuidfordatbowlyouwant";
			i.putExtra(bowlUidKey, newEvent.getUid());
			startActivity(i);
			break;
		case R.id.action_update:
			// The progress view stays until updateUI receives status 0 or the activity pauses or
			// resumes.
			updateUpdateView(true); 
			Intent u = new Intent(this, UpdateIntentService.class);
			startService(u);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
		// Moves the pager to the chosen tab; the page listener in onCreate does the reverse, so
		// tabs and pages stay matched.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mProgress != null)
			updateUpdateView(false);

		// Only broadcasts with this action string reach updateUI.
		registerReceiver(broadcastReceiver, new IntentFilter(
				"com.lanralia.sprinkles.service.displayevent"));
	}

	@Override
	public void onPause() {
		super.onPause();

		unregisterReceiver(broadcastReceiver);

		if (mProgress != null)
			updateUpdateView(false);

		// Leaving the activity clears the progress view and also asks the update service to stop.
		Intent stopMe = new Intent(this, UpdateIntentService.class);
		stopService(stopMe);
	}

	private void updateUI(Intent intent) {
		String statusKey = "yodawgthisupdatebetterbegood";
		// A missing extra gives -1, which takes the default branch and flags both pages.
		int progress = intent.getIntExtra(statusKey, -1);

		// 0 = done, 1 = new event, 2 = new video
		switch (progress) {
		case 0:
			Log.v("updateUI", "done updating");
			updateUpdateView(false);
			break;
		case 1:
			Log.v("updateUI", "updating with new event");
			mRefreshEvents = true;
			break;
		case 2:
			Log.v("updateUI", "updating with new video");
			mRefreshVideos = true;
			mRefreshEvents = true;
			break;
		default:
			Log.v("updateUI", "updating");
			mRefreshEvents = true;
			mRefreshVideos = true;
		}
	}

	private void showTutorialIfNecessary() {
		String key = "yodawgiherduneededaneedstutorialboolean";

		// Defaults to true, so the tutorial shows while this key is not stored.
		boolean needsTutorial = mPrefs.getBoolean(key, true);

		// Skipped while login is pending, so the tutorial is not opened on top of the login
		// screen.
		if (!needsTutorial || mNeedsLogin)
			return;

		// The update service is started together with the tutorial.
		Intent u = new Intent(this, UpdateIntentService.class);
		startService(u);
		
		Intent i = new Intent(this, ScreenSlideActivity.class);
		startActivity(i);
	}

	public void loginIfNecessary() {
		// Reset first, since the static value may still hold a result from an earlier check.
		mNeedsLogin = false;
		String token = mPrefs.getString("yodawgi'mtheaccesstokenkey", "Key or Value Error");
		Log.v("loginIfNecessary", token + " == " + "Key or Value Error" + "? " + token.equals("Key or Value Error"));
		if (token.equals("Key or Value Error")) {
			Intent i = new Intent(this, LoginActivity.class);
			startActivity(i);
			mNeedsLogin = true;
		}

		// Runs with the stored ids once login is done; before it there are only fallback strings.
		if (!mNeedsLogin) {
			Cook me = new Cook(mPrefs.getString("yodawgi'mliketheinstagramidyouget", "Key or Value Error"),
					mPrefs.getString("yodawgizlykugottahaveausernamenaaaahmsayin??", "Key or Value Error"));
			RailsClient.createCook(me);
		}
	}
	
	/**
	 * Adds the selected videos to the bowl chosen in the spinner and flags both pages. The flags
	 * are applied at the next page change, such as the move to tab 0 here when another tab is
	 * showing.
	 */
	public void updateVideosInBowl(View v) {
		Sync.addVideosToBowl(mVideos, mBowl);
		mRefreshEvents = true;
		mRefreshVideos = true;
		mViewPager.setCurrentItem(0);
	}

	private void editEvent(int pos) {
		Log.v("editEvent with int", "called");
		// pos is an index into LocalClient.getBowls() in stored order, not a list row; the events
		// list converts its reversed rows before calling.
		String uid = LocalClient.getBowls().get(pos).getUid();

		Intent i = new Intent(this, EditBowlActivity.class);
		String bowlUidKey = "yodawgi'mtheuidfordatbowlyouwant";
		i.putExtra(bowlUidKey, uid);
		startActivity(i);
	}
	
	public void editEvent(Bowl event) {
		Log.v("editEvent with event", "called");
		Intent i = new Intent(this, EditBowlActivity.class);
		String bowlUidKey = "yodawgi'mtheuidfordatbowlyouwant";
		i.putExtra(bowlUidKey, event.getUid());
		startActivity(i);
	}

	public void shareSprinkleWithoutBaking(Bowl event) {
		Log.v("shareEvent with event", "called");
		Intent i = new Intent(this, ShareSprinkleActivity.class);
		String bowlUidKey = "yodawgi'mtheuidfordatbowlyouwant";
		i.putExtra(bowlUidKey, event.getUid());
		String bakeKey = "yodawgimmaletchuknowifyoushouldbakemeacakenow";
		// The false value tells ShareSprinkleActivity not to bake before sharing.
		i.putExtra(bakeKey, false);
		startActivity(i);
	}

	private void showWelcomeIfEmptyFridge() {
		LocalClient.getMyVideos().size();
	}

	/**
	 * An inner, non-static class, so it can read mViewPager and the activity's refresh flags.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Called for each live page after notifyDataSetChanged. A set refresh flag for the current
		 * tab makes that tab's page return POSITION_NONE so the pager rebuilds it, and the flag is
		 * cleared right away so the other pages asked stay unchanged. On tab 0 a pending video
		 * refresh also rebuilds the videos page by the fall-through, and tab 2 is never rebuilt
		 * here.
		 */
		@Override
		public int getItemPosition(Object object) {
			// Only the two break paths keep POSITION_NONE; every other path ends at
			// POSITION_UNCHANGED.
			int result = POSITION_NONE;
			switch (mViewPager.getCurrentItem()) {
			case 0:
				if (mRefreshEvents && object instanceof MyEventsFragment) {
					Log.v("getItemPosition", "refreshing events");
					mRefreshEvents = false;
					break;
				}
				// falls through
			case 1:
				if (mRefreshVideos && object instanceof MyVideosFragment) {
					Log.v("getItemPosition", "refreshing videos");
					mRefreshVideos = false;
					break;
				}
				// falls through
			default:
				result = POSITION_UNCHANGED;
				break;
			}
			return result;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions outside 0 to 2 return null, but getCount limits the pager to those three.
			Fragment fragment = null;
			if (position == 0)
				fragment = new MyEventsFragment();
			else if (position == 1)
				fragment = new MyVideosFragment();
			else if (position == 2)
				fragment = new MySprinklesFragment();
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			String title = null;
			switch (position) {
			case 0:
				title = getString(R.string.my_bowls).toUpperCase(l);
				break;
			case 1:
				title = getString(R.string.my_videos).toUpperCase(l);
				break;
			case 2:
				title = getString(R.string.my_sprinkles).toUpperCase(l);
				break;
			}
			return title;
		}
	}

	public static class MyEventsFragment extends Fragment {
		EventAdapter mEventAdapter;

		public MyEventsFragment() {
			// Copies the bowls in reverse, so the last stored bowl comes first in the list.
			ArrayList<Bowl> myEvents = LocalClient.getBowls();
			int numEvents = myEvents.size();
			Bowl[] events = new Bowl[numEvents];
			for (int i = 0; i < numEvents; i++) {
				events[i] = myEvents.get(numEvents - i - 1);
			}

			mEventAdapter = new EventAdapter(getActivity(), events);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View rootView = inflater.inflate(R.layout.fragment_my_events,
					container, false);
			ListView listView = (ListView) rootView
					.findViewById(R.id.list_my_events);

			// The adapter is rebuilt from current data on every view creation, so a page rebuilt
			// after POSITION_NONE shows the latest bowls.
			showMyEvents(listView);
			return rootView;
		}

		private void showMyEvents(ListView listView) {
			ArrayList<Bowl> myEvents = LocalClient.getBowls();
			final int numEvents = myEvents.size();
			Bowl[] events = new Bowl[numEvents];
			for (int i = 0; i < numEvents; i++) {
				events[i] = myEvents.get(numEvents - i - 1);
			}

			mEventAdapter = new EventAdapter(getActivity(), events);
			listView.setAdapter(mEventAdapter);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					((MainActivity) getActivity()).editEvent(numEvents - pos - 1);
				}
			});
		}
	}

	public static class MyVideosFragment extends Fragment {
		ArrayList<Bowl> mFridge;
		ImageAdapter mVideosAdapter;
		GridView mGridView;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View rootView = inflater.inflate(R.layout.fragment_my_videos, container, false);
			Log.v("onCreateView", "just created videosadapter");
			mGridView = (GridView) rootView.findViewById(R.id.grid_my_videos);

			setupSpinner(rootView);
			showMyVideos(mGridView);
			return rootView;
		}

		private void setupSpinner(View v) {
			Spinner spinner = (Spinner) v.findViewById(R.id.spinner);
			// Titles are listed in reverse like the events list; for example, with 4 bowls,
			// spinner position 0 selects mFridge index 3.
			mFridge = LocalClient.getBowls();
			final int numBowls = mFridge.size();
			ArrayList<String> bowlTitles = new ArrayList<String>();
			for (int i = 0; i < numBowls; i++) {
				bowlTitles.add(mFridge.get(numBowls - i - 1).getTitle());
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), R.layout.simple_spinner_item, bowlTitles);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					((MainActivity) getActivity()).mBowl = mFridge
							.get(numBowls - position - 1);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}

		private void showMyVideos(GridView gridView) {
			Log.v("showMyVideos", "showMyVideos called");
			((MainActivity) getActivity()).mVideos = new ArrayList<Video>();
			final ArrayList<Video> myVideos = LocalClient.getMyVideos();
			int numVideos = myVideos.size();
			String[] videoThumbs = new String[numVideos];
			// Thumbnails keep stored order, so a grid position is also the index into myVideos.
			for (int i = 0; i < numVideos; i++) {
				videoThumbs[i] = myVideos.get(i).getLocalThumbnailPath();
			}
			Log.v("showMyVideos", "there are " + numVideos + " videos:");
			for (String s : videoThumbs)
				Log.v("showMyVideos", "video: " + s);

			mVideosAdapter = new ImageAdapter(getActivity(), videoThumbs);
			mVideosAdapter.setThumbs(videoThumbs);
			gridView.setAdapter(mVideosAdapter);
			Log.v("showMyVideos", "just created videos adapter");

			gridView.setOnItemClickListener(new OnItemClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					// A click toggles the video in the activity's selection and its highlight
					// together, so the highlight matches what updateVideosInBowl will send.
					Video video = myVideos.get(pos);
					if (!((MainActivity) getActivity()).mVideos.contains(video)) {
						Log.v("GridFragment onItemClick", "adding video: "
								+ video.getUid());
						((MainActivity) getActivity()).mVideos.add(video);
						view.setBackgroundResource(R.color.highlight_color);
					} else {
						Log.v("GridFragment onItemClick", "removing video: "
								+ video.getUid());
						((MainActivity) getActivity()).mVideos.remove(video);
						view.setBackground(null);
					}
				}
			});
			gridView.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int pos, long id) {
					Video video = myVideos.get(pos);
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					// A long click instead opens the local video file in another app as an mp4
					// video.
					intent.setDataAndType(Uri.parse(video.getLocalVideoPath()),"video/mp4");
					startActivity(intent);
					return true;
				}
			});
		}
	}

	public static class MySprinklesFragment extends Fragment {
		SprinkleAdapter mSprinkleAdapter;

		@Override
		public View onCreateView(LayoutInflater inflater,
				final ViewGroup container, Bundle savedInstanceState) {

			View rootView = inflater.inflate(R.layout.fragment_my_sprinkles,
					container, false);

			ListView listView = (ListView) rootView
					.findViewById(R.id.list_my_sprinkles);

			showSprinkles(listView);
			return rootView;
		}

		private void showSprinkles(ListView listView) {
			final ArrayList<Bowl> myEvents = LocalClient.getBowls();
			ArrayList<Bowl> eventsWithSprinkles = new ArrayList<Bowl>();

			// Only bowls whose cake video file already exists on disk are listed, and they are
			// shown last stored first.
			for (Bowl event : myEvents) {
				if (new File(Constants.getCakeVideoPath(event)).exists())
					eventsWithSprinkles.add(event);
			}

			Collections.reverse(eventsWithSprinkles);

			// Figure out the size of the screen so we know how big to make the
			// video
			WindowManager wm =
					(WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			Display screen = wm.getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			screen.getMetrics(outMetrics);
			// Pixels are turned into dp with density and back with density. With 1920 px height
			// and density 3.0, that is 640 dp and then 1920 px again.
			float density = getResources().getDisplayMetrics().density;
			int dpHeight = (int) Math.floor(outMetrics.heightPixels / density);
			int dpWidth = (int) Math.floor(outMetrics.widthPixels / density);
			// The layout parameters cover the full screen in pixels, and the adapter uses them to
			// size each sprinkle video.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(dpWidth), dpToPx(dpHeight));
			Log.v("size", "width " + dpToPx(dpWidth) + " height " + dpToPx(dpHeight));

			mSprinkleAdapter = new SprinkleAdapter(getActivity(), eventsWithSprinkles);
			mSprinkleAdapter.setParams(params);
			listView.setAdapter(mSprinkleAdapter);
		}

		private int dpToPx(int dp) {
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			// Converts with the screen density; 100 dp at density 2.0 gives 200 px.
			int px = Math.round(dp * displayMetrics.density);
			return px;
		}
	}

	private void updateUpdateView(boolean isUpdating) {
		// mProgress must be non-null; true shows an indeterminate progress layout in the menu
		// item, and false removes it.
		if (isUpdating)
			mProgress.setActionView(R.layout.indeterminate_progress);
		else
			mProgress.setActionView(null);
	}
}
