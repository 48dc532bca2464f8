/*
 * Wraps two Instagram v1 GET calls on one shared async HTTP client: a user search that yields a
 * uid and a picture URL, and a user's recent media filtered down to videos. Each call builds its
 * query params, and its response handler parses the body through GramJSONManager and hands a
 * status plus a result to a Sync callback. Parse errors are logged and turned into a failure
 * status or a partial result, so a bad body still ends in a callback call.
 */
package com.lanralia.sprinkles.data;

import android.util.Log;

import com.lanralia.sprinkles.kitchen.Cook;
import com.lanralia.sprinkles.kitchen.Video;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Talks to Instagram's v1 API. Asynchronous: results arrive in the callbacks.
 */
public class GramClient {

	private static final String GRAM_BASE_URL = "https://api.instagram.com/v1/";

	/**
	 * Static, so every request from every caller goes through this one client.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Answers RESPONSE_OK with [uid, picture url] of the user with this username, else ERROR.
	 */
	public static void getCookUidAndPictureUrl(final String username, String accessToken,
			final Sync.ObjectCallback foundCookUidAndPictureUrl) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("q", username);
		requestParams.put("access_token", accessToken);

		client.get(GRAM_BASE_URL + "users/search", requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				// Filled only when the exact username is found, so its size tells found from not
				// found.
				ArrayList<String> uidAndPictureUrl = new ArrayList<String>();
				try {
					JSONArray users = GramJSONManager.parseMediaResponse(response);
					String cookUid = GramJSONManager.getCookUidFromJson(users, username);
					if (cookUid != null) {
						uidAndPictureUrl.add(cookUid);
						// findUser scans the same array again and returns the same first match, so
						// the uid and the picture URL belong to one user.
						uidAndPictureUrl.add(GramJSONManager.getCookPictureUrlFromJson(users, username));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Two entries mean found. For example, a search for "anna" that returns only
				// "anna_b" leaves the list empty and answers ERROR.
				int status = uidAndPictureUrl.size() == 2 ? Sync.RESPONSE_OK : Sync.ERROR;
				foundCookUidAndPictureUrl.callbackCall(status, uidAndPictureUrl);
			}

			@Override
			public void onFailure(Throwable e, String response) {
				Log.v("GramClient.getCookUidAndPictureUrl", "onFailure() has the response: \n" + response);
				// A failure passes null rather than an empty list, so callers have to check the
				// status before using the result.
				foundCookUidAndPictureUrl.callbackCall(Sync.ERROR, null);
			}
		});
	}

	/**
	 * Answers the videos among the user's recent media, or an empty list on failure.
	 */
	public static void getMyVideos(String accessToken, String userId,
			final Sync.VideosArrayCallback videosReturnedFromGram) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("access_token", accessToken);

		client.get(GRAM_BASE_URL + "users/" + userId + "/media/recent", requestParams,
				new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				ArrayList<Video> videos = new ArrayList<Video>();
				try {
					JSONArray media = GramJSONManager.parseMediaResponse(response);
					for (int i = 0; i < media.length(); i++) {
						JSONObject item = media.getJSONObject(i);
						// Photos and other media types are skipped; only items of type video
						// become Video objects.
						if (!item.getString("type").equals("video"))
							continue;
						JSONObject user = item.getJSONObject("user");
						Cook cook = new Cook(user.getString("id"), user.getString("username"));
						String thumbnail = item.getJSONObject("images").getJSONObject("thumbnail").getString("url");
						String video = item.getJSONObject("videos").getJSONObject("standard_resolution").getString("url");
						// A malformed item ends the loop there, but the videos parsed before it
						// are still sent with RESPONSE_OK. An empty list can therefore mean either
						// no videos or an unreadable body.
						videos.add(new Video(item.getString("id"), cook, thumbnail, video));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				videosReturnedFromGram.callbackCall(Sync.RESPONSE_OK, videos);
			}

			@Override
			public void onFailure(Throwable e, String response) {
				Log.v("GramClient.getMyVideos", "onFailure() has the response: \n" + response);
				videosReturnedFromGram.callbackCall(Sync.ERROR, new ArrayList<Video>());
			}
		});
	}

	public static class GramJSONManager {

		// The "data" array of a v1 response: users for a search, media for recent media
		public static JSONArray parseMediaResponse(String response) throws JSONException {
			JSONObject jsonObject = (JSONObject) new JSONTokener(response).nextValue();
			// The body has to be a JSON object with a data array, or getJSONArray throws
			// JSONException.
			return jsonObject.getJSONArray("data");
		}

		// The uid of the user with exactly this username, or null if the search didn't find it
		public static String getCookUidFromJson(JSONArray users, String username) throws JSONException {
			JSONObject user = findUser(users, username);
			return user == null ? null : user.getString("id");
		}

		public static String getCookPictureUrlFromJson(JSONArray users, String username) throws JSONException {
			JSONObject user = findUser(users, username);
			return user == null ? null : user.getString("profile_picture");
		}

		/**
		 * Compares with String.equals, so case matters here, and the first matching entry wins.
		 */
		private static JSONObject findUser(JSONArray users, String username) throws JSONException {
			for (int i = 0; i < users.length(); i++) {
				if (users.getJSONObject(i).getString("username").equals(username))
					return users.getJSONObject(i);
			}
			// Null is how both getters above learn that the user was not found.
			return null;
		}
	}
}
