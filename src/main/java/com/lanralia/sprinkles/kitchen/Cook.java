/*
 * Equality and hash depend only on the uid, so two Cook objects with the same uid but different
 * usernames count as one cook in lists and hash-based collections.
 */
package com.lanralia.sprinkles.kitchen;

import com.lanralia.sprinkles.data.Constants;

/**
 * A user of the app, known by the Instagram uid. Two cooks are the same cook when their uids are.
 */
public class Cook {

	private String uid;
	private String username;

	public Cook(String uid, String username) {
		this.uid = uid;
		this.username = username;
	}

	public String getUid() {
		return uid;
	}

	public String getUsername() {
		return username;
	}

	public String getThumbnailPath() {
		return Constants.getCookThumbnailPath(this);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Cook && ((Cook) o).getUid().equals(uid);
	}

	@Override
	public int hashCode() {
		return uid.hashCode();
	}
}
