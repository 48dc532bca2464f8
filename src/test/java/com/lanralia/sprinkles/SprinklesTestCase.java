/*
 * Base class for the Robolectric tests. Before each test it starts RailsServer and InstagramServer
 * with chef (1001) and opens the app's preferences; after each test it stops both servers. Helpers
 * build the state that screens would otherwise create. signIn runs the OAuth code exchange and
 * stores the results; video, cook and bowl put files and records in place. waitFor repeatedly
 * idles the main looper and checks a condition, because Sync and other background work finish
 * asynchronously.
 */
package com.lanralia.sprinkles;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.lanralia.sprinkles.data.Constants;
import com.lanralia.sprinkles.data.LocalClient;
import com.lanralia.sprinkles.data.Sync;
import com.lanralia.sprinkles.kitchen.Bowl;
import com.lanralia.sprinkles.kitchen.Cook;
import com.lanralia.sprinkles.kitchen.Video;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.InstagramServer;
import stubs.RailsServer;

/**
 * Runs each test with the Rails and Instagram stand-ins (stubs/) started, Instagram holding the
 * user chef (1001).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SprinklesTestCase {

	/**
	 * These fields are reassigned before every test, so no server or preference handle is shared
	 * between tests.
	 */
	protected RailsServer rails;
	protected InstagramServer gram;
	protected SharedPreferences prefs;

	@Before
	public void startServers() throws Exception {
		rails = RailsServer.start();
		gram = InstagramServer.start(new File("stubs/media"));
		gram.addUser("1001", "chef", "picture.jpg");
		// The preference file name and mode 0 have to match what the app opens, so tests and app
		// share one store.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.lanralia.sprinkles.SHARED_PREFS", 0);
	}

	@After
	public void stopServers() {
		rails.stop();
		gram.stop();
	}

	/**
	 * Signs chef in through the stand-in's OAuth and stores what LoginActivity and the tutorial
	 * store.
	 */
	protected void signIn() throws Exception {
		cook("1001", "chef");
		// Redirects are not followed, so the Location header carrying the code can be read. The
		// code is the text after the first '=': for "…?code=abc" it is "abc".
		HttpURLConnection authorize = (HttpURLConnection) new URL(Constants.AUTH_URL_WITH_PARAMS).openConnection();
		authorize.setInstanceFollowRedirects(false);
		String code = authorize.getHeaderField("Location").split("=")[1];
		String response = post("https://api.instagram.com/oauth/access_token", Constants.getAccessTokenRequestBody(code));
		// The token is cut out of the JSON text, between "access_token":" and the next quote,
		// without a JSON parser.
		String token = response.split("\"access_token\":\"")[1].split("\"")[0];
		// commit() writes at once; the tutorial flag is false so later launches do not start the
		// tutorial.
		prefs.edit().putString("yodawgi'mtheaccesstokenkey", token)
				.putString("yodawgi'mliketheinstagramidyouget", "1001")
				.putString("yodawgizlykugottahaveausernamenaaaahmsayin??", "chef")
				.putBoolean("yodawgiherduneededaneedstutorialboolean", false).commit();
	}

	/**
	 * Chef's video uid, its thumbnail and its clip in place as the download manager leaves them.
	 */
	protected Video video(String uid, String clip) throws Exception {
		Constants.buildOrEnsureAllDirectories();
		Video video = new Video(uid, new Cook("1001", "chef"), InstagramServer.BASE_URL + "media/thumb.jpg",
				InstagramServer.BASE_URL + "media/" + clip);
		// The files are copied to the paths the Video reports, so screens and the baker find local
		// files without downloading.
		FileUtils.copyFile(new File("stubs/media/thumb.jpg"), new File(video.getLocalThumbnailPath()));
		FileUtils.copyFile(new File("stubs/media/" + clip), new File(video.getLocalVideoPath()));
		return video;
	}

	/**
	 * A known cook, with the picture that LoginActivity or AddUsersActivity saves.
	 */
	protected Cook cook(String uid, String username) throws Exception {
		Constants.buildOrEnsureAllDirectories();
		Cook cook = new Cook(uid, username);
		// The picture is copied to the cook's thumbnail path before the cook is saved, so it is
		// there when lists show the cook.
		FileUtils.copyFile(new File("stubs/media/picture.jpg"), new File(cook.getThumbnailPath()));
		LocalClient.saveCook(cook);
		return cook;
	}

	/**
	 * A bowl of chef's with these videos, made as MainActivity makes one, once Rails has it.
	 */
	protected Bowl bowl(String title, Video... videos) throws Exception {
		Constants.buildOrEnsureAllDirectories();
		final Bowl bowl = new Bowl(title);
		bowl.addCook(new Cook("1001", "chef"));
		for (Video video : videos)
			bowl.addVideo(video);
		// Sync.createBowl stores the bowl and reaches RailsServer asynchronously, so the helper
		// returns only once the project lists chef's uid.
		Sync.createBowl(bowl);
		waitFor("the bowl on Rails", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				String project = rails("projects/get_project?project_uid=" + bowl.getUid());
				return project != null && project.contains("1001");
			}
		});
		return bowl;
	}

	/**
	 * Runs the main looper until done holds, for at most two minutes.
	 */
	protected void waitFor(String what, Callable<Boolean> done) throws Exception {
		// 2400 rounds of 50 ms is the two-minute limit. The looper is idled before each check so
		// posted callbacks can run; an exception from done.call() fails the test.
		for (int i = 0; i < 2400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	/**
	 * The Rails stand-in's answer to a GET, or null for a non-200 status.
	 */
	protected String rails(String pathAndQuery) throws Exception {
		// The path is appended straight after the property value, so the value has to end with a
		// slash.
		HttpURLConnection get = (HttpURLConnection) new URL(System.getProperty("sprinkles.rails.url") + pathAndQuery).openConnection();
		if (get.getResponseCode() != 200)
			return null;
		return read(get.getInputStream());
	}

	/**
	 * setDoOutput makes this a POST with the form as its body. Unlike rails(), an error status is
	 * not turned into null; getInputStream throws instead.
	 */
	protected static String post(String url, String form) throws Exception {
		HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
		post.setDoOutput(true);
		OutputStream out = post.getOutputStream();
		out.write(form.getBytes(StandardCharsets.UTF_8));
		out.close();
		return read(post.getInputStream());
	}

	private static String read(InputStream in) throws Exception {
		// The whole body is read as UTF-8 before the stream is closed.
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		return body;
	}
}
