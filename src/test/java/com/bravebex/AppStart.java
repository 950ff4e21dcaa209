/*
 * Starts the app against the in-process server, draws the reached screen with native graphics so
 * the picture is real, and writes it as a PNG.
 */
package com.bravebex;

import android.graphics.Bitmap;

import com.bravebex.common.Global;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the app as Android would, lets the splash pass, saves a
 * picture of the screen it reaches to target/screen.png and prints its state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		BravebexActivity activity = App.start();
		Bitmap picture = App.frame(activity);
		// The path is relative to the working directory, and the target folder must already exist
		// for the stream to open.
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("App started: state " + Global.app_state + ", screen saved to " + file.getAbsolutePath());
	}
}
