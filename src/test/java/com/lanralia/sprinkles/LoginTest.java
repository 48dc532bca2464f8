/*
 * Runs LoginActivity's OAuth flow end to end against InstagramServer and RailsServer. The test
 * fetches the authorize URL itself without following redirects. It hands the Location header to
 * the web view client's shouldOverrideUrlLoading, as the web view would. It then polls until the
 * activity starts MainActivity and checks what login stored: uid, username and token in prefs and
 * DataManager, chef's picture file, the local cook list and chef on RailsServer. The second test
 * sends a code that gets refused and expects a toast, no navigation and no token.
 */
package com.lanralia.sprinkles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.lanralia.sprinkles.data.Constants;
import com.lanralia.sprinkles.data.DataManager;
import com.lanralia.sprinkles.data.LocalClient;
import com.lanralia.sprinkles.kitchen.Cook;
import com.lanralia.sprinkles.tutorial.ScreenSlideActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends SprinklesTestCase {

	@Test
	public void theCallbackCodeBecomesASavedTokenAndCookThenTheMainScreen() throws Exception {
		// With no saved token MainActivity starts LoginActivity, and that intent is reused to
		// build the login screen.
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				shadowOf(first).getNextStartedActivity()).setup().get();
		WebView web = (WebView) login.findViewById(R.id.login_webview);
		assertEquals(Constants.AUTH_URL_WITH_PARAMS, shadowOf(web).getLastLoadedUrl());

		// What the web view does with the authorize page: it follows the page's redirect
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		String redirect = page.getHeaderField("Location");
		assertTrue(redirect.startsWith(Constants.CALLBACK_URL));
		// A true result means the client handled the callback URL itself instead of letting the
		// web view load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
		// The token exchange finishes off the main thread; peekNextStartedActivity leaves the
		// intent queued so the assertion below can consume it.
		waitFor("the main screen", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});

		assertEquals(MainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1001", prefs.getString("yodawgi'mliketheinstagramidyouget", null));
		assertEquals("chef", prefs.getString("yodawgizlykugottahaveausernamenaaaahmsayin??", null));
		String token = prefs.getString("yodawgi'mtheaccesstokenkey", null);
		assertTrue(token.startsWith("1001."));
		// The preference and DataManager's in-memory token must hold the same value, so requests
		// made after login use the token that was just saved.
		assertEquals(token, DataManager.getInstance().getAccessToken());
		assertTrue(new File(new Cook("1001", "chef").getThumbnailPath()).isFile());
		assertEquals("chef", LocalClient.getCooks().get(0).getUsername());
		waitFor("chef on Rails", new Callable<Boolean>() {
			public Boolean call() {
				return "chef".equals(rails.username("1001"));
			}
		});
		// A later launch finds the token and starts the tutorial, because login never set the
		// tutorial flag to false.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(ScreenSlideActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aCodeThatIsRefusedIsToldAndStaysOnLogin() throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		WebView web = (WebView) login.findViewById(R.id.login_webview);

		// The code "used" is one the token exchange refuses; the failure shows only as the toast,
		// no started activity and no stored token.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Constants.CALLBACK_URL + "?code=used"));
		waitFor("the toast", new Callable<Boolean>() {
			public Boolean call() {
				return "Login failed, please try again".equals(ShadowToast.getTextOfLatestToast());
			}
		});

		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(prefs.getString("yodawgi'mtheaccesstokenkey", null));
	}
}
