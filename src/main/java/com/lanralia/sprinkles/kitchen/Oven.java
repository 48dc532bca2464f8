/*
 * Opens each clip's local MP4 with mp4parser and sorts its tracks into video and audio by handler
 * type. Each group is appended into one track of a new movie, which is written to the bowl's cake
 * path. The bowl is looked up by the batter's uid, so the batter and its bowl have to share a uid.
 */
package com.lanralia.sprinkles.kitchen;

import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.lanralia.sprinkles.data.Constants;
import com.lanralia.sprinkles.data.LocalClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Bakes a batter: its clips, in its order, joined into the bowl's cake video.
 */
public class Oven {

	public static void bake(Batter batter) {
		Bowl bowl = LocalClient.getBowl(batter.getUid());
		ArrayList<Track> videoTracks = new ArrayList<Track>();
		ArrayList<Track> audioTracks = new ArrayList<Track>();
		try {
			for (Video video : batter.getVideos()) {
				Movie clip = MovieCreator.build(video.getLocalVideoPath());
				for (Track track : clip.getTracks()) {
					// vide and soun are the MP4 handler types for video and sound; tracks of any
					// other type are dropped.
					if (track.getHandler().equals("vide"))
						videoTracks.add(track);
					else if (track.getHandler().equals("soun"))
						audioTracks.add(track);
				}
			}

			Movie cake = new Movie();
			// An empty group is left out, so clips without sound still give a cake with only a
			// video track.
			if (videoTracks.size() > 0)
				cake.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
			if (audioTracks.size() > 0)
				cake.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));

			Container out = new DefaultMp4Builder().build(cake);
			FileOutputStream fos = new FileOutputStream(Constants.getCakeVideoPath(bowl));
			out.writeContainer(fos.getChannel());
			fos.close();
			Log.v("bake", "baked " + videoTracks.size() + " clips for " + bowl.getTitle());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
