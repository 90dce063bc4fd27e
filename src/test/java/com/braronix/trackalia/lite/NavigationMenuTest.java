/*
 * Exercises the navigation screen's menu and the location simulator. Screens are built through
 * start, which keeps each controller for close, and services are built from the intents the
 * screens recorded. Waypoints are written straight into the database, and GPS fixes come 3 s
 * apart, each followed by an idle of the main looper. A test opens the menu with btmenu, taps a
 * button in the latest dialog, and then checks labels, map overlays, stored rows, started intents
 * or sent SMS. The simulator tests sleep in real time because the simulator's speed follows the
 * clock.
 */
package com.braronix.trackalia.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.braronix.trackalia.lite.NewTrackTest.click;
import static com.braronix.trackalia.lite.NewTrackTest.idle;
import static com.braronix.trackalia.lite.NewTrackTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;

/** The navigation screen's menu (btmenu) and its simulator: main menu → New track → Start, or → Simulator. */
@RunWith(RobolectricTestRunner.class)
public class NavigationMenuTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final List<ActivityController<?>> screens = new ArrayList<>();
	/**
	 * In close, services are destroyed before the screens.
	 */
	private final List<ServiceController<?>> services = new ArrayList<>();
	/** The sounds the screens made. */
	private final List<ShadowMediaPlayer> sounds = new ArrayList<>();
	/**
	 * Base time for the fixes; each fix adds 3000 ms, so times keep rising within a test.
	 */
	private long fixTime = 1700000000000L;

	@Before
	public void sounds() {
		// Every data source gets a 500 ms media info, which the shadow MediaPlayer needs before
		// the screens can set up their sounds.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
	}

	@After
	public void close() {
		for (ServiceController<?> s : services) {
			s.destroy();
		}
		for (ActivityController<?> c : screens) {
			c.pause().stop().destroy();
		}
	}

	private <T extends Activity> T start(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		screens.add(c);
		// Runs the work posted during setup before the caller looks at the screen.
		idle();
		return c.get();
	}

	private NewTrackOptions options() {
		return start(NewTrackOptions.class, new Intent("android.intent.action.NEWTRACKOPTIONS"));
	}

	/** New track → Start, with the recording service running. */
	private NewTrackNavegacionOsm newTrack() {
		NewTrackOptions options = options();
		click(options, R.id.bt_newtrack);
		// The navigation screen is built from the intent the options screen recorded, and the
		// service from the one the application recorded.
		NewTrackNavegacionOsm nav = start(NewTrackNavegacionOsm.class, shadowOf(options).getNextStartedActivity());
		services.add(Robolectric.buildService(ServiceLocation.class, shadowOf(app).getNextStartedService()).create()
				.startCommand(0, 1));
		return nav;
	}

	/** A GPS fix 3 s after the last one, heading the given way. */
	private void fix(double lat, double lon, int alt, float bearing) {
		fixTime += 3000;
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(alt);
		l.setSpeed(5);
		// Bearing is set because the direction tests compare this heading with the bearing to the
		// waypoint.
		l.setBearing(bearing);
		l.setTime(fixTime);
		l.setElapsedRealtimeNanos(fixTime * 1000000L);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	/** Whether the screen's sound made from a raw resource is playing. */
	private boolean playing(int raw) {
		// STARTED rather than completed, so an alert tone counts while it plays.
		return sounds.stream().anyMatch(s -> s.getSourceResId() == raw && s.getState() == ShadowMediaPlayer.State.STARTED);
	}

	private static Dialog menu(NewTrackNavegacionOsm nav) {
		click(nav, R.id.btmenu);
		// After the click, the menu is the latest dialog shown.
		return ShadowDialog.getLatestDialog();
	}

	private static void pick(ListView list, int row) {
		idle();
		// getChildAt needs the rows laid out, hence the idle first; the item id comes from the
		// adapter.
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		idle();
	}

	private static void waypoint(int id, String name, int type, double lat, double lon, int alt) {
		ContentValues w = new ContentValues();
		w.put("id_waypoint", id);
		w.put("name", name);
		w.put("type", type);
		w.put("latitude", lat);
		w.put("longitude", lon);
		w.put("altitude", alt);
		w.put("photo", 0);
		TrackListTest.db().insert("Waypoints", null, w);
	}

	private static <T> long count(MapView map, Class<T> kind) {
		// isInstance also counts subclasses of kind.
		return map.getOverlays().stream().filter(kind::isInstance).count();
	}

	/** Waits a second of real time (the simulator's speed comes from the clock) and runs its next tick. */
	private static void tick() throws InterruptedException {
		// Real time passes first, then the looper advances 500 ms to run what the tick posted.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void simulatorStartsFromAPointTiltSteersAndSpeedsUpAndTheButtonsClimbAndDescend() throws Exception {
		prefs.edit().putString("interval_gps", "1").commit(); // a point each second
		NewTrackOptions options = options();
		click(options, R.id.bt_simulator);
		ListView start = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvwaypoints);
		idle();
		assertEquals(3, start.getCount()); // no waypoints: the sample points
		assertEquals("Chamonix", ((ItemWaypoints) start.getItemAtPosition(1)).getName());
		ShadowDialog.getLatestDialog().dismiss();

		// With one stored waypoint, row 0 of the start list is that waypoint.
		waypoint(4, "Col", 0, 45.0, 7.0, 1000);
		click(options, R.id.bt_simulator);
		start = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvwaypoints);
		pick(start, 0);
		// Picking a start point finishes the options screen and starts navigation with simulator
		// set to 1.
		assertTrue(options.isFinishing());
		Intent started = shadowOf(options).getNextStartedActivity();
		assertEquals(1, started.getIntExtra("simulator", 0));
		NewTrackNavegacionOsm nav = start(NewTrackNavegacionOsm.class, started);
		assertEquals("SIM", text(nav, R.id.tvlive));
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		((CheckBox) help.findViewById(R.id.cbnoshowsimhelp)).setChecked(true);
		help.findViewById(R.id.btcancel).performClick();
		assertTrue(prefs.getBoolean("prf_hidehelpsim", false));

		// the tilt sensor only for the simulator (the screen's compass keeps its state in statics)
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Tilt events are sent by hand: y drives forwards and x turns, as the later events show.
		Sensor tilt = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(tilt);
		ServiceController<ServiceLocationSim> sim = Robolectric.buildService(ServiceLocationSim.class,
				shadowOf(app).getNextStartedService()).create();
		services.add(sim);
		// the device tilted forwards: straight ahead (north) at speed
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(tilt).setValues(new float[] {0, 10, 0}).build());
		sim.startCommand(0, 1); // its first tick runs on a thread of its own
		sim.startCommand(0, 2); // started again: still one tick
		// Gives the tick's own thread time to begin before the looper ticks run.
		Thread.sleep(300);
		tick();
		tick();
		// Two ticks heading north at speed move latitude past 45.0005, while longitude stays
		// exactly 7.0.
		assertTrue(Double.parseDouble(text(nav, R.id.tvlatitude)) > 45.0005);
		assertEquals(7.0, Double.parseDouble(text(nav, R.id.tvlongitude)), 1e-9);
		assertTrue(Float.parseFloat(text(nav, R.id.tvvelocidad)) > 21); // it records from 21 km/h
		// Altitude stays at the start waypoint's 1000 until a climb button is pressed.
		assertEquals("1000", text(nav, R.id.tvaltura));

		click(nav, R.id.bt_up);
		tick();
		tick();
		// Two ticks after bt_up climb 2 m, one per tick.
		assertEquals("1002", text(nav, R.id.tvaltura));
		// tilted to the side: it turns (west of north)
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(tilt).setValues(new float[] {8, 10, 0}).build());
		click(nav, R.id.bt_down); // stops climbing
		click(nav, R.id.bt_down); // descends
		tick();
		// The first down stops the climb and the second descends, so one tick goes from 1002 to
		// 1001.
		assertEquals("1001", text(nav, R.id.tvaltura));
		// A positive x tilt turned the heading west, so longitude fell below 7.0.
		assertTrue(Double.parseDouble(text(nav, R.id.tvlongitude)) < 7.0);

		Cursor t = TrackListTest.db().rawQuery("SELECT _id, origen FROM Tracks", null);
		assertTrue(t.moveToFirst());
		// The simulated track is stored with origen SIM, and it is the track the screen shows.
		assertEquals("SIM", t.getString(1));
		assertEquals(text(nav, R.id.tvidtrack), t.getString(0));
		// With one point a second, the ticks so far have stored at least three points.
		assertTrue(TrackListTest.points(t.getLong(0)).size() >= 3);
	}

	@Test
	public void simulatorWithoutRecordingLeavesNoCursorOpenNorRenamesTheLastTrack() throws Exception {
		// An existing track whose title must survive a simulator run that records nothing.
		ContentValues v = new ContentValues();
		v.put("title", "Morning ride");
		TrackListTest.db().insert("Tracks", null, v);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor tilt = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(tilt);
		ServiceController<ServiceLocationSim> sim = Robolectric.buildService(ServiceLocationSim.class,
				new Intent(app, ServiceLocationSim.class).putExtra("grabartrack", 0)).create();
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(tilt).setValues(new float[] {0, 10, 0}).build());
		sim.startCommand(0, 1);
		tick();
		tick(); // running from here
		// Close-guard errors counted once ticking has begun; the count must not grow over the next
		// two ticks.
		int open = ShadowCloseGuard.getErrors().size();
		tick();
		tick();
		assertEquals(open, ShadowCloseGuard.getErrors().size()); // no cursor left open by a tick
		sim.destroy();
		// After destroy, the existing track still has its own title.
		Cursor t = TrackListTest.db().rawQuery("SELECT title FROM Tracks", null);
		assertTrue(t.moveToFirst());
		assertEquals("Morning ride", t.getString(0));
	}

	@Test
	public void menuAddsEachWaypointTypeAtTheCentreShowsHidesAndZoomsAndTheMarkerOpensItsDetail() throws Exception {
		// The camera photo is written under external storage, so storage is reported as mounted.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// Waypoint 50 lies away from the centre; it is left out of the count below and zoomed to
		// later.
		waypoint(50, "Far hut", 5, 45.1, 7.0, 2100);
		NewTrackNavegacionOsm nav = newTrack();
		MapView map = (MapView) nav.findViewById(R.id.mapview);
		NewTrackTest.stopRecentring(); // the pages' centring on 0,0, which a slow run would post after the fix's
		fix(45.0, 7.0, 850, 90);
		// Called again after the fix, for a centring posted in between.
		NewTrackTest.stopRecentring();
		NewTrackTest.settle(map);
		// Ten buttons, one for each waypoint type from 0 to 9, so when the rows are ordered by
		// type each type equals its row position.
		int[] types = {R.id.bt01addwpt, R.id.bt02addwpt, R.id.bt03addwpt, R.id.btaddwpt_3, R.id.btaddwpt_4,
				R.id.btaddwpt_5, R.id.btaddwpt_6, R.id.btaddwpt_7, R.id.btaddwpt_8, R.id.btaddwpt_9};
		for (int button : types) {
			menu(nav).findViewById(button).performClick();
			idle();
			if (button == R.id.bt02addwpt) { // the camera, then the photo made smaller
				Intent chooser = shadowOf(nav).getNextStartedActivity();
				// The camera intent sits inside a chooser under EXTRA_INTENT, and its EXTRA_OUTPUT
				// Uri names the file the photo goes to.
				Intent camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
				String photo = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
				new File(photo).getParentFile().mkdirs();
				// A 1280 by 960 photo is written where the camera would put it, and the result is
				// then delivered with the chooser intent.
				Gallery.jpeg(photo, 1280, 960);
				shadowOf(nav).receiveResult(chooser, Activity.RESULT_OK, null);
				// The photo is halved to 640x480, and its file name carries the waypoint's photo
				// value.
				assertEquals("640x480", NewTrackTest.size(photo));
				Cursor p = TrackListTest.db().rawQuery("SELECT photo FROM Waypoints WHERE type = 1", null);
				assertTrue(p.moveToFirst());
				assertEquals(NewTrackNavegacionOsm.appDirectory + "images/photo" + p.getLong(0) + ".jpg", photo);
			}
			if (button == R.id.bt03addwpt) {
				// The third button opens a comment dialog, and its text lands in the comments of
				// the type 2 row.
				Dialog comment = ShadowDialog.getLatestDialog();
				((EditText) comment.findViewById(R.id.etwptcomments)).setText("fallen tree");
				comment.findViewById(R.id.btwptsave).performClick();
			}
		}
		Cursor w = TrackListTest.db().rawQuery(
				"SELECT type, latitude, longitude, altitude, comments FROM Waypoints WHERE id_waypoint <> 50 ORDER BY type", null);
		assertEquals(10, w.getCount());
		while (w.moveToNext()) {
			assertEquals(w.getPosition(), w.getInt(0));
			// Every new waypoint sits at the map centre with the fix's altitude: 45.0, 7.0 and 850
			// m.
			assertEquals(45.0, w.getDouble(1), 1e-4);
			assertEquals(7.0, w.getDouble(2), 1e-4);
			assertEquals(850, w.getInt(3));
		}
		w.moveToPosition(2);
		assertEquals("fallen tree", w.getString(4));

		long shown = count(map, MyOverlaysOsm.class);
		assertTrue(shown >= 12); // the blank marker and the 11 waypoints
		menu(nav).findViewById(R.id.bt_wptshow).performClick();
		// bt_wptshow toggles: the first press removes all waypoint markers, and the second brings
		// back the same count.
		assertEquals(0, count(map, MyOverlaysOsm.class));
		menu(nav).findViewById(R.id.bt_wptshow).performClick();
		assertEquals(shown, count(map, MyOverlaysOsm.class));

		menu(nav).findViewById(R.id.bt_wptzoom).performClick();
		// Picking row 0 recentres the map on waypoint 50's latitude of 45.1.
		pick((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvwaypoints), 0);
		NewTrackTest.settle(map);
		assertEquals(45.1, map.getMapCenter().getLatitudeE6() / 1E6, 1e-4);

		int x = map.getWidth() / 2;
		int y = map.getHeight() / 2;
		// A press and release 50 ms apart at the centre, where waypoint 50 now lies, opens its
		// detail dialog.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		Dialog detail = ShadowDialog.getLatestDialog();
		assertEquals("Far hut", ((TextView) detail.findViewById(R.id.tvwptname)).getText().toString());
		detail.findViewById(R.id.btedit).performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.etwptname)).setText("Old hut");
		// Saving the edit writes the new name to the row with id 50.
		edit.findViewById(R.id.btwptsave).performClick();
		Cursor hut = TrackListTest.db().rawQuery("SELECT name FROM Waypoints WHERE id_waypoint = 50", null);
		assertTrue(hut.moveToFirst());
		assertEquals("Old hut", hut.getString(0));
	}

	/** Chooses a row of the goto list from the menu (on the map page). */
	private static void gotoRow(NewTrackNavegacionOsm nav, int row) {
		menu(nav).findViewById(R.id.bt04addwpt).performClick();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvwaypoints);
		idle();
		// Row 0 is checked to be the no-goto entry, so stored waypoints start at row 1.
		assertEquals(nav.getString(R.string.nogoto), ((ItemWaypoints) list.getItemAtPosition(0)).getName());
		pick(list, row);
	}

	/** Shows the direction page (4) and turns its alarm on. */
	private static TextView directionPage(NewTrackNavegacionOsm nav) {
		CustomViewPager pager = (CustomViewPager) nav.findViewById(R.id.vpnewtrack);
		// Moves one page at a time up to index 3, the fourth page, idling after each move.
		for (int page = 1; page <= 3; page++) {
			pager.setCurrentItem(page);
			idle();
		}
		click(nav, R.id.tvalarm);
		return (TextView) nav.findViewById(R.id.directionpoint);
	}

	private static int marker(TextView direction) {
		// In these tests the left margin equals the signed angle off the waypoint, so 31 degrees
		// gives 31.
		return ((LinearLayout.LayoutParams) direction.getLayoutParams()).leftMargin;
	}

	@Test
	public void gotoWaypointShowsLineDistanceBearingAltitudeTimeAndTheDirectionAlarm() {
		// The alarm threshold is 10 degrees: the 31-degree turn below passes it, and the 1-degree
		// one does not.
		prefs.edit().putString("prf_degreesalert", "10").commit();
		waypoint(1, "Col", 0, 45.0, 7.05, 2000);
		NewTrackNavegacionOsm nav = newTrack();
		MapView map = (MapView) nav.findViewById(R.id.mapview);
		gotoRow(nav, 1);
		fix(45.0, 7.0, 1000, 90);
		fix(45.0, 7.00635, 950, 90); // 500 m on, 50 m lower: a glide ratio of 10
		assertTrue(count(map, MyOverlaysOsmLine.class) > 0);
		assertEquals("Col", text(nav, R.id.tv_wptname));
		// From 7.00635 to 7.05 at 45 degrees north is about 3.435 km, joined from two labels.
		assertEquals("3.435", text(nav, R.id.tv_wptdistancia) + text(nav, R.id.tvwptdistanciameters3));
		// The great-circle bearing eastwards at 45 degrees north leans slightly north, so it reads
		// 89 rather than 90.
		assertEquals("89o", text(nav, R.id.tv_wptrumbo));
		assertEquals("1293.0", text(nav, R.id.tv_wptalturareq)); // 950 + 3435 / 10
		// 3.435 km at 45 km/h is 274.8 s, shown as 0:4:34.
		assertEquals("0:4:34", text(nav, R.id.tv_wpttime)); // at 45 km/h

		gotoRow(nav, 0); // no goto
		assertEquals("", text(nav, R.id.tv_wptname));
		fix(45.0, 7.0127, 900, 90);
		// With no goto, the line overlay is removed and the distance reads 0.
		assertEquals(0, count(map, MyOverlaysOsmLine.class));
		assertEquals("0", text(nav, R.id.tv_wptdistancia));

		gotoRow(nav, 1);
		TextView direction = directionPage(nav);
		fix(45.0, 7.019, 850, 90);
		assertEquals("89o", text(nav, R.id.tv_mkrumbodatawpt2));
		// A heading of 90 against a bearing of 89 is 1 degree off, within 10: green, marker at 1,
		// and no tone.
		assertEquals(nav.getColor(R.color.green), direction.getCurrentTextColor());
		assertEquals(1, marker(direction));
		assertFalse(playing(R.raw.alert_tone));
		fix(45.0, 7.025, 800, 120); // 31 degrees to the right of the waypoint
		assertEquals(nav.getColor(R.color.red), direction.getCurrentTextColor());
		// A heading of 120 against about 89 is 31 degrees off, past 10: red, marker at 31, and the
		// alert tone playing.
		assertEquals(31, marker(direction));
		assertTrue(playing(R.raw.alert_tone));
	}

	@Test
	public void directionMarkerMovesToTheSameSideWhenTheWaypointBearsOver180() {
		waypoint(1, "Lake", 0, 45.0, 6.95, 400); // due west: 270 degrees
		NewTrackNavegacionOsm nav = newTrack();
		gotoRow(nav, 1);
		TextView direction = directionPage(nav);
		fix(45.0, 7.0, 1000, 300); // 30 degrees to the right, as 120 is of a waypoint at 90
		// The difference is taken within plus or minus 180: 300 − 270 gives +30, and 240 − 270
		// gives −30.
		assertEquals(30, marker(direction));
		fix(45.0, 6.999, 1000, 240); // 30 degrees to the left
		assertEquals(-30, marker(direction));
	}

	@Test
	public void followATrackDrawsItAndShowsTheWayBackUntilNoOne() {
		long ridge = TrackListTest.track("Ridge", 6, "GPS", -1, 0, TrackListTest.POINTS); // north along 7.0
		NewTrackNavegacionOsm nav = newTrack();
		MapView map = (MapView) nav.findViewById(R.id.mapview);
		fix(45.0035, 7.001, 1000, 0); // chosen before this track has a point
		menu(nav).findViewById(R.id.bt_follow).performClick();
		Dialog tracks = ShadowDialog.getLatestDialog();
		ListView list = (ListView) tracks.findViewById(R.id.lvtrackslist);
		idle();
		assertEquals(ridge, list.getItemIdAtPosition(0)); // this track isn't stored yet
		pick(list, 0);
		// the map is drawn again: this track has too few points to be drawn, the followed one is
		assertTrue(count(map, RoutePathOverlayOsm.class) > 0);

		// The followed track's overlay sits at index 0 and is kept to check that the distance line
		// is added beside it.
		Object followed = map.getOverlays().get(0);
		fix(45.0045, 7.001, 1000, 0); // 79 m east of it
		// 0.001 degrees of longitude at 45 degrees north is about 78.7 m, shown cut to 0.078 km.
		assertEquals(nav.getString(R.string.trackto) + " 0.078 kms", text(nav, R.id.tvnotifications));
		assertTrue(count(map, MyOverlaysOsmLine.class) > 0);
		assertTrue(map.getOverlays().contains(followed)); // the line took no overlay's place
		fix(45.009, 7.00005, 1000, 0); // 4 m: on it
		// On the track, the notice clears.
		assertEquals("", text(nav, R.id.tvnotifications));

		menu(nav).findViewById(R.id.bt_follow).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_noone).performClick();
		idle();
		// bt_noone removes the followed track's overlay, and later fixes show neither a notice nor
		// a line.
		assertEquals(0, count(map, RoutePathOverlayOsm.class));
		fix(45.0095, 7.001, 1000, 0);
		assertEquals("", text(nav, R.id.tvnotifications));
		assertEquals(0, count(map, MyOverlaysOsmLine.class));
	}

	@Test
	public void sharePositionAndSosAfterAConfirmToTheSecurityNumber() {
		NewTrackOptions options = options();
		click(options, R.id.bt_newtrack);
		Intent started = shadowOf(options).getNextStartedActivity();
		assertFalse(menu(start(NewTrackNavegacionOsm.class, started)).findViewById(R.id.bt06addwpt).isEnabled()); // "0"

		// With a security number and a user name stored, a new screen has SOS enabled.
		prefs.edit().putString("prf_phonenumbersecurity", "600111222").putString("prf_nameuser", "Ana").commit();
		NewTrackNavegacionOsm nav = newTrack();
		fix(45.0, 7.0, 850, 90);
		menu(nav).findViewById(R.id.bt05addwpt).performClick();
		Intent chooser = shadowOf(nav).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Both the chooser title and the HTML text carry a maps query with the fix's coordinates.
		assertTrue(chooser.getStringExtra(Intent.EXTRA_TITLE).contains("maps?q=45.0,+7.0'"));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		android.text.Spanned link = (android.text.Spanned) send.getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertTrue(link.getSpans(0, link.length(), android.text.style.URLSpan.class)[0].getURL().contains("maps?q=45.0,+7.0"));
		assertTrue(send.getStringExtra("sms_body").endsWith(" lat: 45.0, lon: 7.0, alt: 850"));

		menu(nav).findViewById(R.id.bt06addwpt).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(nav.getString(R.string.sendmessagesos), shadowOf(ask).getMessage().toString());
		// A negative answer sends nothing; the positive one below sends a single SMS to the stored
		// number.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		menu(nav).findViewById(R.id.bt06addwpt).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("600111222", sms.getDestinationAddress());
		assertTrue(sms.getText().startsWith(nav.getString(R.string.sosmessage) + ": Ana "));
		assertTrue(sms.getText().endsWith(" lat: 45.0, lon: 7.0, alt: 850"));
	}

	@Test
	public void mapSourceButtonsAndTheDecoratedOrTransparentScreen() {
		NewTrackNavegacionOsm nav = newTrack();
		MapView map = (MapView) nav.findViewById(R.id.mapview);
		// Each source button sets the tile source of the map's tile provider.
		menu(nav).findViewById(R.id.bt_map01).performClick();
		assertEquals(TileSourceFactory.CYCLEMAP, map.getTileProvider().getTileSource());
		menu(nav).findViewById(R.id.bt_map02).performClick();
		assertEquals(TileSourceFactory.MAPQUESTOSM, map.getTileProvider().getTileSource());
		menu(nav).findViewById(R.id.bt_map03).performClick();
		assertEquals(TileSourceFactory.MAPNIK, map.getTileProvider().getTileSource());

		int[] decorated = {R.id.iv_deco, R.id.markers, R.id.iv_activivty};
		int[] transparent = {R.id.ly_markerstransp, R.id.iv_activitytransp};
		// bt08zoom toggles: the first press hides the decorated views and shows the transparent
		// ones, and the second press reverses that.
		for (int shown = 0; shown < 2; shown++) {
			menu(nav).findViewById(R.id.bt08zoom).performClick();
			for (int id : decorated) {
				assertEquals(shown == 0 ? View.GONE : View.VISIBLE, nav.findViewById(id).getVisibility());
			}
			for (int id : transparent) {
				assertEquals(shown == 0 ? View.VISIBLE : View.GONE, nav.findViewById(id).getVisibility());
			}
		}
	}
}
