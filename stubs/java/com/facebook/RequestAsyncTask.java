/*
 * Stand-in for the Facebook SDK 3 RequestAsyncTask: execute() sends the requests in turn on a
 * background thread and gives each Response to its request's callback on the main thread.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {
	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	public void execute() {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			for (final Request request : requests) {
				final Response response = request.send();
				if (request.callback != null)
					main.post(() -> request.callback.onCompleted(response));
			}
		}).start();
	}
}
