/*
 * Runs one update on the service's worker thread. Each Sync chain is posted to the main thread,
 * and the worker polls until the chain reports done or goes quiet before starting the next one.
 * Download-started callbacks record, by download id, how to store each result. A receiver queues
 * the ids of completed downloads, and after the last chain the worker drains that queue and runs
 * each store until none are pending. The receiver is registered before the first chain so no
 * completion is missed, and it is unregistered only after the drain.
 */
package com.lanralia.sprinkles.service;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanralia.sprinkles.data.DataManager;
import com.lanralia.sprinkles.data.LocalClient;
import com.lanralia.sprinkles.data.Sync;
import com.lanralia.sprinkles.kitchen.Bowl;
import com.lanralia.sprinkles.kitchen.Cook;
import com.lanralia.sprinkles.kitchen.Video;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Pulls my bowls from Rails, my videos from Instagram, and each bowl's videos and cooks, through
 * Sync. Sync keeps its state in static fields, so its chains run one at a time, started on the
 * main thread where their responses arrive. What they start downloading is stored once the
 * download manager reports it complete. Each change is broadcast to MainActivity (1 for bowls and
 * cooks, 2 for videos), and 0 when the update is over.
 */
public class UpdateIntentService extends IntentService {

	/**
	 * Sync's tasks wait up to five seconds between their steps, so a chain quiet for longer is over.
	 */
	private static final long QUIET_MILLIS = 7000;

	/**
	 * Posts each chain to the main looper, where Sync's chains are meant to start.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Written by callbacks on the main thread and read by the polling worker, hence volatile.
	 */
	private volatile long mLastStep;
	private volatile boolean mChainOver;

	// How each started download is stored, by its download id
	private Map<Long, Runnable> mDownloads = new ConcurrentHashMap<Long, Runnable>();
	private LinkedBlockingQueue<Long> mCompleted = new LinkedBlockingQueue<Long>();

	private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Queues every id, even one with no recorded store; the drain loop skips those. The id
			// is -1 if the broadcast lacks the extra.
			mCompleted.add(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
		}
	};

	/**
	 * Only refreshes the quiet timer; the step's result is not used here.
	 */
	private Sync.VideoCallback mVideoStepDone = new Sync.VideoCallback() {
		public void callbackCall(int resultCode, Video result) {
			mLastStep = System.currentTimeMillis();
		}
	};

	private Sync.BowlCallback mCookStepDone = new Sync.BowlCallback() {
		public void callbackCall(int resultCode, Bowl result) {
			mLastStep = System.currentTimeMillis();
		}
	};

	public UpdateIntentService() {
		super("UpdateIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final DataManager dm = DataManager.getInstance();
		final DownloadManager DM = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		Context app = getApplicationContext();
		app.registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		// Only this chain has a completion callback that ends runChain early; the others end by
		// going quiet.
		runChain(new Runnable() {
			public void run() {
				Sync.updateBowlTitles(dm.getCookUid(), new Sync.StringCallback() {
					public void callbackCall(int resultCode, String result) {
						broadcast(1);
						mChainOver = true;
					}
				});
			}
		});
		runChain(new Runnable() {
			public void run() {
				Sync.updateMyVideos(dm.getAccessToken(), dm.getCookUid(), DM, videoStarted(null), mVideoStepDone);
			}
		});
		// The bowl list is read once, but each chain reloads its bowl by uid so that it sees
		// changes saved by earlier chains.
		for (Bowl fridgeBowl : LocalClient.getBowls()) {
			final String bowlUid = fridgeBowl.getUid();
			runChain(new Runnable() {
				public void run() {
					Sync.updateVideosForBowl(LocalClient.getBowl(bowlUid), dm.getAccessToken(), DM,
							videoStarted(bowlUid), mVideoStepDone);
				}
			});
			runChain(new Runnable() {
				public void run() {
					Sync.updateCooksForBowl(LocalClient.getBowl(bowlUid), dm.getAccessToken(), DM,
							pictureStarted(bowlUid), mCookStepDone);
				}
			});
		}

		// The chains are over: what they started is stored as it completes
		try {
			// take() blocks until the next completion broadcast arrives, and the loop ends once
			// every recorded store has run.
			while (!mDownloads.isEmpty()) {
				// remove returns null for an id with no recorded store, such as -1 or one already
				// handled, and the loop moves on.
				Runnable store = mDownloads.remove(mCompleted.take());
				if (store != null)
					store.run();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		app.unregisterReceiver(mDownloadReceiver);
		Log.v("onHandleIntent", "update done");
		broadcast(0);
	}

	private void runChain(Runnable chain) {
		mChainOver = false;
		mLastStep = System.currentTimeMillis();
		mMainHandler.post(chain);
		// For example, with QUIET_MILLIS at 7000, a chain that steps every 3 seconds keeps the
		// wait going, while 7 seconds with no step ends it.
		while (!mChainOver && System.currentTimeMillis() - mLastStep < QUIET_MILLIS) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A video goes into my videos (no bowl uid) or into its bowl once its thumbnail is in place.
	 */
	private Sync.VideoDownloadStartedCallback videoStarted(final String bowlUid) {
		return new Sync.VideoDownloadStartedCallback() {
			public void callbackCall(int statusCode, final Video video, long downloadID) {
				mLastStep = System.currentTimeMillis();
				mDownloads.put(downloadID, new Runnable() {
					public void run() {
						// If the download completed without leaving the thumbnail file, nothing is
						// stored and no broadcast is sent.
						if (!new File(video.getLocalThumbnailPath()).exists())
							return;
						if (bowlUid == null)
							Sync.addToMyVideos(video);
						else
							LocalClient.addVideoToBowl(video, LocalClient.getBowl(bowlUid));
						broadcast(2);
					}
				});
			}
		};
	}

	/**
	 * A cook goes into its bowl, and among the known cooks, once its picture is in place.
	 */
	private Sync.PictureDownloadStartedCallback pictureStarted(final String bowlUid) {
		return new Sync.PictureDownloadStartedCallback() {
			public void callbackCall(int statusCode, final Cook cook, long downloadID) {
				mLastStep = System.currentTimeMillis();
				mDownloads.put(downloadID, new Runnable() {
					public void run() {
						if (!new File(cook.getThumbnailPath()).exists())
							return;
						// Reloads the bowl when storing, so the cook is added to the bowl's latest
						// saved state.
						Bowl bowl = LocalClient.getBowl(bowlUid);
						bowl.addCook(cook);
						LocalClient.updateBowl(bowl);
						broadcast(1);
					}
				});
			}
		};
	}

	private void broadcast(int progress) {
		Intent i = new Intent("com.lanralia.sprinkles.service.displayevent");
		i.putExtra("yodawgthisupdatebetterbegood", progress);
		sendBroadcast(i);
	}
}
