package com.zenvirio.thermometer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvirio.soscloud.SosCloudServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -q test -Dtest=Start`. Under Robolectric, with the soscloud stand-in on 127.0.0.1 (soscloud.host)
 * and the thermometer stand-in in range, it launches the launcher activity, writes target/screen.png and prints
 * the texts the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		// Started before the launch so the app can reach it at start-up. The finally stops it even
		// when drawing or writing fails.
		SosCloudServer.start();
		try {
			View screen = Host.launch(false).getWindow().getDecorView();
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			// The native graphics mode set on the class is what makes this draw real pixels.
			screen.draw(new Canvas(picture));
			FileOutputStream out = new FileOutputStream(new File("target/screen.png"));
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("target/screen.png");
			print(screen);
		} finally {
			SosCloudServer.stop();
		}
	}

	private static void print(View view) {
		// isShown is false under a hidden ancestor as well. Empty texts are skipped, and children
		// are walked depth-first in order, so lines follow the layout.
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
