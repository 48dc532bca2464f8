/*
 * Keeps a bowl's cooks and videos in lists that the add methods keep free of duplicates by equals,
 * which for Cook and Video means an equal uid. The constructors chain down to the uid-and-title
 * one. It is the only one that does not make a fresh random uid, so it is the one that keeps an
 * existing bowl's identity.
 */
package com.lanralia.sprinkles.kitchen;

import java.util.ArrayList;
import java.util.UUID;

/**
 * A shared project: its cooks and the videos they put in it. A new bowl gets a fresh uid and the
 * placeholder title "Untitled event".
 */
public class Bowl {

	private String uid;
	private String title;
	private ArrayList<Cook> cooks;
	private ArrayList<Video> videos;

	public Bowl() {
		this("Untitled event");
	}

	public Bowl(String title) {
		this(UUID.randomUUID().toString(), title);
	}

	public Bowl(String uid, String title) {
		this.uid = uid;
		this.title = title;
		cooks = new ArrayList<Cook>();
		videos = new ArrayList<Video>();
	}

	public String getUid() {
		return uid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ArrayList<Cook> getCooks() {
		return cooks;
	}

	/**
	 * Takes the list as given, without the duplicate check that addCook applies.
	 */
	public void setCooks(ArrayList<Cook> cooks) {
		this.cooks = cooks;
	}

	/**
	 * A cook is in a bowl once, however often it is added.
	 */
	public void addCook(Cook cook) {
		if (!cooks.contains(cook))
			cooks.add(cook);
	}

	public void removeCook(Cook cook) {
		cooks.remove(cook);
	}

	public ArrayList<Video> getVideos() {
		return videos;
	}

	/**
	 * A video is in a bowl once, however often it is added.
	 */
	public void addVideo(Video video) {
		if (!videos.contains(video))
			videos.add(video);
	}

	public void removeVideo(Video video) {
		videos.remove(video);
	}
}
