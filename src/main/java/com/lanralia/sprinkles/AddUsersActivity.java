/*
 * Lets the user choose which cooks belong to a bowl, and saves only the cooks newly picked on this
 * screen. onCreate loads the bowl named in the intent extra and every cook stored locally. The
 * bowl's current selection is held in mCooksInBowl and in its parallel UID list mCookUidsInBowl;
 * it appears in a horizontal strip, while mUsers fills a grid below it. Tapping a cook in the grid
 * appends it to the selection. A typed username that Sync.tryToGetCook cannot find is looked up
 * over the network by CreateCookTask and added to the grid. Done calls updateUsers and then
 * reopens EditBowlActivity, while Up reopens it without saving.
 */
package com.lanralia.sprinkles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.lanralia.sprinkles.adapters.HorizontalListView;
import com.lanralia.sprinkles.adapters.ImageAdapter;
import com.lanralia.sprinkles.adapters.UserAdapter;
import com.lanralia.sprinkles.data.Constants;
import com.lanralia.sprinkles.data.GramClient;
import com.lanralia.sprinkles.data.LocalClient;
import com.lanralia.sprinkles.data.Sync;
import com.lanralia.sprinkles.kitchen.Bowl;
import com.lanralia.sprinkles.kitchen.Cook;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AddUsersActivity extends Activity {

	Bowl mBowl;
	ArrayList<Cook> mUsers;
	/**
	 * Starts as the list from mBowl.getCooks(); additions and removals made here reach Sync only
	 * when updateUsers runs.
	 */
	ArrayList<Cook> mCooksInBowl;
	/**
	 * Holds the UIDs of mCooksInBowl in the same order and is used for duplicate checks, so every
	 * change to one list must be made to the other.
	 */
	ArrayList<String> mCookUidsInBowl;
	UserAdapter mCooksAdapter;
	ImageAdapter mCooksInBowlAdapter;
	/**
	 * Opened under the same file name that LoginActivity writes to, so getCookByUsername can read
	 * the access token saved at login.
	 */
	SharedPreferences mPrefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_users);
		// Show the Up button in the action bar.
		setupActionBar();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		mPrefs = getSharedPreferences("com.lanralia.sprinkles.SHARED_PREFS", Context.MODE_PRIVATE);
		
		// get bowl from intent
		Intent intent = getIntent();
		// This is the same extra key EditBowlActivity uses; LocalClient.getBowl has to return a
		// bowl for it, since mBowl is dereferenced two lines below.
		String bowlUid = intent.getStringExtra("yodawgi'mtheuidfordatbowlyouwant");
		mBowl = LocalClient.getBowl(bowlUid);
		
		// get existing cooks from local db
		mUsers = LocalClient.getCooks();
		mCooksInBowl = mBowl.getCooks();
		mCookUidsInBowl = getCookUids(mCooksInBowl);
		
		// setup onclick listeners for cooks in this bowl
		// and all cooks from local data
		showCooksInBowl();
		// Both views are built after the lists above because their adapters and listeners read
		// those lists.
		showAllCooks();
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
		getMenuInflater().inflate(R.menu.add_users, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up goes back to editing the bowl without saving the added users
			goToEditBowl();
			break;
		// Done hands the newly picked cooks to Sync first and only then reopens the bowl editor.
		case R.id.action_done:
			updateUsers();
			goToEditBowl();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	
	private void showCooksInBowl(){
		// Thumbnails are kept in the same order as mCooksInBowl, so a tapped position indexes
		// straight into that list.
		mCooksInBowlAdapter = new ImageAdapter(this, getPicturePaths(mCooksInBowl));
        HorizontalListView horizListView = (HorizontalListView) findViewById(R.id.list_users_in_bowl);
        horizListView.setAdapter(mCooksInBowlAdapter);
        horizListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// don't remove Cooks that are already part of the bowl
				// will need to leave the bowl instead
				Cook cook = mCooksInBowl.get(pos);
				// Saved membership is reread from LocalClient on each tap, so only cooks picked on
				// this screen and not yet saved can be removed. Removal changes only the in-memory
				// lists, so the cook can be picked again.
				if (!getCookUids(LocalClient.getCooks(mBowl)).contains(cook.getUid())){
					mCooksInBowl.remove(mCooksInBowl.get(pos));
					// Removes by value so the UID list stays in step with mCooksInBowl.
					mCookUidsInBowl.remove(cook.getUid());
					// The adapter gets a freshly built path array on every change, and
					// notifyDataSetChanged then redraws the strip.
					mCooksInBowlAdapter.setThumbs(getPicturePaths(mCooksInBowl));
					mCooksInBowlAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(AddUsersActivity.this, "You can't remove someone already in the event", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
	}
	
	private void showAllCooks(){
		GridView gridview = (GridView) findViewById(R.id.grid_cooks);
        // The grid is built from mUsers, and the click listener looks tapped positions up in
        // mUsers.
        mCooksAdapter = new UserAdapter(this, mUsers);
        gridview.setAdapter(mCooksAdapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Log.v("showAllCooks","adding cook " + mUsers.get(position).getUsername());
				Cook cook = mUsers.get(position);
				// don't allow cooks to be added twice
				if (!mCookUidsInBowl.contains(cook.getUid())){
					mCooksInBowl.add(cook);
					mCookUidsInBowl.add(cook.getUid());
					mCooksInBowlAdapter.setThumbs(getPicturePaths(mCooksInBowl));
					mCooksInBowlAdapter.notifyDataSetChanged();
				}
			}
		});	
	}
	
	/**
	 * Starts a new EditBowlActivity for this bowl's UID; this activity does not call finish.
	 */
	private void goToEditBowl(){
		Intent intent = new Intent(this, EditBowlActivity.class);
		intent.putExtra("yodawgi'mtheuidfordatbowlyouwant", mBowl.getUid());
		startActivity(intent);
	}
	
	/**
	 * Passes to Sync only the cooks that are selected but not among the bowl's saved cooks.
	 * Example: saved {a, b} and selection {a, b, c} give cooksToAdd = [c]. A selection equal to
	 * the saved set gives an empty list, which is still passed on.
	 */
	private void updateUsers(){
		ArrayList<String> savedCookUids = getCookUids(LocalClient.getCooks(mBowl));
		ArrayList<String> cooksInBowlUids = getCookUids(mCooksInBowl);
		
		// compare mCooksInBowl with saved bowl to see which cooks need to
		// be added to bowl and save those new cooks
		ArrayList<Cook> cooksToAdd = new ArrayList<Cook>();
		int numCooksInBowl = cooksInBowlUids.size();
		for (int i = 0; i < numCooksInBowl; i++){
			// Index i here matches mCooksInBowl.get(i) because getCookUids keeps the list order.
			if (!savedCookUids.contains(cooksInBowlUids.get(i))){
				cooksToAdd.add(mCooksInBowl.get(i));
				Log.v("addUsers","adding cook " + mCooksInBowl.get(i).getUsername());
			}
		}
		
		Sync.addCooksToBowl(cooksToAdd, mBowl);
	}
	
	/**
	 * Called from the layout with the tapped view. The typed name is lower-cased in the device
	 * locale, and an empty field does nothing. A network lookup starts only when Sync.tryToGetCook
	 * returns null. The field is cleared after every non-empty attempt.
	 */
	public void findNewUser(View v){
		EditText editUsername = (EditText) findViewById(R.id.username);
		String username = editUsername.getText().toString().toLowerCase(Locale.getDefault());
		Log.v("findNewUser","typed username " + username);
		if (!username.equals("")){
			Cook existingCook = Sync.tryToGetCook(username);
			if (existingCook == null){
				Log.v("getCookByUsername","cook " + username +
						" doesn't exist locally yet. Contacting Instagram for cook uid.");
				new CreateCookTask().execute(username);
			}
			editUsername.setText("");
		}	
	}
	
	/**
	 * Calls getCookByUsername off the main thread. Back on the main thread it stores the cook
	 * through Sync and appends it to the grid; a null result from any lookup failure shows a toast
	 * instead.
	 */
	public class CreateCookTask extends AsyncTask<String, Void, Cook> {

        @Override
        protected Cook doInBackground(String... strings) {
            final String username = strings[0];
            return getCookByUsername(username);
        }

        @Override
        protected void onPostExecute(Cook cook) {
            if (cook != null){
                Log.v("createNewUser","creating cook " + cook.getUid() + ", " + cook.getUsername());
                Sync.createCook(cook);
                // The cook is appended only to the grid list, not to the selection; the user still
                // has to tap it to add it to the bowl.
                mUsers.add(cook);
                mCooksAdapter.setUsers(mUsers);
                mCooksAdapter.notifyDataSetChanged();
            } else {
            	Toast.makeText(AddUsersActivity.this, "This user does not exist", Toast.LENGTH_SHORT).show();
            }
        }
    }
	
	/**
	 * Looks the username up on Instagram, downloads the cook's picture
	 * and returns the cook, or null if the lookup fails.
	 */
	private Cook getCookByUsername(String username){
		final String GRAM_BASE_URL = "https://api.instagram.com/v1/";
		HttpClient httpclient = new DefaultHttpClient();
		// Reads the token LoginActivity stored under this same key; if none is stored, the
		// fallback string is sent as the token.
		String accessToken = mPrefs.getString("yodawgi'mtheaccesstokenkey", "Key or Value Error");
		
		try {
			// get HTTPResponse
			String getURL = GRAM_BASE_URL + "users/search" + "?q=" + URLEncoder.encode(username, "UTF-8")
					+ "&access_token=" + accessToken;
			// The username was URL-encoded above, so spaces or '&' stay inside the q parameter.
			HttpGet get = new HttpGet(getURL);
			HttpResponse responseGet = httpclient.execute(get);
			
			// read HTTPResponse into a string
			HttpEntity resEntityGet = responseGet.getEntity();
		    StatusLine statusLine = responseGet.getStatusLine();
		    // Only a 200 response is parsed. Any other status closes the body and throws, and the
		    // catch below turns that into null.
		    if (statusLine.getStatusCode() == 200) {
		        ByteArrayOutputStream out = new ByteArrayOutputStream();
		        responseGet.getEntity().writeTo(out);
		        out.close();
		        String responseString = out.toString();
				// The UID and the picture URL both come from GramJSONManager, given the parsed
				// response and the typed username.
				String cookUid = GramClient.GramJSONManager.getCookUidFromJson(GramClient.GramJSONManager.parseMediaResponse(responseString), username);
		        String cookPictureUrl = GramClient.GramJSONManager.getCookPictureUrlFromJson(GramClient.GramJSONManager.parseMediaResponse(responseString), username);
		        Cook cookToDownload = new Cook(cookUid, username);
		        // The picture is downloaded before the cook is returned, so a failed download also
		        // yields null and no cook is created.
		        FileUtils.copyURLToFile(new URL(cookPictureUrl), new File(Constants.getCookThumbnailPath(cookToDownload)));
		        Log.v("getCookByUsername", "cook uid found: " + cookUid);
		        return new Cook(cookUid, username);
		    } else {
		        resEntityGet.getContent().close();
		        throw new IOException(statusLine.getReasonPhrase());
		    }
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Keeps the list order, so position i in the strip is cooks.get(i); an empty list gives an
	 * empty array.
	 */
	private String[] getPicturePaths(ArrayList<Cook> cooks){
		String[] picturePaths = new String[cooks.size()];
		Cook cook;
		int numCooks = cooks.size();
		for (int i = 0; i < numCooks; i++){
			cook = cooks.get(i);
			picturePaths[i] = cook.getThumbnailPath();
		}
		return picturePaths;
	}
	
	/**
	 * Keeps the input order, which updateUsers and the strip listener depend on to pair UIDs with
	 * cooks by index.
	 */
	private ArrayList<String> getCookUids(ArrayList<Cook> cooks){
		ArrayList<String> cookUids = new ArrayList<String>();
		for (Cook cook : cooks){
			cookUids.add(cook.getUid());
		}
		return cookUids;
	}
}
