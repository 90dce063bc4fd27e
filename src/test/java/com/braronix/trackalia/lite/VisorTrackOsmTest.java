/*
 * Robolectric tests for the track viewer screen. Each test stores a track (and sometimes
 * equipment, a task with turnpoints or waypoints) through TrackListTest, then open() reaches the
 * viewer the way a user would: through the track list menu, with no network, and after drawing
 * until the map has scrolled onto the track. The tests then check the map overlays counted by
 * count(), the seek bar and the data pages of the CustomViewPager, and the menu dialog returned by
 * menu(). They also check what the viewer writes back to the Waypoints table. Preferences set with
 * prefs() must be written before open(), because the viewer reads them when it starts.
 */
package com.braronix.trackalia.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.os.strictmode.SqliteObjectLeakedViolation;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VisorTrackOsmTest {

	/** Eight points about 178 m apart going north, 10 m higher and 10 km/h faster each. */
	static double[][] points() {
		double[][] p = new double[8][];
		for (int i = 0; i < p.length; i++) {
			// Columns are latitude, longitude, altitude in metres and speed in km/h. For example,
			// i = 3 gives {45.0048, 7.0, 1030, 30}, the point the seek bar tests expect at
			// progress 50, and i = 7 gives 70 km/h, shown as 43.5 mph.
			p[i] = new double[] {45 + 0.0016 * i, 7.0, 1000 + 10 * i, 10 * i};
		}
		return p;
	}

	/**
	 * Boolean values go to putBoolean; any other value is cast to String, so passing another type
	 * throws ClassCastException. commit() writes synchronously, so the value is visible to an
	 * activity created right after.
	 */
	static void prefs(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean) {
			e.putBoolean(key, (Boolean) value);
		} else {
			e.putString(key, (String) value);
		}
		e.commit();
	}

	/** Opens the newest track's viewer from its menu in the track list. */
	static VisorTrackOsm open() {
		// The map loads no tiles.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		TrackList list = TrackListTest.open();
		// Row 0 is the newest track; the second 0 picks the menu entry that starts the viewer, as
		// the following assertion checks.
		TrackListTest.choose(list, 0, 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(VisorTrackOsm.class.getName(), intent.getComponent().getClassName());
		VisorTrackOsm visor = Robolectric.buildActivity(VisorTrackOsm.class, intent).setup().get();
		// The map scrolls to the track's centre as the screen is drawn.
		MapView map = (MapView) visor.findViewById(R.id.mapview);
		View screen = visor.getWindow().getDecorView();
		// Every test track lies at 45° latitude or more, so a centre below 45000000 (45° in E6
		// units) means the map has not yet scrolled. Each pass runs one second of queued
		// main-thread work and draws the whole window into a bitmap, and the loop gives up after
		// ten passes.
		for (int i = 0; i < 10 && map.getMapCenter().getLatitudeE6() < 45000000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		}
		return visor;
	}

	/** Markers drawn on the map (UtilsWaypoints puts each one twice in the overlay list). */
	static int count(MapView map, Class<?> kind) {
		// The identity set counts an overlay listed twice only once, while still counting distinct
		// overlays of the same kind.
		Set<Overlay> found = Collections.newSetFromMap(new IdentityHashMap<Overlay, Boolean>());
		for (Overlay o : map.getOverlays()) {
			if (kind.isInstance(o)) {
				found.add(o);
			}
		}
		return found.size();
	}

	static void swipe(View pager) {
		long t = SystemClock.uptimeMillis();
		// The swipe runs from x = 300 to x = 25, 275 px leftwards over 60 ms in five 55 px moves.
		// The pager turns to the next page on it unless it is locked.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		for (int i = 1; i <= 5; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 300 - 55 * i, 100, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 25, 100, 0));
		TrackListTest.idle();
	}

	/** Finalizes what is no longer reachable. */
	static void collect() throws InterruptedException {
		// Three rounds give finalizers, such as those of unclosed cursors, time to run, so a leak
		// is reported before the StrictMode policy is checked or changed.
		for (int i = 0; i < 3; i++) {
			System.gc();
			System.runFinalization();
			Thread.sleep(100);
		}
	}

	static Dialog menu(VisorTrackOsm visor) {
		// Each call opens a new menu dialog, so later clicks always go to the latest one rather
		// than to an earlier, possibly dismissed, dialog.
		visor.findViewById(R.id.btmenu).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void mapSeekBarZoomScrollAndLock() throws Exception {
		prefs("prf_lateralbuttons", true);
		TrackListTest.track("Climb", 6, "GPS", -1, 0, points());
		VisorTrackOsm visor = open();
		assertEquals("Climb", TrackListTest.text(visor.getWindow().getDecorView(), R.id.tv_titletrack));
		MapView map = (MapView) visor.findViewById(R.id.mapview);
		// The arrow overlay starts first in the list; after the seek bar moves it is expected
		// last, so it is drawn above the other overlays.
		assertTrue(count(map, RoutePathOverlayOsm.class) > 0);
		// The blank marker, the start and the goal.
		assertEquals(3, count(map, MyOverlaysOsm.class));
		assertTrue(map.getOverlays().get(0) instanceof MyOverlaysArrow);

		// Each move of the seek bar closes the cursors it reads.
		collect();
		final List<String> leaks = Collections.synchronizedList(new ArrayList<String>());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
				.penaltyListener(Runnable::run, v -> {
					if (v instanceof SqliteObjectLeakedViolation) leaks.add(v.getMessage());
				}).build());
		((SeekBar) visor.findViewById(R.id.sbvertical)).setProgress(50);
		collect();
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		assertEquals(leaks.toString(), 0, leaks.size());
		View page = visor.findViewById(R.id.markers);
		// Progress 50 selects the fourth point (index 3): latitude 45 + 3 × 0.0016 = 45.0048 at
		// 1030 m.
		assertEquals("LAT:45.0048", TrackListTest.text(page, R.id.tv_latitude));
		assertEquals("LON:7.0", TrackListTest.text(page, R.id.tv_longitude));
		assertEquals("Alt: 1030 mts", TrackListTest.text(page, R.id.tv_altitude));
		assertTrue(map.getOverlays().get(map.getOverlays().size() - 1) instanceof MyOverlaysArrow);

		// Touching the map shows the map control layout.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, visor.findViewById(R.id.lymapview).getVisibility());
		visor.findViewById(R.id.btzoommas).performClick();
		// One zoom-in lands on 15, so the viewer opens the map at zoom 14.
		assertEquals("15", TrackListTest.text(visor.getWindow().getDecorView(), R.id.tv_zoom));
		assertEquals(15, map.getZoomLevel());
		visor.findViewById(R.id.btzoommenos).performClick();
		assertEquals(14, map.getZoomLevel());
		int y = map.getScrollY();
		visor.findViewById(R.id.btscrollup).performClick();
		assertEquals(y - 20, map.getScrollY());

		CustomViewPager pager = (CustomViewPager) visor.findViewById(R.id.vpvisortrack);
		// The open padlock locks the pager and shows the closed one; clicking the closed one
		// unlocks it again.
		visor.findViewById(R.id.ivlock_open).performClick();
		assertEquals(View.VISIBLE, visor.findViewById(R.id.ivlock_close).getVisibility());
		swipe(pager);
		assertEquals(0, pager.getCurrentItem());
		visor.findViewById(R.id.ivlock_close).performClick();
		swipe(pager);
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void dataAndStatisticsPageInMiles() throws Exception {
		// Units preference "2" makes the viewer show feet, mph and miles.
		prefs("prf_units", "2");
		File photo = new File(VisorTrackOsm.appDirectory + "images/equipment77.jpg");
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// The image is written under the name the equipment's photo column 77 points to, so
			// the data page can show the equipment picture.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ContentValues eq = new ContentValues();
		eq.put("name", "Red bike");
		eq.put("activity", 5);
		eq.put("photo", 77);
		long equipment = TrackListTest.db().insert("Equipments", null, eq);
		// Equipment and track share activity 5.
		long id = TrackListTest.track("Pass", 5, "GPS", -1, 0, points());
		ContentValues t = new ContentValues();
		// The equipment and comments are stored on the track row after it is created.
		t.put("equipacion", equipment);
		t.put("comments", "windy");
		TrackListTest.db().update("Tracks", t, "_id = ?", new String[] {String.valueOf(id)});

		VisorTrackOsm visor = open();
		((CustomViewPager) visor.findViewById(R.id.vpvisortrack)).setCurrentItem(1);
		((SeekBar) visor.findViewById(R.id.sbvertical)).setProgress(50);
		// 1030 m × 3.28084 = 3379.3, shown as 3379 ft.
		assertEquals("Alt: 3379 ft", TrackListTest.text(visor.findViewById(R.id.markers), R.id.tv_altitude));
		TrackListTest.idle();
		View page = visor.findViewById(R.id.tv_infotrack).getRootView();
		assertEquals("Ana", TrackListTest.text(page, R.id.tv_usertrack));
		assertEquals("Red bike", TrackListTest.text(page, R.id.tv_equipmenttrack));
		assertEquals("windy ", TrackListTest.text(page, R.id.tv_commentstrack));
		// The start is the second point and the goal the last, 60 s later, so the points are 10 s
		// apart.
		assertEquals("10:00:10", TrackListTest.text(page, R.id.tv_timestart));
		assertEquals("10:01:10", TrackListTest.text(page, R.id.tv_timegoal));
		assertEquals("3510.0 ft", TrackListTest.text(page, R.id.tv_altitude_max));
		assertEquals("3281.0 ft", TrackListTest.text(page, R.id.tv_altitude_min));
		// The gain is counted from the start point: 1070 − 1010 = 60 m = 196.9 ft, shown as 197.0
		// ft.
		assertEquals("197.0 ft", TrackListTest.text(page, R.id.tv_altitudeganancia));
		assertEquals("43.5 mph", TrackListTest.text(page, R.id.tv_speed_max));
		// 1068 m from the start point (the second point) to the last one.
		assertEquals("0.664 mi", TrackListTest.text(page, R.id.tv_distance_max));
		// 10 m of climb every 10 s is 1 m/s, about 3.28 ft/sec.
		assertEquals("3.3 ft/sec", TrackListTest.text(page, R.id.tv_vario_max));
		assertEquals(View.VISIBLE, page.findViewById(R.id.rlequipment).getVisibility());
	}

	@Test
	public void menuAddsWaypointsAtTheCentreAndSwitchesMaps() {
		// Adding waypoints needs mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TrackListTest.track("Lake", 6, "GPS", -1, 0, points());
		VisorTrackOsm visor = open();
		MapView map = (MapView) visor.findViewById(R.id.mapview);
		GeoPoint centre = (GeoPoint) map.getMapCenter();

		Dialog menu = menu(visor);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.lloptionwapoints).getVisibility());
		// The track has -1 where a task is given, so the menu shows the waypoint options and hides
		// the competition ones.
		assertEquals(View.GONE, menu.findViewById(R.id.llcompetitionoptions).getVisibility());
		menu.findViewById(R.id.bt01addwpt).performClick();
		// The new waypoint marker joins the blank marker, the start and the goal: three markers
		// become four.
		assertEquals(4, count(map, MyOverlaysOsm.class));
		menu(visor).findViewById(R.id.bt02addwpt).performClick();
		Cursor c = TrackListTest.db().rawQuery("SELECT type, latitude, longitude, photo FROM Waypoints ORDER BY id_waypoint", null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		assertEquals(centre.getLatitudeE6() / 1e6, c.getDouble(1), 1e-6);
		assertEquals(centre.getLongitudeE6() / 1e6, c.getDouble(2), 1e-6);
		c.moveToNext();
		// The second menu button stores a waypoint of type 1 and starts a chooser around a camera
		// capture intent. The capture writes to images/photo<photo>.jpg, where photo is the value
		// stored in the new row.
		assertEquals(1, c.getInt(0));
		Intent camera = shadowOf(visor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertEquals(Uri.fromFile(new File(VisorTrackOsm.appDirectory + "images/photo" + c.getLong(3) + ".jpg")),
				camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		menu = menu(visor);
		View show = menu.findViewById(R.id.bt_wptshow);
		// The button background shows whether waypoints are shown; after the click it switches to
		// the off drawable.
		assertEquals(R.drawable.button_wptshow, shadowOf(show.getBackground()).getCreatedFromResId());
		show.performClick();
		// Hidden: the start and the goal only.
		assertEquals(2, count(map, MyOverlaysOsm.class));
		assertEquals(R.drawable.button_wptshowoff,
				shadowOf(menu(visor).findViewById(R.id.bt_wptshow).getBackground()).getCreatedFromResId());

		menu(visor).findViewById(R.id.bt_map03).performClick();
		// bt_map03 switches the tile source to Mapnik.
		assertEquals("Mapnik", map.getTileProvider().getTileSource().name());
		menu(visor).findViewById(R.id.bt08zoom).performClick();
		// bt08zoom hides the decoration and the markers page and shows the transparent activity
		// image instead.
		assertEquals(View.GONE, visor.findViewById(R.id.iv_deco).getVisibility());
		assertEquals(View.GONE, visor.findViewById(R.id.markers).getVisibility());
		assertEquals(View.VISIBLE, visor.findViewById(R.id.iv_activitytransp).getVisibility());
	}

	/** A task of activity 1 with four turnpoints 0.01° of latitude apart, and a track that flew it. */
	static void competitionTrack() {
		// Turnpoints TP0 to TP3 lie at latitudes 45.00 to 45.03, about 1.11 km apart, each with
		// radius 400 and activity 1.
		for (int i = 0; i < 4; i++) {
			ContentValues tp = new ContentValues();
			tp.put("name", "TP" + i);
			tp.put("type", 1);
			tp.put("radio", 400);
			tp.put("color", 0);
			tp.put("activity", 1);
			tp.put("latitude", 45.0 + 0.01 * i);
			tp.put("longitude", 7.01);
			TrackListTest.db().insert("Turnpoints", null, tp);
		}
		ContentValues task = new ContentValues();
		task.put("name", "Ridge race");
		task.put("activity", 1);
		task.put("zone", "Alps");
		task.put("date", "2024-05-01");
		task.put("type", 1);
		// All four task times are the same value; the info dialog test reads it back through
		// windowopen.
		for (String k : new String[] {"windowopen", "windowclose", "startime", "goaltime"}) {
			task.put(k, "11:00");
		}
		TrackListTest.db().insert("Task", null, task);
		// Unlike the other tests, this track passes 1 where they pass -1.
		long id = TrackListTest.track("Task", 1, "GPS", 1, 0, points());
		ContentValues t = new ContentValues();
		// The scoring text is stored after creation and is shown both in the navigation bar and in
		// the task info.
		t.put("scoringtext", "3 turnpoints, 120 points");
		TrackListTest.db().update("Tracks", t, "_id = ?", new String[] {String.valueOf(id)});
	}

	@Test
	public void competitionTrackShowsItsTurnpoints() {
		competitionTrack();
		VisorTrackOsm visor = open();
		// A task track gets the tube background on its status bar and shows the task chronometer.
		assertEquals(R.drawable.backgroundtube,
				shadowOf(visor.findViewById(R.id.llbarstate).getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, visor.findViewById(R.id.llchronotask).getVisibility());
		assertEquals("3 turnpoints, 120 points",
				TrackListTest.text(visor.getWindow().getDecorView(), R.id.tvscoringNavegation));
		MapView map = (MapView) visor.findViewById(R.id.mapview);
		// The Lite version shows the first three turnpoints of the task.
		assertEquals(3, count(map, MyOverlaysOsmTurnpoints.class));

		Dialog menu = menu(visor);
		// For a task track the menu swaps its option groups: competition options show and waypoint
		// options hide.
		assertEquals(View.GONE, menu.findViewById(R.id.lloptionwapoints).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.llcompetitionoptions).getVisibility());
		menu.findViewById(R.id.btturnpoint_show).performClick();
		// Hiding removes every turnpoint overlay and switches the button to its off drawable.
		assertEquals(0, count(map, MyOverlaysOsmTurnpoints.class));
		assertEquals(R.drawable.button_turnpoint_showoff,
				shadowOf(menu(visor).findViewById(R.id.btturnpoint_show).getBackground()).getCreatedFromResId());
	}

	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test
	public void competitionMenuListsTurnpointsAndTaskInfo() {
		competitionTrack();
		VisorTrackOsm visor = open();
		menu(visor).findViewById(R.id.btturnpoint_go).performClick();
		ListView turnpoints = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvturnpoints);
		TrackListTest.idle();
		// The list shows the same three turnpoints as the map.
		assertEquals(3, turnpoints.getCount());
		// Each turnpoint shows the distance flown from the first one along the task.
		assertEquals(visor.getString(R.string.distance) + ": 2.223 kms",
				TrackListTest.text(turnpoints.getChildAt(2), R.id.tvdistance));
		// Clicking the entry at position 1 (TP1) must centre the map on latitude 45.01.
		turnpoints.performItemClick(turnpoints.getChildAt(1), 1, turnpoints.getItemIdAtPosition(1));
		MapView map = (MapView) visor.findViewById(R.id.mapview);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The map moves with an animated scroll; idling and computeScroll() finish it before the
		// centre is read.
		map.computeScroll();
		assertEquals(45.01, map.getMapCenter().getLatitudeE6() / 1e6, 1e-3);

		menu(visor).findViewById(R.id.btturnpoint_info).performClick();
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// This check comes from NewTrackTest and is run on every text of the info dialog.
		NewTrackTest.assertTextsWhole(info);
		assertEquals("Ridge race", TrackListTest.text(info, R.id.tvtaskname));
		// Task type 1 is shown as entry 1 of the competition type array.
		assertEquals(visor.getResources().getStringArray(R.array.select_type_competition)[1],
				TrackListTest.text(info, R.id.tvtasktype));
		assertEquals("11:00", TrackListTest.text(info, R.id.tvwindowopen));
		assertEquals("3 turnpoints, 120 points", TrackListTest.text(info, R.id.tvscoring));
		assertEquals(View.GONE, info.findViewById(R.id.lltaskinfo).getVisibility());
	}

	/**
	 * Test waypoints are type 3 with no photo and sit at longitude 7.0005, 0.0005° east of the
	 * track line; only the latitude decides how near they are.
	 */
	static void waypoint(int id, String name, double latitude, String comments) {
		ContentValues w = new ContentValues();
		w.put("id_waypoint", id);
		w.put("name", name);
		w.put("type", 3);
		w.put("latitude", latitude);
		w.put("longitude", 7.0005);
		w.put("comments", comments);
		w.put("photo", 0);
		TrackListTest.db().insert("Waypoints", null, w);
	}

	static View page3(VisorTrackOsm visor) {
		((CustomViewPager) visor.findViewById(R.id.vpvisortrack)).setCurrentItem(2);
		TrackListTest.idle();
		return visor.findViewById(R.id.tvwaypointsneartrack).getRootView();
	}

	@Test
	public void waypointsPageListsTheWaypointsNearTheTrack() {
		waypoint(1, "Far hut", 45.2, "");
		TrackListTest.track("Desert", 6, "GPS", -1, 0, points());
		// 45.2° is about 21 km north of the last point (45.0112°), so the only waypoint is not
		// near the track and the empty text shows.
		assertEquals(View.VISIBLE, page3(open()).findViewById(R.id.tvnowaypoints).getVisibility());

		// Each open() starts a new viewer, which reads the waypoints again.
		waypoint(2, "Spring", 45.005, "cold water");
		View page = page3(open());
		assertEquals(View.GONE, page.findViewById(R.id.tvnowaypoints).getVisibility());
		GridView grid = (GridView) page.findViewById(R.id.gv_waypoints);
		assertEquals(1, grid.getCount());
		assertEquals("Spring", TrackListTest.text(grid.getChildAt(0), R.id.tv_name_wpt));
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		View detail = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Spring", TrackListTest.text(detail, R.id.tvwptname));
		assertEquals("cold water", TrackListTest.text(detail, R.id.ivwptcomments));
		// The detail dialog opened from the viewer has no edit button.
		assertEquals(View.GONE, detail.findViewById(R.id.btedit).getVisibility());

		// A cell hidden for a waypoint with neither photo nor icon shows the next one's icon.
		waypoint(3, "Well", 45.008, "");
		TrackListTest.db().execSQL("UPDATE Waypoints SET type = -1 WHERE id_waypoint = 2");
		grid = (GridView) page3(open()).findViewById(R.id.gv_waypoints);
		// The cell built for position 0 is passed back as the recycled view for position 1. The
		// second view must restore what the first one hid.
		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals(View.GONE, cell.findViewById(R.id.rl_photo_wpt).getVisibility());
		assertEquals(View.VISIBLE, grid.getAdapter().getView(1, cell, grid).findViewById(R.id.rl_photo_wpt).getVisibility());
	}

	@Test
	public void menuAddsACommentedWaypointAndZoomsToAWaypoint() {
		waypoint(1, "Far hut", 45.2, "");
		TrackListTest.track("Forest", 6, "GPS", -1, 0, points());
		VisorTrackOsm visor = open();
		// bt03addwpt opens a comment dialog; saving it stores a type 2 waypoint with the typed
		// comment as row id 2, after the existing waypoint 1.
		menu(visor).findViewById(R.id.bt03addwpt).performClick();
		Dialog comment = ShadowDialog.getLatestDialog();
		((EditText) comment.findViewById(R.id.etwptcomments)).setText("fallen tree");
		comment.findViewById(R.id.btwptsave).performClick();
		Cursor c = TrackListTest.db().rawQuery("SELECT type, comments FROM Waypoints WHERE id_waypoint = 2", null);
		assertTrue(c.moveToFirst());
		assertEquals("2 fallen tree", c.getInt(0) + " " + c.getString(1));

		menu(visor).findViewById(R.id.bt_wptzoom).performClick();
		ListView waypoints = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvwaypoints);
		TrackListTest.idle();
		// The zoom list holds both waypoints, the old one first; picking it must centre the map on
		// the far hut at 45.2.
		assertEquals(2, waypoints.getCount());
		waypoints.performItemClick(waypoints.getChildAt(0), 0, waypoints.getItemIdAtPosition(0));
		MapView map = (MapView) visor.findViewById(R.id.mapview);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		map.computeScroll();
		assertEquals(45.2, map.getMapCenter().getLatitudeE6() / 1e6, 1e-3);
	}
}
