/*
 * Describes one Instagram video. It keeps the remote thumbnail and video URLs and derives local
 * file names from its uid under the public Pictures and Movies folders. Equality and hash use only
 * the uid, which is what Bowl's duplicate check relies on.
 */
package com.lanralia.sprinkles.kitchen;

import com.lanralia.sprinkles.data.Constants;

/**
 * An Instagram video of one cook. The gram paths are its Instagram URLs; the local paths are
 * where Sync downloads its thumbnail and its video. Two videos are the same when their uids are.
 */
public class Video {

	private String uid;
	private Cook cook;
	private String gramThumbnailPath;
	private String gramVideoPath;

	public Video(String uid, Cook cook, String gramThumbnailPath, String gramVideoPath) {
		this.uid = uid;
		this.cook = cook;
		this.gramThumbnailPath = gramThumbnailPath;
		this.gramVideoPath = gramVideoPath;
	}

	public String getUid() {
		return uid;
	}

	public Cook getCook() {
		return cook;
	}

	public String getGramThumbnailPath() {
		return gramThumbnailPath;
	}

	public String getGramVideoPath() {
		return gramVideoPath;
	}

	public String getLocalThumbnailPath() {
		// Goes directly under Pictures/Sprinkles/, not in the Cooks subfolder used for cook
		// pictures.
		return Constants.getPicturesPath() + uid + ".jpg";
	}

	public String getLocalVideoPath() {
		return Constants.getMoviesPath() + uid + ".mp4";
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Video && ((Video) o).getUid().equals(uid);
	}

	@Override
	public int hashCode() {
		return uid.hashCode();
	}
}
