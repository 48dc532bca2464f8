/*
 * Edits one bowl: its title, and a batter of chosen videos that is later shared. onCreate loads
 * the bowl named in the intent extra and its batter from LocalClient. Tapping a video in the
 * bowl's grid adds it to the batter, a long press plays it, and tapping a batter thumbnail removes
 * it. Every batter change is saved to LocalClient at once. The title is saved through Sync only
 * from Done, the public saveBowlAndBatter(View) or goToAddVideos. After Done the app goes to
 * ShareSprinkleActivity when the batter has videos, otherwise to MainActivity.
 */
package com.lanralia.sprinkles;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lanralia.sprinkles.adapters.HorizontalListView;
import com.lanralia.sprinkles.adapters.ImageAdapter;
import com.lanralia.sprinkles.data.LocalClient;
import com.lanralia.sprinkles.data.Sync;
import com.lanralia.sprinkles.fragments.CheckLeaveEventDialogFragment;
import com.lanralia.sprinkles.kitchen.Batter;
import com.lanralia.sprinkles.kitchen.Bowl;
import com.lanralia.sprinkles.kitchen.Video;

import java.util.ArrayList;

public class EditBowlActivity extends Activity{

	Bowl mBowl;
	Batter mBatter;
	ArrayList<Video> mVideos;
	ImageAdapter mBatterAdapter;
	ImageAdapter mVideosAdapter;
	FragmentManager mFragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_bowl);
		// Show the Up button in the action bar.
		setupActionBar();
		
		// get bowl from intent
		Intent intent = getIntent();
		String bowlUid = intent.getStringExtra("yodawgi'mtheuidfordatbowlyouwant");
		mBowl = LocalClient.getBowl(bowlUid);
		mBatter = LocalClient.getBatter(mBowl);
		// Read once here; both grid listeners index this list by position.
		mVideos = mBowl.getVideos();
		
		TextView help = (TextView) findViewById(R.id.help_edit_bowl);
		// Only an empty bowl gets the new-bowl help text; otherwise the layout's text stays.
		if (mVideos.size() == 0){
			help.setText(getResources().getString(R.string.help_edit_new_bowl));
		}
		help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToAddVideos();
			}
		});
		
		EditText titleEdit = (EditText) findViewById(R.id.bowl_title);
		// The field is filled only when the title differs from the default Untitled event, and
		// only then does the keyboard start hidden.
		if (!mBowl.getTitle().equals("Untitled event")){
			titleEdit.setText(mBowl.getTitle());
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		
		mFragmentManager = getFragmentManager();
		
		showBatter();
		showVideosInBowl();
	}
	
	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_bowl, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// Up first removes the bowl if nothing was ever saved to it, then goes to the parent
		// activity.
		case android.R.id.home:
			leaveEventIfEmpty();
			NavUtils.navigateUpFromSameTask(this);
			break;
		case R.id.action_done:
			saveBowlAndBatter();
			break;
		case R.id.action_leave_event:
			showLeaveEventDialog();
			break;
		case R.id.action_add_users:
			goToAddUsers();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	private void showBatter(){
		// Batter
        String[] videoThumbPaths = getThumbPaths(mBatter.getVideos());
        mBatterAdapter = new ImageAdapter(this, videoThumbPaths);
        HorizontalListView horizListView = (HorizontalListView) findViewById(R.id.list_batter);
        horizListView.setAdapter(mBatterAdapter);
        horizListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Removes the video at the tapped position and saves the batter at once, then
				// rebuilds the strip from the batter's updated list.
				mBatter.removeVideo(mBatter.getVideos().get(pos));
				LocalClient.saveBatter(mBatter);
				mBatterAdapter.setThumbs(getThumbPaths(mBatter.getVideos()));
				mBatterAdapter.notifyDataSetChanged();
			}
		});
	}
	
	private void showVideosInBowl(){
		// Videos in bowl
		String[] videoThumbPaths = getThumbPaths(mVideos);
		mVideosAdapter = new ImageAdapter(this, videoThumbPaths);
		GridView gridview = (GridView) findViewById(R.id.grid_bowl_videos);
        gridview.setAdapter(mVideosAdapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Saved at once, so the batter is kept even if the user leaves without pressing
				// Done.
				mBatter.addVideo(mVideos.get(position));
				LocalClient.saveBatter(mBatter);
				mBatterAdapter.setThumbs(getThumbPaths(mBatter.getVideos()));
				mBatterAdapter.notifyDataSetChanged();
			}
		});
        gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int pos,
					long id) {
				Intent i = new Intent();
		        i.setAction(android.content.Intent.ACTION_VIEW);
		        // Opens the local file as an mp4 with ACTION_VIEW so any installed player can take
		        // it; returning true consumes the long press, so the click listener does not also
		        // fire.
		        i.setDataAndType(Uri.parse(mVideos.get(pos).getLocalVideoPath()), "video/mp4");
		        startActivity(i);
		        return true;
			}
		});
	}
	
	/**
	 * Public overload for a layout onClick attribute; it runs the same save and navigation as
	 * Done.
	 */
	public void saveBowlAndBatter(View v){
		saveBowlAndBatter();
	}
	
	private void saveBowlAndBatter(){
		EditText titleEdit = (EditText) findViewById(R.id.bowl_title);
		String title = titleEdit.getText().toString();
		
		// An empty field keeps the existing title, so a new bowl stays Untitled event.
		if (!title.equals("")){
			mBowl.setTitle(title);
		}
		Log.v("saveBowlTitleAndBatter", "new title is " + mBowl.getTitle());
		Sync.saveBowlAndBatter(mBowl, mBatter);
		// With at least one video in the batter the flow goes to ShareSprinkleActivity, otherwise
		// back to MainActivity.
		if (mBatter.getVideos().size() > 0){
			goToShare();
		} else {
			goToMain();
		}
	}
	
	/**
	 * Same save as saveBowlAndBatter but without navigating; goToAddVideos uses it.
	 */
	private void saveBowl(){
		EditText titleEdit = (EditText) findViewById(R.id.bowl_title);
		String title = titleEdit.getText().toString();
		
		if (!title.equals("")){
			mBowl.setTitle(title);
		}
		Log.v("saveBowlTitleAndBatter", "new title is " + mBowl.getTitle());
		Sync.saveBowlAndBatter(mBowl, mBatter);
	}
	
	private void goToShare(){
		Intent i = new Intent(this, ShareSprinkleActivity.class);
		i.putExtra("yodawgi'mtheuidfordatbowlyouwant", mBowl.getUid());
		startActivity(i);
	}
	
	private void goToAddUsers(){
		Intent i = new Intent(this, AddUsersActivity.class);
		i.putExtra("yodawgi'mtheuidfordatbowlyouwant", mBowl.getUid());
		startActivity(i);
	}

	private void goToMain(){
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
	}

	
	private String[] getThumbPaths(ArrayList<Video> videos){
		String[] picturePaths = new String[videos.size()];
		Video video;
		int numVideos = videos.size();
		for (int i = 0; i < numVideos; i++){
			video = videos.get(i);
			picturePaths[i] = video.getLocalThumbnailPath();
		}
		return picturePaths;
	}

	/**
	 * Saves the bowl first so a typed title is kept on leaving, then opens MainActivity with the
	 * value 1 in an extra.
	 */
	public void goToAddVideos(){
		saveBowl();
		Intent i = new Intent(this, MainActivity.class);
		i.putExtra("yodawgoyougottagotothistabinmainactivity", 1);
		startActivity(i);
	}
	
	private void showLeaveEventDialog(){
		CheckLeaveEventDialogFragment dialogfrag = new CheckLeaveEventDialogFragment();
        
        dialogfrag.show(getFragmentManager(), "leave_event");
	}
	
	/**
	 * Only ok to not save bowl if nothing has been saved yet. 
	 */
	private void leaveEventIfEmpty(){
		// All three must hold. Example: a bowl with one cook and no videos is removed only while
		// its title is still Untitled event; a second cook or any video keeps it.
		if (mBowl.getTitle().equals("Untitled event") && 
				mVideos.size() == 0 && mBowl.getCooks().size() == 1){
			leaveEvent();
		}
	}
	
	/**
	 * Removes the bowl through Sync for the first cook in mBowl.getCooks(), so the bowl needs at
	 * least one cook; it then opens MainActivity.
	 */
	public void leaveEvent(){
		Log.v("removeEventIfEmpty", "removing me from event");
		Sync.removeBowl(mBowl.getCooks().get(0), mBowl);
		
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
	}
}
