/*
 * Test helpers that set up the host before the launcher activity starts and then drive the game
 * screen. launch gives the package a signature, registers an accelerometer and makes every media
 * source a known clip, then builds the activity that the manifest names. frame, touch, tap and
 * tilt feed the Surface the way its loop, the touch screen and the sensor would. prefs, signIn and
 * text read or write what the screen tests share.
 */
package com.melrivik.superbike.racing.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * The part of the host that Robolectric lacks: a signed package, an accelerometer, known media
 * clips, and the frames that Surface.run would draw on a real Surface; and what the tests of the
 * screens share: the stored preferences, a stored sign-in and the text that a screen shows.
 */
final class GameHost {
	private GameHost() {
	}

	/** Starts the launcher activity that the manifest names, as Android's launcher does. */
	static ActivityController<HighwaySpeed> launch() throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		PackageManager packages = app.getPackageManager();
		// Gives the package one fixed signature, so that reading PackageInfo.signatures finds an
		// entry.
		shadowOf(packages).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0a0b0c") };
		// Registers an accelerometer, so that a lookup of TYPE_ACCELEROMETER finds a sensor.
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Every data source becomes a 1000 ms clip that prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// getLaunchIntentForPackage gives null when the manifest names no launcher, and the next
		// line would then throw.
		Intent launcher = packages.getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		@SuppressWarnings("unchecked")
		ActivityController<HighwaySpeed> game = (ActivityController<HighwaySpeed>) Robolectric.buildActivity(start, launcher);
		return game.setup();
	}

	/** One turn of Surface.run's loop: Step, then Draw on a canvas of the screen's size. */
	static Bitmap frame(Surface view) {
		DisplayMetrics screen = view.getResources().getDisplayMetrics();
		// A new ARGB_8888 bitmap on each call, so that getPixel returns 0xAARRGGBB colours of this
		// frame only.
		Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
		view.Step();
		view.Draw(new Canvas(bitmap));
		// Runs work the frame posted to the main thread, such as changes to views or started
		// activities.
		shadowOf(Looper.getMainLooper()).idle();
		return bitmap;
	}

	static void touch(Surface view, int action, float x, float y) {
		// Down time, event time and meta state are all 0; only the action and the point vary.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static void tap(Surface view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		// A down and an up at the same point, so handlers that act on either one see both.
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** An accelerometer reading, as the device sends it to the registered listeners. */
	static void tilt(float x, float y) {
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x, y, 9.8f }).setTimestamp(1).build());
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The user that a Facebook sign-in stores for the game. */
	static void signIn(String id, String first, String last) {
		// commit writes synchronously, so the next prefs() read already sees the user.
		prefs().edit().putString("user_id", id).putString("user_firstname", first).putString("user_lastname", last).commit();
	}

	static String text(Activity screen, int id) {
		// Throws if the id is missing or the view is not a TextView.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}
}
