package com.ag.TilePhoneLauncher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Robolectric stands in for the phone. Run it with `mvn -B test -Dtest=Start`; it saves
 * the screen to target/screen.png and prints the texts of the visible tiles.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		final MainActivity main = Host.launch().get();

		final View screen = main.getWindow().getDecorView();
		// The decor view has its size after setup, so the bitmap matches the screen.
		final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// target/ exists during a Maven run; if it is missing, FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		for (int i = 0; i < Host.TILES.length; i++)
			if (Host.tile(main, i).isShown())
				System.out.println("[" + Host.tile(main, i).getText() + "]");
	}
}
