/*
 * Drives the competition screen end to end under Robolectric. Each test seeds the DBTracks
 * database through TracksSQLite and opens the screen from the main menu's button. It then acts on
 * the screen's views and dialogs, idles the main looper, and checks toasts, views and stored rows.
 * Static helpers open a fresh writable database per call and close it, so rows written by a test
 * are what the activity reads, and rows the activity writes are what the test reads. Shared
 * preferences written before start() decide the units, the lateral buttons and the selected
 * activity.
 */
package com.braronix.trackalia.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.lang.reflect.Field;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompetitionTest {
	/**
	 * Set by start() and destroyed in stop(). It stays null when a test never opens the screen,
	 * which stop() allows for.
	 */
	private ActivityController<CompetitionActivity> controller;
	private CompetitionActivity screen;

	@After
	public void stop() {
		if (controller != null) {
			controller.destroy();
		}
	}

	/** Opens the screen the way the main menu's Competition button does. */
	private CompetitionActivity start() {
		// The real menu activity is set up because its click handler builds the Intent that the
		// screen is then started with.
		BraronixActivity menu = Robolectric.buildActivity(BraronixActivity.class).setup().get();
		// The competitions folder must exist before the screen starts, because the save and load
		// flows write and read files there.
		new File(Utilidades.appDirectory, "competitions").mkdirs();
		// Marked as mounted so that code checking the external storage state goes on to the file
		// operations.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		menu.findViewById(R.id.btcompetition).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		// setup() runs create, start and resume. The idle() after it then runs the work the
		// activity posted to the main looper during those steps.
		controller = Robolectric.buildActivity(CompetitionActivity.class, intent).setup();
		idle();
		return screen = controller.get();
	}

	private static void idle() {
		// Robolectric's paused looper runs posted messages only when told to. Every helper that
		// triggers UI work calls this, so handlers and dialogs have settled before the test
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void setting(String key, String value) {
		// commit() writes synchronously, so the value is visible to an activity built afterwards.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value)
				.commit();
	}

	private static SQLiteDatabase db() {
		// Each call opens a new helper on the same DBTracks file, so the schema is created or
		// upgraded to DATABASE_VERSION before the test touches it.
		return new TracksSQLite(RuntimeEnvironment.getApplication(), "DBTracks", null, TracksSQLite.DATABASE_VERSION)
				.getWritableDatabase();
	}

	private static void sql(String sql) {
		SQLiteDatabase db = db();
		db.execSQL(sql);
		// Every helper closes its handle after one statement, so no test connection stays open
		// between steps.
		db.close();
	}

	private static void insert(String table, ContentValues values) {
		SQLiteDatabase db = db();
		db.insert(table, null, values);
		db.close();
	}

	private static void waypoint(String name, int altitude) {
		ContentValues w = new ContentValues();
		// A fixed id that the turnpoint-from-waypoint test expects to find again in the idwaypoint
		// column.
		w.put("id_waypoint", 7);
		w.put("name", name);
		w.put("type", 1);
		w.put("latitude", 40.5);
		w.put("longitude", -3.5);
		w.put("altitude", altitude);
		w.put("description", "Top");
		insert("Waypoints", w);
	}

	/**
	 * Only name, position, radius and description vary between calls. Activity 0 ties the row to
	 * the activity selected by default. The constant columns are what the save/load round trip and
	 * the feet test compare.
	 */
	private static void turnpoint(String name, double lat, double lng, int radio, String description) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("activity", 0);
		v.put("type", 2);
		v.put("radio", radio);
		v.put("puntuation", 10.5);
		v.put("color", 4);
		v.put("in_out", 1);
		v.put("latitude", lat);
		v.put("longitude", lng);
		v.put("altitude", 900);
		v.put("description", description);
		insert("Turnpoints", v);
	}

	private static String[] row(String sql) {
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery(sql, null);
		// A query with no rows gives an empty array, so indexing [0] on it throws rather than
		// returning null.
		String[] out = new String[c.moveToFirst() ? c.getColumnCount() : 0];
		for (int i = 0; i < out.length; i++) {
			out[i] = c.getString(i);
		}
		c.close();
		db.close();
		return out;
	}

	private static int count(String table) {
		// COUNT(*) always returns exactly one row, so [0] is always present.
		return Integer.parseInt(row("SELECT COUNT(*) FROM " + table)[0]);
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private static void click(View v) {
		v.performClick();
		idle();
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void select(Spinner spinner, int position) {
		spinner.setSelection(position);
		idle();
	}

	private ListView list() {
		return (ListView) view(R.id.lvturnpoints);
	}

	private String listed(int position, int id) {
		ListView list = list();
		// Builds a fresh row view from the adapter instead of reading the ListView's laid-out
		// children.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void taskFormSavesDeletesAndFollowsTheActivity() {
		turnpoint("North", 40.5, -3.5, 400, "a");
		start();
		((EditText) view(R.id.ettaskname)).setText("Cup");
		((EditText) view(R.id.ettaskzone)).setText("Alps");
		// Tapping the date field opens a dialog holding a DatePicker with the id dpResult.
		click(view(R.id.ettaskdate));
		((DatePicker) dialog().findViewById(R.id.dpResult)).updateDate(2024, 6, 21);
		click(dialog().findViewById(R.id.btOk));
		// DatePicker months are zero-based, so month 6 is shown as 7. The field keeps the trailing
		// space that the OK handler writes.
		assertEquals("21-7-2024 ", text(R.id.ettaskdate));
		click(view(R.id.etwindowopen));
		TimePicker time = (TimePicker) dialog().findViewById(R.id.dpResult);
		// With the field still empty, the time dialog starts at hour 12.
		assertEquals(12, (int) time.getCurrentHour());
		time.setCurrentHour(9);
		time.setCurrentMinute(5);
		click(dialog().findViewById(R.id.btOk));
		assertEquals("09:05:00 ", text(R.id.etwindowopen));
		select((Spinner) view(R.id.sptasktype), 3);
		((CheckBox) view(R.id.cbgotonext)).setChecked(true);
		click(view(R.id.btoktask));
		assertEquals(screen.getString(R.string.competitionok), ShadowToast.getTextOfLatestToast());
		// Querying by activity 0 checks that the task was saved under the activity selected at
		// start.
		String[] task = row("SELECT name, zone, date, type, windowopen, gotonext FROM Task WHERE activity = 0");
		// The trailing spaces of the date and the window-open time are stored as shown, and the
		// checked box is stored as 1.
		assertEquals("Cup|Alps|21-7-2024 |3|09:05:00 |1", String.join("|", task));

		Spinner activity = (Spinner) view(R.id.sp_activity);
		// Switching to activity 5 must clear the form and the list, since the seeded task and
		// turnpoint belong to activity 0. It must also store the choice as prf_activity.
		select(activity, 5);
		assertEquals("", text(R.id.ettaskname));
		assertEquals(0, list().getCount());
		assertEquals("5", PreferenceManager.getDefaultSharedPreferences(screen).getString("prf_activity", null));
		// Returning to activity 0 reloads the saved task. The date now comes back without its
		// trailing space.
		select(activity, 0);
		assertEquals("Cup", text(R.id.ettaskname));
		assertEquals(1, list().getCount());
		assertEquals("21-7-2024", text(R.id.ettaskdate));
		assertEquals(3, ((Spinner) view(R.id.sptasktype)).getSelectedItemPosition());
		assertTrue(((CheckBox) view(R.id.cbgotonext)).isChecked());

		// Deleting asks for confirmation first; only after yes() are the form and the checkbox
		// reset.
		click(view(R.id.btdeletetask));
		yes();
		assertEquals("", text(R.id.ettaskname));
		assertFalse(((CheckBox) view(R.id.cbgotonext)).isChecked());
		// The Task row for activity 0 remains with an empty name, so the query still returns a
		// row.
		assertEquals("", row("SELECT name FROM Task WHERE activity = 0")[0]);
	}

	@Test
	public void competitionFileRoundTripsThroughTheFileChooser() throws Exception {
		// Two turnpoints with different radii and descriptions let the round trip show that each
		// column survives.
		turnpoint("North", 40.5, -3.5, 400, "Cloud base");
		turnpoint("South", 40.4, -3.6, 1000, "Lake");
		start();
		((EditText) view(R.id.ettaskname)).setText("Cup");
		click(view(R.id.btsavetask));
		// The save dialog proposes the task name as the file name. The test replaces it, and the
		// file is written with a .gpx extension.
		EditText fileName = (EditText) dialog().findViewById(R.id.etwptname);
		assertEquals("Cup", fileName.getText().toString());
		fileName.setText("cup2024");
		click(dialog().findViewById(R.id.btwptsave));
		File file = new File(Utilidades.appDirectory + "/competitions/cup2024.gpx");
		assertTrue(file.exists());
		// A snapshot of every turnpoint column in id order, compared after the reload to prove the
		// file kept each value.
		String before = String.join("|", row("SELECT name, type, radio, puntuation, color, in_out, latitude, longitude, "
				+ "altitude, description FROM Turnpoints ORDER BY id_turnpoint"));
		// Emptying both tables means any row seen afterwards must have come from the file.
		sql("DELETE FROM Turnpoints");
		sql("DELETE FROM Task");

		click(view(R.id.btloadtask));
		// The load button opens FileChooser rather than reading a file itself. The chosen file
		// comes back through onActivityResult.
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(FileChooser.class.getName(), chooser.getComponent().getClassName());
		// Each class's appDirectory is fixed when it loads; the host gives each test its own folder.
		assertEquals(new File(CompetitionActivity.appDirectory, "competitions"), new File(chooser.getStringExtra("currentDir")));
		// Builds the result FileChooser would return, with the folder and the file name in
		// separate extras.
		Intent picked = new Intent().putExtra("GetPath", file.getParent()).putExtra("GetFileName", file.getName());
		shadowOf(screen).receiveResult(chooser, android.app.Activity.RESULT_OK, picked);
		idle();
		assertEquals(2, count("Turnpoints"));
		assertEquals(before, String.join("|", row("SELECT name, type, radio, puntuation, color, in_out, latitude, "
				+ "longitude, altitude, description FROM Turnpoints ORDER BY id_turnpoint")));
		assertEquals("Cup", row("SELECT name FROM Task WHERE activity = 0")[0]);
		// After a successful load the screen starts itself again through this action, so the next
		// started activity is checked.
		assertEquals("android.intent.action.COMPETITIONACTIVITY", shadowOf(screen).getNextStartedActivity().getAction());

		// A name without .gpx is rejected with a toast before anything is read, so the count stays
		// at 2.
		picked.putExtra("GetFileName", "notes.txt");
		shadowOf(screen).receiveResult(chooser, android.app.Activity.RESULT_OK, picked);
		assertEquals(screen.getString(R.string.onlygpxfiles), ShadowToast.getTextOfLatestToast());
		assertEquals(2, count("Turnpoints"));

		// A file that fails partway (a radius with decimals) leaves the stored task and turnpoints.
		java.nio.file.Files.write(new File(file.getParent(), "bad.gpx").toPath(),
				"<wpt lat=\"40.1\" lon=\"-3.1\">\n<radio>400.5</radio>\n</wpt>\n".getBytes());
		picked.putExtra("GetFileName", "bad.gpx");
		shadowOf(screen).receiveResult(chooser, android.app.Activity.RESULT_OK, picked);
		// The error toast text ends with a space.
		assertEquals("Error loading file ", ShadowToast.getTextOfLatestToast());
		assertEquals(2, count("Turnpoints"));
		assertEquals("Cup", row("SELECT name FROM Task WHERE activity = 0")[0]);
	}

	@Test
	public void sharedTaskWithoutTurnpointsIsAWholeGpxFile() throws Exception {
		start();
		((EditText) view(R.id.ettaskzone)).setText("Alps");
		// Sharing with an empty name first fills in a default built from the prefix and the first
		// activity entry, and then writes the file.
		click(view(R.id.btsharetask));
		assertEquals("Compe " + screen.getResources().getStringArray(R.array.entries_prf_activity)[0], text(R.id.ettaskname));
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The SEND intent is wrapped in a chooser, so it is read back from EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The stream URI is a file URI, so its path is the path of the written file.
		File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("Compe_All_activities.gpx", file.getName());
		// Parsing the whole file with the JDK's DOM parser proves the GPX is well formed even with
		// no turnpoints. Its root element must be gpx.
		assertEquals("gpx", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement()
				.getTagName());
	}

	/**
	 * Runs with Robolectric's native graphics, so Android drawing and bitmap calls do real work.
	 */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test
	public void turnpointsFromWaypointsAndMapCentreAreListed() {
		start();
		// With no waypoints stored, the button only shows the nowaypoints toast.
		click(view(R.id.btnewturnpoint));
		assertEquals(screen.getString(R.string.nowaypoints), ShadowToast.getTextOfLatestToast());

		waypoint("Summit", 1000);
		click(view(R.id.btnewturnpoint));
		Dialog editor = dialog();
		NewTrackTest.assertTextsWhole(editor.getWindow().getDecorView());
		// When built from a waypoint, the editor shows the waypoint section and pre-fills the
		// turnpoint name from it.
		assertEquals(View.VISIBLE, editor.findViewById(R.id.llwaypoint).getVisibility());
		assertEquals("Summit", ((EditText) editor.findViewById(R.id.etturnpointsname)).getText().toString());
		((EditText) editor.findViewById(R.id.etradio)).setText("400");
		click(editor.findViewById(R.id.btadd));
		// Position, altitude and description are copied from waypoint 7. Only the radius comes
		// from the form.
		assertEquals("Summit|7|400|40.5|-3.5|1000|Top", String.join("|",
				row("SELECT name, idwaypoint, radio, latitude, longitude, altitude, description FROM Turnpoints")));

		MapView map = (MapView) view(R.id.mapview);
		// Read before the click, so the stored latitude can be compared with the map's centre.
		IGeoPoint centre = map.getMapCenter();
		click(view(R.id.btnewwaypoint));
		editor = dialog();
		// A turnpoint placed at the map centre hides the waypoint section.
		assertEquals(View.GONE, editor.findViewById(R.id.llwaypoint).getVisibility());
		((EditText) editor.findViewById(R.id.etaltitude)).setText("500");
		click(editor.findViewById(R.id.btadd));
		String[] added = row("SELECT idwaypoint, latitude, longitude, altitude FROM Turnpoints WHERE id_turnpoint = 2");
		// No waypoint backs this row, and that is stored as -1.
		assertEquals("-1", added[0]);
		// getLatitudeE6 is in micro-degrees, so dividing by 1E6 gives degrees. The comparison
		// allows one micro-degree of difference.
		assertEquals(centre.getLatitudeE6() / 1E6, Double.parseDouble(added[1]), 1E-6);
		assertEquals("500", added[3]);

		assertEquals(2, list().getCount());
		// Turnpoints are numbered from 1 in the list.
		assertEquals("1", listed(0, R.id.tvnumber));
		assertEquals(screen.getResources().getStringArray(R.array.select_type_turnpoints)[0], listed(0, R.id.tvtype));
		assertEquals(screen.getString(R.string.turnpointin), listed(0, R.id.tvinout));
		// The first turnpoint's distance is 0.0 kms. The second lies at a different point, so its
		// distance is not 0.0.
		assertEquals(screen.getString(R.string.distance) + ": 0.0 kms", listed(0, R.id.tvdistance));
		assertFalse(listed(1, R.id.tvdistance).endsWith(": 0.0 kms"));

		// Clicking an existing row opens the editor. Saving without changes must keep the name and
		// the waypoint link.
		shadowOf(list()).performItemClick(0);
		idle();
		click(dialog().findViewById(R.id.btsave));
		assertEquals("Summit|7", String.join("|", row("SELECT name, idwaypoint FROM Turnpoints WHERE id_turnpoint = 1")));
	}

	@Test
	public void turnpointsEditMoveAndDeleteInFeet() {
		// Units preference 2 makes the editor show radius and altitude in feet, while the database
		// keeps metres.
		setting("prf_units", "2");
		turnpoint("North", 40.5, -3.5, 400, "a");
		turnpoint("South", 40.4, -3.6, 1000, "b");
		start();
		shadowOf(list()).performItemClick(0);
		idle();
		Dialog editor = dialog();
		assertEquals(screen.getString(R.string.turnpointedition), text(editor, R.id.tv_titleturnpointsedit));
		// 400 m × 3.2808 ≈ 1312 ft and 900 m × 3.2808 ≈ 2953 ft, shown as whole feet.
		assertEquals("1312", text(editor, R.id.etradio));
		assertEquals("2953", text(editor, R.id.etaltitude));
		((EditText) editor.findViewById(R.id.etturnpointsname)).setText("Peak");
		((EditText) editor.findViewById(R.id.etradio)).setText("3281");
		click(editor.findViewById(R.id.btsave));
		// 3281 ft converts back to 1000 m. The altitude was left unedited and still stores 900,
		// and the colour stays 4.
		assertEquals("Peak|1000|900|4", String.join("|",
				row("SELECT name, radio, altitude, color FROM Turnpoints WHERE id_turnpoint = 1")));
		View first = list().getAdapter().getView(0, null, list());
		// The header of the row for a colour-4 turnpoint is painted with exactly this colour.
		assertEquals(0xff00ccff, ((ColorDrawable) first.findViewById(R.id.rltitleturnpoint).getBackground()).getColor());

		shadowOf(list()).performItemClick(1);
		idle();
		// Moving the second turnpoint up swaps the two list positions.
		click(dialog().findViewById(R.id.btup));
		assertEquals("South", listed(0, R.id.tvturnpointname));
		assertEquals("Peak", listed(1, R.id.tvturnpointname));

		shadowOf(list()).performItemClick(0);
		idle();
		// Deleting a single turnpoint also asks for confirmation, and shows a toast once it is
		// done.
		click(dialog().findViewById(R.id.btdelete));
		yes();
		assertTrue(ShadowToast.showedToast(screen.getString(R.string.turnpointdeletedok)));
		assertEquals(1, list().getCount());
		assertEquals("Peak", listed(0, R.id.tvturnpointname));

		// The delete-all button empties the Turnpoints table, not only the list.
		click(view(R.id.btdeleteturnpoints));
		yes();
		assertEquals(0, count("Turnpoints"));
		assertEquals(0, list().getCount());
	}

	/**
	 * Overload that reads a view inside a dialog; text(int) reads from the activity instead.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void feetAreNotAppliedToAWaypointsAltitudeInMetres() {
		// The radius typed in feet is converted, so 1312 ft becomes 400 m. The waypoint's altitude
		// is already in metres and is copied unchanged, so 1000 stays 1000.
		setting("prf_units", "2");
		waypoint("Summit", 1000);
		start();
		click(view(R.id.btnewturnpoint));
		((EditText) dialog().findViewById(R.id.etradio)).setText("1312");
		click(dialog().findViewById(R.id.btadd));
		assertEquals("400|1000", String.join("|", row("SELECT radio, altitude FROM Turnpoints")));
	}

	/** Each turnpoint's overlay is added to the map twice, so distinct overlays are counted. */
	private static int turnpointsDrawn(MapView map) {
		// An identity set counts each overlay object once, whatever its class does with equals.
		java.util.Set<Object> drawn = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>());
		for (Object overlay : map.getOverlays()) {
			if (overlay instanceof MyOverlaysOsmTurnpoints) {
				drawn.add(overlay);
			}
		}
		return drawn.size();
	}

	@Test
	public void mapDrawsTheTurnpointsWithItsButtons() {
		// Lateral buttons are turned on so the zoom and scroll buttons are visible and can be
		// clicked.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("prf_lateralbuttons", true).commit();
		turnpoint("North", 40.5, -3.5, 400, "a");
		turnpoint("South", 40.3, -3.7, 400, "b");
		start();
		MapView map = (MapView) view(R.id.mapview);
		assertEquals(2, turnpointsDrawn(map));
		assertEquals(View.VISIBLE, view(R.id.lllateralbuttons).getVisibility());

		// One step in from the starting zoom gives 15, and tv_zoom shows the same value.
		click(view(R.id.btzoommas));
		assertEquals("15", text(R.id.tv_zoom));
		assertEquals(15, map.getZoomLevel());
		click(view(R.id.btzoommenos));
		click(view(R.id.btzoommenos));
		// Two steps out from 15 leave the map at 13.
		assertEquals(13, map.getZoomLevel());
		int x = map.getScrollX();
		click(view(R.id.btscrollright));
		// The right-scroll button moves the map by 20 pixels.
		assertEquals(x + 20, map.getScrollX());
		click(view(R.id.btzoomall));
		assertEquals(String.valueOf(map.getZoomLevel()), text(R.id.tv_zoom));
		// Zoom-all centres on the midpoint of the two turnpoints: (40.5 + 40.3) / 2 = 40.4 and
		// (-3.5 + -3.7) / 2 = -3.6.
		assertCentre(map, 40.4, -3.6);
	}

	/** Ends the map's scroll animation, as drawing does, and checks where it stopped. */
	private static void assertCentre(MapView map, double lat, double lng) {
		// Advances the looper clock two seconds so the animated scroll has ended before
		// computeScroll applies the final position.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		map.computeScroll();
		// Compared in degrees, to within 0.01.
		assertEquals(lat, map.getMapCenter().getLatitudeE6() / 1E6, 0.01);
		assertEquals(lng, map.getMapCenter().getLongitudeE6() / 1E6, 0.01);
	}

	@Test
	public void zoomAfterCentringStaysOnTheTurnpoints() {
		turnpoint("North", 40.5, -3.5, 400, "a");
		turnpoint("South", 40.3, -3.7, 400, "b");
		start();
		MapView map = (MapView) view(R.id.mapview);
		// Centring on the turnpoints and then zooming in must leave the map on their midpoint.
		click(view(R.id.btzoom));
		click(view(R.id.btzoommas));
		assertCentre(map, 40.4, -3.6);
	}

	@Test
	public void liteUsesThreeTurnpointsAndAsksToUpdate() throws Exception {
		// Four turnpoints at latitudes 40.0 to 40.3, one more than the list will show.
		for (int i = 0; i < 4; i++) {
			turnpoint("T" + i, 40 + i / 10.0, -3.5, 400, "");
		}
		start();
		assertEquals("Braronix Lite", screen.getString(R.string.app_name));
		// Loading more turnpoints than allowed shows the limitturnpoints toast, and only three are
		// listed and drawn.
		assertEquals(screen.getString(R.string.limitturnpoints), ShadowToast.getTextOfLatestToast());
		assertEquals(3, list().getCount());
		assertEquals(3, turnpointsDrawn((MapView) view(R.id.mapview)));

		((ViewPager) view(R.id.viewpager)).setCurrentItem(1);
		idle();
		// Reflection sets the private tick counter, so the test waits for only one tick instead of
		// twelve.
		Field ticks = CompetitionActivity.class.getDeclaredField("timeUpdate");
		ticks.setAccessible(true);
		// The prompt comes after 12 ticks of 5 s on a swiped-to page; the test waits for the last one only.
		ticks.setInt(screen, 11);
		// Polls up to 80 times at 100 ms, about eight seconds in all, for a dialog holding
		// btupdate. It sleeps in real time and idles between sleeps so that work posted to the
		// main looper gets run.
		for (int i = 0; i < 80 && (dialog() == null || dialog().findViewById(R.id.btupdate) == null); i++) {
			Thread.sleep(100);
			idle();
		}
		Dialog update = dialog();
		assertNotNull(update.findViewById(R.id.btupdate));
		// Cancel must dismiss the update prompt.
		click(update.findViewById(R.id.btcancel));
		assertFalse(update.isShowing());
	}
}
