package com.facebook;

import com.facebook.model.GraphUser;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the Facebook SDK 3.x requests (see Session). Facebook can't be reached here: a
 * request for the user answers none, and an upload is taken with its file and sent nowhere.
 */
public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
		callback.onCompleted(null, new Response("Facebook is not available"));
	}

	public static Request newUploadVideoRequest(Session session, File file, Callback callback)
			throws FileNotFoundException {
		if (!file.isFile())
			throw new FileNotFoundException(file.getPath());
		return new Request();
	}

	/**
	 * Sends nothing and never calls back, unlike the SDK's executeAsync.
	 */
	public void executeAsync() {
	}
}
