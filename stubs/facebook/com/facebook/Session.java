package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x session, which is not served. Facebook's sign-in can't be had
 * here, so a session asked for opens none: it is closed, with no permissions. Only a caller's own
 * setActiveSession gives an open one.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;

	private SessionState state;
	private List<String> permissions;

	public Session(SessionState state, List<String> permissions) {
		this.state = state;
		this.permissions = permissions;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(SessionState.CLOSED_LOGIN_FAILED, new ArrayList<String>());
		setActiveSession(session);
		callback.call(session, session.state, new UnsupportedOperationException("Facebook sign-in is not available"));
		return session;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	/**
	 * Ignores its arguments and returns false, whereas the SDK's session finishes a pending login
	 * here.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public String toString() {
		return "Session{state:" + state + ", permissions:" + permissions + "}";
	}
}
