/*
 * Exercises the equipment list and its dialogs. Rows are inserted straight into the Equipments and
 * Tracks tables, and the screen is started from the main menu. The tests then check list rows, the
 * show and edit dialogs, saving, deleting and photo handling. Photos are real JPEG files written
 * under the app's images folder and named after each row's photo number; the tests decode them
 * again to check sizes and orientation. One database handle is opened lazily, shared by every
 * helper in a test and closed after it. The main looper is idled after each click so that dialogs
 * and activity results are processed before any assertion.
 */
package com.braronix.trackalia.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EquipmentsTest {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Main menu → Equipments, as the btequipments button starts it. */
	private static Equipments open() {
		// The images folder must exist before photos are written or copied into it.
		new File(Equipments.appDirectory, "images").mkdirs();
		BraronixActivity menu = Robolectric.buildActivity(BraronixActivity.class).setup().get();
		menu.findViewById(R.id.btequipments).performClick();
		idle();
		// The intent that the menu button started is reused, so the screen gets whatever extras
		// the menu adds.
		Intent intent = shadowOf(menu).getNextStartedActivity();
		Equipments activity = Robolectric.buildActivity(Equipments.class, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * Opened on first use and closed in closeDb. The same handle serves every query of one test.
	 */
	private SQLiteDatabase db;

	private SQLiteDatabase db() {
		if (db == null) {
			db = new TracksSQLite(RuntimeEnvironment.getApplication(), "DBTracks", null, TracksSQLite.DATABASE_VERSION)
					.getWritableDatabase();
		}
		return db;
	}

	@After
	public void closeDb() {
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Returns the new row id from insert. A photo value of 0 means the row has no picture file.
	 */
	private long equipment(String name, int activity, long photo) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("activity", activity);
		v.put("data1", "d1");
		v.put("data2", "d2");
		v.put("data3", "d3");
		v.put("comments", "note");
		v.put("photo", photo);
		return db().insert("Equipments", null, v);
	}

	private static String photoPath(long photo) {
		// Built by plain string concatenation, so the path lands in the folder created by open
		// only when appDirectory ends with a separator.
		return Equipments.appDirectory + "images/equipment" + photo + ".jpg";
	}

	/** A real JPEG: red top-left quarter, blue elsewhere. */
	private static void jpeg(String path, int w, int h) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.BLUE);
		// The bitmap is first painted blue all over. Clipping to the top-left quarter then makes
		// the second drawColor paint red only there.
		canvas.clipRect(0, 0, w / 2, h / 2);
		canvas.drawColor(Color.RED);
		FileOutputStream out = new FileOutputStream(path);
		// JPEG quality 95 keeps the colours close enough for the red/blue check in colour().
		bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
	}

	private static Bitmap decode(String path) {
		return BitmapFactory.decodeFile(path);
	}

	private long photoOf(long id) {
		Cursor c = db().rawQuery("SELECT photo FROM Equipments WHERE id_equipment = ?", new String[]{"" + id});
		// Returns -1 when no row has that id.
		return c.moveToFirst() ? c.getLong(0) : -1;
	}

	private static View row(Equipments activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.lvequipments);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks a row of the list and returns the equipmentshow dialog. */
	private static Dialog show(Equipments activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.lvequipments);
		// Passing the adapter's row view and item id runs the list's item click listener, as a tap
		// would.
		list.performItemClick(row(activity, position), position, list.getAdapter().getItemId(position));
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Show dialog → Edit: returns the equipmentedit dialog. */
	private static Dialog edit(Equipments activity, int position) {
		show(activity, position).findViewById(R.id.bt_edit).performClick();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}

	@Test
	public void listFiltersByActivityAndStoresTheChoice() throws Exception {
		// Bike (activity 5) has photo 42 and is used by one track. Boots (activity 6) has no
		// photo.
		long withPhoto = equipment("Bike", 5, 42);
		equipment("Boots", 6, 0);
		ContentValues track = new ContentValues();
		// The equipacion column links the track to Bike, which the list then reports as 1 tracks.
		track.put("equipacion", withPhoto);
		db().insert("Tracks", null, track);
		Equipments activity = open();
		// Written after the screen opens but before getView builds Bike's row below. That row then
		// shows the picture at its full 100-pixel width.
		jpeg(photoPath(42), 100, 80);

		ListView list = (ListView) activity.findViewById(R.id.lvequipments);
		assertEquals(2, list.getAdapter().getCount());
		View boots = row(activity, 0);
		assertEquals("Boots", text(boots, R.id.tv_title_equipment));
		assertEquals("0 tracks | Hiking", text(boots, R.id.tv_tracks_equipments));
		ImageView icon = (ImageView) boots.findViewById(R.id.iv_photo);
		// With photo 0, the row shows the activity's icon resource instead of a picture.
		assertEquals(R.drawable.ico_6, shadowOf(icon.getDrawable()).getCreatedFromResId());
		View bike = row(activity, 1);
		assertEquals("1 tracks | Cycling", text(bike, R.id.tv_tracks_equipments));
		assertEquals(100, ((BitmapDrawable) ((ImageView) bike.findViewById(R.id.iv_photo)).getDrawable()).getBitmap().getWidth());

		((Spinner) activity.findViewById(R.id.sp_activity)).setSelection(6);
		idle();
		assertEquals("6", PreferenceManager.getDefaultSharedPreferences(activity).getString("prf_activity", null));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Boots", text(row(activity, 0), R.id.tv_title_equipment));
		assertEquals("Hiking", text(activity, R.id.tv_actividad));
	}

	@Test
	public void showsOneEquipment() throws Exception {
		equipment("Wing", 1, 7);
		Equipments activity = open();
		jpeg(photoPath(7), 64, 48);
		Dialog dialog = show(activity, 0);
		View root = dialog.getWindow().getDecorView();
		NewTrackTest.assertTextsWhole(root);
		assertEquals("Wing", text(root, R.id.et_name));
		assertEquals("Paragliding", text(root, R.id.et_activity));
		// The three data fields and the comments are shown as stored.
		assertEquals("d1 d2 d3 note", text(root, R.id.et_data1) + " " + text(root, R.id.et_data2) + " "
				+ text(root, R.id.et_data3) + " " + text(root, R.id.et_comments));
		Bitmap shown = ((BitmapDrawable) ((ImageView) root.findViewById(R.id.iv_photo)).getDrawable()).getBitmap();
		// The dialog shows the photo at its original width of 64 pixels.
		assertEquals(64, shown.getWidth());
		click(dialog, R.id.bt_cancel);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void newEditAndDeleteEquipment() {
		Equipments activity = open();
		activity.findViewById(R.id.btnewequipment).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A new equipment has no photo, so the photo area is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.rlphoto).getVisibility());
		// Saving with an empty name writes no row.
		click(dialog, R.id.bt_save);
		assertEquals(0, db().rawQuery("SELECT * FROM Equipments", null).getCount());

		activity.findViewById(R.id.btnewequipment).performClick();
		idle();
		dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.et_name)).setText("Tent");
		((TextView) dialog.findViewById(R.id.et_data1)).setText("2 kg");
		((Spinner) dialog.findViewById(R.id.sp_activity)).setSelection(6);
		idle();
		click(dialog, R.id.bt_save);
		Cursor c = db().rawQuery("SELECT name, activity, data1, tracks FROM Equipments", null);
		assertTrue(c.moveToFirst());
		// The spinner position becomes the stored activity number.
		assertEquals("Tent 6 2 kg", c.getString(0) + " " + c.getInt(1) + " " + c.getString(2));
		assertEquals("Tent", text(row(activity, 0), R.id.tv_title_equipment));

		dialog = edit(activity, 0);
		NewTrackTest.assertTextsWhole(dialog.getWindow().getDecorView());
		assertEquals("2 kg", text(dialog.getWindow().getDecorView(), R.id.et_data1));
		((TextView) dialog.findViewById(R.id.et_name)).setText("Big tent");
		click(dialog, R.id.bt_save);
		c = db().rawQuery("SELECT name, activity FROM Equipments", null);
		assertTrue(c.moveToFirst());
		assertEquals("Big tent 6", c.getString(0) + " " + c.getInt(1));

		dialog = edit(activity, 0);
		click(dialog, R.id.bt_delete);
		// The negative button of the confirmation keeps the row; only the positive button deletes
		// it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, db().rawQuery("SELECT * FROM Equipments", null).getCount());
		click(dialog, R.id.bt_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, db().rawQuery("SELECT * FROM Equipments", null).getCount());
		// After the delete, the screen restarts itself through the EQUIPMENTS action.
		assertEquals("android.intent.action.EQUIPMENTS", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void photoFromCameraAndFromGalleryIsResized() throws Exception {
		// Photo size 0 is the setting under which the photos saved below come out 480 pixels wide:
		// 960×720 becomes 480×360, and 960×960 becomes 480×480.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("prf_photosize", "0").commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		long id = equipment("Kayak", 11, 0);
		Equipments activity = open();
		Dialog dialog = edit(activity, 0);
		// The rotate button stays hidden while the equipment has no photo.
		assertEquals(View.GONE, dialog.findViewById(R.id.btrotatephoto).getVisibility());

		click(dialog, R.id.bttakeimage);
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		// A cancelled camera result leaves the photo number at 0.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertEquals(0, photoOf(id));
		click(dialog, R.id.bttakeimage);
		camera = shadowOf(activity).getNextStartedActivityForResult();
		// The capture intent is wrapped in a chooser. Its EXTRA_OUTPUT names the file the camera
		// is to write.
		Intent capture = camera.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test plays the camera's part by writing a 960×720 JPEG to that path.
		jpeg(output.getPath(), 960, 720);
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		idle();
		// The output path must equal the photo path of the number now stored for the row, and the
		// saved file is reduced to 480 pixels wide.
		assertEquals(photoPath(photoOf(id)), output.getPath());
		assertEquals(480, decode(output.getPath()).getWidth());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.btrotatephoto).getVisibility());
		ImageView photo = (ImageView) dialog.findViewById(R.id.iv_photo);
		// The preview keeps the 4:3 ratio: 720 × 480 / 960 = 360.
		assertEquals(360, ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight());

		// Gallery is registered below as the provider for the media authority that the picked URI
		// names. Its static path is set first, to a square 960×960 JPEG.
		Gallery.path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpg").getPath();
		jpeg(Gallery.path, 960, 960);
		Robolectric.buildContentProvider(Gallery.class).create("media");
		click(dialog, R.id.btgallery);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/9"));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		idle();
		// The picked picture is copied into the equipment's photo file and reduced to 480×480.
		Bitmap copy = decode(photoPath(photoOf(id)));
		assertEquals(480, copy.getWidth());
		assertEquals(480, copy.getHeight());
		// A picture that can't be read, or a pick with no row, keeps the photo.
		long kept = photoOf(id);
		Gallery.path += ".none";
		// Results go straight to onActivityResult with the same picked intent and request code 2:
		// first with a path that has no file, then with no path at all.
		activity.onActivityResult(2, Activity.RESULT_OK, picked);
		Gallery.path = null;
		activity.onActivityResult(2, Activity.RESULT_OK, picked);
		assertEquals(kept, photoOf(id));
		// The kept photo file still decodes at 480 pixels wide.
		assertEquals(480, decode(photoPath(kept)).getWidth());
	}

	@Test
	public void rotateScalesTheWholePhotoThenTurnsIt() throws Exception {
		equipment("Glider", 2, 5);
		Equipments activity = open();
		Dialog dialog = edit(activity, 0);
		click(dialog, R.id.btrotatephoto); // no photo file yet: nothing to turn
		jpeg(photoPath(5), 1280, 960);
		// The 1280×960 photo is first scaled as a whole to 640×480 and then turned a quarter,
		// giving 480×640.
		click(dialog, R.id.btrotatephoto);
		Bitmap turned = decode(photoPath(5));
		assertEquals(480, turned.getWidth());
		assertEquals(640, turned.getHeight());
		// Turned clockwise: the red top-left quarter is now top-right, the blue bottom-left is top-left.
		assertEquals(Color.RED, colour(turned.getPixel(470, 10)));
		assertEquals(Color.BLUE, colour(turned.getPixel(10, 10)));
	}

	private static int colour(int pixel) {
		// JPEG compression blurs exact colours, so each pixel is classed by whichever of red or
		// blue is stronger.
		return Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE;
	}
}
