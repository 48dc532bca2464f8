/*
 * Keeps the signed-in cook's access token, uid and username in one process-wide instance, in
 * memory only, so they are gone when the process ends.
 */
package com.lanralia.sprinkles.data;

/**
 * Holds the signed-in cook in memory: the Instagram token, uid and username.
 */
public class DataManager {

	private static DataManager instance;

	private String accessToken;
	private String cookUid;
	private String cookUsername;

	/**
	 * Synchronized so that two threads asking for the first time at once still get the same
	 * instance.
	 */
	public static synchronized DataManager getInstance() {
		if (instance == null)
			instance = new DataManager();
		return instance;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getCookUid() {
		return cookUid;
	}

	public void setCookUid(String cookUid) {
		this.cookUid = cookUid;
	}

	public void setCookUsername(String cookUsername) {
		this.cookUsername = cookUsername;
	}
}
