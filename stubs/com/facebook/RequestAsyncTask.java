// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): runs a request off the main
// thread and delivers its answer on the main thread.
package com.facebook;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {
	private final Session session;
	private final Request.GraphUserCallback callback;

	RequestAsyncTask(Session session, Request.GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	@Override
	protected Response doInBackground(Void... params) {
		// This always answers session.user, unlike the SDK, whose task calls the Graph API over
		// HTTP and whose Response can carry an error instead.
		return new Response(session.user);
	}

	@Override
	protected void onPostExecute(Response response) {
		callback.onCompleted(response.user, response);
	}
}
