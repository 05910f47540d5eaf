/*
 * Robolectric tests of the high-score upload from EnterHiscore and of the Ranking screen, each
 * against a local HttpServer started fresh per test. AsyncTasks run inline and the main looper is
 * idled after every open, so each upload or load is done before the asserts. Scores reach the
 * server only when a user is stored and the score beats the stored "score" preference. Ranking
 * shows the top three in fixed views and the rest in its list.
 */
package com.melrivik.superbike.racing.game;

import static com.melrivik.superbike.racing.game.GameHost.prefs;
import static com.melrivik.superbike.racing.game.GameHost.signIn;
import static com.melrivik.superbike.racing.game.GameHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import scoreserver.ScoreServer;

/** The high-score upload and the ranking, against the stand-in score server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ScoreServerTest {
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is then written into the superbike.server
		// property.
		server = ScoreServer.start(0);
		System.setProperty("superbike.server", "http://127.0.0.1:" + server.getAddress().getPort());
		// Uploads and ranking loads run on the calling thread instead of a pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		server.stop(0);
		// Cleared so that the address of a stopped server does not reach other tests.
		System.clearProperty("superbike.server");
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		// Delivers onPostExecute and anything else posted while the screen started.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static EnterHiscore upload(int score) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnterHiscore.class).putExtra("score", score);
		return open(EnterHiscore.class, intent);
	}

	@Test
	public void newHighScoreFromGameOverIsStoredPostedAndRanked() throws Exception {
		signIn("u1", "Ann", "Lee");
		HighwaySpeed game = GameHost.launch().get();
		// One frame so the view is set up before its state and score are forced.
		GameHost.frame(game.view);
		game.view.state = game.view.gameover;
		game.view.score = 30;
		// back() on game over with 30, which beats the stored 0, starts EnterHiscore with that
		// score.
		game.view.back();
		Intent hiscore = shadowOf(game).getNextStartedActivity();
		EnterHiscore entered = open(EnterHiscore.class, hiscore);
		assertEquals("30", text(entered, R.id.highestScoreTextView));
		assertEquals(30, prefs().getInt("score", 0));
		entered.findViewById(R.id.continueGame).performClick();
		assertEquals(HighwaySpeed.class.getName(), shadowOf(entered).getNextStartedActivity().getComponent().getClassName());

		String[][] players = { { "u2", "สมศรี", "Kim", "50" }, { "u3", "Cy", "Dee", "20" }, { "u4", "Di", "Fox", "40" },
				{ "u5", "Ed", "Gil", "10" } };
		for (String[] player : players) {
			// Resetting the stored score makes each upload a better score, so each one is posted.
			prefs().edit().putInt("score", 0).commit();
			signIn(player[0], player[1], player[2]);
			upload(Integer.parseInt(player[3]));
		}

		signIn("u1", "Ann", "Lee");
		// The server now holds 50, 40, 30, 20 and 10, so Ann's 30 ranks third of five and only
		// ranks 4 and 5 go to the list.
		Ranking ranking = open(Ranking.class, new Intent(RuntimeEnvironment.getApplication(), Ranking.class));
		assertEquals("สมศรี Kim", text(ranking, R.id.ranking1st_profile_name)); // sent and read as UTF-8
		assertEquals("50 Points", text(ranking, R.id.ranking1st_profile_point));
		assertEquals("Di Fox", text(ranking, R.id.ranking2nd_profile_name));
		assertEquals("Ann Lee", text(ranking, R.id.ranking3rd_profile_name));
		assertEquals("30 Points", text(ranking, R.id.ranking3rd_profile_point));
		assertEquals("** Your ranking: 3 of 5 with 30 points", text(ranking, R.id.yourRankingDetail));
		ListView list = (ListView) ranking.findViewById(R.id.ranking);
		assertEquals(2, list.getAdapter().getCount());
		View fourth = list.getAdapter().getView(0, null, list);
		assertEquals("4", ((TextView) fourth.findViewById(R.id.rankingOrderId)).getText().toString());
		assertEquals("Cy", ((TextView) fourth.findViewById(R.id.profileName)).getText().toString());
		assertEquals("[ 20 points ]", ((TextView) fourth.findViewById(R.id.profilePoint)).getText().toString());
		// The date starts with a year-month-day stamp; the rest of the line is not checked.
		assertTrue(((TextView) fourth.findViewById(R.id.profilePointDate)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d .*"));
		View fifth = list.getAdapter().getView(1, null, list);
		assertEquals("5", ((TextView) fifth.findViewById(R.id.rankingOrderId)).getText().toString());
		assertEquals("Ed", ((TextView) fifth.findViewById(R.id.profileName)).getText().toString());
	}

	@Test
	public void onlyABetterScoreOfAStoredUserIsPosted() {
		// With no stored user the 15 is only kept in the preferences.
		upload(15); // no user: stored here, not posted
		assertEquals(15, prefs().getInt("score", 0));
		signIn("u7", "Gus", "Ho");
		// 12 does not beat the stored 15, so the preference stays 15 and the server stays empty.
		upload(12); // not better than the stored 15
		assertEquals(15, prefs().getInt("score", 0));

		Ranking ranking = open(Ranking.class, new Intent(RuntimeEnvironment.getApplication(), Ranking.class));
		assertEquals("", text(ranking, R.id.ranking1st_profile_name));
		assertEquals("** Not ranked yet", text(ranking, R.id.yourRankingDetail));
		assertEquals(0, ((ListView) ranking.findViewById(R.id.ranking)).getAdapter().getCount());
	}

	@Test
	public void highscoresButtonOpensRankingThatAsksToLogInWithoutAUser() throws Exception {
		signIn("u8", "Ivy", "Jo");
		upload(25);
		// The server keeps Ivy's 25 while the device forgets every user and score.
		prefs().edit().clear().commit();

		HighwaySpeed game = GameHost.launch().get();
		GameHost.frame(game.view);
		// The first frame measures and sizes; the second draws the menu that the tap hits.
		GameHost.frame(game.view);
		// The High Scores button sits at 77% of the width and 63% of the height.
		GameHost.tap(game.view, game.view.width * 0.77f, game.view.height * 0.63f);
		GameHost.frame(game.view);
		// The Facebook panel, id 9, is hidden while the ranking opens.
		assertEquals(View.INVISIBLE, game.findViewById(9).getVisibility());
		Intent next = shadowOf(game).getNextStartedActivity();
		GameHost.frame(game.view); // back from the ranking: the menu, not the ranking again
		assertNull(shadowOf(game).getNextStartedActivity());
		assertEquals(game.view.menu, game.view.state);
		Ranking ranking = open(Ranking.class, next);
		assertEquals("Ivy Jo", text(ranking, R.id.ranking1st_profile_name));
		// Without a stored user the detail line asks to log in instead of giving a rank.
		assertEquals("กรุณา Login Facebook ในหน้าแรกก่อน", text(ranking, R.id.yourRankingDetail));
		ranking.findViewById(R.id.backToGame).performClick();
		assertEquals(HighwaySpeed.class.getName(), shadowOf(ranking).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rankingStaysEmptyWithoutAServer() {
		// With the server stopped the load fails, yet the screen stays empty and its progress
		// dialog is dismissed.
		server.stop(0);
		Ranking ranking = open(Ranking.class, new Intent(RuntimeEnvironment.getApplication(), Ranking.class));
		assertEquals("", text(ranking, R.id.ranking1st_profile_name));
		assertEquals("", text(ranking, R.id.yourRankingDetail));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void rankingLeftWhileLoadingClosesItsDialog() {
		List<Runnable> loading = new ArrayList<Runnable>();
		// Tasks are collected and never run, so the load stays unfinished and its dialog stays up
		// until destroy.
		ShadowPausedAsyncTask.overrideExecutor(loading::add);
		ActivityController<Ranking> ranking = Robolectric.buildActivity(Ranking.class).setup();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ranking.pause().stop().destroy(); // as a rotation does
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
