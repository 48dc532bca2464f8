/*
 * Keeps a local store (LocalClient) and a Rails backend (RailsClient) in step for bowls, cooks and
 * videos, and pulls cook pictures and videos found through GramClient with the Android
 * DownloadManager. Most write methods apply the same change to LocalClient and RailsClient one
 * after the other. The update methods fetch a remote list, compare uids with the local ones, and
 * hand the missing entries to an AsyncTask chain. Each task in the chain starts one download,
 * sleeps, and passes the rest of the list to a new task from onPostExecute. updateCooksForBowl and
 * the two video update methods put their DownloadManager, token, bowl and callbacks in static
 * fields that the tasks and downloadVideo read, so a later call replaces the values a running
 * chain sees.
 */
package com.lanralia.sprinkles.data;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.lanralia.sprinkles.kitchen.Batter;
import com.lanralia.sprinkles.kitchen.Bowl;
import com.lanralia.sprinkles.kitchen.Cook;
import com.lanralia.sprinkles.kitchen.Video;

import java.util.ArrayList;

public class Sync {

	public static final int ERROR = -1;
	/**
	 * Status code passed to every callback in this class on success; the picture callback in
	 * downloadCookPictureOrAddCookToBowl acts only when it receives this value.
	 */
	public static final int RESPONSE_OK = 2000;
	/**
	 * Read by DownloadFilesTask on its background thread and set only by updateCooksForBowl, so a
	 * second call while a chain runs switches the bowl and callbacks that the running chain uses.
	 */
	private static Bowl mBowl;
	private static String mAccessToken;
	/**
	 * Also used by downloadVideo to enqueue requests, so one of the update methods must have
	 * stored a DownloadManager here before any video download starts.
	 */
	private static DownloadManager mDM;
	private static PictureDownloadStartedCallback mPictureDownloadStarted;
	private static VideoDownloadStartedCallback mVideoDownloadStarted;

	private static BowlCallback mCooksForBowlDownloaded;
	
	public static Video mVideo;
	private static VideoCallback mVideoDownloaded;


	public static void createBowl(Bowl bowl) {
		LocalClient.createBowl(bowl);
		RailsClient.createBowl(bowl);
	}

	public static void createBowl(String title) {
		Bowl newBowl = new Bowl(title);
		RailsClient.createBowl(newBowl);
		LocalClient.createBowl(newBowl);
	}

	/**
	 * Deletes the bowl from the local store, but on Rails it only removes this cook from the bowl.
	 */
	public static void removeBowl(Cook cook, Bowl bowl) {
		LocalClient.removeBowl(bowl);
		RailsClient.removeCookFromBowl(cook, bowl);

	}

	/**
	 * Linear scan over every locally saved cook that returns the first exact username match, or
	 * null when none matches; for example, "ann" finds nothing in a list holding only "Ann".
	 */
	public static Cook tryToGetCook(String username) {
		ArrayList<Cook> cooks = LocalClient.getCooks();
		Cook cook = null;
		for (Cook cookLoop : cooks) {
			if (cookLoop.getUsername().equals(username)) {
				cook = cookLoop;
				break;
			}
		}
		return cook;
	};

