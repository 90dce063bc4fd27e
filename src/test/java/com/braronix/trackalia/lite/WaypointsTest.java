/*
 * Robolectric tests for the waypoint screen, backed by the Waypoints table of the DBTracks
 * database. Each test gets its own external storage, so folders() points every class's static app
 * folder at it before anything runs. Rows are seeded with add() through UtilsWaypoints and read
 * back as pipe-joined strings by rows() and field(). The tests drive the screen's buttons and
 * dialogs, which cover creating, editing, deleting, photos from the camera or the gallery, GPX
 * save and load, and the ad area. click() and yes() idle the main looper after each action, so
 * posted work and activity restarts are done before the table is checked.
 */
package com.braronix.trackalia.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.ads.AdView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
public class WaypointsTest {

	private static String dir;

	@Before
	public void folders() {
		// The classes keep the folder they saw when loaded; each test has its own storage.
		dir = Environment.getExternalStorageDirectory() + "/Braronix/";
		// The three classes keep separate static copies of the folder, so all three must be set.
		Utilidades.appDirectory = Waypoints.appDirectory = UtilsWaypoints.appDirectory = dir;
		new File(dir, "waypoints").mkdirs();
		new File(dir, "images").mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static void pref(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(key, value).commit();
	}

	private static void add(String name, int type, long photo) {
		// Every seeded waypoint has the same position, altitude (300), date and time; only name,
		// type and photo vary. Description and comments are derived from the name, giving "desc a"
		// and "cmt a" for name "a".
		UtilsWaypoints.addwaypoint(name, "desc " + name, type, 41.5, 2.25, 300, "2013-07-08", "22:22:08", photo,
				"cmt " + name, RuntimeEnvironment.getApplication());
	}

	private static Waypoints start() {
		// The explicit action is the one the screen uses to restart itself, which later tests
		// assert on.
		return Robolectric.buildActivity(Waypoints.class, new Intent("android.intent.action.WAYPOINTS")).setup()
				.get();
	}

	private static void click(View view) {
		view.performClick();
		// Idling after the click runs work the click posted, such as dialog setup or an activity
		// restart.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Dialog clickRow(Waypoints activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.lvwaypoints);
		// A fresh row view is built for the click, so the list needs no layout pass first.
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
		return ShadowDialog.getLatestDialog();
	}

	private static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private static void yes() {
		// Clicks the positive button of the latest alert, then idles so the confirmed action is
		// finished.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** name|description|type|latitude|longitude|altitude|comments|photo|date time, one per waypoint. */
	private static List<String> rows() {
		// A new helper on the same database file shows what the screen committed, independent of
		// its own connection.
		Cursor c = new TracksSQLite(RuntimeEnvironment.getApplication(), "DBTracks", null,
				TracksSQLite.DATABASE_VERSION).getReadableDatabase().rawQuery("SELECT name, description, type, "
				+ "latitude, longitude, altitude, comments, photo, date, time FROM Waypoints ORDER BY id_waypoint", null);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			// Nine fields per row, with date and time joined by a space. A waypoint with no date
			// or time yields " " as the last field, so it is never empty.
			rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2) + "|" + c.getDouble(3) + "|"
					+ c.getDouble(4) + "|" + c.getInt(5) + "|" + c.getString(6) + "|" + c.getLong(7) + "|"
					+ c.getString(8) + " " + c.getString(9));
		}
		c.close();
		return rows;
	}

	/** One value of a row of rows(): 0 name, 2 type, 7 photo. */
	private static String field(int row, int index) {
		// split() takes a regex, so the pipe is escaped. Trailing empty fields would be dropped,
		// but the last field always holds at least the space.
		return rows().get(row).split("\\|")[index];
	}

	private static int width(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is decoded, so large test images cost no memory. outWidth is -1 when the
		// file can't be decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return options.outWidth;
	}

	@Test
	public void listsTheWaypointsOrTheEmptyText() throws Exception {
		Waypoints activity = start();
		// With no rows the empty text shows and the save and delete-all buttons are disabled.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvnowaypoints).getVisibility());
		assertFalse(activity.findViewById(R.id.btsavewaypoints).isEnabled());
		assertFalse(activity.findViewById(R.id.btdeleteall).isEnabled());

		add("Fountain", 3, 0);
		add("Lighthouse of the cape", 1, 77);
		// The 200×100 picture is stored under the name photo 77 refers to.
		Gallery.jpeg(dir + "images/photo77.jpg", 200, 100);
		activity = start();
		assertEquals(View.GONE, activity.findViewById(R.id.tvnowaypoints).getVisibility());
		assertTrue(activity.findViewById(R.id.btsavewaypoints).isEnabled());
		assertTrue(activity.findViewById(R.id.btdeleteall).isEnabled());
		ListView list = (ListView) activity.findViewById(R.id.lvwaypoints);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Fountain", ((TextView) row.findViewById(R.id.tv_name_wpt)).getText().toString());
		// tv_fecha_wpt shows the description.
		assertEquals("desc Fountain", ((TextView) row.findViewById(R.id.tv_fecha_wpt)).getText().toString());
		assertEquals("cmt Fountain", ((TextView) row.findViewById(R.id.tv_comment_wpt)).getText().toString());
		assertEquals(R.drawable.wpt_3, shadowOf(((ImageView) row.findViewById(R.id.iv_ico_waypoint)).getDrawable())
				.getCreatedFromResId());
		// Photo 0 means no photo, so the photo area is hidden.
		assertEquals(View.GONE, row.findViewById(R.id.rl_photo_wpt).getVisibility());
		row = list.getAdapter().getView(1, null, list);
		// Long names are cut to 15 characters plus "...".
		assertEquals("Lighthouse of t...", ((TextView) row.findViewById(R.id.tv_name_wpt)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.rl_photo_wpt).getVisibility());
		assertNotNull(((ImageView) row.findViewById(R.id.iv_photo_wpt)).getDrawable());
	}

	@Test
	public void newWaypointAddsARowWithAltitudeInFeet() {
		// Units preference "2" makes the dialog read altitude in feet.
		pref("prf_units", "2");
		Waypoints activity = start();
		click(activity.findViewById(R.id.btnewwaypoint));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.newwaypoints),
				((TextView) dialog.findViewById(R.id.tv_title_dialogwaypoints)).getText().toString());
		assertEquals("(ft)", ((TextView) dialog.findViewById(R.id.tvwptaltitudeunits)).getText().toString());
		assertEquals("wpt" + UtilsWaypoints.time, ((EditText) dialog.findViewById(R.id.etwptname)).getText().toString());
		type(dialog, R.id.etwptname, "Refuge");
		type(dialog, R.id.etwptdescription, "hut");
		((Spinner) dialog.findViewById(R.id.spwpttype)).setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		type(dialog, R.id.etwptlatitude, "42.5");
		type(dialog, R.id.etwptlongitude, "1.5");
		type(dialog, R.id.etwptaltitude, "1000");
		type(dialog, R.id.etwptcomments, "open");
		click(dialog.findViewById(R.id.btaddwpt));
		// 1000 ft × 0.3048 = 304.8 m, stored as 305. Photo 0 means no picture; date and time are
		// the UtilsWaypoints values the dialog used.
		assertEquals("Refuge|hut|4|42.5|1.5|305|open|0|" + UtilsWaypoints.date + " " + UtilsWaypoints.time,
				rows().get(0));
		// After adding, the screen restarts itself to show the new list.
		assertEquals("android.intent.action.WAYPOINTS", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void emptiedNameAndAltitudeAreStoredAsWptAndTimeAnd0() {
		Waypoints activity = start();
		click(activity.findViewById(R.id.btnewwaypoint));
		Dialog dialog = ShadowDialog.getLatestDialog();
		type(dialog, R.id.etwptname, "");
		type(dialog, R.id.etwptaltitude, "");
		click(dialog.findViewById(R.id.btaddwpt));
		assertEquals("wpt" + UtilsWaypoints.time, field(0, 0));
		// An empty altitude is stored as 0.
		assertEquals("0", field(0, 5));
	}

	@Test
	public void editSavesAndDeleteRenumbers() {
		add("a", 0, 0);
		add("b", 0, 0);
		add("c", 0, 0);
		Waypoints activity = start();
		Dialog dialog = clickRow(activity, 0);
		assertEquals(activity.getString(R.string.tveditwpt),
				((TextView) dialog.findViewById(R.id.tv_title_dialogwaypoints)).getText().toString());
		// The edit dialog hides the add button and shows the save and delete buttons instead.
		assertEquals(View.GONE, dialog.findViewById(R.id.btaddwpt).getVisibility());
		assertEquals("a", ((EditText) dialog.findViewById(R.id.etwptname)).getText().toString());
		type(dialog, R.id.etwptname, "a2");
		type(dialog, R.id.etwptaltitude, "1200");
		click(dialog.findViewById(R.id.btwptsave));
		// Only name and altitude change. Without the units preference the altitude is taken as
		// metres and stored as typed.
		assertEquals("a2|desc a|0|41.5|2.25|1200|cmt a|0|2013-07-08 22:22:08", rows().get(0));

		click(clickRow(activity, 1).findViewById(R.id.btwptdelete));
		assertEquals(activity.getString(R.string.btwptdeleteok),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		yes();
		assertEquals(2, rows().size());
		// Deleting "b" leaves "a2" and "c". Their position column is renumbered 0 and 1, so no gap
		// is left where "b" was.
		assertEquals("c", field(1, 0));
		Cursor c = new TracksSQLite(activity, "DBTracks", null, TracksSQLite.DATABASE_VERSION).getReadableDatabase()
				.rawQuery("SELECT position FROM Waypoints ORDER BY id_waypoint", null);
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		c.moveToNext();
		assertEquals(1, c.getInt(0));
		c.close();
	}

	@Test
	public void photoOfAWaypointIsRotatedTakenAndResized() throws Exception {
		// Photo size preference "0" is set before the picture is taken.
		pref("prf_photosize", "0");
		add("view", 1, 55);
		Gallery.jpeg(dir + "images/photo55.jpg", 200, 100);
		Waypoints activity = start();
		Dialog dialog = clickRow(activity, 0);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.rlphoto).getVisibility());
		assertNotNull(((ImageView) dialog.findViewById(R.id.ivwptphoto)).getDrawable());
		click(dialog.findViewById(R.id.btrotatephoto));
		// Rotation a quarter turn rewrites the file: 200×100 becomes 100 wide.
		assertEquals(100, width(dir + "images/photo55.jpg"));

		click(dialog.findViewById(R.id.bttakeimage));
		// Taking a picture first gives the row a new photo id, so the capture does not overwrite
		// photo55.jpg.
		long photo = Long.parseLong(field(0, 7));
		assertNotEquals(55, photo);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		String path = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		assertEquals(new File(dir + "images/photo" + photo + ".jpg").getPath(), new File(path).getPath());
		// Stands in for the camera by writing a 1600×1200 picture to the requested output before
		// the result arrives.
		Gallery.jpeg(path, 1600, 1200);
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		// The result handler shrinks the picture to under 800 px wide and reopens the edit dialog
		// on the same waypoint.
		assertTrue(width(path) < 800);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("view", ((EditText) dialog.findViewById(R.id.etwptname)).getText().toString());
		assertNotNull(((ImageView) dialog.findViewById(R.id.ivwptphoto)).getDrawable());
	}

	@Test
	public void galleryPictureForANewWaypointAfterAnotherWasOpened() throws Exception {
		// Gallery serves the file at Gallery.path for content URIs under the "media" authority.
		Robolectric.setupContentProvider(Gallery.class, "media");
		Gallery.path = dir + "picked.jpg";
		Gallery.jpeg(Gallery.path, 1600, 1200);
		add("old", 0, 0);
		Waypoints activity = start();
		// Opening and cancelling an existing waypoint first makes sure the gallery pick goes to
		// the new row, not to the one opened before.
		click(clickRow(activity, 0).findViewById(R.id.btwptcancel));

		click(activity.findViewById(R.id.btnewwaypoint));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.spwpttype)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.rlphoto).getVisibility());
		type(dialog, R.id.etwptname, "fresh");
		type(dialog, R.id.etwptaltitude, "");
		// Picking from the gallery stores the new waypoint before the chooser opens, with type 1
		// and a photo id. It lands as row 1 after "old".
		click(dialog.findViewById(R.id.btgallery));
		assertEquals("fresh", field(1, 0));
		assertEquals("1", field(1, 2));
		long photo = Long.parseLong(field(1, 7));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		shadowOf(Looper.getMainLooper()).idle();
		// The picked picture is copied to photo<id>.jpg at no more than 800 px wide.
		assertTrue(width(dir + "images/photo" + photo + ".jpg") <= 800);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("fresh", ((EditText) dialog.findViewById(R.id.etwptname)).getText().toString());
		assertNotNull(((ImageView) dialog.findViewById(R.id.ivwptphoto)).getDrawable());
	}

	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test
	public void galleryPictureArrivingAfterARestartIsKept() throws Exception {
		Robolectric.setupContentProvider(Gallery.class, "media");
		Gallery.path = dir + "picked.jpg";
		Gallery.jpeg(Gallery.path, 1600, 1200);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("prf_captureTime", 123).commit();
		Waypoints activity = start();
		// A restarted process has lost the selected waypoint (a static): it reads no row.
		java.lang.reflect.Field selected = Waypoints.class.getDeclaredField("wpt_id_selected");
		selected.setAccessible(true);
		selected.setLong(null, 0);
		Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
		// Request code 3 is the gallery pick.
		activity.onActivityResult(3, Activity.RESULT_OK, picked);
		assertTrue(width(dir + "images/photo123.jpg") <= 800);
		// A picture that can't be read, or a pick with no row, is not copied.
		Gallery.path += ".none";
		activity.onActivityResult(3, Activity.RESULT_OK, picked);
		Gallery.path = null;
		activity.onActivityResult(3, Activity.RESULT_OK, picked);
		// photo0.jpg would be the name for the zeroed selection.
		assertFalse(new File(dir + "images/photo0.jpg").exists());
	}

	private static void chooseFile(Waypoints activity, String name) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(FileChooser.class.getName(), chooser.getComponent().getClassName());
		// The chooser must open in the waypoints folder, where saved GPX files go.
		assertEquals(dir + "waypoints/", chooser.getStringExtra("currentDir"));
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra("GetPath", dir + "waypoints").putExtra("GetFileName", name));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test
	public void savedFileLoadsBackReplacingOrAdding() {
		add("one", 1, 1700);
		add("two", 5, 0);
		List<String> saved = rows();
		Waypoints activity = start();
		click(activity.findViewById(R.id.btsavewaypoints));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// This check comes from NewTrackTest and is run on every text of the save dialog.
		NewTrackTest.assertTextsWhole(dialog.getWindow().getDecorView());
		type(dialog, R.id.etwptname, "trip");
		click(dialog.findViewById(R.id.btwptsave));
		// The typed name gets a .gpx extension in the waypoints folder.
		assertTrue(new File(dir + "waypoints/trip.gpx").isFile());

		click(activity.findViewById(R.id.btuploadwaypoints));
		// Loading with replacement asks first; after confirming, the file's rows replace the table
		// and must match the rows saved.
		yes();
		chooseFile(activity, "trip.gpx");
		assertEquals(saved, rows());

		// Loading with addition asks nothing and appends the file's rows after the existing ones.
		click(activity.findViewById(R.id.btuploadpluswaypoints));
		chooseFile(activity, "trip.gpx");
		List<String> twice = new ArrayList<String>(saved);
		twice.addAll(saved);
		assertEquals(twice, rows());

		click(activity.findViewById(R.id.btuploadpluswaypoints));
		chooseFile(activity, "notes.txt");
		// A file without the .gpx extension is refused with a toast and adds nothing.
		assertEquals(activity.getString(R.string.onlygpxfiles), ShadowToast.getTextOfLatestToast());
		assertEquals(4, rows().size());

		// Adding survives the screen being recreated while the file chooser is open.
		ActivityController<Waypoints> screen = Robolectric.buildActivity(Waypoints.class).setup();
		click(screen.get().findViewById(R.id.btuploadpluswaypoints));
		screen.recreate();
		// Request code 2 is loading with addition; the recreated instance must still append,
		// making six rows.
		screen.get().onActivityResult(2, Activity.RESULT_OK,
				new Intent().putExtra("GetPath", dir + "waypoints").putExtra("GetFileName", "trip.gpx"));
		assertEquals(6, rows().size());
	}

	@Test
	public void loadedWaypointWithoutDescriptionOrPhotoHasNone() throws Exception {
		try (FileWriter gpx = new FileWriter(dir + "waypoints/in.gpx")) {
			gpx.write("<gpx>\n<wpt lat=\"41.5\" lon=\"2.25\">\n<name>a</name>\n<desc>hut</desc>\n"
					+ "<photoid>99</photoid>\n</wpt>\n<wpt lat=\"42.0\" lon=\"3.0\">\n<name>b</name>\n</wpt>\n</gpx>\n");
		}
		Waypoints activity = start();
		click(activity.findViewById(R.id.btuploadpluswaypoints));
		chooseFile(activity, "in.gpx");
		// Missing fields default to type 0, altitude 0 and empty comments, date and time. The
		// description and photo id are kept when present.
		assertEquals("a|hut|0|41.5|2.25|0||99| ", rows().get(0));
		// A waypoint with no desc or photoid gets an empty description and photo 0.
		assertEquals("b||0|42.0|3.0|0||0| ", rows().get(1));
	}

	@Test
	public void deleteAllAsksThenEmptiesTheTable() {
		add("a", 0, 0);
		add("b", 0, 0);
		Waypoints activity = start();
		click(activity.findViewById(R.id.btdeleteall));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.deletewpt), shadowOf(alert).getMessage().toString());
		// The negative button leaves the table untouched.
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(2, rows().size());
		click(activity.findViewById(R.id.btdeleteall));
		yes();
		assertEquals(0, rows().size());
		// Emptying the table restarts the screen.
		assertEquals("android.intent.action.WAYPOINTS", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void liteAdShowsAndOpensTheHouseAd() {
		Waypoints activity = start();
		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.layoutadmob);
		// The ad view is added as the last child of the ad layout.
		assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);
		ImageView publi = (ImageView) activity.findViewById(R.id.ivpubli);
		// The house ad image runs a frame animation and opens a web address when clicked.
		assertTrue(((AnimationDrawable) publi.getBackground()).isRunning());
		click(publi);
		assertEquals("http://www.vendor-site.example", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
