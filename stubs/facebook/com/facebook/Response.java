package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x response (see Session): what a request gives back.
 */
public class Response {

	/**
	 * Holds only a message; the SDK's Response gives a FacebookRequestError from getError.
	 */
	private String error;

	public Response(String error) {
		this.error = error;
	}

	@Override
	public String toString() {
		return "Response{error:" + error + "}";
	}
}
