/*
 * Starts a NearestServer on a free port, optionally seeds a GPS fix from the fix property, builds
 * Main through its whole lifecycle and draws its decor view into a PNG; nothing is asserted.
 */
package com.telsafen.mosque;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;

import nearest.NearestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see README): Robolectric as the host starts Main beside the server's replacement,
 * with the last GPS fix -Dfix=latitude,longitude if given, and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		HttpServer server = NearestServer.start(0);
		System.setProperty("mosque.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/nearest.php");
		try {
			// Expected as "latitude,longitude"; a missing part or a non-number throws and fails
			// the run before Main is built.
			String fix = System.getProperty("fix");
			if (fix != null) {
				Location loc = new Location(LocationManager.GPS_PROVIDER);
				loc.setLatitude(Double.parseDouble(fix.split(",")[0]));
				loc.setLongitude(Double.parseDouble(fix.split(",")[1]));
				LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
				shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
			}
			// setup() runs create through resume and makes the window visible, so the decor view
			// has been measured and laid out. Its width and height are nonzero, which createBitmap
			// requires.
			View screen = Robolectric.buildActivity(Main.class).setup().get().getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// The path is relative to the working directory, and target must already exist, or
			// this throws FileNotFoundException.
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} finally {
			// Stopped even when drawing or writing fails, so the port is not left open.
			server.stop(0);
		}
	}
}
