/*
 * Holds a bowl's chosen clips as an ordered list, and Oven joins them in that order. Unlike Bowl,
 * addVideo has no duplicate check, so the same clip can appear twice, and removeVideo drops only
 * its first occurrence.
 */
package com.lanralia.sprinkles.kitchen;

import java.util.ArrayList;

/**
 * The clips of one bowl picked for its cake, in order. It shares the bowl's uid.
 */
public class Batter {

	private String uid;
	private ArrayList<Video> videos;

	public Batter(String bowlUid) {
		uid = bowlUid;
		videos = new ArrayList<Video>();
	}

	public String getUid() {
		return uid;
	}

	public ArrayList<Video> getVideos() {
		return videos;
	}

	public void addVideo(Video video) {
		videos.add(video);
	}

	public void removeVideo(Video video) {
		videos.remove(video);
	}
}
