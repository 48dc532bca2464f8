package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x session states (see Session).
 */
public enum SessionState {
	/**
	 * Only two of the SDK's states.
	 */
	OPENED, CLOSED_LOGIN_FAILED
}
