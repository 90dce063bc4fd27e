/*
 * Runs the new-track flow end to end against a local HTTPS server that is started once for the
 * whole class. Each test stores a login in the default preferences, goes from the options screen
 * to the navigation screen and the location service it starts, and feeds simulated GPS fixes. The
 * test then polls the server's live tracks, keyed by user and track id, for the points and the
 * closing call. Server state is read only under the server's lock, and checks wait with await
 * instead of asserting at once. Controllers built in a test are kept so that close can tear them
 * down with the service.
 */
package com.braronix.trackalia.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import trackserver.TrackServer;

/** New track with "live" (the settings' login) against the server stand-in, and ending a track with upload. */
@RunWith(HttpsRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS for the stand-in's https: with Conscrypt first, neither end shakes hands
public class LiveTrackingTest {

	static TrackServer server;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private ServiceController<ServiceLocation> service;
	private NewTrackNavegacionOsm nav;
	/**
	 * Base time for the fixes. Each fix adds 3000 ms, so times keep rising within a test, and a
	 * new test instance starts again from this value.
	 */
	private long fixTime = 1700000000000L;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TrackServer.start(Paths.get("stubs/server"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		// Every data source gets a 500 ms media info, which the shadow MediaPlayer needs before
		// the screens can set up their sounds.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		synchronized (server) {
			// The server lives across tests, so its live tracks are cleared to keep one test's
			// tracks out of the next.
			server.live.clear();
		}
	}

	@After
	public void close() {
		for (ActivityController<?> c : screens) {
			c.pause().stop().destroy();
		}
		service.destroy();
	}

	/** New track with live tracking ticked when asked, logged in as pilot with the password given. */
	private void newTrack(boolean live, String password) {
		// commit writes synchronously, so the options screen already sees the login when it is
		// built.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prf_user_trackalia", "pilot")
				.putString("prf_pw_trackalia", password).commit();
		ActivityController<NewTrackOptions> options = Robolectric
				.buildActivity(NewTrackOptions.class, new Intent("android.intent.action.NEWTRACKOPTIONS")).setup();
		screens.add(options);
		((CheckBox) options.get().findViewById(R.id.cb_activarlive)).setChecked(live);
		// The click only records the intents for the navigation activity and the location service,
		// so both are built by hand below from getNextStartedActivity and getNextStartedService.
		options.get().findViewById(R.id.bt_newtrack).performClick();
		TrackListTest.idle();
		ActivityController<NewTrackNavegacionOsm> c = Robolectric
				.buildActivity(NewTrackNavegacionOsm.class, shadowOf(options.get()).getNextStartedActivity()).setup();
		screens.add(c);
		nav = c.get();
		// startCommand(0, 1) delivers the recorded start intent with flags 0 and start id 1.
		service = Robolectric.buildService(ServiceLocation.class, shadowOf(app).getNextStartedService()).create()
				.startCommand(0, 1);
		TrackListTest.idle();
	}

	/** n GPS fixes 3 s apart, northwards. */
	private void fixes(int n) {
		for (int k = 0; k < n; k++) {
			fixTime += 3000;
			Location l = new Location(LocationManager.GPS_PROVIDER);
			// Each fix is 0.001 degrees further north and one metre higher than the one before, so
			// k = 3 gives 40.003 and 603 m.
			l.setLatitude(40.0 + k * 0.001);
			l.setLongitude(-3.0);
			l.setAltitude(600 + k);
			l.setSpeed(5);
			l.setTime(fixTime);
			// Elapsed realtime in nanoseconds is the fix time in milliseconds times 1,000,000, so
			// both clocks advance together.
			l.setElapsedRealtimeNanos(fixTime * 1000000L);
			// simulateLocation hands the fix to the listeners registered with the shadow location
			// manager, and idle then runs whatever they posted to the main looper.
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
			TrackListTest.idle();
		}
	}

	private static TrackServer.LiveTrack live(String key) {
		synchronized (server) {
			return server.live.get(key);
		}
	}

	/** Back, and yes to ending the track (ticking "send to Trackalia" when asked). */
	private void back(boolean send) {
		nav.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		nav.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TrackListTest.idle();
		// After back, the end-of-track confirmation is the latest alert dialog.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		CheckBox upload = (CheckBox) ask.findViewById(R.id.cbuploadtrackalia);
		if (send) {
			assertTrue(upload.isEnabled()); // ten points and a network
			upload.performClick();
		}
		// The positive button confirms ending the track whether or not upload was ticked.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TrackListTest.idle();
	}

	private int trackId() {
		// Id of the last stored track, narrowed to int; the live key is the user name, a slash and
		// this id.
		return (int) TrackListTest.lastTrack();
	}

	@Test
	public void eachFixIsSentLiveAndBackClosesTheLiveTrack() throws Exception {
		newTrack(true, "secret");
		assertEquals("LIVE", ((TextView) nav.findViewById(R.id.tvlive)).getText().toString());
		fixes(4);
		String key = "pilot/" + trackId();
		TrackListTest.await(() -> live(key) != null && live(key).points.size() == 3);
		// A point ends with latitude, longitude and altitude, so the third point carries the fix
		// with k = 3: 40.003, -3.0 and 603.
		assertTrue(live(key).points.get(2).endsWith("/40.003/-3.0/603"));
		assertFalse(live(key).closed);
		back(false);
		TrackListTest.await(() -> live(key).closed);
		// Each point and the close carry the login over https.
		assertEquals("https https", server.schemes.get("/utils/livetrackator.php") + " "
				+ server.schemes.get("/utils/livetrack.php"));
	}

	@Test
	public void endingFromTheMenuClosesTheLiveTrackOverHttps() throws Exception {
		newTrack(true, "secret");
		fixes(3);
		String key = "pilot/" + trackId();
		TrackListTest.await(() -> live(key) != null && live(key).points.size() == 2);
		nav.findViewById(R.id.btmenu).performClick();
		TrackListTest.idle();
		// In the menu, the bt07addwpt button ends the track, and the alert's positive button
		// confirms it.
		ShadowDialog.getLatestDialog().findViewById(R.id.bt07addwpt).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TrackListTest.idle();
		TrackListTest.await(() -> live(key).closed);
	}

	@Test
	public void aWrongLoginIsAnsweredErrorlogin() throws Exception {
		newTrack(true, "wrong");
		fixes(3);
		// With the wrong password, the service logs this message under its tag, and ShadowLog
		// keeps it for the check.
		TrackListTest.await(() -> ShadowLog.getLogsForTag("Enviamos a Tracklive").stream()
				.anyMatch(l -> l.msg.equals("Error Login Trackalia")));
		synchronized (server) {
			// A rejected login must create no live track on the server.
			assertTrue(server.live.isEmpty());
		}
	}

	@Test
	public void endingWithSendToTrackaliaOpensTheUploadDialogOfTheNewTrack() {
		newTrack(false, "secret");
		// Eleven fixes, more than the ten points the upload checkbox needs.
		fixes(11);
		back(true);
		Dialog upload = ShadowDialog.getLatestDialog();
		Cursor t = TrackListTest.db().rawQuery("SELECT title FROM Tracks", null);
		assertTrue(t.moveToFirst());
		// The upload dialog shows the stored track's title and the logged-in user name.
		assertEquals(t.getString(0), ((TextView) upload.findViewById(R.id.tvtracktitle)).getText().toString());
		assertEquals("pilot", ((TextView) upload.findViewById(R.id.tvtrackuserfromtrackalia)).getText().toString());
		synchronized (server) {
			// With live tracking off, nothing reached the server's live tracks.
			assertTrue(server.live.isEmpty());
		}
	}
}
