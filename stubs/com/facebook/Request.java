// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): the "me" request, which
// answers the account the session was opened for.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/**
	 * This builds and sends no request, unlike the SDK, which asks the Graph API for "me"; it only
	 * starts a task.
	 */
	public static RequestAsyncTask executeMeRequestAsync(Session session, GraphUserCallback callback) {
		RequestAsyncTask task = new RequestAsyncTask(session, callback);
		task.execute();
		return task;
	}
}
