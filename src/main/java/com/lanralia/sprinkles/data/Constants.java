/*
 * Builds every on-device path and the Instagram OAuth strings from a few roots. The public
 * Pictures and Movies folders hold downloaded media and baked cakes, and a Sprinkles folder at the
 * external storage root holds the JSON lists and the per-bowl files. Every getter recomputes its
 * path, so nothing is cached. The getters only name files, so buildOrEnsureAllDirectories has to
 * run before any of them is first read or written.
 */
package com.lanralia.sprinkles.data;

import android.os.Environment;

import com.lanralia.sprinkles.kitchen.Bowl;
import com.lanralia.sprinkles.kitchen.Cook;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Where everything is stored on the device, and the values of the Instagram sign-in.
 */
public class Constants {

	/**
	 * The app's Instagram client id and secret are settings; no key is given here.
	 */
	public static final String CLIENT_ID = System.getProperty("sprinkles.instagram.client_id", "");
	public static final String CLIENT_SECRET = System.getProperty("sprinkles.instagram.client_secret", "");
	public static final String CALLBACK_URL = "sprinkles://instagram";
	/**
	 * Built once when the class loads, from CLIENT_ID as it was at that moment.
	 */
	public static final String AUTH_URL_WITH_PARAMS = "https://api.instagram.com/oauth/authorize/?client_id="
			+ CLIENT_ID + "&redirect_uri=" + CALLBACK_URL + "&response_type=code";

	/**
	 * Form body for exchanging the authorization code. Its redirect_uri has to match the one sent
	 * in AUTH_URL_WITH_PARAMS for the exchange to be accepted.
	 */
	public static String getAccessTokenRequestBody(String code) {
		return "client_id=" + CLIENT_ID + "&client_secret=" + CLIENT_SECRET
				+ "&grant_type=authorization_code&redirect_uri=" + CALLBACK_URL + "&code=" + code;
	}

	// Pictures/Sprinkles/ and Movies/Sprinkles/ are where Sync has the download manager save.
	public static String getPicturesPath() {
		// The path ends in a slash, so callers append file or folder names directly.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Sprinkles/";
	}

	public static String getMoviesPath() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/Sprinkles/";
	}

	public static String getCookThumbnailPath(Cook cook) {
		// Cook pictures go in a Cooks subfolder named by uid, apart from video thumbnails, which
		// sit directly in Pictures/Sprinkles/.
		return getPicturesPath() + "Cooks/" + cook.getUid() + ".jpg";
	}

	public static String getCakeVideoPath(Bowl bowl) {
		return getMoviesPath() + "Cakes/" + bowl.getUid() + ".mp4";
	}

	private static File getDataDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Sprinkles");
	}

	public static File getFridgeFile() {
		return new File(getDataDirectory(), "fridge.json");
	}

	public static File getCooksFile() {
		return new File(getDataDirectory(), "cooks.json");
	}

	public static File getMyVideosFile() {
		return new File(getDataDirectory(), "myvideos.json");
	}

	public static File getBowlFile(String bowlUid) {
		// Bowls and batters are both keyed by the bowl uid, so a bowl file and its batter file sit
		// in parallel folders.
		return new File(getDataDirectory(), "Bowls/" + bowlUid + ".json");
	}

	public static File getBowlFile(Bowl bowl) {
		return getBowlFile(bowl.getUid());
	}

	public static File getBatterFile(String bowlUid) {
		return new File(getDataDirectory(), "Batters/" + bowlUid + ".json");
	}

	/**
	 * Makes every directory, and every list file that is missing as an empty list.
	 */
	public static void buildOrEnsureAllDirectories() {
		new File(getDataDirectory(), "Bowls").mkdirs();
		new File(getDataDirectory(), "Batters").mkdirs();
		new File(getPicturesPath() + "Cooks").mkdirs();
		new File(getMoviesPath() + "Cakes").mkdirs();
		// Each list starts as the JSON text [], so a later parse finds an empty array instead of
		// no file.
		File[] lists = { getFridgeFile(), getCooksFile(), getMyVideosFile() };
		for (File list : lists) {
			// Existing lists are never overwritten, so calling this again keeps saved data.
			if (!list.exists()) {
				try {
					FileWriter fw = new FileWriter(list);
					fw.write("[]");
					fw.close();
				} catch (IOException e) {
					// A failed write is only logged, and the loop goes on to the next list.
					e.printStackTrace();
				}
			}
		}
	}
}
