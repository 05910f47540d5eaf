/*
 * Robolectric tests of the Facebook name panel on the game's start screen and of the
 * FacebookConnect screen. Each test sets the account on the static Session, opens a screen, and
 * idles the main looper so that the "me" request's answer arrives. It then reads the shown name
 * and the user_id, user_firstname and user_lastname preferences. A user already stored in the
 * preferences wins over the session's account.
 */
package com.melrivik.superbike.racing.game;

import static com.melrivik.superbike.racing.game.GameHost.prefs;
import static com.melrivik.superbike.racing.game.GameHost.signIn;
import static com.melrivik.superbike.racing.game.GameHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The Facebook panel of the start screen and the FacebookConnect screen, on the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	/**
	 * The account the Session hands out; the tests expect its names joined with one space and its
	 * id stored under user_id.
	 */
	private static final GraphUser ANN = new GraphUser() {
		public String getId() {
			return "u1";
		}

		public String getFirstName() {
			return "Ann";
		}

		public String getLastName() {
			return "Lee";
		}
	};

	@Before
	public void inline() {
		// Background work runs inline on the calling thread, while onPostExecute is still posted
		// to the main looper, which is why every step below idles that looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void signOut() {
		// Session's account is static and would otherwise carry into the next test.
		Session.setAccount(null);
	}

	private static HighwaySpeed launch() throws Exception {
		HighwaySpeed game = GameHost.launch().get();
		shadowOf(Looper.getMainLooper()).idle();
		return game;
	}

	private static FacebookConnect connect() {
		FacebookConnect screen = Robolectric.buildActivity(FacebookConnect.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	@Test
	public void panelShowsAndStoresTheSignedInUser() throws Exception {
		Session.setAccount(ANN);
		HighwaySpeed game = launch();
		assertEquals("Ann Lee", text(game, 3));
		assertEquals("u1", prefs().getString("user_id", null));
		assertEquals("Ann", prefs().getString("user_firstname", null));
		assertEquals("Lee", prefs().getString("user_lastname", null));
	}

	@Test
	public void panelShowsTheStoredUserWithoutASession() throws Exception {
		// With u0 already stored, the session's account is neither shown nor stored.
		signIn("u0", "Old", "Timer");
		Session.setAccount(ANN);
		HighwaySpeed game = launch();
		assertEquals("Old Timer", text(game, 3));
		assertEquals("u0", prefs().getString("user_id", null));
	}

	@Test
	public void loginResultOpensTheSessionAndAsksForTheUser() throws Exception {
		HighwaySpeed game = launch();
		assertNull(prefs().getString("user_id", null));
		Session.setAccount(ANN);
		// A login result with request code 1 and RESULT_OK, delivered after launch, fills the
		// panel and the preferences once the looper runs.
		shadowOf(game).callOnActivityResult(1, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ann Lee", text(game, 3));
		assertEquals("u1", prefs().getString("user_id", null));
	}

	@Test
	public void connectScreenGreetsNewAndReturningUsers() {
		FacebookConnect screen = connect();
		// With no account the greeting stays empty, and the options menu is still created.
		assertEquals("", text(screen, R.id.main_user_textview));
		assertTrue(screen.onCreateOptionsMenu(new RoboMenu(screen)));

		Session.setAccount(ANN);
		screen = connect();
		assertEquals("สวัสดี : Ann Lee", text(screen, R.id.main_user_textview));
		assertEquals("u1", prefs().getString("user_id", null));

		// The stored user now gets the returning greeting, although ANN is still the session's
		// account.
		signIn("u0", "Old", "Timer");
		screen = connect();
		assertEquals("ขอบคุณค่ะ ที่กลับมาเล่นอีกครั้ง : Old Timer", text(screen, R.id.main_user_textview));
	}
}
