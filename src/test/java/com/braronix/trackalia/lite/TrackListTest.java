/*
 * Drives the track list screen end to end under Robolectric. Helpers insert tracks and points
 * straight into the SQLite tables, open the list through the main menu, and pick entries from each
 * track's menu by index. Tests then check views, toasts, started intents, exported files and table
 * rows. Main-looper work only runs when idle() is called, so every helper that clicks idles
 * afterward. Imports and uploads finish off the main thread, so importFile and await poll for up
 * to five seconds. Upload tests use a TrackServer that is started once per class and shared by all
 * tests, so the tracks it stores build up from test to test.
 */
package com.braronix.trackalia.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import trackserver.TrackServer;

@RunWith(HttpsRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // as LiveTrackingTest, for the upload over https
public class TrackListTest {

	/** Rows of latitude, longitude, altitude, speed (km/h); the points are 10 s apart from 10:00:00. */
	static final double[][] POINTS = {{45.0, 7.0, 1000, 0}, {45.0045, 7.0, 1010, 16.0934},
			{45.009, 7.0, 1030, 32.1868}, {45.0157, 7.0, 1020, 16.0934}};

	/**
	 * Runs every task queued on the main looper; posted work does not run on its own here, so
	 * clicks, spinner changes and dialogs take effect only after this call.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens a new helper on the same DBTracks database on each call, and the caller closes the
	 * returned handle. The helper asks for the current DATABASE_VERSION, so a lower stored version
	 * makes this opening run the upgrade path.
	 */
	static SQLiteDatabase db() {
		return new TracksSQLite(RuntimeEnvironment.getApplication(), "DBTracks", null, TracksSQLite.DATABASE_VERSION)
				.getWritableDatabase();
	}

	/**
	 * Inserts one track with a fixed user, zone, date and a duration of 3725 s, then one Points
	 * row per entry, linked by id_track. A competition of -1 and a trackalia of 0 make the list
	 * hide the competition and upload icons, as the first test checks.
	 */
	static long track(String title, int activity, String origen, int competition, long trackalia, double[][] points) {
		SQLiteDatabase db = db();
		ContentValues t = new ContentValues();
		t.put("title", title);
		t.put("activity", activity);
		t.put("user", "Ana");
		t.put("zone", "Alps");
		t.put("date", "2024-05-01");
		t.put("time", "10:00:00");
		t.put("duration", 3725);
		t.put("origen", origen);
		t.put("competition", competition);
		t.put("trackalia", trackalia);
		long id = db.insert("Tracks", null, t);
		for (int i = 0; i < points.length; i++) {
			ContentValues p = new ContentValues();
			p.put("id_track", id);
			p.put("latitude", points[i][0]);
			p.put("longitude", points[i][1]);
			// Altitude is stored as a whole number, so any fraction in an entry is cut off.
			p.put("altitude", (int) points[i][2]);
			p.put("speed", points[i][3]);
			p.put("bearing", 0);
			p.put("date", "2024-05-01");
			// Point i gets minute i / 6 and second i % 6 * 10, so points are 10 s apart: i = 3
			// gives 10:00:30, and i = 7 gives 10:01:10.
			p.put("time", String.format("10:%02d:%02d", i / 6, i % 6 * 10));
			db.insert("Points", null, p);
		}
		db.close();
		return id;
	}

	/** Latitude, longitude, altitude and time of each point of a track. */
	static List<String> points(long id) {
		SQLiteDatabase db = db();
		// Rows come back in insertion order, so two tracks can be compared point by point; four
		// decimals hide differences smaller than half a ten-thousandth of a degree.
		Cursor c = db.rawQuery("SELECT latitude, longitude, altitude, time FROM Points WHERE id_track = ? ORDER BY _id",
				new String[] {String.valueOf(id)});
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			rows.add(String.format("%.4f %.4f %d %s", c.getDouble(0), c.getDouble(1), c.getInt(2), c.getString(3)));
		}
		db.close();
		return rows;
	}

	static long lastTrack() {
		SQLiteDatabase db = db();
		// Reads the largest track id, which is how tests find the track an import just added; the
		// delete-all test relies on an empty table reading as 0 here.
		Cursor c = db.rawQuery("SELECT max(_id) FROM Tracks", null);
		long id = c.moveToFirst() ? c.getLong(0) : 0;
		db.close();
		return id;
	}

	/** Opens the track list as the main menu's button does, showing all activities. */
	static TrackList open() {
		// Builds the main menu and clicks its track list button, then starts TrackList from the
		// intent that click produced, so the list gets the same extras it gets in the app.
		BraronixActivity menu = Robolectric.buildActivity(BraronixActivity.class).setup().get();
		menu.findViewById(R.id.bttracklist).performClick();
		TrackList list = Robolectric.buildActivity(TrackList.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		((Spinner) list.findViewById(R.id.sp_activity)).setSelection(0);
		// Position 0 of the activity spinner shows all activities; idling lets its listener reload
		// the list before any rows are read.
		idle();
		return list;
	}

	/**
	 * Idles before returning so the adapter's rows are laid out and getChildAt finds them.
	 */
	static ListView rows(TrackList list) {
		ListView lv = (ListView) list.findViewById(R.id.lvtrackslist);
		idle();
		return lv;
	}

	/** Clicks a row of the list and returns the track's menu. */
	static AlertDialog menu(TrackList list, int row) {
		ListView lv = rows(list);
		// Passes the child view, its position and its adapter id as a real tap would; the list
		// answers with an AlertDialog of track actions.
		lv.performItemClick(lv.getChildAt(row), row, lv.getAdapter().getItemId(row));
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Picks an entry of the row's menu by index: on the full menu, 3 edits, 7, 8 and 9 export GPX,
	 * KML and IGC, and 10 deletes.
	 */
	static void choose(TrackList list, int row, int action) {
		shadowOf(menu(list, row)).clickOnItem(action);
		idle();
	}

	/**
	 * Presses the positive button of the newest alert dialog, such as a delete confirmation.
	 */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Picks a file in the file chooser and waits for the import to reopen the list. */
	static Intent importFile(TrackList list, File file) throws InterruptedException {
		// The load button must launch FileChooser on the app's tracks folder; the chosen file
		// comes back as a path and a name in the result.
		list.findViewById(R.id.btloadtrack).performClick();
		Intent chooser = shadowOf(list).getNextStartedActivity();
		assertEquals(FileChooser.class.getName(), chooser.getComponent().getClassName());
		assertEquals(TrackList.appDirectory + "tracks/", chooser.getStringExtra("currentDir"));
		shadowOf(list).receiveResult(chooser, Activity.RESULT_OK, new Intent()
				.putExtra("GetPath", file.getParent()).putExtra("GetFileName", file.getName()));
		// The import runs off the main thread and ends by starting the list again. Polling 250
		// times at 20 ms allows up to 5 s; if nothing starts in that time, the method returns
		// null.
		for (int i = 0; i < 250 && shadowOf(list).peekNextStartedActivity() == null; i++) {
			Thread.sleep(20);
			idle();
		}
		return shadowOf(list).getNextStartedActivity();
	}

	/**
	 * Exports are written into the tracks folder and named after the track's title, e.g.
	 * Ridge.kml.
	 */
	static File exported(String name) {
		return new File(Utilidades.appDirectory + "tracks/" + name);
	}

	/**
	 * With no tracks, the empty notice shows and there are no rows. After two inserts, the list
	 * shows the later insert first, and activity 5 in the spinner leaves only the matching track.
	 */
	@Test
	public void listsTracksNewestFirstFilteredByActivity() {
		TrackList list = open();
		assertEquals(View.VISIBLE, list.findViewById(R.id.tvnotracks).getVisibility());
		assertEquals(0, rows(list).getCount());

		track("Morning ride", 5, "GPS", -1, 0, POINTS);
		track("Task one", 1, "igc-SD", 1, 4711, POINTS);
		// An app update that raises the database version keeps the stored tracks.
		SQLiteDatabase db = db();
		// On the next open, the helper finds a stored version one below DATABASE_VERSION and runs
		// its upgrade before the list reads the tracks.
		db.setVersion(TracksSQLite.DATABASE_VERSION - 1);
		db.close();
		list = open();
		assertEquals(View.GONE, list.findViewById(R.id.tvnotracks).getVisibility());
		ListView lv = rows(list);
		assertEquals(2, lv.getCount());
		View newest = lv.getChildAt(0);
		assertEquals("Task one", text(newest, R.id.tv_title_track));
		// The second track inserted shows 2 in its number field.
		assertEquals("2", text(newest, R.id.tvnumbertrack));
		assertEquals(list.getResources().getStringArray(R.array.entries_prf_activity)[1], text(newest, R.id.tv_name_activity));
		assertEquals("Ana", text(newest, R.id.tv_usertrack));
		assertEquals("Alps", text(newest, R.id.tv_zonetrack));
		assertEquals("2024-05-01", text(newest, R.id.tv_date_track));
		// 3725 s is 1 h 2 min 5 s, hence 01:02:05.
		assertEquals("01:02:05", text(newest, R.id.tv_time_track));
		assertEquals("igc-SD", text(newest, R.id.tv_sdimported));
		// Activity 1 selects the ico_1 drawable; the check uses the resource the drawable was
		// created from.
		assertEquals(R.drawable.ico_1, shadowOf(((android.widget.ImageView) newest.findViewById(R.id.iv_ico_activity))
				.getDrawable()).getCreatedFromResId());
		// Competition 1 and a nonzero trackalia show both icons, while the older track, with -1
		// and 0, hides them.
		assertEquals(View.VISIBLE, newest.findViewById(R.id.ivcompetition).getVisibility());
		assertEquals(View.VISIBLE, newest.findViewById(R.id.ivtrackalia).getVisibility());
		View older = lv.getChildAt(1);
		assertEquals("Morning ride", text(older, R.id.tv_title_track));
		assertEquals(View.GONE, older.findViewById(R.id.ivcompetition).getVisibility());
		assertEquals(View.GONE, older.findViewById(R.id.ivtrackalia).getVisibility());

		((Spinner) list.findViewById(R.id.sp_activity)).setSelection(5);
		lv = rows(list);
		assertEquals(1, lv.getCount());
		assertEquals("Morning ride", text(lv.getChildAt(0), R.id.tv_title_track));
	}

	/**
	 * Writes a four-point GPX whose points are 0.0009° of latitude apart. The time expression (10i
	 * + 40) % 60 gives 40 and 50 s, then 0 and 10 s on the next day. The points therefore stay 10
	 * s apart, and the total duration is 30 s rather than negative.
	 */
	@Test
	public void importsGpxWithTheSpeedOfEachLeg() throws Exception {
		File gpx = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ride.gpx");
		StringBuilder s = new StringBuilder("<gpx>\n<trk>\n<name>Coast</name>\n<trkseg>\n");
		for (int i = 0; i < 4; i++) {
			// 0.0009° of latitude is about 100 m: 36 km/h over 10 s; the third point is past midnight.
			s.append("<trkpt lat=\"" + (43.0 + 0.0009 * i) + "\" lon=\"5.0\">\n<ele>" + (20 + i) + ".6</ele>\n<time>"
					+ (i < 2 ? "2024-06-02T23:59:" : "2024-06-03T00:00:") + String.format("%02d", (10 * i + 40) % 60)
					+ ".000Z</time>\n</trkpt>\n");
		}
		try (FileWriter w = new FileWriter(gpx)) {
			w.write(s.append("</trkseg>\n</trk>\n</gpx>\n").toString());
		}
		TrackList list = open();
		Intent reopen = importFile(list, gpx);
		assertEquals("android.intent.action.TRACKLIST", reopen.getAction());

		SQLiteDatabase db = db();
		Cursor t = db.rawQuery("SELECT title, origen, zone, date, time, competition, points, duration, distance FROM Tracks", null);
		assertTrue(t.moveToFirst());
		// The title comes from the file name without its extension, the zone from the GPX name
		// element, and the date and time from the first point; there are 4 points over 30 s.
		assertEquals("ride gpx-SD Coast 2024-06-02 23:59:40 -1 4 30", t.getString(0) + " " + t.getString(1) + " "
				+ t.getString(2) + " " + t.getString(3) + " " + t.getString(4) + " " + t.getInt(5) + " " + t.getInt(6)
				+ " " + t.getLong(7));
		// Three legs of about 100 m give about 0.3 km.
		assertEquals(0.3, t.getDouble(8), 0.002);
		Cursor p = db.rawQuery("SELECT altitude, speed FROM Points ORDER BY _id", null);
		assertEquals(4, p.getCount());
		p.moveToPosition(2);
		// The third point's elevation of 22.6 is stored as 22, so the fraction is dropped rather
		// than rounded.
		assertEquals(22, p.getInt(0));
		// This is the leg ending at the third point: about 100 m in 10 s is 10 m/s, or 36 km/h,
		// even though the date changes within it.
		assertEquals(36.0, p.getDouble(1), 0.5);
		db.close();

		// Importing a file of any other type is refused with a toast, and no import starts.
		File notes = new File(gpx.getParent(), "notes.txt");
		notes.createNewFile();
		list.findViewById(R.id.btloadtrack).performClick();
		Intent chooser = shadowOf(list).getNextStartedActivity();
		shadowOf(list).receiveResult(chooser, Activity.RESULT_OK, new Intent()
				.putExtra("GetPath", notes.getParent()).putExtra("GetFileName", notes.getName()));
		assertEquals(list.getString(R.string.onlyimportfiles), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Cancelling a delete keeps both tracks, and confirming removes only the chosen track and its
	 * points. The delete-all button then empties both tables and restarts the list.
	 */
	@Test
	public void deletesOneTrackThenAll() {
		long first = track("First", 5, "GPS", -1, 0, POINTS);
		track("Second", 5, "GPS", -1, 0, POINTS);
		TrackList list = open();
		// Rows are newest first, so row 1 is First; entry 10 of the menu deletes it.
		choose(list, 1, 10);
		// The negative button closes the confirmation and nothing is removed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(2, rows(list).getCount());
		choose(list, 1, 10);
		confirm();
		assertEquals(list.getString(R.string.trackdeleteddok), ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows(list).getCount());
		assertEquals("Second", text(rows(list).getChildAt(0), R.id.tv_title_track));
		assertTrue(points(first).isEmpty());

		list.findViewById(R.id.btdeletetracks).performClick();
		confirm();
		assertEquals(list.getString(R.string.tracksdeleteddok), ShadowToast.getTextOfLatestToast());
		assertEquals("android.intent.action.TRACKLIST", shadowOf(list).getNextStartedActivity().getAction());
		// max(_id) of an empty Tracks table reads as 0.
		assertEquals(0, lastTrack());
		Cursor c = db().rawQuery("SELECT * FROM Points", null);
		assertEquals(0, c.getCount());
	}

	/**
	 * Adds an equipment row for one activity; the edit and upload dialogs list only equipment of
	 * the selected activity.
	 */
	static long equipment(String name, int activity) {
		ContentValues e = new ContentValues();
		e.put("name", name);
		e.put("activity", activity);
		return db().insert("Equipments", null, e);
	}

	/**
	 * Edits a track of activity 5 with competition 5. The dialog preselects that activity's
	 * equipment and checks the competition box. Switching the type to 3 swaps the equipment, and
	 * saving stores the new fields, the kite's id and competition 3.
	 */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test
	public void editsATrackKeepingItsCompetition() {
		equipment("Road bike", 5);
		long kite = equipment("Blue kite", 3);
		long id = track("Old title", 5, "GPS", 5, 0, POINTS);
		TrackList list = open();
		// Entry 3 of the menu opens the edit dialog.
		choose(list, 0, 3);
		Dialog edit = ShadowDialog.getLatestDialog();
		idle();
		NewTrackTest.assertTextsWhole(edit.getWindow().getDecorView());
		assertEquals("Old title", text(edit.getWindow().getDecorView(), R.id.ettitle));
		Spinner equipments = (Spinner) edit.findViewById(R.id.sp_equipment);
		assertEquals("Road bike", ((ItemEquipments) equipments.getSelectedItem()).getName());
		// A competition of the track's own activity (not only activity 1) is shown as checked.
		assertTrue(((CheckBox) edit.findViewById(R.id.cbcompetition)).isChecked());

		((EditText) edit.findViewById(R.id.ettitle)).setText("Crossing");
		((EditText) edit.findViewById(R.id.ettrackuser)).setText("Bea");
		((EditText) edit.findViewById(R.id.ettrackzone)).setText("Dolomites");
		((EditText) edit.findViewById(R.id.ettrackcomments)).setText("sunny");
		((Spinner) edit.findViewById(R.id.sptracktype)).setSelection(3);
		idle();
		equipments = (Spinner) edit.findViewById(R.id.sp_equipment);
		// After the type change, only activity 3's equipment is listed, so its single item is the
		// one selected.
		assertEquals("Blue kite", ((ItemEquipments) equipments.getSelectedItem()).getName());
		edit.findViewById(R.id.bttracksave).performClick();
		idle();
		assertFalse(edit.isShowing());
		// Saving closes the dialog and restarts the list.
		assertEquals("android.intent.action.TRACKLIST", shadowOf(list).getNextStartedActivity().getAction());
		Cursor c = db().rawQuery("SELECT title, user, zone, comments, activity, equipacion, competition FROM Tracks WHERE _id = ?",
				new String[] {String.valueOf(id)});
		assertTrue(c.moveToFirst());
		// The competition follows the new activity, 3, because the box stayed checked.
		assertEquals("Crossing Bea Dolomites sunny 3 " + kite + " 3", c.getString(0) + " " + c.getString(1) + " "
				+ c.getString(2) + " " + c.getString(3) + " " + c.getInt(4) + " " + c.getLong(5) + " " + c.getInt(6));
	}

	/**
	 * Entry 8 writes a KML file. Entry 6 writes a GPX file and offers it through a chooser that
	 * wraps ACTION_SEND, with the file's URI as the stream.
	 */
	@Test
	public void exportsKmlAndSharesTheGpx() throws Exception {
		track("Ridge", 6, "GPS", -1, 0, POINTS);
		TrackList list = open();
		choose(list, 0, 8);
		String kml = new String(Files.readAllBytes(exported("Ridge.kml").toPath()));
		// KML lists each coordinate as longitude, latitude, altitude, so the last point appears as
		// 7.0,45.0157,1020.
		assertTrue(kml.contains("7.0,45.0157,1020"));
		assertEquals("KML file OK", ShadowToast.getTextOfLatestToast());

		choose(list, 0, 6);
		Intent chooser = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(exported("Ridge.gpx")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// 1030 is the third point's altitude.
		assertTrue(new String(Files.readAllBytes(exported("Ridge.gpx").toPath())).contains("<ele>1030</ele>"));
	}

	/**
	 * Exports a GPX file with entry 7 and imports it back. The new track must have a higher id and
	 * exactly the same point strings, times included.
	 */
	@Test
	public void gpxExportImportsBackWithTheSamePoints() throws Exception {
		long id = track("Valley", 5, "GPS", -1, 0, POINTS);
		TrackList list = open();
		choose(list, 0, 7);
		assertEquals("GPX file OK", ShadowToast.getTextOfLatestToast());
		importFile(list, exported("Valley.gpx"));
		long back = lastTrack();
		assertTrue(back > id);
		assertEquals(points(id), points(back));
	}

	/**
	 * Exports with entry 9 and imports the IGC file back. The imported track keeps the start time,
	 * a 20 s duration for three points 10 s apart, and a distance of about 1.204 km.
	 */
	@Test
	public void igcExportImportsBackWithTheSamePoints() throws Exception {
		// A latitude below 10° needs its degrees padded to two digits in the B records.
		double[][] south = {{-5.5, -7.25, 300, 0}, {-5.5045, -7.25, 310, 0}, {-5.509, -7.2545, 320, 0}};
		long id = track("Lagoon", 6, "GPS", -1, 0, south);
		TrackList list = open();
		choose(list, 0, 9);
		String igc = new String(Files.readAllBytes(exported("Lagoon.igc").toPath()));
		// The message argument prints the whole file if the record is not found.
		assertTrue(igc, igc.contains("B1000000530000S00715000WA0000000300"));
		importFile(list, exported("Lagoon.igc"));
		SQLiteDatabase db = db();
		Cursor t = db.rawQuery("SELECT time, duration, points, distance FROM Tracks WHERE _id = " + lastTrack(), null);
		assertTrue(t.moveToFirst());
		assertEquals("10:00:00 20 3", t.getString(0) + " " + t.getLong(1) + " " + t.getInt(2));
		assertEquals(1.204, t.getDouble(3), 0.001);
		db.close();
		List<String> expected = points(id), imported = points(lastTrack());
		assertEquals(expected.size(), imported.size());
		// Coordinates only have to agree within 2e-5° because the IGC round trip rounds them;
		// altitude and time must match exactly.
		for (int i = 0; i < expected.size(); i++) {
			String[] a = expected.get(i).split(" "), b = imported.get(i).split(" ");
			assertEquals(Double.parseDouble(a[0]), Double.parseDouble(b[0]), 2e-5);
			assertEquals(Double.parseDouble(a[1]), Double.parseDouble(b[1]), 2e-5);
			assertEquals(a[2] + a[3], b[2] + b[3]);
		}
	}

	/**
	 * Row 0 is Simulated, the later insert. A track whose origen is SIM gets a five-entry menu
	 * that ends with delete, while a recorded track gets eleven entries. Entry 2 of the short menu
	 * starts navigation in simulator mode with the track's competition and activity, and the list
	 * closes itself.
	 */
	@Test
	public void simulatorTracksGetTheShortMenu() {
		track("Recorded", 5, "GPS", -1, 0, POINTS);
		track("Simulated", 3, "SIM", 3, 0, POINTS);
		TrackList list = open();
		AlertDialog sim = menu(list, 0);
		assertEquals(5, sim.getListView().getAdapter().getCount());
		assertEquals(list.getString(R.string.Delete_Track), sim.getListView().getAdapter().getItem(4));
		sim.dismiss();
		assertEquals(11, menu(list, 1).getListView().getAdapter().getCount());

		choose(list, 0, 2);
		Intent go = shadowOf(list).getNextStartedActivity();
		assertEquals("android.intent.action.NEWTRACKNAVEGACIONOSM", go.getAction());
		assertEquals(1, go.getIntExtra("simulator", 0));
		assertEquals(3, go.getIntExtra("competition", -1));
		assertEquals(3, go.getIntExtra("actividad", -1));
		assertTrue(list.isFinishing());
	}

	/**
	 * Shared by every test in the class; a test that stops it must start it again before it ends.
	 */
	static TrackServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TrackServer.start(Paths.get("stubs/server"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Polls done every 20 ms for up to 5 s, idling the main looper each time so posted results
	 * land. It then fails the test if done is still false.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Stores the Trackalia login as the settings' login dialog does and opens the newest track's upload dialog. */
	static Dialog uploadDialog(String user, String password) {
		// commit writes at once, so the dialog opened next already reads the new login.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("prf_user_trackalia", user).putString("prf_pw_trackalia", password).commit();
		// A fresh list is opened each time; on a track whose trackalia is 0, entry 4 opens the
		// upload dialog.
		choose(open(), 0, 4);
		Dialog upload = ShadowDialog.getLatestDialog();
		idle();
		return upload;
	}

	static void upload(Dialog upload) throws InterruptedException {
		// The cancel row becoming visible marks the request as finished, whatever its outcome.
		upload.findViewById(R.id.btupload).performClick();
		await(() -> upload.findViewById(R.id.ll_cancel).getVisibility() == View.VISIBLE);
	}

	/**
	 * Uploads a track with a changed zone and equipment, then adds it to a server competition. The
	 * list then shows it as uploaded, with page and share entries.
	 */
	@Test
	public void uploadsATrackAddsItToACompetitionAndSharesIt() throws Exception {
		long road = equipment("Road bike", 5);
		long gravel = equipment("Gravel bike", 5);
		long id = track("Pass", 5, "GPS", -1, 0, POINTS);
		ContentValues v = new ContentValues();
		v.put("equipacion", gravel);
		v.put("comments", "windy");
		// The stored equipment and comment let the test check how the dialog is prefilled.
		db().update("Tracks", v, "_id = " + id, null);
		Dialog upload = uploadDialog("pilot", "secret");
		View w = upload.getWindow().getDecorView();
		assertEquals("Pass pilot Alps windy", text(w, R.id.tvtracktitle) + " " + text(w, R.id.tvtrackuserfromtrackalia)
				+ " " + text(w, R.id.ettrackzone) + " " + text(w, R.id.ettrackcomments));
		// Spinner position 5 matches the track's activity.
		assertEquals(5, ((Spinner) w.findViewById(R.id.sptracktype)).getSelectedItemPosition());
		Spinner equipments = (Spinner) w.findViewById(R.id.sp_equipment);
		assertEquals("Gravel bike", ((ItemEquipments) equipments.getSelectedItem()).getName());
		// Position 0 is the first equipment inserted, Road bike, so the upload must send the
		// user's choice rather than the stored one.
		equipments.setSelection(0);
		((EditText) w.findViewById(R.id.ettrackzone)).setText("Peña Roja");
		idle();
		upload(upload);

		assertEquals(string(R.string.uploadok) + " " + string(R.string.uploadok2), text(w, R.id.tv_alert) + " "
				+ text(w, R.id.tv_alert2));
		// After the upload, the track's trackalia column holds the id the server assigned, which
		// is the key into server.tracks. The edited zone and equipment are saved too.
		Cursor c = db().rawQuery("SELECT trackalia, zone, equipacion FROM Tracks WHERE _id = " + id, null);
		assertTrue(c.moveToFirst());
		TrackServer.Track sent = server.tracks.get(c.getInt(0));
		assertEquals("Peña Roja " + road, c.getString(1) + " " + c.getLong(2));
		// The chosen equipment's name is sent, not the last one listed.
		assertEquals("pilot Peña Roja Road bike 5 4 Braronix Lite", sent.user + " " + sent.fields.get("zone") + " "
				+ sent.fields.get("equipment") + " " + sent.fields.get("activity") + " " + sent.points.size() + " "
				+ sent.fields.get("appname"));
		assertEquals("http://www.routeshare.example/sharetrack.php?numerovuelo=" + sent.id,
				shadowOf((WebView) w.findViewById(R.id.wvshare)).getLastLoadedUrl());
		// server.schemes records the scheme each path was reached by.
		assertEquals("https", server.schemes.get("/sendtrackator.php")); // with the login

		Spinner competitions = (Spinner) w.findViewById(R.id.sp_mycompe);
		// The server offers two competitions; picking the second and pressing send adds the track
		// to it.
		assertEquals(2, competitions.getCount());
		competitions.setSelection(1);
		idle();
		// The newest alert is saved before sending, so the wait can tell when a new one, the
		// result, appears.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		w.findViewById(R.id.btsendmycompe).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != menu);
		assertEquals(string(R.string.addCompeOk) + " Coastal League",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(Arrays.asList(12), sent.competitions);

		TrackList list = open();
		// An uploaded track shows the icon. Entry 4 now opens the track's page in a browser, and
		// entry 5 opens the share dialog instead of an upload.
		assertEquals(View.VISIBLE, rows(list).getChildAt(0).findViewById(R.id.ivtrackalia).getVisibility());
		choose(list, 0, 4);
		Intent page = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://www.routeshare.example/lanza.php?lanzadera=visor/visor.php&numerovuelo=" + sent.id
				+ "#visoruser", page.getDataString());
		choose(list, 0, 5);
		assertEquals("http://www.routeshare.example/sharetrack.php?numerovuelo=" + sent.id,
				shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.wvshare)).getLastLoadedUrl());
	}

	/**
	 * A wrong password shows the login error, stores nothing on the server, and leaves the track
	 * marked unsent. With the server stopped, the upload reports no connection.
	 */
	@Test
	public void wrongPasswordShowsTheLoginErrorAndLeavesTheTrackUnsent() throws Exception {
		track("Pass", 5, "GPS", -1, 0, POINTS);
		Dialog upload = uploadDialog("pilot", "wrong");
		// Tracks from earlier tests stay on the shared server, so the count is taken before the
		// upload rather than assumed to be zero.
		int stored = server.tracks.size();
		upload(upload);
		View w = upload.getWindow().getDecorView();
		assertEquals(string(R.string.error_logintrackalia) + " " + string(R.string.error_logintrackalia2),
				text(w, R.id.tv_alert) + " " + text(w, R.id.tv_alert2));
		assertEquals(stored, server.tracks.size());

		TrackList list = open();
		assertEquals(View.GONE, rows(list).getChildAt(0).findViewById(R.id.ivtrackalia).getVisibility());
		// On an unsent track, entry 5 only shows a toast asking for an upload first.
		choose(list, 0, 5);
		assertEquals(string(R.string.uploadtracktotrackalia), ShadowToast.getTextOfLatestToast());

		// With no answer from the server, the upload shows the error, not the last answer.
		server.stop();
		// The finally block restarts the server even if the wait fails, so later tests still have
		// one.
		try {
			Dialog again = uploadDialog("pilot", "secret");
			again.findViewById(R.id.btupload).performClick();
			await(() -> text(again.getWindow().getDecorView(), R.id.tv_alert).equals(string(R.string.internetnook)));
		} finally {
			startServer();
		}
	}

	/**
	 * An empty login disables upload and shows the no-user notice; a login with no active network
	 * disables it with the connection notice. The track's zone is filled both times, so a filled
	 * zone alone does not enable the button.
	 */
	@Test
	public void uploadStaysOffWithoutLoginOrNetworkThoughTheZoneIsFilled() {
		track("Pass", 5, "GPS", -1, 0, POINTS);
		Dialog upload = uploadDialog("", "");
		assertFalse(upload.findViewById(R.id.btupload).isEnabled());
		assertEquals(string(R.string.nousername), text(upload.getWindow().getDecorView(), R.id.tv_alert2));
		upload.dismiss();

		// Clearing the active network info makes the app see no connection.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		upload = uploadDialog("pilot", "secret");
		assertFalse(upload.findViewById(R.id.btupload).isEnabled());
		assertEquals(string(R.string.internetnook), text(upload.getWindow().getDecorView(), R.id.tv_alert));
	}
}
