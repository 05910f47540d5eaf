package com.melrivik.superbike.racing.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The Facebook panel of the start screen and the FacebookConnect screen, on the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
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
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void signOut() {
		Session.setAccount(null);
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static void storeUser() {
		prefs().edit().putString("user_id", "u0").putString("user_firstname", "Old").putString("user_lastname", "Timer").commit();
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

	private static String shown(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void panelShowsAndStoresTheSignedInUser() throws Exception {
		Session.setAccount(ANN);
		HighwaySpeed game = launch();
		assertEquals("Ann Lee", shown(game, 3));
		assertEquals("u1", prefs().getString("user_id", null));
		assertEquals("Ann", prefs().getString("user_firstname", null));
		assertEquals("Lee", prefs().getString("user_lastname", null));
	}

	@Test
	public void panelShowsTheStoredUserWithoutASession() throws Exception {
		storeUser();
		Session.setAccount(ANN);
		HighwaySpeed game = launch();
		assertEquals("Old Timer", shown(game, 3));
		assertEquals("u0", prefs().getString("user_id", null));
	}

	@Test
	public void loginResultOpensTheSessionAndAsksForTheUser() throws Exception {
		HighwaySpeed game = launch();
		assertNull(prefs().getString("user_id", null));
		Session.setAccount(ANN);
		shadowOf(game).callOnActivityResult(1, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ann Lee", shown(game, 3));
		assertEquals("u1", prefs().getString("user_id", null));
	}

	@Test
	public void connectScreenGreetsNewAndReturningUsers() {
		FacebookConnect screen = connect();
		assertEquals("", shown(screen, R.id.main_user_textview));
		assertTrue(screen.onCreateOptionsMenu(new RoboMenu(screen)));

		Session.setAccount(ANN);
		screen = connect();
		assertEquals("สวัสดี : Ann Lee", shown(screen, R.id.main_user_textview));
		assertEquals("u1", prefs().getString("user_id", null));

		storeUser();
		screen = connect();
		assertEquals("ขอบคุณค่ะ ที่กลับมาเล่นอีกครั้ง : Old Timer", shown(screen, R.id.main_user_textview));
	}
}
