package com.caltatro.musictube;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** The start command: starts the app, prints the texts on screen and writes target/screen.png. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void showsMainWindowWithItsTabs() throws Exception {
		MainActivity activity = StandIn.startApp();
		View root = activity.getWindow().getDecorView();
		List<String> texts = StandIn.texts(root);
		System.out.println("On screen: " + texts);
		// createBitmap needs a laid-out root with a width and height above zero. NATIVE graphics
		// mode makes draw() paint real pixels.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// Relative to the working directory. The target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(texts.containsAll(Arrays.asList("TOP", "GENRES", "PLAYLIST", "ACCOUNT", "HISTORY")));
	}
}
