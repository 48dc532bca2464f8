/*
 * Signs the user in through an OAuth page in a WebView and stores the result. authorize loads the
 * auth URL, and AuthWebViewClient watches each navigation. When a navigation reaches the callback
 * URL, the client passes the code after '=' to GetAccessTokenAsyncTask instead of loading that
 * page. The task posts the code to the token endpoint and reads the id, username, token and
 * picture URL from the JSON reply. It saves them, downloads the picture and creates the cook
 * through Sync. MainActivity opens only if every step succeeds.
 */
package com.lanralia.sprinkles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lanralia.sprinkles.data.Constants;
import com.lanralia.sprinkles.data.DataManager;
import com.lanralia.sprinkles.data.Sync;
import com.lanralia.sprinkles.kitchen.Cook;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		Log.v("loginactivity", "authorization started");
		authorize();
	}
	
	public void authorize(){
		WebView loginWebView = (WebView) findViewById(R.id.login_webview);
		loginWebView.setVisibility(View.VISIBLE);
		loginWebView.setWebViewClient(new AuthWebViewClient());
		Log.v("loginactivity", "loading url " + Constants.AUTH_URL_WITH_PARAMS);
		loginWebView.loadUrl(Constants.AUTH_URL_WITH_PARAMS);
	}
	
	public class AuthWebViewClient extends WebViewClient {
		
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v("authwebviewclient", "shouldoverrideurlloading");
            if(url.startsWith(Constants.CALLBACK_URL)){ //if we're on the callback url, retrieve the code and then get the access token
                // Takes the text between the first and second '='; a callback ending ?code=abc
                // yields abc.
                String requestToken = url.split("=")[1];
                Log.v("shouldOverrideUrlLoading","requestToken is " + requestToken);
                new GetAccessTokenAsyncTask().execute(requestToken);
                // Returning true stops the WebView from loading the callback URL itself.
                return true;
            } else {
            	Log.v("shouldOverrideUrlLoading","url is " + url);
            	// Every other URL loads normally in the WebView.
            	return false;
            }
        }
		
		public class GetAccessTokenAsyncTask extends AsyncTask<String, Void, Void> {

		    // Set when the token, the user or the picture could not be had
		    private boolean mFailed;

		    @Override
		    protected Void doInBackground(String... strings) {
		    	final String requestToken = strings[0];
		        try {
		            Log.v("login activity", "about to open url connection for access token");
		            //Retrieve the token (this must be done in a background thread)
		            URL url = new URL("https://api.instagram.com/oauth/access_token");
		            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
		            // The request body from Constants is sent as the POST payload; flush pushes it
		            // out before the response is read.
		            urlConnection.setRequestMethod("POST");
		            urlConnection.setDoInput(true);
		            urlConnection.setDoOutput(true);
		            OutputStreamWriter osw = new OutputStreamWriter(urlConnection.getOutputStream());
		            osw.write(Constants.getAccessTokenRequestBody(requestToken));
		            osw.flush();
		            String response = readStream(urlConnection.getInputStream());
		            Log.v("GetAccessTokenAsyncTask","response received");

		            //Start looking for the 'access_token' key
					JSONObject jsonObject = (JSONObject) new JSONTokener(response).nextValue();
					// A reply missing the user object or any of these keys throws JSONException,
					// which the catch below treats as a failure.
					String myUid = jsonObject.getJSONObject("user").getString("id");
					String myUsername = jsonObject.getJSONObject("user").getString("username");
					String accessToken = jsonObject.getString("access_token");
		            String cookPictureUrl = jsonObject.getJSONObject("user").getString("profile_picture");
		            Log.v("login activity", "saving user info for " + myUsername);
		            // Credentials are stored before the picture download, so a failed download
		            // still leaves them saved while the task reports failure.
		            saveUserInfo(myUid, myUsername, accessToken);
		            Cook cookToDownload = new Cook(myUid, myUsername);
			        FileUtils.copyURLToFile(new URL(cookPictureUrl), new File(Constants.getCookThumbnailPath(cookToDownload)));
			        Log.v("Login activity","cook picture downloaded");
			        Cook cook = new Cook(myUid, myUsername);
			        // The cook is created only after its picture is on disk.
			        Sync.createCook(cook);
		        } catch (Exception e) {
		            e.printStackTrace();
		            // A failure in any step sets the flag that onPostExecute reads.
		            mFailed = true;
		        }
		        return null;
		    }

		    @Override
		    protected void onPostExecute(Void aVoid) {
		        // Main starts only once login worked; a failed login is told and stays here.
		        if (mFailed) {
		            Toast.makeText(LoginActivity.this, "Login failed, please try again", Toast.LENGTH_SHORT).show();
		        } else {
		            startMainActivity();
		        }
		    }	
		    
		}
		
	}

	private void startMainActivity(){
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Reads an InputStream and converts it to a String.
	 */
	private String readStream(InputStream stream){
		// The \A delimiter matches only at the start of input, so next() returns the whole stream
		// as one token; an empty stream throws NoSuchElementException.
		return new Scanner(stream).useDelimiter("\\A").next();
	}
	
	/**
	 * Saves user info to SharedPreferences and the DataManager.
	 */
	public void saveUserInfo(String cookUid, String username, String accessToken){
		// Uses the same file name and token key that AddUsersActivity reads.
		SharedPreferences prefs = getSharedPreferences("com.lanralia.sprinkles.SHARED_PREFS",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("yodawgi'mliketheinstagramidyouget", cookUid);
		editor.putString("yodawgizlykugottahaveausernamenaaaahmsayin??", username);
		editor.putString("yodawgi'mtheaccesstokenkey", accessToken);
		// commit writes synchronously on this background thread, so the values are stored before
		// the picture download starts.
		editor.commit();
		Log.v("saveCookInfo","saved cookUid " + cookUid);
		Log.v("saveCookInfo", "saved username " + username);
		Log.v("saveUserInfo", "saved access token");
		
		// The same three values are also copied into the DataManager instance.
		DataManager dataManager = DataManager.getInstance();
		dataManager.setAccessToken(accessToken);
		dataManager.setCookUid(cookUid);
		dataManager.setCookUsername(username);
	}
}
