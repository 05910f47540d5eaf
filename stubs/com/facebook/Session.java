// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): the sign-in session.
// It signs nobody in by itself: a session opens only for the account that a test's own call to
// setAccount has set; with none, sessions stay closed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.model.GraphUser;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static GraphUser account;
	private static Session activeSession;
	final GraphUser user;

	private Session(GraphUser user) {
		this.user = user;
	}

	public static void setAccount(GraphUser user) {
		account = user;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		activeSession = new Session(account);
		if (activeSession.isOpened()) {
			callback.call(activeSession, SessionState.OPENED, null);
		}
		return activeSession;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public boolean isOpened() {
		return user != null;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return isOpened();
	}
}
