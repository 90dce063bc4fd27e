/*
 * Tests competition mode on the navigation screen. setUp stores four turnpoints for activity 5 in
 * the app's SQLite database and turns sound on. Each test then adds a task row of a given type,
 * ticks compete on the options screen, and starts the navigation screen with the recording
 * service. Fixes are fed along the -3.0 meridian, and the tests read labels, MediaPlayer shadows
 * that played to completion, the stored scoring text and the menu's dialogs. Each fix also
 * advances the main looper by 3 s, so timers such as the task chronometer move with the fixes.
 */
package com.braronix.trackalia.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** New track with "compete": the task of the activity (cycling, 5) on the navigation screen. */
@RunWith(RobolectricTestRunner.class)
public class NavigationCompetitionTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<?>> screens = new ArrayList<>();
	/**
	 * The create listener fills this with every MediaPlayer shadow, so played can look for a given
	 * resource that reached PLAYBACK_COMPLETED.
	 */
	private final List<ShadowMediaPlayer> sounds = new ArrayList<>();
	private ServiceController<ServiceLocation> service;
	private NewTrackNavegacionOsm nav;
	private long fixTime = 1700000000000L;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		// Activity 5 matches the activity of the turnpoints and the task rows, and commit makes
		// both settings visible before any screen reads them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prf_activity", "5")
				.putBoolean("prf_sound", true).commit();
		// A (start), B, C (goal) 1.1 km apart northwards; D is the fourth, past the Lite limit
		turnpoint("A", 40.01, 2, 10);
		turnpoint("B", 40.02, 0, 20);
		turnpoint("C", 40.03, 3, 30);
		// D's 40 points never count in these tests, so full scores stay at 10 + 20 + 30 = 60.
		turnpoint("D", 40.04, 0, 40);
	}

	@After
	public void close() {
		for (ActivityController<?> c : screens) {
			c.pause().stop().destroy();
		}
		// service stays null when a test fails before compete builds it, so it is destroyed only
		// if it was built.
		if (service != null) {
			service.destroy();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SQLiteDatabase db() {
		// Each call opens a new helper on the DBTracks database at the current DATABASE_VERSION.
		return new TracksSQLite(app, "DBTracks", null, TracksSQLite.DATABASE_VERSION).getWritableDatabase();
	}

	private void turnpoint(String name, double lat, int type, int points) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("activity", 5);
		v.put("type", type);
		v.put("radio", 200);
		v.put("puntuation", points);
		v.put("in_out", 0);
		v.put("latitude", lat);
		v.put("longitude", -3.0);
		v.put("altitude", 900);
		v.put("description", "");
		db().insert("Turnpoints", null, v);
	}

	private void task(int type, String start) {
		ContentValues v = new ContentValues();
		v.put("name", "Sierra Cup");
		v.put("activity", 5);
		v.put("zone", "Sierra");
		v.put("date", "2024-05-01");
		v.put("type", type);
		v.put("windowopen", "10:00");
		v.put("windowclose", "12:00");
		// With an empty startime the task chronometer shows at once; a time ahead shows a
		// countdown first, as countdownToTheStartTime checks.
		v.put("startime", start);
		v.put("goaltime", "13:00");
		v.put("comments", "");
		// With gotonext at 1, the goto moves on once a turnpoint is taken, as the first test
		// checks with B after A.
		v.put("gotonext", 1);
		db().insert("Task", null, v);
	}

	private String text(int id) {
		return ((TextView) nav.findViewById(id)).getText().toString();
	}

	/** New track with "compete" ticked, and its recording service. */
	private void compete() {
		ActivityController<NewTrackOptions> options = Robolectric
				.buildActivity(NewTrackOptions.class, new Intent("android.intent.action.NEWTRACKOPTIONS")).setup();
		screens.add(options);
		((CheckBox) options.get().findViewById(R.id.cb_competir)).setChecked(true);
		options.get().findViewById(R.id.bt_newtrack).performClick();
		idle();
		ActivityController<NewTrackNavegacionOsm> c = Robolectric
				.buildActivity(NewTrackNavegacionOsm.class, shadowOf(options.get()).getNextStartedActivity()).setup();
		screens.add(c);
		nav = c.get();
		nav.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE); // the host leaves the pages' window GONE
		// startCommand(0, 1) delivers the recorded start intent with flags 0 and start id 1.
		service = Robolectric.buildService(ServiceLocation.class, shadowOf(app).getNextStartedService()).create()
				.startCommand(0, 1);
		idle();
	}

	/** A GPS fix at lat on the -3.0 meridian, 3 s after the last one. */
	private void fix(double lat) {
		fixTime += 3000;
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(-3.0);
		l.setAltitude(600);
		l.setSpeed(5);
		l.setTime(fixTime);
		l.setElapsedRealtimeNanos(fixTime * 1000000L);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Advancing the looper clock by the same 3 s runs delayed work that falls in the gap, such
		// as chronometer ticks and the end of a 500 ms sound.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	private boolean played(int sound) {
		// Only a sound that played to its end counts; the 500 ms media info set in setUp lets it
		// finish within one fix.
		return sounds.stream().anyMatch(
				s -> s.getSourceResId() == sound && s.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
	}

	/** The menu's button in the competition options. */
	private Dialog menu(int button) {
		nav.findViewById(R.id.btmenu).performClick();
		idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		// Fails at once if the menu opened without its competition section.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.llcompetitionoptions).getVisibility());
		menu.findViewById(button).performClick();
		idle();
		// Returns the dialog that the button opened, or the menu itself if the button opened none.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void turnpointsInOrderStartAndStopTheTaskAndScore() {
		// The info dialog at the end reports type 5 as a route with scoring turnpoints.
		task(5, "");
		compete();
		assertEquals(View.VISIBLE, nav.findViewById(R.id.chronotask).getVisibility());
		for (int k = 0; k < 3; k++) {
			// Three fixes at 40.0, about 1.1 km short of A, come before any turnpoint.
			fix(40.0);
		}
		fix(40.02); // B before A: not taken
		assertEquals("", text(R.id.tvscoringNavegation));
		fix(40.01);
		// Taking A shows its name and points, rings the bell, and moves the goto to B.
		assertEquals("A (10.0)", text(R.id.tvnotifications));
		assertTrue(played(R.raw.bell));
		assertEquals("B", text(R.id.tv_gowaypoint)); // go to next
		fix(40.0155);
		fix(40.02);
		assertEquals("B (20.0)", text(R.id.tvnotifications));
		assertTrue(played(R.raw.turnpoint));
		// 10 for A plus 20 for B. The seconds are matched loosely because they depend on when the
		// clock started.
		assertTrue(text(R.id.tvscoringNavegation).matches("30\\.0 points in 00:00:\\d\\d"));
		fix(40.025);
		fix(40.03);
		assertTrue(played(R.raw.goal));
		assertEquals("C", text(R.id.tv_gowaypoint));
		String scoring = text(R.id.tvscoringNavegation);
		// 60.0 is A, B and C together; reaching C plays the goal sound, and the goto stays on C.
		assertTrue(scoring.matches("60\\.0 points in 00:00:\\d\\d"));
		fix(40.035);
		fix(40.04); // D: past the three turnpoints of Lite
		assertEquals(scoring, text(R.id.tvscoringNavegation));
		String stopped = text(R.id.chronotask); // the task's time, stopped at the goal
		assertNotEquals("00:00", stopped);
		// Thirty more seconds of looper time must leave the stopped chronometer showing the same
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(stopped, text(R.id.chronotask));
		Cursor t = db().rawQuery("SELECT scoringtext FROM Tracks", null);
		assertTrue(t.moveToFirst());
		// The same scoring text is stored in the track row.
		assertEquals(scoring, t.getString(0));

		Dialog info = menu(R.id.btturnpoint_info);
		// Three turnpoints are counted, so D stays out.
		assertEquals("3", ((TextView) info.findViewById(R.id.tvtaskturnpointsnumber)).getText().toString());
		assertEquals(scoring, ((TextView) info.findViewById(R.id.tvscoring)).getText().toString());
		assertEquals("Route with scoring turnpoints", ((TextView) info.findViewById(R.id.tvtasktype)).getText().toString());
	}

	@Test
	public void openDistanceScoresTheFarthestDistanceInMiles() {
		// With no turnpoints, only distance can score.
		db().delete("Turnpoints", null, null);
		// prf_units 2 is the setting under which the label reads in mi.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prf_units", "2").commit();
		task(3, "");
		compete();
		for (int k = 0; k < 3; k++) {
			fix(40.0);
		}
		fix(40.01); // the task's clock starts
		fix(40.02); // 2.225 km north
		// 2.225 km divided by 1.609 km per mile is 1.383 mi.
		assertTrue(text(R.id.tvscoringNavegation).matches("1\\.383 mi in 00:00:\\d\\d"));
	}

	@Test
	public void independentTurnpointsCountInAnyOrder() {
		task(4, "");
		compete();
		for (int k = 0; k < 3; k++) {
			fix(40.0);
		}
		// Fixes reach C, A and B in that order, with fixes between them; type 4 counts each of
		// them once, whatever the order.
		fix(40.03);
		fix(40.025);
		fix(40.01);
		fix(40.015);
		fix(40.02);
		assertEquals("B (20.0)", text(R.id.tvnotifications));
		// For this type the label holds only the total, with no time.
		assertEquals("60.0", text(R.id.tvscoringNavegation));
		Dialog info = menu(R.id.btturnpoint_info);
		assertEquals("3", ((TextView) info.findViewById(R.id.tvtaskturnpointsnumber)).getText().toString());
		// One line per taken turnpoint, in the order visited: a time, the name and its points.
		assertTrue(((TextView) info.findViewById(R.id.ettaskturnpoints)).getText().toString()
				.matches("[0-9:]+: C \\(30\\.0\\)\n[0-9:]+: A \\(10\\.0\\)\n[0-9:]+: B \\(20\\.0\\)\n"));
	}

	@Test
	public void countdownToTheStartTime() throws InterruptedException {
		while (LocalTime.now().isAfter(LocalTime.of(23, 58))) { // the start time is taken as today's
			Thread.sleep(1000);
		}
		// Start time 70 s from now, formatted as HH:mm:ss.
		task(1, new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + 70000)));
		compete();
		assertEquals(View.GONE, nav.findViewById(R.id.chronotask).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// About 68 s are left after 2 s, so the countdown starts with 00:01:0 followed by one more
		// digit.
		assertTrue(text(R.id.tvcountdown).startsWith("00:01:0"));
		// Another 70 s passes the start time: the chronometer appears, the countdown hides, and
		// the start is announced with the bell.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
		assertEquals(View.VISIBLE, nav.findViewById(R.id.chronotask).getVisibility());
		assertEquals(View.GONE, nav.findViewById(R.id.tvcountdown).getVisibility());
		assertEquals(nav.getString(R.string.startcompetition), text(R.id.tvnotifications));
		assertTrue(played(R.raw.bell));
	}

	private static long turnpointsShown(MapView map) {
		// distinct counts each overlay object once, even if the same object was added more than
		// once.
		return map.getOverlays().stream().filter(o -> o instanceof MyOverlaysOsmTurnpoints).distinct().count();
	}

	@Test
	public void menuListsThreeTurnpointsToGoToAndShowsOrHidesThem() {
		task(1, "");
		compete();
		Dialog list = menu(R.id.btturnpoint_go);
		// Opening the goto list shows a toast about Lite's turnpoint limit.
		assertEquals(nav.getString(R.string.limitturnpoints), ShadowToast.getTextOfLatestToast());
		ListView rows = (ListView) list.findViewById(R.id.lvturnpoints);
		assertEquals(4, rows.getAdapter().getCount()); // "no goto" and A, B, C
		// Row 0 is the no-goto entry, so row 2 is B.
		shadowOf(rows).performItemClick(2);
		idle();
		assertEquals("B", text(R.id.tv_gowaypoint));
		fix(40.0);
		// The distance is split over two labels, which are joined here before comparing.
		assertEquals("2.226", text(R.id.tv_wptdistancia) + text(R.id.tvwptdistanciameters3));

		MapView map = (MapView) nav.findViewById(R.id.mapview);
		// One overlay for each of the three turnpoints within the limit; the show button then
		// hides them all and shows them again.
		assertEquals(3, turnpointsShown(map));
		menu(R.id.btturnpoint_show);
		assertEquals(0, turnpointsShown(map));
		menu(R.id.btturnpoint_show);
		assertEquals(3, turnpointsShown(map));
	}

	@Test
	public void liteAsksToUpdateEveryThreeMinutesAwayFromTheMap() {
		task(1, "");
		compete();
		((CustomViewPager) nav.findViewById(R.id.vpnewtrack)).setCurrentItem(1);
		idle();
		for (int tick = 0; tick < 36; tick++) { // batteryThread's 5-second ticks
			// 36 ticks of 5 s each make the 180 s, the three minutes in the test's name.
			nav.batteryHandler.sendEmptyMessage(80);
		}
		idle();
		Dialog update = ShadowDialog.getLatestDialog();
		assertTrue(update.isShowing());
		update.findViewById(R.id.ivupdate).performClick(); // the update prompt (updatelite) opens the store
		// The store link is recorded as a started activity with that data string.
		assertEquals("market://details?id=com.braronix.trackalia", shadowOf(nav).getNextStartedActivity().getDataString());
		update.findViewById(R.id.btcancel).performClick();
		// Cancel dismisses the update prompt.
		assertTrue(!update.isShowing());
	}
}
