/*
 * Robolectric tests of the Surface game view, launched through the manifest, that drive it with
 * taps, tilts, frames and direct Step calls. Obstacles live in three parallel lists, obstacletype,
 * obstaclex and obstacley, that place and stepWithoutObstacles always change together. The race
 * runs from Play through the instructions and a countdown that ShadowSystemClock ends. Then come
 * steering, scrolling, boost, pause, game over and the scoring of obstacles. Later tests call
 * handle_obstacles, create_obstacle, intersect and checkcollision directly to pin down spawn
 * windows, lanes and strict overlap.
 */
package com.melrivik.superbike.racing.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The jobs of the game screen, run from the launcher activity as a player would, then its rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurfaceTest {
	private ActivityController<HighwaySpeed> game;
	/**
	 * The game's Surface, taken from the launched activity and driven by every test.
	 */
	private Surface view;

	@Before
	public void launch() throws Exception {
		game = GameHost.launch();
		view = game.get().view;
		GameHost.frame(view); // measures the canvas and sizes the bitmaps
		// The second frame draws the menu with its bitmaps already sized, so taps land on them.
		GameHost.frame(view);
	}

	private void tap(float x, float y) {
		GameHost.tap(view, x, y);
	}

	/** Play, the tap past the instructions, and the 3-2-1 countdown. */
	private void startRace() {
		// The Play button at 28% of the width and 63% of the height, then a tap in the centre to
		// leave the instructions.
		tap(view.width * 0.28f, view.height * 0.63f);
		tap(view.width / 2, view.height / 2);
		// The countdown follows the system clock, so 3 seconds on it and one Step start the level.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		view.Step();
	}

	/** One game step, then the obstacles it brought are taken away again, so nothing is hit. */
	private void stepWithoutObstacles() {
		view.Step();
		// All three lists are cleared together so their indexes stay aligned.
		view.obstacletype.clear();
		view.obstaclex.clear();
		view.obstacley.clear();
	}

	private void place(int type, float x, float y) {
		// Coordinates are cut to ints, as the lists hold Integer.
		view.obstaclex.add((int) x);
		view.obstacley.add((int) y);
		view.obstacletype.add(type);
	}

	private ShadowMediaPlayer.State music() {
		return shadowOf(view.music).getState();
	}

	@Test
	public void menuShowsPressedButtonsAndFlipsTheToggles() {
		// Exit is at 77% and 85%; a press only shows the larger pressed image, and lifting
		// elsewhere cancels it without leaving the menu.
		GameHost.touch(view, MotionEvent.ACTION_DOWN, view.width * 0.77f, view.height * 0.85f);
		assertTrue(view.onexit);
		assertTrue(view.selected_exit_img.getWidth() > view.exit_img.getWidth());
		GameHost.touch(view, MotionEvent.ACTION_UP, view.width / 2, 10);
		assertFalse(view.onexit);
		assertEquals(view.menu, view.state);

		// The toggles sit near the top: sound at 86% of the width, music at 95%.
		float toggleY = view.music_img.getHeight() * 0.6f;
		GameHost.touch(view, MotionEvent.ACTION_DOWN, view.width * 0.95f, toggleY);
		assertTrue(view.music_muted);
		// Muting stops the music player in the menu; unmuting during a race starts it again.
		assertEquals(ShadowMediaPlayer.State.STOPPED, music());
		GameHost.touch(view, MotionEvent.ACTION_DOWN, view.width * 0.86f, toggleY);
		assertTrue(view.sound_muted);

		startRace();
		GameHost.touch(view, MotionEvent.ACTION_DOWN, view.width * 0.95f, toggleY);
		assertFalse(view.music_muted);
		assertTrue(view.music.isPlaying());
	}

	@Test
	public void raceStartsSteersScrollsBoostsPausesAndGoesBack() {
		// A leftover obstacle shows that pressing Play empties all three lists.
		view.obstaclex.add(1);
		view.obstacley.add(1);
		view.obstacletype.add(view.stone1_left);
		tap(view.width * 0.28f, view.height * 0.63f);
		assertEquals(view.play, view.state);
		assertTrue(view.instructions);
		assertTrue(view.obstaclex.isEmpty() && view.obstacley.isEmpty() && view.obstacletype.isEmpty());
		tap(view.width / 2, view.height / 2);
		view.Step();
		// The countdown reads 3 right after the instructions are dismissed.
		assertEquals(3, view.countdown);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		view.Step();
		assertTrue(view.levelstarted);

		float x = view.carx;
		float road = view.street_y[0];
		// An x reading of -4 moves the bike to the right, and the road tiles scroll.
		GameHost.tilt(-4, 0);
		view.Step();
		assertTrue(view.carx > x);
		assertNotEquals(road, view.street_y[0], 0.01f);
		for (int i = 0; i < 200; i++) {
			stepWithoutObstacles();
		}
		// After 200 steps the bike settles near 75% of the width, give or take 20 pixels, and the
		// top speed in this time window is 8.
		assertEquals(view.width * 0.75f, view.carx, 20);
		assertEquals(8, view.max_speed, 0);

		float speed = view.car_speed;
		// Holding the boost button near the bottom right raises the speed and smoke speed to 40,
		// with one turbo player for the whole hold; letting go sets it back to 10 and releases
		// that player.
		GameHost.touch(view, MotionEvent.ACTION_DOWN, view.width * 0.88f, view.height * 0.88f);
		GameHost.frame(view);
		MediaPlayer turbo = view.boost_sound;
		GameHost.frame(view);
		assertSame(turbo, view.boost_sound); // one turbo sound while boost is held
		assertEquals(40, view.smoke.speed);
		assertTrue(view.car_speed > speed);
		GameHost.touch(view, MotionEvent.ACTION_UP, view.width * 0.88f, view.height * 0.88f);
		GameHost.frame(view);
		assertEquals(10, view.smoke.speed);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(turbo).getState());

		float pauseY = view.pause_img.getHeight() * 0.7f;
		// The pause button is at 74% of the width near the top; a pause freezes time, and resuming
		// releases the old music player.
		tap(view.width * 0.74f, pauseY);
		assertTrue(view.paused);
		int time = view.time;
		view.Step();
		assertEquals(time, view.time);
		MediaPlayer stopped = view.music;
		tap(view.width * 0.74f, pauseY);
		assertFalse(view.paused);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(stopped).getState());

		// Back during a race returns to the menu and stops the music.
		game.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(view.menu, view.state);
		assertEquals(ShadowMediaPlayer.State.STOPPED, music());
	}

	@Test
	public void settingsStoresTheTiltAsNeutral() {
		// Settings is at 28% and 85%; a tap there stores the current reading as neutral, 3 for an
		// x reading of -3.
		tap(view.width * 0.28f, view.height * 0.85f);
		assertEquals(view.settings, view.state);
		GameHost.tilt(-3, 0);
		tap(view.width / 2, view.height / 2);
		assertEquals(view.sensory, view.calibratey, 0);
		assertEquals(3, view.calibratey, 0);
		// The back button of settings is at 80% and 85%, and back() also leaves settings.
		tap(view.width * 0.8f, view.height * 0.85f);
		assertEquals(view.menu, view.state);
		tap(view.width * 0.28f, view.height * 0.85f);
		view.back();
		assertEquals(view.menu, view.state);

		startRace();
		float x = view.carx;
		view.Step();
		assertEquals(x, view.carx, 0); // the calibrated tilt steers straight
	}

	@Test
	public void gameOverOpensEnterHiscoreOnlyForABetterScore() {
		startRace();
		// The passing car brings the score to 10, which the game-over tap later hands to
		// EnterHiscore.
		place(view.silver_lane3, view.width * 0.9f, view.height + 99);
		view.Step();
		// A stone on the lower quarter of the bike ends the race and stops the music.
		place(view.stone1_left, view.carx, view.cary + view.car_img.getHeight() / 4);
		view.Step();
		assertEquals(view.gameover, view.state);
		assertEquals(ShadowMediaPlayer.State.STOPPED, music());
		GameHost.frame(view);
		MediaPlayer crash = view.crash_sound;
		GameHost.frame(view);
		// Two frames of the game-over screen keep one crash player.
		assertSame(crash, view.crash_sound); // one crash sound for the game over screen

		// The centre tap starts EnterHiscore with 10, since it beats the stored 0, then resets the
		// score and returns to the menu.
		tap(view.width / 2, view.height / 2);
		Intent next = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(EnterHiscore.class.getName(), next.getComponent().getClassName());
		assertEquals(10, next.getIntExtra("score", 0));
		assertEquals(view.menu, view.state);
		assertEquals(0, view.score);
		startRace();
		place(view.stone1_left, view.carx, view.cary + view.car_img.getHeight() / 4);
		view.Step();
		// The next crash releases the previous crash player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(crash).getState());

		// An equal stored score is not better: no activity starts, but the score is still reset.
		PreferenceManager.getDefaultSharedPreferences(game.get()).edit().putInt("score", 10).commit();
		view.state = view.gameover;
		view.score = 10;
		view.back();
		assertNull(shadowOf(game.get()).getNextStartedActivity());
		assertEquals(view.menu, view.state);
		assertEquals(0, view.score);
	}

	@Test
	public void activityPauseStopsTheRaceAndResumeRestartsIt() {
		startRace();
		SensorManager sensors = (SensorManager) game.get().getSystemService(Context.SENSOR_SERVICE);
		// Pausing the activity marks the race paused, stops the music, drops the thread, removes
		// the sensor listener and releases the wake lock; resuming restores all but the pause
		// mark.
		game.pause();
		assertTrue(view.paused);
		assertEquals(ShadowMediaPlayer.State.STOPPED, music());
		assertNull(view.thread);
		assertFalse(shadowOf(sensors).hasListener(view));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld()); // the screen may sleep
		game.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(view.isRunning);
		assertTrue(view.thread != null);
		assertTrue(shadowOf(sensors).hasListener(view));
	}

	@Test
	public void passingScoresPositiveTypesAndHittingCollectsStars() {
		startRace();
		// A red lane-1 car passing below the screen gives 4 points and shows a score star for 19
		// steps.
		place(view.red_lane1_car, view.width * 0.9f, view.height + 95);
		view.Step();
		assertEquals(4, view.score);
		assertEquals(19, view.scorestar_countdown);
		assertEquals(view.height - view.height / 30 - 4, view.scorestar_y, 0);
		// A passing star or stone scores nothing, and both are removed.
		place(view.star_lane1, view.width * 0.9f, view.height + 99);
		view.Step();
		place(view.stone2_right, view.width * 0.9f, view.height + 99);
		view.Step();
		assertEquals(4, view.score);
		assertTrue(view.obstacletype.isEmpty());

		// Hitting a star adds 10 and keeps the race going.
		place(view.star_lane3, view.carx, view.cary + view.car_img.getHeight() / 4);
		view.Step();
		assertEquals(14, view.score);
		assertEquals(view.play, view.state);
		assertTrue(view.obstacletype.isEmpty());
	}

	@Test
	public void steeringHardInALaterWindowKeepsTheMinimumSpeed() {
		startRace();
		view.time = 3999; // the 4000-5000 window, whose top speed is above the minimum
		float min = view.height * 0.02f;
		// A hard tilt for 300 steps slows the bike but never below 2% of the screen height.
		GameHost.tilt(-8, 0);
		for (int i = 0; i < 300; i++) {
			stepWithoutObstacles();
		}
		assertTrue(view.car_speed >= min);
		GameHost.tilt(0, 0);
		for (int i = 0; i < 100; i++) {
			stepWithoutObstacles();
		}
		assertTrue(view.car_speed > min); // gentle steering speeds up again
	}

	@Test
	public void everyObstacleMovesInTheStepThatAnotherLeaves() {
		startRace();
		place(view.stone1_left, view.width * 0.9f, view.height + 99);
		place(view.stone1_left, view.width * 0.9f, 300);
		place(view.stone1_left, view.width * 0.9f, 600);
		view.Step();
		// Removing the leaving obstacle must not skip the next one: both others move by car_speed
		// in that same step.
		assertEquals(Arrays.asList((int) (300 + view.car_speed), (int) (600 + view.car_speed)), view.obstacley);
	}

	@Test
	public void obstaclesComeOnlyInTheirTimeWindow() {
		view.time = 500; // the first window ends before 500
		// At time 500 one obstacle from the second window's types is spawned at y -100.
		view.handle_obstacles();
		assertEquals(1, view.obstacletype.size());
		List<Integer> second = Arrays.asList(view.blue_lane1_car, view.red_lane2_car, view.pink_lane3,
				view.pink_lane4, view.star_lane1, view.stone2_left, view.stone3_right);
		assertTrue(second.contains(view.obstacletype.get(0)));
		assertEquals(-100, (int) view.obstacley.get(0));
		view.time = 510;
		// At 510 nothing new comes.
		view.handle_obstacles();
		assertEquals(1, view.obstacletype.size());
		view.time = 12000; // the last window stays open
		// At 12000 the last window adds one and sets the top speed to 15.
		view.handle_obstacles();
		assertEquals(2, view.obstacletype.size());
		assertEquals(15, view.max_speed, 0);

		int[] pair = { view.tree1, view.star_lane1 };
		for (int i = 0; i < 6; i++) {
			// Six calls append indexes 2 to 7; the loop checks that each of the pairs from 2 and 3
			// to 6 and 7 differs, so the two types alternate.
			view.obstacles_at_timeperiod(0, -1, pair, 80, 8);
		}
		for (int i = 3; i < 8; i++) {
			assertNotEquals(view.obstacletype.get(i - 1), view.obstacletype.get(i));
		}
	}

	@Test
	public void obstaclesStartInTheirLanes() {
		int w = view.width;
		// Each type must start in its lane, from the lane start up to one twelfth of the width
		// after it; with a width of 480, pink_lane3 lands from 240 to 279.
		int[][] lanes = { { view.stone1_left, 0 }, { view.blue_lane1_car, w / 6 }, { view.red_lane2_car, w / 3 },
				{ view.pink_lane3, w / 2 }, { view.silver_lane4, w * 2 / 3 }, { view.tree1, w * 11 / 12 } };
		for (int[] lane : lanes) {
			for (int i = 0; i < 20; i++) {
				view.create_obstacle(lane[0]);
				int x = view.obstaclex.get(view.obstaclex.size() - 1);
				assertTrue(x >= lane[1] && x < lane[1] + w / 12);
			}
		}
		// Six types times 20 calls give 120 entries in every list.
		assertEquals(120, view.obstacletype.size());
		assertEquals(120, view.obstacley.size());
	}

	@Test
	public void touchesAndCollisionsNeedAStrictOverlap() {
		// A point on an edge is not inside, and boxes that only share an edge or lie apart do not
		// collide.
		assertTrue(view.intersect(0, 0, 10, 10, 5, 5));
		assertFalse(view.intersect(0, 0, 10, 10, 10, 5));
		assertFalse(view.intersect(0, 0, 10, 10, 0, 5));
		assertTrue(view.checkcollision(0, 0, 10, 10, 9, 9, 10, 10));
		assertFalse(view.checkcollision(0, 0, 10, 10, 10, 0, 10, 10));
		assertFalse(view.checkcollision(0, 0, 10, 10, 0, 30, 10, 10));
	}

	@Test
	public void streetTilesWrapAboveTheTopmostWithoutAGap() {
		startRace();
		int tile = view.street_img.getHeight();
		for (int step = 0; step < 120; step++) {
			stepWithoutObstacles();
			float[] tiles = view.street_y.clone();
			Arrays.sort(tiles);
			// The tiles cover the screen from the top to the bottom and are spaced exactly one
			// tile height apart.
			assertTrue(tiles[0] <= 0 && tiles[tiles.length - 1] + tile >= view.height);
			for (int i = 1; i < tiles.length; i++) {
				assertEquals(tile, tiles[i] - tiles[i - 1], 0.01f);
			}
		}
		// Time counts the race steps, 120 here.
		assertTrue(view.time == 120);
	}

	@Test
	public void onlyAStartedLevelIsMarkedPaused() {
		// Only a started level is marked paused: not during the instructions, the countdown or the
		// menu.
		tap(view.width * 0.28f, view.height * 0.63f);
		game.pause();
		assertFalse(view.paused); // the instructions
		game.resume();
		tap(view.width / 2, view.height / 2);
		game.pause();
		assertFalse(view.paused); // the countdown
		game.resume();
		// A countdown outlasted while paused still starts the level on the next Step.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5)); // the pause outlasted the countdown
		view.Step();
		assertTrue(view.levelstarted);
		view.state = view.menu;
		game.pause();
		assertFalse(view.paused); // back in the menu
	}

	@Test
	public void smokeTrailsBehindTheBikeAndTurnsWithTheTilt() {
		startRace();
		for (int i = 0; i < 10; i++) {
			view.Step();
		}
		assertEquals(7, view.smoke.particles.size());
		for (float[] particle : view.smoke.particles) {
			// Every particle is below the emitter and within 7 pixels of it sideways.
			assertTrue(particle[1] > view.smoke.y);
			assertEquals(view.smoke.x, particle[0], 7);
		}
		GameHost.tilt(-4, 0);
		view.Step();
		view.Step();
		// A tilt of -4 turns the smoke to 200, and since sin(200°) is negative the newest particle
		// drifts left.
		assertEquals(200, view.smoke.particle_direction);
		float[] newest = view.smoke.particles.get(view.smoke.particles.size() - 1);
		assertTrue(newest[0] < view.smoke.x);
	}
}