	/**
	 * If the cook is known locally, adds it to the bowl in both stores. Otherwise it asks
	 * GramClient for the uid and picture URL, enqueues the picture, and reports a new Cook with
	 * the download id; on that path this method does not add the cook to the bowl.
	 */
	public static void downloadCookPictureOrAddCookToBowl(final String username,
			final Bowl bowl, final String accessToken, DownloadManager DM, PictureDownloadStartedCallback pictureDownloadStarted) {
		ObjectCallback foundCookUidAndPictureUrl = new ObjectCallback() {
			public void callbackCall(int statusCode, Object response) {
				// On any other status nothing happens, and pictureDownloadStarted is never called.
				if (statusCode == Sync.RESPONSE_OK) {
					// Expects the uid at index 0 and the picture URL at index 1; a list with fewer
					// than two entries throws.
					ArrayList<String> responseStrings = (ArrayList<String>) response;
					String cookUid = responseStrings.get(0);
					String cookPictureUrl = responseStrings.get(1);
					Log.v("foundCookUidAndPictureUrl",
							"cookUid is " + cookUid
									+ " and cookPictureUrl is "
									+ cookPictureUrl);
					// Picture is saved by cookuid
					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(cookPictureUrl));
					request.setTitle("Downloading dat cookphoto " + username);
					// Saved as Pictures/Sprinkles/Cooks/<uid>.jpg, so uid "42" becomes
					// Sprinkles/Cooks/42.jpg.
					request.setDestinationInExternalPublicDir(
							Environment.DIRECTORY_PICTURES, "Sprinkles/Cooks/"
									+ cookUid + ".jpg");
					// enqueue returns at once with an id, and the DownloadManager fetches the file
					// in the background.
					long downloadID = DM.enqueue(request);
					
					Cook cook = new Cook(cookUid, username);
					pictureDownloadStarted.callbackCall(RESPONSE_OK, cook, downloadID);
				}
			}
		};
		// Download picture if necessary, if not add cook:
		Cook cook = tryToGetCook(username);
		if (cook == null) {
			Log.v("downloadCookPictureOrAddCookToBowl",
					"Cook not found, downloading picture");
			GramClient.getCookUidAndPictureUrl(username, accessToken,
					foundCookUidAndPictureUrl);
		} else {
			LocalClient.addCookToBowl(cook, bowl);
			RailsClient.addCookToBowl(cook, bowl);
		}
	}

	// Gets the bowls from Rails and adds the ones that aren't local yet
	public static void updateBowlTitles(String cookUid,
			final StringCallback bowlsUpdated) {

		// The status code is ignored. Only bowls whose uid is missing locally are created, so a
		// local bowl keeps its old title even if the title changed on Rails. With local uids [a]
		// and Rails uids [a, b], only b is added.
		BowlsArrayCallback bowlsReturnedFromRails = new BowlsArrayCallback() {
			public void callbackCall(int statusCode, ArrayList<Bowl> railsBowls) {
				ArrayList<Bowl> localBowls = LocalClient.getBowls();
				ArrayList<String> localBowlUids = new ArrayList<String>();
				for (Bowl bowl : localBowls) {
					localBowlUids.add(bowl.getUid());
				}
				for (Bowl railsBowl : railsBowls) {
					if (!localBowlUids.contains(railsBowl.getUid())) {
						// Recreate a bowl minus cooks and videos
						LocalClient.createBowl(new Bowl(railsBowl.getUid(),
								railsBowl.getTitle()));
					}
				}

				// Reported as OK whenever the Rails callback arrives, even if nothing was added.
				bowlsUpdated.callbackCall(RESPONSE_OK, "bowls updated");
			}
		};

		RailsClient.getBowls(cookUid, bowlsReturnedFromRails);
	}

	// Updates cooks for one bowl
	public static void updateCooksForBowl(final Bowl bowl, String accessToken,
			DownloadManager DM, PictureDownloadStartedCallback pictureDownloadStarted, BowlCallback cooksForBowlDownloaded) {

		// These static fields carry the inputs into DownloadFilesTask, which has no constructor
		// arguments.
		mDM = DM;
		mPictureDownloadStarted = pictureDownloadStarted;
		mBowl = bowl;
		mAccessToken = accessToken;
		mCooksForBowlDownloaded = cooksForBowlDownloaded;

		final CooksArrayCallback cookListReturnedFromRails = new CooksArrayCallback() {
			public void callbackCall(int statusCode, ArrayList<Cook> railsCooks) {
				// The status code is ignored. The Rails list is handed to the task, which removes
				// entries from it.
				new DownloadFilesTask().execute(railsCooks);
			}
		};
		RailsClient.getCooksForBowl(bowl.getUid(), cookListReturnedFromRails);

	}

	/**
	 * Each run consumes the head of the list until it starts one picture download, then hands the
	 * rest of the list on. The comparison uses mBowl's own cooks, while
	 * downloadCookPictureOrAddCookToBowl checks every locally saved cook.
	 */
	private static class DownloadFilesTask extends
			AsyncTask<ArrayList<Cook>, Integer, ArrayList<Cook>> {

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		/**
		 * Fires the bowl callback after every run, including runs that started no download.
		 * Example: with [A local, B new, C new], run 1 drops A, starts B and returns [C]; run 2
		 * starts C and returns []; the callback fires twice and the chain stops.
		 */
		protected void onPostExecute(ArrayList<Cook> cooksToDownload) {
			mCooksForBowlDownloaded.callbackCall(Sync.RESPONSE_OK, mBowl);
			if (cooksToDownload.size() > 0) {
				new DownloadFilesTask().execute(cooksToDownload);
			}
		}

		@Override
		protected ArrayList<Cook> doInBackground(
				ArrayList<Cook>... cookLists) {

			ArrayList<Cook> railsCooks = cookLists[0];
			ArrayList<Cook> localCooks = mBowl.getCooks();
			ArrayList<String> localCooksUids = new ArrayList<String>();
			for (Cook cook : localCooks) {
				localCooksUids.add(cook.getUid());
			}

			// Starts at most one download per run, waits, and hands the
			// remaining cooks back for the next run
			boolean nothingToBeDownloadedYet = true;
			// The loop ends when the list is empty or a download has just started, so each run
			// starts at most one download.
			while ((railsCooks.size() > 0) && nothingToBeDownloadedYet) {
				if (!localCooksUids.contains(railsCooks.get(0).getUid())) {
					Sync.downloadCookPictureOrAddCookToBowl(railsCooks.get(0)
							.getUsername(), mBowl, mAccessToken, mDM,
							mPictureDownloadStarted);
					nothingToBeDownloadedYet = false;
					try {
						// The five-second pause runs on the background thread and spaces out
						// requests. An interrupt only cuts the pause short.
						Thread.sleep(1000 * 5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// The head is removed whether or not a download started, so cooks already in the
				// bowl are skipped without a pause.
				railsCooks.remove(0);
			}
			return railsCooks;
		}

	}

	/**
	 * Each cook goes through addCookToBowl, so each one reaches both stores in turn.
	 */
	public static void addCooksToBowl(ArrayList<Cook> cooks, Bowl bowl) {
		for (Cook cook : cooks) {
			Log.v("addCooksToBowl", "adding " + cook.getUsername()
					+ " to " + bowl.getTitle());
			addCookToBowl(cook, bowl);
		}
	}

	public static void addCookToBowl(Cook cook, Bowl bowl) {
		LocalClient.addCookToBowl(cook, bowl);
		RailsClient.addCookToBowl(cook, bowl);
	}

	public static void removeCooksFromBowl(ArrayList<Cook> cooks, Bowl bowl) {
		for (Cook cook : cooks) {
			Log.v("removeCooksFromBowl", "removing " + cook.getUsername()
					+ " from " + bowl.getTitle());
			removeCookFromBowl(cook, bowl);
		}
	}

	public static void removeCookFromBowl(Cook cook, Bowl bowl) {
		LocalClient.removeCookFromBowl(cook, bowl);
		RailsClient.removeCookFromBowl(cook, bowl);
	}

	/**
	 * Saves the cook locally first, then creates it on Rails.
	 */
	public static void createCook(Cook cook) {
		LocalClient.saveCook(cook);
		RailsClient.createCook(cook);
	}

	/**
	 * The downloadID is the id returned by DownloadManager.enqueue, which a receiver can match
	 * against completion events.
	 */
	public interface PictureDownloadStartedCallback {
		void callbackCall(int statusCode, Cook result, long downloadID);
	}
	
	public interface VideoDownloadStartedCallback {
		void callbackCall(int statusCode, Video video, long downloadID);
	}

	public interface ObjectCallback {
		void callbackCall(int statusCode, Object result);
	}

	public interface CookCallback {
		void callbackCall(int resultCode, Cook result);
	}

	public interface BowlCallback {
		void callbackCall(int resultCode, Bowl result);
	}

	public interface BowlsArrayCallback {
		void callbackCall(int resultCode, ArrayList<Bowl> result);
	}

	public interface CooksArrayCallback {
		void callbackCall(int resultCode, ArrayList<Cook> result);
	}

	public interface StringCallback {
		void callbackCall(int resultCode, String result);
	}

	public interface VideosArrayCallback {
		void callbackCall(int resultCode, ArrayList<Video> result);
	}
	
	public interface VideoCallback {
		void callbackCall(int resultCode, Video result);
	}

	/**
	 * Compares GramClient's videos with LocalClient.getMyVideos by uid. If nothing is new, no task
	 * starts and myVideosDownloaded is never called.
	 */
	public static void updateMyVideos(String accessToken, String userId, DownloadManager DM, VideoDownloadStartedCallback videoDownloadStarted, VideoCallback myVideosDownloaded) {

		mDM = DM;
		mVideoDownloadStarted = videoDownloadStarted;
		mAccessToken = accessToken;
		mVideoDownloaded = myVideosDownloaded;

		VideosArrayCallback videosReturnedFromGram = new VideosArrayCallback() {
			public void callbackCall(int resultCode,
					ArrayList<Video> videosFromGram) {
				ArrayList<Video> localCookVideos = LocalClient
						.getMyVideos();
				ArrayList<String> localCookVideosUids = new ArrayList<String>();
				for (Video video : localCookVideos) {
					localCookVideosUids.add(video.getUid());
				}
				ArrayList<Video> videosForDownload = new ArrayList<Video>();
				for (Video video : videosFromGram) {
					if (!localCookVideosUids.contains(video.getUid())) {
						videosForDownload.add(video);
					}
				}

				if (videosForDownload.size() > 0) {
					// The method parameters go to the task, so the chain keeps these callbacks
					// even after the static fields are overwritten.
					new DownloadVideosTask(videoDownloadStarted, myVideosDownloaded).execute(videosForDownload);
				}
			}
		};
		GramClient.getMyVideos(accessToken, userId,
				videosReturnedFromGram);
	}
	
	/**
	 * Compares Rails' videos with the bowl's in-memory video list rather than with the local
	 * store.
	 */
	public static void updateVideosForBowl(final Bowl bowl, String accessToken, DownloadManager DM, VideoDownloadStartedCallback videoDownloadStarted, VideoCallback videoForBowlDownloaded) {

		mDM = DM;
		mVideoDownloadStarted = videoDownloadStarted;
		mAccessToken = accessToken;
		mVideoDownloaded = videoForBowlDownloaded;

		VideosArrayCallback videosReturnedFromRails = new VideosArrayCallback() {
			public void callbackCall(int resultCode, ArrayList<Video> videos) {
				ArrayList<Video> localBowlVideos = bowl.getVideos();
				ArrayList<String> localBowlVideosUids = new ArrayList<String>();
				for (Video video : localBowlVideos) {
					localBowlVideosUids.add(video.getUid());
				}
				ArrayList<Video> videosForDownload = new ArrayList<Video>();
				for (Video video : videos) {
					if (!localBowlVideosUids.contains(video.getUid())) {
						videosForDownload.add(video);
					}
				}

				if (videosForDownload.size() > 0) {
					new DownloadVideosTask(videoDownloadStarted, videoForBowlDownloaded).execute(videosForDownload);
				}
			}
		};
		Log.v("updateVideosForBowl", "about to call RailsClient.getVideosForBowl");
		RailsClient.getVideosForBowl(bowl.getUid(),
				videosReturnedFromRails);
	}

	/**
	 * Precondition: each task gets a non-empty list, because doInBackground calls get(0). The
	 * callers check size before starting a task, and so does onPostExecute.
	 */
	private static class DownloadVideosTask extends
	AsyncTask<ArrayList<Video>, Integer, ArrayList<Video>> {

		// Each chain keeps its own video and callbacks, so chains that overlap don't report each
		// other's videos
		private Video mVideo;
		private VideoDownloadStartedCallback mVideoDownloadStarted;
		private VideoCallback mVideoDownloaded;

		DownloadVideosTask(VideoDownloadStartedCallback videoDownloadStarted, VideoCallback videoDownloaded) {
			mVideoDownloadStarted = videoDownloadStarted;
			mVideoDownloaded = videoDownloaded;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		protected void onPostExecute(ArrayList<Video> videosToDownload) {
			// mVideo was set in doInBackground, so the callback receives the video this run
			// started; it fires once per video.
			mVideoDownloaded.callbackCall(Sync.RESPONSE_OK, mVideo);
			if (videosToDownload.size() > 0) {
				new DownloadVideosTask(mVideoDownloadStarted, mVideoDownloaded).execute(videosToDownload);
			}
		}

		@Override
		protected ArrayList<Video> doInBackground(
				ArrayList<Video>... videoLists) {

			ArrayList<Video> videosToDownload = videoLists[0];

			// Downloads one video per run and hands the rest to the next run
			mVideo = videosToDownload.get(0);
				Log.v("DownloadVideosTask", "doInBackground: video is now " + mVideo.getUid());
					// The static DownloadManager field is passed here, not one held by the task.
					Sync.downloadVideo(mVideo, mDM, mVideoDownloadStarted);

					try {
						// The four-second pause between videos runs off the main thread.
						Thread.sleep(1000 * 4);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			videosToDownload.remove(0);
			return videosToDownload;
		}
	}

	/**
	 * Enqueues the thumbnail to Pictures/Sprinkles/<uid>.jpg and the video to
	 * Movies/Sprinkles/<uid>.mp4. It reads video.getCook() for logging, so a video without a cook
	 * throws before anything is enqueued.
	 */
	public static void downloadVideo(Video video,
			DownloadManager DM, VideoDownloadStartedCallback videoDownloadStarted) {
		Log.v("downloadVideo", "Video uid is " + video.getUid());
		Log.v("downloadVideo", "Video cook is " + video.getCook().getUsername());
		Log.v("downloadVideo", "Video thumbnailpath is " + video.getGramThumbnailPath());
		Log.v("downloadVideo", "Video videopath is " + video.getGramVideoPath());

		// Download the picture first
		DownloadManager.Request picRequest = new DownloadManager.Request(Uri.parse(video.getGramThumbnailPath()));
		picRequest.setTitle("Downloading thumbnail for video "
				+ video.getUid());
		picRequest.setDestinationInExternalPublicDir(
				Environment.DIRECTORY_PICTURES, "Sprinkles/" + video.getUid()
				+ ".jpg");
		long downloadID = mDM.enqueue(picRequest);

		// Only the picture's download id is passed on.
		DownloadManager.Request vidRequest = new DownloadManager.Request(Uri.parse(video.getGramVideoPath()));
		vidRequest.setTitle("Downloading video " + video.getUid());
		vidRequest.setDestinationInExternalPublicDir(
				Environment.DIRECTORY_MOVIES, "Sprinkles/" + video.getUid()
				+ ".mp4");
		mDM.enqueue(vidRequest);

		videoDownloadStarted.callbackCall(RESPONSE_OK, video, downloadID);
	}

	/**
	 * Writes only to the local store; nothing is sent to Rails.
	 */
	public static void addToMyVideos(Video video) {
		LocalClient.saveMyVideo(video);
	}

	/**
	 * The local write happens on the calling thread, and the Rails call runs in
	 * AddVideoToBowlTask.
	 */
	public static void addVideoToBowl(Video video, Bowl bowl) {
		// Put it in the local db
		LocalClient.addVideoToBowl(video, bowl);

		// Add it to the RailsClient in the background
		ArrayList<Object> paramsList = new ArrayList<Object>();
		// AsyncTask takes one parameter type, so the video and bowl travel in one Object list;
		// doInBackground reads them back by position, video at 0 and bowl at 1.
		paramsList.add(video);
		paramsList.add(bowl);
		new AddVideoToBowlTask().execute(paramsList);
	}

	private static class AddVideoToBowlTask extends AsyncTask<ArrayList<Object>, Void, String> { 

		@Override
		protected void onPostExecute(String result) {
		}
		
		@Override
		protected String doInBackground(ArrayList<Object>... paramsArray) {
			
			ArrayList<Object> paramsList = paramsArray[0];
			// The casts depend on the order used in addVideoToBowl, and swapping it throws
			// ClassCastException.
			Video video = (Video) paramsList.get(0);
			Bowl bowl = (Bowl) paramsList.get(1);

			Log.v("Sync.AddVideosToBowlTask",
					"adding video " + video.getUid() + " to bowl "
							+ bowl.getTitle());
			RailsClient.addVideoToBowl(video, bowl);
			return null;
		}

	};

	/**
	 * Unlike addVideoToBowl, both removals run on the calling thread.
	 */
	public static void removeVideoFromBowl(Video video, Bowl bowl) {
		LocalClient.removeVideoFromBowl(video, bowl);
		RailsClient.removeVideoFromBowl(video, bowl);
	}

	/**
	 * Each video starts its own AddVideoToBowlTask, so the Rails calls may finish in any order.
	 */
	public static void addVideosToBowl(ArrayList<Video> videos, Bowl bowl) {
		for (Video video : videos) {
			Log.v("Sync.addVideosToBowl",
					"adding video to bowl: " + video.getUid());
			addVideoToBowl(video, bowl);
		}
	}

	/**
	 * Only the bowl's title is sent to Rails, while the whole bowl and the batter are saved only
	 * locally.
	 */
	public static void saveBowlAndBatter(Bowl bowl, Batter batter) {
		RailsClient.changeTitleForBowl(bowl.getUid(), bowl.getTitle());
		Log.v("saveBowlAndBatter", "bowl title is " + bowl.getTitle());
		LocalClient.saveBowl(bowl);
		LocalClient.saveBatter(batter);
	}

};
