/*
 * Launches the game through the manifest's launcher, checks the Facebook panel's three children,
 * then draws two frames of the menu. The first frame sets the view up and sizes the bitmaps; the
 * second gives the picture that is checked and saved. Native graphics mode makes the canvas really
 * paint, so the pixel check and the PNG show real colours.
 */
package com.melrivik.superbike.racing.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.widget.LoginButton;
import com.facebook.widget.ProfilePictureView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: README's start command runs this class and leaves the menu frame in target/menu.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void launcherStartsTheGameAndDrawsTheMenu() throws Exception {
		HighwaySpeed game = GameHost.launch().get();
		// The panel is found by its tag 9 and holds the picture, the login button and the prompt,
		// in that order.
		LinearLayout panel = (LinearLayout) game.getWindow().getDecorView().findViewWithTag(9);
		assertTrue(panel.getChildAt(0) instanceof ProfilePictureView);
		assertTrue(panel.getChildAt(1) instanceof LoginButton);
		assertEquals("Please Click here to Connect Facebook", ((TextView) panel.getChildAt(2)).getText().toString());

		Surface view = game.view;
		GameHost.frame(view);
		assertTrue(view.initialised);
		assertEquals(view.getResources().getDisplayMetrics().widthPixels, view.width);
		// The Play image is scaled to 40% of the screen width, truncated to an int.
		assertEquals((int) (view.width * 0.4f), view.play_img.getWidth());
		Bitmap menu = GameHost.frame(view);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// the Play button's colour above its word
		assertEquals(0xFF2E7D32, menu.getPixel((int) (view.width * 0.28f), (int) (view.height * 0.63f) - view.play_img.getHeight() / 3));
		// The path is relative to the working directory; FileOutputStream throws if target does
		// not exist.
		File png = new File("target/menu.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so Android ignores the quality of 100 for it.
			menu.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
