/*
 * Drives the new-track flow under Robolectric: the options screen, the ServiceLocation recording
 * service it leads to, and the NewTrackNavegacionOsm navigation screen. Helpers build screens and
 * the service and keep their controllers, so close() can tear them down after each test. They seed
 * the DBTracks database directly. Input arrives either as GPS fixes through the shadow location
 * manager or as broadcasts shaped like the service's own. fixTime is shared state: every fix()
 * advances it by 3 s, so the distances, durations and speeds asserted follow from those steps.
 * Tests in native graphics mode measure real text layout.
 */
package com.braronix.trackalia.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/** Main menu → New track → Start: the options, the recording service and the navigation screen. */
@RunWith(RobolectricTestRunner.class)
public class NewTrackTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Holds every controller that start() builds, so close() can pause, stop and destroy each one
	 * after the test.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	/**
	 * Set by navigation(). It stays null when a test never opens the navigation screen, which
	 * close() checks before destroying it.
	 */
	private ServiceController<ServiceLocation> service;
	/**
	 * Clock time of the last simulated fix, in ms. fix() adds 3000 before each use, and the
	 * continued-track test reads and resets it to place fixes relative to a stored start.
	 */
	private long fixTime = 1700000000000L;

	@Before
	public void sounds() {
		// Gives every media data source a 500 ms length and no preparation delay, so sounds played
		// by the screens can prepare under the shadow player.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	@After
	public void close() {
		// Screens are torn down in the order they were built; the service is destroyed after them.
		for (ActivityController<?> c : screens) {
			c.pause().stop().destroy();
		}
		if (service != null) {
			service.destroy();
		}
	}

	static void idle() {
		// Runs every task queued on the paused main looper, so posted UI updates and broadcast
		// deliveries land before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		// Idles after the click so that work posted by the handler, such as starting a screen or a
		// dialog, has run.
		a.findViewById(id).performClick();
		idle();
	}

	/** Each shown text is whole: no word wider than its view, no line below its bottom (native graphics). */
	static void assertTextsWhole(View root) {
		idle();
		textsWhole(root);
	}

	private static void textsWhole(View view) {
		// EditTexts and views that are not shown are left out of the check; their children are
		// still walked below.
		if (view instanceof TextView && !(view instanceof EditText) && view.isShown()) {
			TextView tv = (TextView) view;
			// Width left for text is the view's width less its total left and right padding, which
			// includes compound drawables.
			int width = tv.getWidth() - tv.getTotalPaddingLeft() - tv.getTotalPaddingRight();
			// Each whitespace-separated word must fit within that width on its own, or it would
			// have to be broken or clipped.
			for (String word : tv.getText().toString().split("\\s+")) {
				assertTrue(word + " in " + width + " px", tv.getPaint().measureText(word) <= width);
			}
			// The layout's height covers all laid-out lines. If it is greater than the inner
			// height, the last lines fall below the bottom.
			assertTrue(tv.getText() + " cut", tv.getLayout().getHeight()
					<= tv.getHeight() - tv.getTotalPaddingTop() - tv.getTotalPaddingBottom());
		}
		// Descends into every child, so one call checks a whole page.
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				textsWhole(((android.view.ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** The text's lines, with the view's padding, all stand inside the screen. */
	private static boolean wholeOnScreen(View view) {
		TextView tv = (TextView) view;
		Rect shown = new Rect();
		// getGlobalVisibleRect is false when nothing is visible. A full-width match rules out
		// clipping at either side, and the visible height must hold the lines plus the vertical
		// padding.
		return tv.getGlobalVisibleRect(shown) && shown.width() == tv.getWidth()
				&& shown.height() >= tv.getLayout().getHeight() + tv.getTotalPaddingTop() + tv.getTotalPaddingBottom();
	}

	private SQLiteDatabase db() {
		// Opens a new helper on the app's DBTracks database at the current schema version on each
		// call, so seeded rows are the ones the screens and the service read.
		return new TracksSQLite(app, "DBTracks", null, TracksSQLite.DATABASE_VERSION).getWritableDatabase();
	}

	private long insert(String table, Object... pairs) {
		ContentValues v = new ContentValues();
		// Arguments alternate column name and value. Every value is stored as its String.valueOf
		// text, and an odd count throws on the missing value.
		for (int i = 0; i < pairs.length; i += 2) {
			v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		// Returns the new row id, which the tests use as foreign keys; SQLiteDatabase.insert gives
		// -1 on failure.
		return db().insert(table, null, v);
	}

	private <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() runs create, start, postCreate, resume and visible; the controller is then kept
		// for close().
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		screens.add(c);
		idle();
		return c.get();
	}

	private NewTrackOptions options() {
		// Resolves the options screen through its intent action rather than its class.
		return start(NewTrackOptions.class, new Intent("android.intent.action.NEWTRACKOPTIONS"));
	}

	/** Opens the navigation screen with the intent a screen started and runs the service it starts. */
	private NewTrackNavegacionOsm navigation(Intent started) {
		NewTrackNavegacionOsm nav = start(NewTrackNavegacionOsm.class, started);
		// The screen only records a request to start ServiceLocation. The test builds that service
		// from the recorded intent and runs onCreate, then one start command with flags 0 and
		// start id 1.
		service = Robolectric.buildService(ServiceLocation.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
		return nav;
	}

	/** New track → Start with the options as they are. */
	private NewTrackNavegacionOsm newTrack() {
		NewTrackOptions options = options();
		click(options, R.id.bt_newtrack);
		return navigation(shadowOf(options).getNextStartedActivity());
	}

	/** A GPS fix 3 s after the last one, through the host's location manager. */
	private void fix(double lat, double lon, int alt, float speedMs) {
		// Advances the clock first, so consecutive fixes are always 3 s apart.
		fixTime += 3000;
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(alt);
		l.setSpeed(speedMs);
		l.setBearing(90);
		l.setTime(fixTime);
		// The same instant in nanoseconds, so both time fields of the fix agree.
		l.setElapsedRealtimeNanos(fixTime * 1000000L);
		// Delivered to every listener registered with the shadow location manager, the service's
		// included.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	/** A fix as ServiceLocation broadcasts it (the clock time "hora" is the test's). */
	private void broadcast(double lat, double lon, int alt, float speedKmh, float distanceKm, String hora, int idpoint) {
		// Restricting the broadcast to the app's package keeps it within the app's own receivers.
		Intent b = new Intent(Intent.ACTION_VIEW).setPackage(app.getPackageName());
		// The extras use the service's keys: speed in km/h, distancia in km and altura in m.
		// id_track and the date are fixed, so only position, altitude, speed, distance, clock time
		// and point id vary between calls.
		b.putExtra("running", true).putExtra("latitude", lat).putExtra("longitude", lon).putExtra("id_track", 7)
				.putExtra("altura", alt).putExtra("speed", speedKmh).putExtra("distancia", distanceKm)
				.putExtra("fecha", "2024-05-01").putExtra("hora", hora).putExtra("idpoint", idpoint)
				.putExtra("bearing", 90f);
		app.sendBroadcast(b);
		idle();
	}

	private Cursor query(String sql) {
		Cursor c = db().rawQuery(sql, null);
		// Fails with the SQL text when no row comes back, so callers can read the first row
		// straight away.
		assertTrue(sql, c.moveToFirst());
		return c;
	}

	@Test
	public void optionsStartTheNavigationScreenWithTheChoices() {
		// Activity 5 is shown below as Cycling. Two equipments belong to it and one to activity 6.
		prefs.edit().putString("prf_nameuser", "Ana Ruiz").putString("prf_activity", "5").commit();
		insert("Equipments", "name", "Road bike", "activity", 5);
		long mtb = insert("Equipments", "name", "Mountain bike", "activity", 5);
		long boots = insert("Equipments", "name", "Boots", "activity", 6);
		// The stored track used Mountain bike, so the spinner preselects it over the first cycling
		// entry, and the track name counts on to Track2.
		insert("Tracks", "activity", 5, "equipacion", mtb, "competition", -1);

		NewTrackOptions options = options();
		assertEquals("Ana Ruiz", text(options, R.id.tv_usuario));
		assertEquals("Cycling", text(options, R.id.tv_actividad));
		assertEquals("Track2", text(options, R.id.tv_trackname));
		Spinner equipment = (Spinner) options.findViewById(R.id.sp_equipment);
		assertEquals("Mountain bike", ((ItemEquipments) equipment.getSelectedItem()).getName());
		// Live sharing stays disabled until account credentials are stored; the end of the test
		// stores them and opens the screen again.
		assertFalse(options.findViewById(R.id.cb_activarlive).isEnabled());

		((Spinner) options.findViewById(R.id.sp_activity)).setSelection(6);
		idle();
		assertEquals("6", prefs.getString("prf_activity", null));
		assertEquals("Hiking", text(options, R.id.tv_actividad));
		assertEquals("Boots", ((ItemEquipments) equipment.getSelectedItem()).getName());
		((EditText) options.findViewById(R.id.et_zona)).setText("Sierra");
		((CheckBox) options.findViewById(R.id.cb_competir)).setChecked(true);
		click(options, R.id.bt_newtrack);

		// Start finishes the options screen and passes every choice as an extra.
		assertTrue(options.isFinishing());
		Intent started = shadowOf(options).getNextStartedActivity();
		assertEquals(NewTrackNavegacionOsm.class.getName(),
				app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
		assertEquals(1, started.getIntExtra("grabartrack", 0));
		assertFalse(started.hasExtra("activarlive"));
		// With competing checked, competition carries the activity number, 6, instead of the -1
		// kept in the stored track.
		assertEquals(6, started.getIntExtra("competition", 0));
		assertEquals(6, started.getIntExtra("actividad", 0));
		assertEquals("Sierra", started.getStringExtra("zona"));
		// Equipment is passed by its row id.
		assertEquals(boots, started.getIntExtra("equipacion", 0));
		assertEquals(-1, started.getIntExtra("continuatrack", 0));
		assertEquals(0, started.getIntExtra("simulator", 1));

		prefs.edit().putString("prf_user_trackalia", "ana").putString("prf_pw_trackalia", "secret").commit();
		assertTrue(options().findViewById(R.id.cb_activarlive).isEnabled());
	}

	static String size(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		return o.outWidth + "x" + o.outHeight;
	}

	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test
	public void userPhotoFromCameraOrGalleryAndRotated() throws Exception {
		prefs.edit().putString("prf_nameuser", "Ana Ruiz").commit();
		// The photo lives under the app directory on external storage, which must report itself
		// mounted.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// The file name is built from the user name, lower-cased with the space removed.
		String photo = NewTrackOptions.appDirectory + "images/photouser_anaruiz.jpg";
		new File(photo).getParentFile().mkdirs();
		NewTrackOptions options = options();
		click(options, R.id.iv_fotouser);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Ana Ruiz", ((TextView) dialog.findViewById(R.id.tv_nameuser2)).getText().toString());

		dialog.findViewById(R.id.bttakeimage).performClick();
		// Camera and gallery are both offered through a chooser that wraps the real intent in
		// EXTRA_INTENT.
		Intent chooser = shadowOf(options).getNextStartedActivity();
		Intent camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is told to write straight to the photo path.
		assertEquals(photo, ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Writes a 1280x960 JPEG at the photo path before the result comes back.
		Gallery.jpeg(photo, 1280, 960);
		shadowOf(options).receiveResult(chooser, Activity.RESULT_OK, null);
		// On the result the picture is scaled to half size, 1280x960 to 640x480. Rotating then
		// swaps width and height.
		assertEquals("640x480", size(photo));
		dialog.findViewById(R.id.btrotatephoto).performClick();
		assertEquals("480x640", size(photo));

		// Gallery is registered as the provider for the media authority, so the picked content URI
		// resolves through it. A 300x200 picture then replaces the photo at its own size.
		Gallery.path = NewTrackOptions.appDirectory + "picked.jpg";
		Gallery.jpeg(Gallery.path, 300, 200);
		Robolectric.setupContentProvider(Gallery.class, "media");
		dialog.findViewById(R.id.btgallery).performClick();
		chooser = shadowOf(options).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
		shadowOf(options).receiveResult(chooser, Activity.RESULT_OK, picked);
		assertEquals("300x200", size(photo));
		// A picture that can't be read, or a pick with no row, keeps the photo.
		Gallery.path += ".none";
		// Both calls reach the gallery branch directly, first with a path that does not exist and
		// then with no path. Neither may throw or change the saved file.
		options.onActivityResult(2, Activity.RESULT_OK, picked);
		Gallery.path = null;
		options.onActivityResult(2, Activity.RESULT_OK, picked);
		assertEquals("300x200", size(photo));

		// Save closes the dialog, and the options screen then shows the photo.
		dialog.findViewById(R.id.bt_save).performClick();
		assertFalse(dialog.isShowing());
		assertNotNull(((ImageView) options.findViewById(R.id.iv_fotouser)).getDrawable());
	}

	@Test
	public void serviceRecordsTheFixesFromTheMinimumSpeedOfTheActivity() {
		// With prf_starTrack set, a track starts only once a fix reaches the activity's minimum
		// speed, or when the start button is pressed, as the next test shows.
		prefs.edit().putString("prf_nameuser", "Ana").putString("prf_activity", "5").putString("prf_nametracks", "1")
				.putBoolean("prf_starTrack", true).commit();
		long bike = insert("Equipments", "name", "Road bike", "activity", 5);
		NewTrackOptions options = options();
		((EditText) options.findViewById(R.id.et_zona)).setText("Sierra");
		click(options, R.id.bt_newtrack);
		NewTrackNavegacionOsm nav = navigation(shadowOf(options).getNextStartedActivity());
		// The start button is offered while the service waits for movement.
		assertEquals(View.VISIBLE, nav.findViewById(R.id.rlbuttonstart).getVisibility());
		service.startCommand(0, 2); // started again: still one listener

		fix(40.0, -3.0, 600, 2); // 7.2 km/h: below the 8 km/h of cycling
		// Still no track row after the slow fix.
		assertFalse(db().rawQuery("SELECT * FROM Tracks", null).moveToFirst());
		assertEquals(nav.getString(R.string.waitingmoving), text(nav, R.id.tvnotifications));
		int open = 0;
		for (int k = 1; k <= 5; k++) {
			fix(40.0 + k * 0.001, -3.0, 600 + k, 5); // 18 km/h
			// Baseline taken after the second fast fix, so only leaks from the last three fixes
			// would change the count.
			if (k == 2) open = ShadowCloseGuard.getErrors().size();
		}
		assertEquals(open, ShadowCloseGuard.getErrors().size()); // no cursor left open by a fix

		// The first fast fix created the track. Its title joins the row id with today's date in
		// dd-MM-yyyy form.
		Cursor t = query("SELECT * FROM Tracks");
		int id = t.getInt(t.getColumnIndex("_id"));
		assertEquals("Track" + id + "_" + Utilidades.hoy("dd-MM-yyyy"), t.getString(t.getColumnIndex("title")));
		assertEquals("5", t.getString(t.getColumnIndex("activity")));
		assertEquals("Ana", t.getString(t.getColumnIndex("user")));
		assertEquals("Sierra", t.getString(t.getColumnIndex("zone")));
		assertEquals(bike, t.getLong(t.getColumnIndex("equipacion")));
		assertEquals(-1, t.getInt(t.getColumnIndex("competition")));
		// Five points are counted, but 0.333 km in 9 s covers only three 3 s steps of 0.001°
		// latitude, about 111 m each.
		assertEquals(5, t.getInt(t.getColumnIndex("points")));
		assertEquals("0.333", t.getString(t.getColumnIndex("distance")));
		assertEquals(9, t.getLong(t.getColumnIndex("duration")));
		// Only 2 Points rows are stored. The last holds the fifth fix's 605 m, its 5 m/s as 18
		// km/h, and the fixed 90° bearing.
		Cursor p = db().rawQuery("SELECT altitude, speed, bearing FROM Points WHERE id_track = " + id, null);
		assertEquals(2, p.getCount());
		p.moveToLast();
		assertEquals(605, p.getInt(0));
		assertEquals(18.0, p.getDouble(1), 0.001);
		assertEquals(90.0, p.getDouble(2), 0.001);

		// Once the track starts, the screen shows its id and hides the start button.
		assertEquals(String.valueOf(id), text(nav, R.id.tvidtrack));
		assertEquals(View.GONE, nav.findViewById(R.id.rlbuttonstart).getVisibility());
	}

	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test
	public void screenShowsEachFix() {
		prefs.edit().putBoolean("prf_starTrack", true).commit();
		NewTrackNavegacionOsm nav = newTrack();
		// The start press is remembered in preferences.
		click(nav, R.id.ivbuttonstart);
		assertTrue(prefs.getBoolean("prf_buttonstartrunning", false));
		fix(40.0, -3.0, 500, 1); // slow, but the start button runs the track
		assertEquals("500", text(nav, R.id.tvaltura));
		assertEquals(View.GONE, nav.findViewById(R.id.rlbuttonstart).getVisibility());

		// A tap on the second row selects the N/W decimal form read back from tvlatitude2 and
		// tvlongitude2 below.
		click(nav, R.id.llsecondrow);
		// Two broadcasts 10 s apart move 0.0045° north and from 1000 m down to 950 m, at 18 then
		// 36 km/h. Average speed 27.0 is (18+36)/2, vario -5.0 is -50 m over 10 s, and the glide
		// ratio 10.0 is about 500 m forward per 50 m lost.
		broadcast(40.0, -3.0, 1000, 18f, 0f, "10:00:00", 1);
		broadcast(40.0045, -3.0, 950, 36f, 0.5f, "10:00:10", 2);
		assertEquals("950", text(nav, R.id.tvaltura));
		// The extremes take in the real fix too: the maximum of 1000 m comes from a broadcast, the
		// minimum of 500 m from the first fix.
		assertEquals("1000", text(nav, R.id.tvmaxalt));
		assertEquals("500", text(nav, R.id.tvminalt));
		assertEquals("36.0", text(nav, R.id.tvvelocidad));
		assertEquals("36.0", text(nav, R.id.tv_maxspeed));
		assertEquals("27.0", text(nav, R.id.tv_mediaspeed));
		// Distance is split into a whole-part view and a decimal view; joined, they read 0.500.
		assertEquals("0.500", text(nav, R.id.tvdistancia) + text(nav, R.id.tvdistanciadecimal));
		assertEquals("0.501", text(nav, R.id.tvstart) + text(nav, R.id.tvdistancestarmeters));
		assertEquals("40.0045N", text(nav, R.id.tv_coorLat));
		assertEquals("N 40.0045", text(nav, R.id.tvlatitude2));
		assertEquals("W -3.0", text(nav, R.id.tvlongitude2));
		assertEquals("-5.0", text(nav, R.id.tv_vario));
		assertEquals("10.0", text(nav, R.id.tv_fineza));
		assertEquals("-9%", text(nav, R.id.tv_slope));
		assertEquals("90o", text(nav, R.id.tv_rumbo));
		// Every word and line on the marker pages and on the second row's parent must fit.
		assertTextsWhole(nav.findViewById(R.id.markers)); // pages 1 and 2
		assertTextsWhole((View) nav.findViewById(R.id.llsecondrow).getParent());

		// Another tap switches to degrees and minutes. 0.0045° is 0.27 minutes, hence N 40:0.27.
		click(nav, R.id.llsecondrow2); // degrees and minutes
		// Climbing 40 m in 10 s, from 950 m to 990 m, gives a vario of 4.0.
		broadcast(40.0045, -3.0, 990, 36f, 1.05f, "10:00:20", 3);
		assertEquals("1.050", text(nav, R.id.tvdistancia) + text(nav, R.id.tvdistanciadecimal));
		assertEquals("N 40:0.27", text(nav, R.id.tvlatitude2));
		assertEquals("500", text(nav, R.id.tv_gananciaaltitude));
		assertEquals("4.0", text(nav, R.id.tv_vario));
	}

	/** Ends the app's background re-centring (Utilidades.zoomToCenter), which would race the fixes. */
	static void stopRecentring() throws InterruptedException {
		// Scans the stack of every live thread for a frame in a nested or anonymous class of
		// Utilidades.
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : t.getValue()) {
				if (frame.getClassName().startsWith(Utilidades.class.getName() + "$")) {
					// Interrupts the thread and waits for it to end, so no late re-centring moves
					// the map during the assertions. break moves on after the first matching
					// frame.
					t.getKey().interrupt();
					t.getKey().join();
					break;
				}
			}
		}
	}

	/** Runs the map's scroll animation to its end. */
	static void settle(MapView map) {
		// Sixty 20 ms steps, 1.2 s of looper time in all, each followed by computeScroll so the
		// map's scroller advances.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			map.computeScroll();
		}
	}

	@Test
	public void mapFollowsWithTrackAndArrowAndItsButtonsWork() throws Exception {
		// Lateral buttons make the zoom and scroll controls used below available.
		prefs.edit().putBoolean("prf_lateralbuttons", true).commit();
		NewTrackNavegacionOsm nav = newTrack();
		MapView map = (MapView) nav.findViewById(R.id.mapview);
		stopRecentring(); // the pages' centring on the last stored position
		// Six fixes 0.0002° apart end at 40.001. After each one, re-centring threads are stopped
		// and the follow animation is run out, so the centre ends on the last fix.
		for (int k = 0; k < 6; k++) {
			fix(40.0 + k * 0.0002, -3.0, 600, 5);
			stopRecentring();
			settle(map);
		}
		IGeoPoint centre = map.getMapCenter();
		assertEquals(40.001, centre.getLatitudeE6() / 1E6, 0.00005);
		assertEquals(-3.0, centre.getLongitudeE6() / 1E6, 0.00005);
		List<Overlay> overlays = map.getOverlays();
		// The arrow is the last overlay, drawn above the track path.
		assertTrue(overlays.get(overlays.size() - 1) instanceof MyOverlaysArrow);
		assertTrue(overlays.stream().anyMatch(o -> o instanceof RoutePathOverlayOsm));
		// A fully transparent position button marks the map as centred on the position.
		assertEquals(0, ((ImageView) nav.findViewById(R.id.ivpositionwpt)).getImageAlpha()); // centred

		// Zoom starts at 15: one step up gives 16, then two steps down give 14.
		click(nav, R.id.btzoommas);
		assertEquals(16, map.getZoomLevel());
		assertEquals("16", text(nav, R.id.tv_zoom));
		click(nav, R.id.btzoommenos);
		click(nav, R.id.btzoommenos);
		assertEquals(14, map.getZoomLevel());
		click(nav, R.id.btscrollup);
		assertTrue(map.getMapCenter().getLatitudeE6() > centre.getLatitudeE6());
		// btzoom re-centres on the last fix, 40.001. btzoomall fits the whole track and centres on
		// its midpoint, (40.0 + 40.001) / 2 = 40.0005.
		click(nav, R.id.btzoom);
		settle(map);
		assertEquals(40.001, map.getMapCenter().getLatitudeE6() / 1E6, 0.00005);
		click(nav, R.id.btzoomall);
		settle(map);
		assertEquals(40.0005, map.getMapCenter().getLatitudeE6() / 1E6, 0.00005);

		CustomViewPager pager = (CustomViewPager) nav.findViewById(R.id.vpnewtrack);
		// Locking stores prf_lockscreen, shows the closed icon and makes the pager refuse touches.
		// Unlocking restores both.
		click(nav, R.id.ivlock_open);
		assertTrue(prefs.getBoolean("prf_lockscreen", false));
		assertEquals(View.VISIBLE, nav.findViewById(R.id.ivlock_close).getVisibility());
		// Action 0 is ACTION_DOWN, at (10, 10).
		assertFalse(pager.onTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 10, 10, 0)));
		click(nav, R.id.ivlock_close);
		assertFalse(prefs.getBoolean("prf_lockscreen", true));
		assertTrue(pager.onTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 10, 10, 0)));
	}

	/** The compass's smoothing starts again from nothing (the screen keeps its readings in statics). */
	private static void compassAtRest() throws Exception {
		// grav and mag are static float arrays on the screen. Zeroing them drops readings left by
		// an earlier test in the same JVM.
		for (String f : new String[] {"grav", "mag"}) {
			java.lang.reflect.Field values = NewTrackNavegacionOsm.class.getDeclaredField(f);
			values.setAccessible(true);
			java.util.Arrays.fill((float[]) values.get(null), 0f);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void compassAndDirectionPages() throws Exception {
		compassAtRest();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Both sensors are added before the screen starts, so it can find them when it registers
		// its listener.
		Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(gravity);
		shadowOf(sensors).addSensor(magnetic);
		NewTrackNavegacionOsm nav = newTrack();
		CustomViewPager pager = (CustomViewPager) nav.findViewById(R.id.vpnewtrack);
		// Visiting pages 1 to 3 lets the pager create them before their texts are read.
		for (int page = 1; page <= 3; page++) {
			pager.setCurrentItem(page, false);
			idle();
		}
		// lying flat, the magnetic field towards the device's left: heading east
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[] {0, 0, 9.8f}).build());
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(new float[] {-20, 0, -40}).build());
		// The 90° heading is labelled E. Smoothing may leave it one degree off, so 89 to 91 are
		// accepted.
		assertEquals("E", text(nav, R.id.tv2));
		assertTrue(text(nav, R.id.tv_mkrumbodata).matches("(89|90|91)o"));

		// The fix's 90° bearing fills the bearing marker.
		fix(40.0, -3.0, 600, 5);
		assertEquals("90o", text(nav, R.id.tv_mkbearingdata));
		View bearing = nav.findViewById(R.id.tv_mkbearing);
		View row = (View) bearing.getParent();
		// Scrolls the bearing row into view; its label and value must then both lie whole on
		// screen.
		row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true);
		idle();
		assertTrue(wholeOnScreen(bearing) && wholeOnScreen(nav.findViewById(R.id.tv_mkbearingdata)));
		// Tapping the alarm label toggles it from Z to m.
		assertEquals("Z", text(nav, R.id.tvalarm));
		click(nav, R.id.tvalarm);
		assertEquals("m", text(nav, R.id.tvalarm));
	}

	@Test
	public void compassWithOneSensorStopsOnCloseAndInLandscapeLabelsTheTurnedHeading() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Only the accelerometer exists here. The first screen is built and torn down to check
		// that destroying it removes its sensor listener.
		shadowOf(sensors).addSensor(gravity);
		ActivityController<NewTrackNavegacionOsm> one = Robolectric.buildActivity(NewTrackNavegacionOsm.class).setup();
		one.pause().stop().destroy();
		assertFalse(shadowOf(sensors).hasListener(one.get().mySensorEventListener));

		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(magnetic);
		// prf_portrait "1" gives the landscape layout used for the turned heading.
		prefs.edit().putString("prf_portrait", "1").commit();
		// Reset again after the first screen, which may have written the statics.
		compassAtRest();
		// Started with an empty intent rather than through the options screen, so no service is
		// built.
		NewTrackNavegacionOsm nav = start(NewTrackNavegacionOsm.class, new Intent());
		for (int page = 1; page <= 3; page++) {
			((CustomViewPager) nav.findViewById(R.id.vpnewtrack)).setCurrentItem(page, false);
			idle();
		}
		// flat, heading south-east (135), a quarter turn on in landscape: 225, south-west
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[] {0, 0, 9.8f}).build());
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(new float[] {-20, -20, -40}).build());
		assertEquals("SW", text(nav, R.id.tv2));
		assertTrue(text(nav, R.id.tv_mkrumbodata).matches("(224|225|226)o"));
	}

	@Test
	public void endingAsksFirstNoKeepsRecordingYesStopsAndGoesHome() {
		NewTrackNavegacionOsm nav = newTrack();
		for (int k = 0; k < 5; k++) {
			fix(40.0 + k * 0.001, -3.0, 600, 5);
		}
		// A full back press, key down then key up, asks whether to stop instead of finishing the
		// screen.
		nav.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		nav.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertFalse(nav.isFinishing());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(nav.getString(R.string.stoptrack), shadowOf(ask).getMessage().toString());
		// No keeps recording: no service is stopped, and a later fix still adds a Points row,
		// three in all.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(shadowOf(app).getNextStoppedService());
		fix(40.005, -3.0, 600, 5);
		assertEquals(3, db().rawQuery("SELECT * FROM Points", null).getCount());

		// The menu's bt07addwpt button asks the same question.
		click(nav, R.id.btmenu);
		ShadowDialog.getLatestDialog().findViewById(R.id.bt07addwpt).performClick();
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(nav.getString(R.string.stoptrack), shadowOf(ask).getMessage().toString());
		// Yes stops ServiceLocation and returns to BraronixActivity with CLEAR_TOP.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(ServiceLocation.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		Intent home = shadowOf(nav).getNextStartedActivity();
		assertEquals(BraronixActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// The list shows 00:00:12, and the track holds 6 points and 0.444 km: four 3 s steps and
		// four 0.001° steps of about 111 m each.
		ItemTracks row = (ItemTracks) TrackListTest.rows(TrackListTest.open()).getAdapter().getItem(0);
		assertEquals("Track1", row.getTituloTrack());
		assertEquals("00:00:12", row.getTiempo());
		Cursor t = query("SELECT points, distance FROM Tracks");
		assertEquals(6, t.getInt(0));
		assertEquals("0.444", t.getString(1));
	}

	@Test
	public void continuedTrackResumesItsCountersAndReplaysItsPoints() {
		// timehome takes the current fixTime as the track's start instant.
		long start = fixTime;
		// A stored track of 10 points, 1.5 km and 600 s. Point 4, at 900 m, is its highest, and
		// speeds run from 10 to 19 km/h.
		long id = insert("Tracks", "activity", 5, "title", "Track1", "distance", "1.5", "duration", 600, "points", 10,
				"competition", -1, "timehome", start);
		for (int k = 0; k < 10; k++) {
			insert("Points", "id_track", id, "latitude", 40.0 + k * 0.001, "longitude", -3.0, "altitude", k == 4 ? 900 : 600,
					"speed", 10 + k, "time", "10:00:0" + k);
		}
		// Set so that the home screen's continue-track button is available.
		prefs.edit().putString("prf_personalbutton", "2").commit();
		BraronixActivity home = start(BraronixActivity.class, new Intent());
		click(home, R.id.button_continuatrack);
		NewTrackNavegacionOsm nav = navigation(shadowOf(home).getNextStartedActivity());
		MapView map = (MapView) nav.findViewById(R.id.mapview);
		// The stored points are drawn as a path before any fix arrives.
		assertTrue(map.getOverlays().stream().anyMatch(o -> o instanceof RoutePathOverlayOsm));

		// The next fix lands at start + 700 000 ms.
		fixTime = start + 697000;
		fix(40.010, -3.0, 620, 5);
		android.widget.Chronometer chrono = (android.widget.Chronometer) nav.findViewById(R.id.chronometer);
		// The chronometer resumes from the stored 600 s, not from the track's start.
		assertEquals(600000, SystemClock.elapsedRealtime() - chrono.getBase());
		// Maximum altitude and speed come from the replayed points: 900 m and 19 km/h.
		assertEquals("900", text(nav, R.id.tvmaxalt));
		assertEquals("19.0", text(nav, R.id.tv_maxspeed));
		// The first fix only sets the position. The next, 0.001° on, adds about 0.111 km, taking
		// 1.500 to 1.611.
		assertEquals("1.500", text(nav, R.id.tvdistancia) + text(nav, R.id.tvdistanciadecimal));
		fix(40.011, -3.0, 630, 5);
		assertEquals("1.611", text(nav, R.id.tvdistancia) + text(nav, R.id.tvdistanciadecimal));
		assertEquals("300", text(nav, R.id.tv_gananciaaltitude)); // from the stored start's 600 m

		Cursor t = query("SELECT points, distance, duration FROM Tracks WHERE _id = " + id);
		assertEquals(12, t.getInt(0));
		assertEquals("1.611", t.getString(1));
		// Duration is measured from timehome: the second fix at start + 703 000 ms gives 703 s.
		// Points reach 12, and all of them are stored.
		assertEquals(703, t.getLong(2));
		assertEquals(12, db().rawQuery("SELECT * FROM Points WHERE id_track = " + id, null).getCount());
	}

	@Test
	public void batteryLevelAndChargingShow() {
		// a sticky battery broadcast: 60 %, charging from the mains (AC)
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 60).putExtra("plugged", 1));
		NewTrackNavegacionOsm nav = newTrack();
		// Polls up to 40 times, 50 ms apart, about 2 s of real time, idling the looper each time
		// until the label reads 60%.
		for (int i = 0; i < 40 && !text(nav, R.id.tvbattery).equals("60%"); i++) {
			SystemClock.sleep(50);
			idle();
		}
		assertEquals("60%", text(nav, R.id.tvbattery));
		// At 60 % the battery02 image is shown, and plugged 1 makes the charging icon visible.
		assertEquals(R.drawable.battery02, shadowOf(((ImageView) nav.findViewById(R.id.ivbattery)).getDrawable())
				.getCreatedFromResId());
		assertEquals(View.VISIBLE, nav.findViewById(R.id.ivcharging).getVisibility());
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED))); // read, not registered
	}

	@Test
	public void altitudeGainInFeetIsConvertedOnceAndTheGlideRatioNot() {
		// prf_units "2" selects feet, as the ft label shows.
		prefs.edit().putString("prf_units", "2").commit();
		NewTrackNavegacionOsm nav = newTrack();
		broadcast(40.0, -3.0, 100, 18f, 0f, "10:00:00", 1);
		broadcast(40.001, -3.0, 130, 18f, 0.1f, "10:00:10", 2);
		// A 30 m climb is converted once, to about 98 ft (30 × 3.28 = 98.4).
		assertEquals("98", text(nav, R.id.tv_gananciaaltitude));
		assertEquals("-4.0", text(nav, R.id.tv_fineza)); // 111 m over 30 m, without a unit
		assertEquals("ft", text(nav, R.id.tv_gananciaaltitudeunits));
		broadcast(40.002, -3.0, 130, 18f, 0.2f, "10:00:20", 3);
		// A level fix adds no gain, and the shown value is not converted a second time.
		assertEquals("98", text(nav, R.id.tv_gananciaaltitude));
	}
}
