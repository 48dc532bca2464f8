/*
 * Talks to the Rails server over HTTP to mirror bowls (sent as projects), cooks (sent as users)
 * and videos. Most calls go through one shared AsyncHttpClient: they build form parameters and
 * return at once, and results arrive later in response handlers. Lookups pass the parsed lists to
 * Sync callbacks with Sync.RESPONSE_OK. getRailsCooks is the one blocking call and uses its own
 * DefaultHttpClient. RailsJSONManager turns response bodies into Bowl, Cook and Video objects and
 * returns whatever it had built when the JSON does not match. createBowl chains into addCookToBowl
 * once the server accepts the project.
 */
package com.lanralia.sprinkles.data;

import android.util.Log;

import com.lanralia.sprinkles.kitchen.Bowl;
import com.lanralia.sprinkles.kitchen.Cook;
import com.lanralia.sprinkles.kitchen.Video;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RailsClient {

	/**
	 * Ends in a slash, so relative paths passed to getAbsoluteUrl must not start with one. The
	 * setting sprinkles.rails.url points it at another server.
	 */
	private static final String BASE_URL = System.getProperty("sprinkles.rails.url",
			"http://203.0.113.27:3000/"); // rails url

	/**
	 * Shared by every asynchronous request in this class; each call only queues a request on it.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	private static String getAbsoluteUrl(String relativeUrl) {

		return BASE_URL + relativeUrl;
	}

	/**
	 * Posts the project and, only after a successful response, registers the bowl's first cook on
	 * it, so the cook link is never sent for a project the server rejected. The bowl must hold at
	 * least one cook, or get(0) throws inside the success handler.
	 */
	public static void createBowl(final Bowl bowl) {
		RequestParams requestParams = new RequestParams();
		// Keys in the form project[...] reach Rails nested under a project hash, which is how the
		// server reads them.
		requestParams.put("project[uid]", bowl.getUid());
		requestParams.put("project[title]", bowl.getTitle());
		
		client.post(getAbsoluteUrl("projects/"), requestParams,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						super.onSuccess(response);
						Log.v("RailsClient.createBowl", "onSuccess() has the response: \n" + response);
						addCookToBowl(bowl.getCooks().get(0), bowl);
					}

					@Override
					public void onFailure(Throwable e, String response) {
						Log.v("RailsClient.createBowl", "onFailure() has the response: \n" + response + "\n\n");
						e.printStackTrace();
						super.onFailure(e, response);
					}
					
				});

	}
	
	public static void createCook(Cook cook)
	{
		RequestParams requestParams = new RequestParams();
		requestParams.put("user[uid]", cook.getUid());
		requestParams.put("user[username]", cook.getUsername());
		// Sends the request and returns at once: the result is only logged and never reaches the
		// caller.
		client.post(getAbsoluteUrl("users/"), requestParams, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				Log.v("RailsClient.createCook", "onSuccess() has the response: \n" + response);
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				Log.v("RailsClient.createCook", "onFailure() has the response: \n" + response + "\n\n");
				e.printStackTrace();
				super.onFailure(e, response);
			}
			
		});
		
	}
	
	
	/**
	 * Blocks the calling thread until the server answers, so on Android it must run off the main
	 * thread. Any failure, including a non-200 status, is printed and gives an empty list.
	 */
	public static ArrayList<Cook> getRailsCooks(Bowl b)
	{
		HttpClient httpclient = new DefaultHttpClient();
		ArrayList<Cook> railsCooks = new ArrayList<Cook>();
		
	    try {
	    	// Hits the same get_project endpoint as getCooksForBowl, with the uid added to the
	    	// query by plain string concatenation.
	    	HttpResponse response = httpclient.execute(new HttpGet(BASE_URL + "projects/get_project" + "?project_uid=" + b.getUid()));
	        StatusLine statusLine = response.getStatusLine();
	        if(statusLine.getStatusCode() == 200){
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            response.getEntity().writeTo(out);
	            out.close();
	            String responseString = out.toString();
	            railsCooks = RailsJSONManager.parseForCooksList(responseString);  
	        } else{
	            //Closes the connection.
	            response.getEntity().getContent().close();
	            // Thrown only to reach the catch below, which leaves railsCooks empty.
	            throw new IOException(statusLine.getReasonPhrase());
	        }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
		
		return railsCooks;
	}
	
	// Asynchronous method to add cook to bowl
	public static void addCookToBowl(final Cook cook, final Bowl bowl) {

		RequestParams requestParams = new RequestParams();
		// Sends flat keys, unlike the user[...] keys that createCook uses.
		requestParams.put("user_uid", cook.getUid());
		requestParams.put("username", cook.getUsername());
		requestParams.put("project_uid", bowl.getUid());
		client.post(getAbsoluteUrl("users/add_to_project"), requestParams,
			new AsyncHttpResponseHandler() {
				
				String tag = "addCookToBowl"; 

			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
			
				Log.v(tag + " response handler", "onSuccess() has the response: \n" + response);
			}

			@Override
			public void onFailure(Throwable e, String response) {
				super.onFailure(e, response);
				Log.v(tag + " response handler", "onFailure() has the response: \n" + response + "\n\n");
				e.printStackTrace();
			}
				
		});

	}
	
	// Asynchronous method to remove cook from bowl
	public static void removeCookFromBowl(final Cook cook, Bowl bowl)
	{
		RequestParams requestParams = new RequestParams();
		requestParams.put("user_uid", cook.getUid());
		requestParams.put("username", cook.getUsername());
		requestParams.put("project_uid", bowl.getUid());
		// Sent as a PUT, while adding a cook is a POST.
		client.put(getAbsoluteUrl("users/remove_from_project"), requestParams, new AsyncHttpResponseHandler(){
			
			String tag = "removeCookFromBowl";

			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
	
				Log.v(tag + " response handler", "onSuccess() has the response: \n" + response);
			}

			@Override
			public void onFailure(Throwable e, String response) {
				super.onFailure(e, response);
				Log.v(tag + " response handler", "onFailure() has the response: \n" + response + "\n\n");
				e.printStackTrace();
			}
			
		});
		
	}

	
	// Asynchronous method to get bowls using the user's UID to look up his bowls
	public static void getBowls(String cookUid, final Sync.BowlsArrayCallback bowlsUpdated) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("user_uid", cookUid);

		// Only onSuccess is overridden, so bowlsUpdated is called only on success. After a parse
		// failure it still gets RESPONSE_OK with an empty or partial list.
		client.get(getAbsoluteUrl("projects/get_all_projects"), requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				ArrayList<Bowl> bowls = RailsJSONManager.parseForBowls(response);
				bowlsUpdated.callbackCall(Sync.RESPONSE_OK, bowls);
			}
		});

	}
	
	// Asynchronous method to get cooks using a bowl uid to look up who worked on the bowl
	public static void getCooksForBowl(String uid, final Sync.CooksArrayCallback cookListReturnedFromRails) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("project_uid", uid);

		// Reads the same get_project response as getVideosForBowl but takes its users array.
		client.get(getAbsoluteUrl("projects/get_project"), requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				ArrayList<Cook> cooks = RailsJSONManager.parseForCooksList(response);
				cookListReturnedFromRails.callbackCall(Sync.RESPONSE_OK, cooks);
			}
		});

	}
	
	// Asynchronous method to change title for bowl
	public static void changeTitleForBowl(String uid, String title)
	{
		RequestParams requestParams = new RequestParams();
		requestParams.put("project_uid", uid);
		requestParams.put("title", title);
		
		// The plain handler discards the result, so nothing here shows whether the server accepted
		// the new title.
		client.put(getAbsoluteUrl("projects/change_title"), requestParams, new AsyncHttpResponseHandler());
	}
	
	// Asynchronous method to add video to bowl with given video and bowl
	public static void addVideoToBowl(Video v, Bowl b)
	{
		RequestParams requestParams = new RequestParams();
		// v.getCook() must be non-null, because its uid identifies the user adding the video.
		requestParams.put("user_uid", v.getCook().getUid());
		requestParams.put("project_uid", b.getUid());
		requestParams.put("video[uid]", v.getUid());
		requestParams.put("video[thumbnail]", v.getGramThumbnailPath());
		requestParams.put("video[vid_uri]", v.getGramVideoPath());
		
		client.post(getAbsoluteUrl("videos/add_to_project"), requestParams, new AsyncHttpResponseHandler());
	}
	
	// Asynchronous method to remove video from bowl with given video and bowl
	public static void removeVideoFromBowl(Video v, Bowl b)
	{
		RequestParams requestParams = new RequestParams();
		requestParams.put("user_uid", v.getCook().getUid());
		requestParams.put("project_uid", b.getUid());
		requestParams.put("video[uid]", v.getUid());
		requestParams.put("video[thumbnail]", v.getGramThumbnailPath());
		requestParams.put("video[vid_uri]", v.getGramVideoPath());
		
		// Removal sends the same fields as addVideoToBowl, but as a PUT.
		client.put(getAbsoluteUrl("videos/remove_from_project"), requestParams, new AsyncHttpResponseHandler());
	}
	
	// Asynchronous method to get videos for bowl using a given bowl uid
	public static void getVideosForBowl(String uid, final Sync.VideosArrayCallback videosReturnedFromRails) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("project_uid", uid);

		// Only onSuccess reports back, so videosReturnedFromRails is never called when the request
		// fails.
		client.get(getAbsoluteUrl("projects/get_project"), requestParams, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				Log.v("getVideosForBowl", "response is : " + response);
				ArrayList<Video> videos = RailsJSONManager.parseForVideos(response);
				for(Video video: videos)
					Log.v("getVideosForBowl", "Video found: " + video.getUid());
				videosReturnedFromRails.callbackCall(Sync.RESPONSE_OK, videos);
			}
			
			@Override
			public void onStart() {
				super.onStart();
				Log.v("getVideosForBowl", "Request made for " + getAbsoluteUrl("projects/get_project"));
			}
		});

	}

	/**
	 * Each parser expects a top-level object holding the named key and catches only JSONException,
	 * returning its default instead of throwing.
	 */
	public static class RailsJSONManager {

		// Parse for videos in a JSON response
		public static ArrayList<Video> parseForVideos(String response)
		{
			ArrayList<Video> videos = new ArrayList<Video>();

			try {
				JSONObject jsonObject = (JSONObject) new JSONTokener(response).nextValue();
				// getString returns the array's JSON text, which is tokenized again into a
				// JSONArray; a value that is not an array fails the cast with ClassCastException,
				// which the catch below does not cover.
				JSONArray videosArray = (JSONArray) new JSONTokener(jsonObject.getString("videos")).nextValue();				
				int numVideos = videosArray.length();
				
				// Get the values of the video
				for (int i = 0; i < numVideos; i++) {
					Log.v("parseForVideos", "Video #" + i + " has response: " + videosArray.getJSONObject(i).toString());
					String uid = videosArray.getJSONObject(i).getString("uid");
					// TODO: fix/external 
					Cook cook = new Cook("Key or Value Error", "Key or Value Error");
					String gramThumbnailPath = videosArray.getJSONObject(i).getString("thumbnail");
					String gramVideoPath = videosArray.getJSONObject(i).getString("vid_uri");
					// Every video gets the same placeholder cook, because no cook data is read
					// from the video entries.
					videos.add(new Video(uid, cook, gramThumbnailPath, gramVideoPath));
				}
				
				return videos;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return videos; // if all else, return empty videos list
		}
		
		// Parse for bowls in a JSON response
		public static ArrayList<Bowl> parseForBowls(String response) {
			
			ArrayList<Bowl> bowls = new ArrayList<Bowl>();

			try {
				JSONObject jsonObject = (JSONObject) new JSONTokener(response).nextValue();
				JSONArray jsonBowlsArray = (JSONArray) new JSONTokener(jsonObject.getString("projects")).nextValue();				
				int numProjects = jsonBowlsArray.length();
				
				// get values for uid and title of each bowl
				for (int i = 0; i < numProjects; i++) {
					String bowlUid = jsonBowlsArray.getJSONObject(i).getString("uid");
					String bowlTitle = jsonBowlsArray.getJSONObject(i).getString("title");
					
					// Only uid and title are taken from each project entry.
					bowls.add(new Bowl(bowlUid, bowlTitle));
				}
				
				return bowls;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return bowls;
		}

		//TODO: Why are we both getting usernames and uids?? Password? Users don't change usernames, right?
		// Parse for cooks in a JSON response
		public static ArrayList<Cook> parseForCooksList(String response) {
			ArrayList<Cook> cooks = new ArrayList<Cook>();

			try {
				JSONObject jsonObject = (JSONObject) new JSONTokener(response).nextValue();
				// The users array is tokenized again from its text, as in parseForVideos. A
				// missing uid or username ends the loop and returns the cooks already added.
				JSONArray jsonCooks = (JSONArray) new JSONTokener(jsonObject.getString("users")).nextValue();
				int numUsers = jsonCooks.length();
				
				// get values for uid and username for each cook
				for (int i = 0; i < numUsers; i++) {
					String cookUid = jsonCooks.getJSONObject(i).getString("uid");
					String cookUsername = jsonCooks.getJSONObject(i).getString("username");
					
					Cook newCook = new Cook(cookUid, cookUsername);

					
					cooks.add(newCook);
				}
				
				return cooks;
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return cooks;
		}
		
		// Parse for title for a given JSON response
		public static String parseForTitle(String response)
		{
			String title = "";
			Log.v("parseForTitle", "response is " + response);
			try {
				JSONObject jsonObject = (JSONObject) new JSONTokener(response).nextValue();
				// The project value is read as text and tokenized again into an object whose title
				// is returned. Any JSONException leaves the empty-string default.
				jsonObject = (JSONObject) new JSONTokener(jsonObject.getString("project")).nextValue();
				title = jsonObject.getString("title");			
			
			} catch (JSONException e) {
				e.printStackTrace();	
			}
			return title;
		}
	}

}
