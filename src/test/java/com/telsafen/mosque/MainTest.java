/*
 * Robolectric tests that launch Main against a local NearestServer and check the map, the mosque
 * list, the menus and the GPS prompt. setUp starts the server once on a free port and points the
 * mosque.url system property at it. Each test then seeds a last known fix through the shadow
 * LocationManager, builds the activity and reads results back from the map's overlays: index 0
 * holds the position item and index 1 the Mosques found. Menu items are clicked by id (2 refresh,
 * 4 count, 5 radius), and the main looper is idled after any action whose work is posted to it.
 */
package com.telsafen.mosque;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.readystatesoftware.mapviewballoons.MyItem;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

import nearest.NearestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * Static because JUnit makes a new instance per test, so the server outlives each test and is
	 * started only once.
	 */
	static HttpServer server;
	LocationManager lm;
	ActivityController<Main> controller;
	Main main;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS pick a free port, and the property records the one it chose.
		if (server == null) {
			server = NearestServer.start(0);
			System.setProperty("mosque.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/nearest.php");
		}
		// Static state outlives a single test's activity, so it is cleared before every test.
		Main.GPSnotActif = false;
		lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The time is left at 0, so a fix given any later time counts as newer.
	 */
	static Location fix(double lat, double lng) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		return loc;
	}

	/**
	 * The fix is set before setup() runs create, start and resume, so Main finds it (or none, for
	 * null) at startup.
	 */
	Main launch(Location last) {
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
		return main = (controller = Robolectric.buildActivity(Main.class).setup()).get();
	}

	List<Overlay> overlays() {
		return main.mapView.getOverlays();
	}

	/**
	 * Throws ClassCastException if that overlay is not a Mosques, for example when no search
	 * result was added.
	 */
	MyItem item(int overlay, int i) {
		return ((Mosques) overlays().get(overlay)).getItem(i);
	}

	/**
	 * Expected microdegrees use a truncating cast of degrees × 1E6, so Main's conversion must
	 * yield the same integers.
	 */
	static void assertAt(double lat, double lng, GeoPoint p) {
		assertEquals((int) (lat * 1E6), p.getLatitudeE6());
		assertEquals((int) (lng * 1E6), p.getLongitudeE6());
	}

	@Test
	public void launchShowsPositionAndNearestMosques() {
		launch(fix(45.764, 4.8357));
		assertEquals("Ma position", item(0, 0).getTitle());
		assertAt(45.764, 4.8357, item(0, 0).getPoint());
		assertAt(45.764, 4.8357, main.mapView.getMapCenter());
		assertEquals(12, main.mapView.getZoomLevel());
		// With the default limits of 10 mosques and 80 km, only two lie near this Lyon fix.
		assertEquals(2, mosques());
		MyItem first = item(1, 0);
		assertEquals("Mosquée Al-Nour", first.getTitle());
		assertEquals("10 rue des Canuts, 69003 Lyon", first.getSnippet());
		assertAt(45.76, 4.85, first.getPoint());
		assertEquals(3.8, first.note, 1E-9);
		assertEquals(13, first.id);
		// Main itself is the registered listener, and destroying the activity must unregister it.
		assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().contains(main));
		controller.destroy();
		assertFalse(shadowOf(lm).getRequestLocationUpdateListeners().contains(main));
	}

	@Test
	public void launchWithoutFixUsesDefaultPoint() {
		launch(null);
		assertAt(48.856614, 2.352222, item(0, 0).getPoint());
		assertAt(48.856614, 2.352222, main.mapView.getMapCenter());
		// Without a fix the search runs at the default point, and 10 means the default count limit
		// is reached.
		assertEquals(10, mosques());
		assertEquals("Mosquée de la Cité", item(1, 0).getTitle());
	}

	@Test
	public void serverDownGivesNoMosques() throws Exception {
		int port = server.getAddress().getPort();
		// stop(0) closes at once, so the launch below finds nothing listening.
		server.stop(0);
		try {
			launch(null);
			// Only the position overlay is present, because a failed fetch adds no mosque overlay.
			assertEquals(1, overlays().size());
			// getNearby is expected to return null, not an empty result, when the server cannot be
			// reached.
			assertNull(new Mosques(main.getResources().getDrawable(R.drawable.masjid), main.mapView).getNearby(48.85, 2.35, 80, 10));
		} finally {
			// Restarted on the same port in finally, so the mosque.url set once in setUp stays
			// right for the tests that follow.
			server = NearestServer.start(port);
		}
	}

	void move(Location loc) {
		shadowOf(lm).simulateLocation(loc);
		// Listener callbacks and the searches they trigger may be posted, so the looper is drained
		// before asserting.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void locationUpdateMovesMarkerAndRecentresOnce() {
		launch(null);
		move(fix(45.764, 4.8357));
		assertAt(45.764, 4.8357, item(0, 0).getPoint());
		assertAt(45.764, 4.8357, main.mapView.getMapCenter());
		assertEquals("Mosquée Al-Nour", item(1, 0).getTitle());
		// A newer network fix wins over the last GPS fix.
		Location net = fix(43.2965, 5.3698);
		net.setProvider(LocationManager.NETWORK_PROVIDER);
		// Time 1 is later than the GPS fix's 0, so this network fix is the newest.
		net.setTime(1);
		move(net);
		assertAt(43.2965, 5.3698, item(0, 0).getPoint());
		// The marker and the results follow the new fix, but the centre stays on the first fix,
		// because recentring happens only once.
		assertAt(45.764, 4.8357, main.mapView.getMapCenter());
		assertEquals("Mosquée de la Joliette", item(1, 0).getTitle());
		// Refresh still gives Marseille, so it too must prefer the newer network fix over the
		// older GPS one.
		shadowOf(main).clickMenuItem(2);
		assertEquals("Mosquée de la Joliette", item(1, 0).getTitle());
	}

	@Test
	public void refreshSearchesAtPositionAndRecentres() {
		launch(null);
		// Zoom is changed first so that the later check of 12 proves refresh resets it.
		main.myController.setZoom(5);
		// The fix is set after launch, so refresh must read the last known location again instead
		// of reusing the startup one.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(45.764, 4.8357));
		shadowOf(main).clickMenuItem(2);
		assertEquals("Mosquée Al-Nour", item(1, 0).getTitle());
		assertAt(45.764, 4.8357, main.mapView.getMapCenter());
		assertEquals(12, main.mapView.getZoomLevel());
	}

	/**
	 * Assumes the menu item opens an alert dialog; otherwise this returns an older dialog, or
	 * null.
	 */
	AlertDialog dialog(int menu) {
		shadowOf(main).clickMenuItem(menu);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The dialog's custom view is taken to be its single EditText.
	 */
	EditText field(AlertDialog d) {
		return (EditText) shadowOf(d).getView();
	}

	/**
	 * Idling after the click lets the search it posts finish before the test asserts.
	 */
	void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	void submit(AlertDialog d, String text) {
		field(d).setText(text);
		click(d, DialogInterface.BUTTON_POSITIVE);
	}

	int mosques() {
		return ((Mosques) overlays().get(1)).size();
	}

	@Test
	public void countDialogTakesOneToHundred() {
		launch(null);
		AlertDialog d = dialog(4);
		assertEquals("10", field(d).getText().toString());
		// "2.5" is not an integer and "101" is over the limit; both give the same toast and
		// restore the field to 10.
		for (String refused : new String[] {"2.5", "101"}) {
			submit(d, refused);
			assertEquals("Le nombre de mosquées est limité à 100", ShadowToast.getTextOfLatestToast());
			assertEquals("10", field(d).getText().toString());
		}
		submit(d, "3");
		assertEquals(3, mosques());
		// The neutral button returns to the default of 10.
		click(dialog(4), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(10, mosques());
	}

	@Test
	public void radiusDialogTakesOneToTwoHundred() {
		launch(null);
		AlertDialog d = dialog(5);
		assertEquals("80", field(d).getText().toString());
		submit(d, "201");
		assertEquals("La distance est limitée à 200km", ShadowToast.getTextOfLatestToast());
		assertEquals("80", field(d).getText().toString());
		submit(dialog(5), "2");
		// A 2 km radius around the default Paris point leaves 4 mosques, fewer than the count
		// limit.
		assertEquals(4, mosques());
		click(dialog(5), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(10, mosques());
	}

	@Test
	public void gpsPromptOpensSettingsAndSearchesOnReturn() {
		launch(null);
		// Launching with GPS off and GPSnotActif cleared shows the enable-GPS prompt first.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Activer le GPS?", shadowOf(d).getTitle());
		click(d, DialogInterface.BUTTON_POSITIVE);
		// The positive button opens the location source settings for a result.
		Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		// Writing gps into the allowed providers enables it in Robolectric's LocationManager
		// before Main gets its result.
		Settings.System.putString(main.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(45.764, 4.8357));
		// RESULT_OK delivered for the settings intent makes Main search at the new last GPS fix.
		shadowOf(main).receiveResult(settings, Main.RESULT_OK, null);
		assertEquals("Mosquée Al-Nour", item(1, 0).getTitle());
	}

	@Test
	public void gpsPromptRefusedStaysAwayUntilRefresh() {
		launch(null);
		click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		submit(dialog(4), "3");
		// After the refusal, the latest dialog is still the count dialog, so the search did not
		// bring the prompt back.
		assertEquals("Nombre de mosquées", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Refresh asks again, so the refusal lasts only until the next refresh.
		shadowOf(main).clickMenuItem(2);
		assertEquals("Activer le GPS?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/**
	 * Down and up at the same pixel, as given by the map's own projection, count as a tap in the
	 * map view.
	 */
	void tap(GeoPoint p) {
		android.graphics.Point px = main.mapView.toPixels(p);
		long t = SystemClock.uptimeMillis();
		main.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px.x, px.y, 0));
		main.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, px.x, px.y, 0));
	}

	@Test
	public void tappedMarkerShowsBalloon() {
		launch(fix(45.764, 4.8357));
		// The second mosque's marker opens its balloon, the map's only child, holding its title
		// and snippet.
		tap(item(1, 1).getPoint());
		assertEquals("Mosquée Al-Andalous\n8 rue des Oliviers, 69007 Lyon", ((TextView) main.mapView.getChildAt(0)).getText().toString());
		// Overlays are asked topmost first, but no mosque marker covers this point, so the
		// position overlay takes the tap and replaces the balloon.
		tap(item(0, 0).getPoint());
		assertEquals(1, main.mapView.getChildCount());
		assertEquals("Ma position\nVous êtes ici.", ((TextView) main.mapView.getChildAt(0)).getText().toString());
	}
}
