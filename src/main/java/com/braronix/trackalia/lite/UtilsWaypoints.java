/*
 * Stores, edits, imports and draws waypoints. Waypoints live in the Waypoints table of the
 * DBTracks SQLite database, and the map is an osmdroid MapView. The edit dialog's handlers either
 * insert through addwaypoint or update rows in place, then restart the WAYPOINTS activity or
 * dismiss the dialog. The photo buttons stamp captureTime into the row and launch the camera or
 * gallery, and onActivityResult later rewrites the image file named from that same captureTime.
 * reDrawTrack clears the map's overlays and rebuilds them from track points, waypoints and
 * turnpoints through verWaypoints, setWaypoint and setTurnpoint. Static fields carry state between
 * these steps, so the dialog must run before the result handler and the redraw.
 */
package com.braronix.trackalia.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Static helpers for waypoints and map overlays. State is passed between dialog handlers, the map
 * and the result handler through static fields such as captureTime, date, time, sp_position, width
 * and mapViewPublic.
 */
public class UtilsWaypoints {

	/**
	 * The photo file targeted by the rotate button, rebuilt on each tap from the waypoint's photo
	 * id.
	 */
	private static File file;
	/**
	 * Display width minus 80 pixels, set only when the dialog opens on an existing photo; the
	 * rotate handler reuses it as the bound for redisplay.
	 */
	private static int width;
	/**
	 * Milliseconds at the last camera or gallery tap; it becomes the row's photo value, names
	 * photo<captureTime>.jpg, and is read again in onActivityResult.
	 */
	private static long captureTime;
	private static Bitmap bmp;
	/**
	 * Copies of the dialog's intentback and context, kept so that later handlers can reach them;
	 * contexPublic is cast to Activity in onActivityResult.
	 */
	private static String intentbackPublic;
	private static Context contexPublic;
	/**
	 * Set only when the dialog opens a new waypoint (id -2) and passed on to addwaypoint;
	 * reDrawTrack overwrites time with each point it reads.
	 */
	public static String date;
	public static String time;
	private static Context context;
	private static int id_track;
	private static boolean deleted;
	private static final String tag = "UtilsWaypoints";
	/**
	 * Units preference read when the dialog opens; the value 2 makes each handler convert the
	 * typed altitude to metres before storing it.
	 */
	private static Integer prf_units;
	/**
	 * Last index chosen in the type spinner; the add button uses it as the new waypoint's type.
	 */
	public static int sp_position;
	/**
	 * Request code for the gallery chooser, matched in onActivityResult; it differs from the
	 * camera's code 1.
	 */
	private static final int SELECT_PICTURE = 3;
	/**
	 * Root folder on external storage; photos are kept under its images subfolder as
	 * photo<id>.jpg.
	 */
	public static String appDirectory = Environment
			.getExternalStorageDirectory() + "/Braronix/";

	private static Bitmap rotated;
	/**
	 * Bounds used when downsampling camera and gallery images before they are stored.
	 */
	protected static final int WIDTHMAX = 640;
	protected static final int HEIGHTMAX = 640;
	/**
	 * REQUEST_CODE and REQUEST_CAMERA are both 1, so a camera result is recognised by the check on
	 * REQUEST_CODE.
	 */
	private static final int REQUEST_CODE = 1;
	private static final int RESULT_OK = Activity.RESULT_OK;
	private static final int REQUEST_CAMERA = 1;
	/**
	 * Map that the delete confirmation redraws; it is assigned by the delete button immediately
	 * before borrarwaypoints runs.
	 */
	private static MapView mapViewPublic;
	/**
	 * Shared row counter for both loops in reDrawTrack; after they finish it holds the count from
	 * whichever loop ran last.
	 */
	private static int pointCount;
	/**
	 * Second point of the follow track; reDrawTrack places the goal marker there.
	 */
	private static GeoPoint point_follow;
	/**
	 * Path resolved from the gallery URI; it is per instance because onActivityResult and getPath
	 * are instance methods.
	 */
	private String selectedImagePath;
	private static Double latitude_origen;
	private static Double longitude_origen;
	private static int height;
	private boolean photoChange;

	/**
	 * Inserts a waypoint with the next free id and returns nothing; callers that show the waypoint
	 * must add its overlay themselves, as addWaypointCenter does.
	 */
	public static void addwaypoint(String name, String description,
			Integer type, Double latitude, Double longitude, Integer altitude,
			String date_wpt, String time_wpt, long photo, String comments,
			final Context context) {
		int id_waypt = 0;
		long position = 0;
		String name_wpt = name;

		TracksSQLite admin = new TracksSQLite(context, "DBTracks", null,
				TracksSQLite.DATABASE_VERSION);
		SQLiteDatabase db = admin.getWritableDatabase();
		// Ascending order by id puts the largest id in the last row.
		String query = "SELECT id_waypoint, position FROM Waypoints ORDER BY id_waypoint ASC";
		Cursor cursor = db.rawQuery(query, null);

		// moveToLast leaves no next row, so the loop body runs once: id_waypt takes the highest id
		// and position becomes 1. On an empty table both stay 0.
		if (cursor.moveToLast()) {
			do {
				position++;
				id_waypt = cursor.getInt(cursor
						.getColumnIndex("id_waypoint"));

			} while (cursor.moveToNext());
		}

		// With ids 1 through 5 present the new id is 6; on an empty table it is 1.
		int idnext = id_waypt + 1;

		// An empty name falls back to "wpt" followed by the time string, for example wpt12:30:05.
		if (name_wpt.equals("")) {
			name_wpt = "wpt" + time_wpt;
		}

		ContentValues valores_waypoints = new ContentValues();
		valores_waypoints.put("id_waypoint", idnext);
		valores_waypoints.put("position", position);
		valores_waypoints.put("name", name_wpt);
		valores_waypoints.put("description", description);

		valores_waypoints.put("type", type);

		valores_waypoints.put("latitude", latitude);
		valores_waypoints.put("longitude", longitude);
		valores_waypoints.put("altitude", altitude);
		valores_waypoints.put("date", date_wpt);
		valores_waypoints.put("time", time_wpt);
		valores_waypoints.put("photo", photo);
		valores_waypoints.put("comments", comments);
		db.insert("Waypoints", null, valores_waypoints);

		Log.e(tag, "Agregamos Waypoints: " + type + " "
				+ String.valueOf(idnext));
		db.close();
	}

	/**
	 * Asks for confirmation before deleting a waypoint. Only the Yes handler touches the database:
	 * it deletes the row, renumbers the remaining positions, and then either returns to the
	 * waypoint list or redraws the map.
	 */
	public static void borrarwaypoints(final long id_wpt,
			final Context context, final int follow,
			final String intentback, final int idtrack2) {
		String advertencia = context.getResources().getString(
				R.string.advertencia);
		String message = context.getResources().getString(
				R.string.btwptdeleteok);
		String no = context.getResources().getString(R.string.no);
		String si = context.getResources().getString(R.string.yes);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setMessage(message)
				.setTitle(advertencia)
				.setCancelable(false)
				.setNegativeButton(no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// No deletes nothing; it only records the choice in the static flag and
						// closes the dialog.
						deleted = true;
						dialog.cancel();

					}
				})
				.setPositiveButton(si, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						TracksSQLite admin = new TracksSQLite(context,
								"DBTracks", null,
								TracksSQLite.DATABASE_VERSION);
						SQLiteDatabase db = admin.getWritableDatabase();
						// The id is concatenated straight into the SQL text; it is a long, so the
						// statement is always numeric.
						db.execSQL("DELETE FROM Waypoints WHERE id_waypoint = "
								+ id_wpt);

						// Positions are reassigned 0, 1, 2 and so on in the order the query
						// returns rows, so no gap remains where the deleted row was.
						int i = 0;
						ContentValues valores = new ContentValues();
						Cursor c = db.rawQuery(" SELECT * FROM Waypoints", null);
						for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
							valores.put("position", i);
							int index = c.getInt(c
									.getColumnIndex("id_waypoint"));
							String[] args = new String[] { String.valueOf(index) };
							// renumera la posicion de los waypoints restantes
							db.update("Waypoints", valores, "id_waypoint=?",
									args);
							i++;

						}

						// Unless intentback is the NEWTRACKNAVEGACIONOSM literal, the waypoint
						// list activity is restarted with CLEAR_TOP so the list reloads from the
						// database.
						if (intentback != "NEWTRACKNAVEGACIONOSM") {
							Intent intent = new Intent(
									"android.intent.action.WAYPOINTS");
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity(intent);
							db.close();
						} else {

							SharedPreferences configuracion = PreferenceManager
									.getDefaultSharedPreferences(context);
							// The map screen keeps the track ids in preferences as strings; the
							// default "-1" skips the redraw.
							int idtrack = Integer
									.valueOf(configuracion
											.getString("temp_idtrack",
													"-1"));
							// This local follow hides the parameter of the same name, so the
							// follow track always comes from preferences here.
							int follow = Integer.valueOf(configuracion
									.getString("temp_follow", "-1"));
							Log.d(tag,
									"BORRAMOS WAYPOINT: idtrack = "
											+ idtrack);

							if (idtrack >= 0) {
								// mapViewPublic is the static field, which the delete button assigns
								// just before calling this method.
								reDrawTrack(mapViewPublic, context, idtrack,
										false, follow, 1, -1, null);
							}
							// Only the map branch dismisses the dialog by hand; in the other
							// branch the new activity takes over the screen.
							dialog.dismiss();
						}

					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	/**
	 * Builds one dialog for several cases, chosen by id and intentback. An id of -2 means a new
	 * waypoint: only Add is shown and the date and time are stamped. Any other id edits that row,
	 * and the type row is hidden. WAYPOINTSCOMMENTS reduces the dialog to name, description and
	 * comments. NEWTRACKNAVEGACIONOSM hides the coordinates, which are then never written back on
	 * save.
	 */
	public static void dialogEditWpt(final Context context, final String intentback, final long id, String wpt_name,
			final String wpt_description, final Integer wpt_type, final double wpt_latitude, double wpt_longitude, int wpt_altitude,
			 String wpt_comments, final long wpt_photo, final MapView mapView, final int follow, final int idtrack ) {
		
		SharedPreferences configuracion = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Stored in the static field because the click handlers read it after this method has
		// returned.
		prf_units = Integer.valueOf(configuracion.getString("prf_units", "1"));

		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.waypointsedit);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.waypoints_dialog);
		
		intentbackPublic=intentback;
		contexPublic=context;
		
		Typeface font_title = Typeface.createFromAsset(context.getAssets(),
				"Montalban.ttf");
		
		TextView tv_title_dialogwaypoints = (TextView) dialog
				.findViewById(R.id.tv_title_dialogwaypoints);
		tv_title_dialogwaypoints.setTypeface(font_title);

		final TextView tvwptname = (TextView) dialog
				.findViewById(R.id.tvwptname);
		tvwptname.setTypeface(font_title);
		final TextView tvdescription = (TextView) dialog
				.findViewById(R.id.tvdescription);
		tvdescription.setTypeface(font_title);
		final TextView tvwpttype = (TextView) dialog
				.findViewById(R.id.tvwpttype);
		tvwpttype.setTypeface(font_title);
		final TextView tvwptlatitude = (TextView) dialog
				.findViewById(R.id.tvwptlatitude);
		tvwptlatitude.setTypeface(font_title);
		final TextView tvwptlongitude = (TextView) dialog
				.findViewById(R.id.tvwptlongitude);
		tvwptlongitude.setTypeface(font_title);
		final TextView tvwptaltitude = (TextView) dialog
				.findViewById(R.id.tvwptaltitude);
		tvwptaltitude.setTypeface(font_title);

		final TextView tvwptcomments = (TextView) dialog
				.findViewById(R.id.tvwptcomments);
		tvwptcomments.setTypeface(font_title);
		
		final TextView tvwptaltitudeunits = (TextView) dialog
				.findViewById(R.id.tvwptaltitudeunits);
		// Altitude is stored in metres; the label shows the unit name from index 1 of
		// Utilidades.getUnits.
		tvwptaltitudeunits.setText("(" + Utilidades.getUnits(context)[1]
				+ ")");
		final TextView tvwptlatitudeunits = (TextView) dialog
				.findViewById(R.id.tvwptlatitudeunits);
		final TextView tvwptlongitudeunits = (TextView) dialog
				.findViewById(R.id.tvwptlongitudeunits);

		final Spinner spwpttype = (Spinner) dialog.findViewById(R.id.spwpttype);
		final EditText etwptlatitude = (EditText) dialog
				.findViewById(R.id.etwptlatitude);
		final EditText etwptlongitude = (EditText) dialog
				.findViewById(R.id.etwptlongitude);
		final EditText etwptaltitude = (EditText) dialog
				.findViewById(R.id.etwptaltitude);

		final Button bttakeimage = (Button) dialog
				.findViewById(R.id.bttakeimage);
		
		final Button btgallery = (Button) dialog
				.findViewById(R.id.btgallery);

		
		final Button btrotatephoto = (Button) dialog
				.findViewById(R.id.btrotatephoto);

		final ImageView ivwptphoto = (ImageView) dialog
				.findViewById(R.id.ivwptphoto);

		final EditText etwptname = (EditText) dialog
				.findViewById(R.id.etwptname);

		final EditText etwptdescription = (EditText) dialog
				.findViewById(R.id.etwptdescription);

		final EditText etwptcomments = (EditText) dialog
				.findViewById(R.id.etwptcomments);

		Button btwptsave = (Button) dialog.findViewById(R.id.btwptsave);
		Button btwptcancel = (Button) dialog.findViewById(R.id.btwptcancel);
		Button btaddwpt = (Button) dialog.findViewById(R.id.btaddwpt);
		Button btwptdelete = (Button) dialog.findViewById(R.id.btwptdelete);

		final LinearLayout llwpttype = (LinearLayout) dialog
				.findViewById(R.id.llwpttype);

		final RelativeLayout rlphoto = (RelativeLayout) dialog
				.findViewById(R.id.rlphoto);

			// A new waypoint gets the current date and time and a default name such as
			// wpt12:30:05; date and time stay in the static fields for the add and photo buttons.
			if (id == -2) {
				btaddwpt.setVisibility(View.VISIBLE);
				btwptsave.setVisibility(View.GONE);

				btwptdelete.setVisibility(View.GONE);

				tv_title_dialogwaypoints.setText(R.string.newwaypoints);

				date = Utilidades.date("yyyy-MM-dd");
				time = Utilidades.time("HH:mm:ss");
				wpt_name = "wpt" + time;

			} else {
				tv_title_dialogwaypoints.setText(R.string.tveditwpt);
				btaddwpt.setVisibility(View.GONE);
				llwpttype.setVisibility(View.GONE);
			}


		// The comments mode also hides Cancel, so Save is the only way out of the dialog.
		if (intentback == "WAYPOINTSCOMMENTS") {
			btaddwpt.setVisibility(View.GONE);
			llwpttype.setVisibility(View.GONE);
			rlphoto.setVisibility(View.GONE);
			btwptdelete.setVisibility(View.GONE);
			btwptcancel.setVisibility(View.GONE);

		}

		etwptname.setText("" + wpt_name);

		etwptdescription.setText("" + wpt_description);

		if (intentback != "NEWTRACKNAVEGACIONOSM"
				& intentback != "WAYPOINTSCOMMENTS") {

			// Altitude is converted from the stored metres to display units and cut to an int
			// before it is shown.
			etwptlatitude.setText(String.valueOf("" + wpt_latitude));
			etwptlongitude.setText(String.valueOf("" + wpt_longitude));
			etwptaltitude.setText(String.valueOf(""
					+ (int) Utilidades
							.convertUnits(context, 1, wpt_altitude)));

		} else {
			
			tvwptlatitude.setVisibility(View.GONE);
			tvwptlongitude.setVisibility(View.GONE);
			tvwptaltitude.setVisibility(View.GONE);
			etwptlatitude.setVisibility(View.GONE);
			etwptlongitude.setVisibility(View.GONE);
			etwptaltitude.setVisibility(View.GONE);
			
			tvwptlatitudeunits.setVisibility(View.GONE);
			tvwptlongitudeunits.setVisibility(View.GONE);
			tvwptaltitudeunits.setVisibility(View.GONE);

		}
		ArrayAdapter<CharSequence> spinner_adapter = ArrayAdapter
				.createFromResource(context, R.array.typeswaypoints,
						android.R.layout.simple_spinner_item);
		spinner_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spwpttype.setAdapter(spinner_adapter);
		// wpt_type is used as an index into the typeswaypoints array, so stored types must match
		// the array order.
		spwpttype.setSelection(wpt_type);

		if (wpt_comments != null) {
			etwptcomments.setText("" + wpt_comments);
		}

		
		if (intentback != "WAYPOINTSCOMMENTS") {
			

			// Type 1 is the photo type. Its image is read from images/photo<wpt_photo>.jpg and
			// downsampled toward the screen width less 80 on both sides.
			if (wpt_type == 1 & wpt_photo > 0) {

				WindowManager wm = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				width = display.getWidth();
				width = width - 80;

				String pathName = appDirectory + "images/photo" + wpt_photo
						+ ".jpg";
				bmp = ResizeBitmap(pathName, width, width);

				ivwptphoto.setImageBitmap(bmp);

				 btrotatephoto.setEnabled(true);
			}

			// A photo type with no stored photo allows taking one, but there is nothing yet to
			// rotate.
			if (wpt_type == 1 & wpt_photo <= 0) {

				bttakeimage.setEnabled(true);
				 btrotatephoto.setEnabled(false);
			}

			if (wpt_type != 1) {

				rlphoto.setVisibility(View.GONE);
			}
		}

		if (intentback != "WAYPOINTSCOMMENTS") {

			// Tracks the spinner selection in sp_position and shows the photo area only for type 1
			// or when a photo already exists.
			spwpttype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long arg3) {

					sp_position = position;

					// For example, choosing index 0 with no photo hides the area; choosing index 1
					// shows it and enables Take Image.
					if (sp_position != 1 & wpt_photo <= 0) {

						rlphoto.setVisibility(View.GONE);
						bttakeimage.setEnabled(false);
						 btrotatephoto.setEnabled(false);

					} else {

						rlphoto.setVisibility(View.VISIBLE);
						bttakeimage.setEnabled(true);

						if (wpt_photo <= 0) {
							 btrotatephoto.setEnabled(false);
						}

					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}

		// Puts the text cursor after the prefilled name.
		etwptname.setSelection(etwptname.getText().length());

		btwptsave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// An empty altitude field counts as 0; with prf_units 2 the value is multiplied by
				// 0.3048 (feet to metres), so 1000 becomes 304.8 before rounding to 0 decimals.
				int altitude = altitudeOf(etwptaltitude);

				if (prf_units == 2) {

					altitude = (int) Utilidades.roundDouble(altitude * 0.3048,
							0);
				}

				TracksSQLite admin = new TracksSQLite(context, "DBTracks",
						null, TracksSQLite.DATABASE_VERSION);
				SQLiteDatabase db = admin.getWritableDatabase();
				ContentValues valores = new ContentValues();

				valores.put("name", etwptname.getText().toString());
				valores.put("description", etwptdescription.getText()
						.toString());
				// Type is written back unchanged from the value the dialog opened with.
				valores.put("type", wpt_type);

				// Coordinates and altitude are written only in the modes that showed those fields;
				// latitude and longitude go in as the typed text.
				if (intentback != "NEWTRACKNAVEGACIONOSM"
						& intentback != "WAYPOINTSCOMMENTS") {
					valores.put("latitude", etwptlatitude.getText().toString());
					valores.put("longitude", etwptlongitude.getText()
							.toString());
					valores.put("altitude", altitude);// La altitud se guarda en
														// metros
				}
				valores.put("comments", etwptcomments.getText().toString());

				// Both branches issue the same update keyed by the row id.
				if (intentback != "WAYPOINTSCOMMENTS") {
					db.update("Waypoints", valores, "id_waypoint =" + id, null);
				} else {
					db.update("Waypoints", valores, "id_waypoint =" + id, null);
				}

				Log.d(tag, "Guardamos waypoint " + id
						+ valores.getAsString("comments"));

				// In list mode, restarting the WAYPOINTS activity replaces the screen; in the map
				// and comments modes the dialog is simply dismissed.
				if (intentback != "NEWTRACKNAVEGACIONOSM" 
						& intentback != "WAYPOINTSCOMMENTS") {

					Intent intent = new Intent("android.intent.action.WAYPOINTS");
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);

				} else {

					dialog.dismiss();

				}
				db.close();

			}

		});

		btwptcancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				dialog.dismiss();

			}

		});

		// Rotates the stored photo file itself by 90 degrees, so each tap adds another quarter
		// turn that persists.
		btrotatephoto.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				String photoPath = appDirectory + "images/";

				file = new File (photoPath, "photo"+wpt_photo+".jpg");
				
				// With no file on disk, a noimage message is shown instead.
				if (file.isFile() == true) {

				try {
					Matrix matrix = new Matrix();
					matrix.postRotate(90f);
					
				
					// Decodes the full-size file, builds a rotated copy, overwrites the same path
					// at JPEG quality 100, then reloads a downsampled copy for the view.
					Bitmap bitmap = BitmapFactory.decodeFile(photoPath+"photo"+wpt_photo+".jpg");
					rotated = Bitmap.createBitmap(bitmap, 0, 0,
							bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					try {
						FileOutputStream out = new FileOutputStream(file);
						rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);

						out.flush();
						out.close();

						Bitmap wpt_photo_rotate = ResizeBitmap(
								photoPath+"photo"+wpt_photo+".jpg", width,width);
						ivwptphoto.setImageBitmap(wpt_photo_rotate);

					} catch (Exception e) {
					}
				} catch (NumberFormatException nfe) {
				}
				} else {
					Utilidades.mensaje(
							context.getResources().getString(
									R.string.noimage), context);
					
				}

			}
		});

		// Saves the dialog's text and a new photo id, then starts the camera to write the image
		// under that id. The row must exist before the camera returns, because onActivityResult
		// only rewrites the file.
		bttakeimage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				Utilidades.date("yyyy-MM-dd");
				Utilidades.time("HH:mm:ss");

				// This value becomes both the row's photo column and the file name
				// photo<captureTime>.jpg.
				captureTime = System.currentTimeMillis();

				String wpt_name = etwptname.getText().toString();
				String wpt_description = etwptdescription.getText().toString();
				String wpt_comments = etwptcomments.getText().toString();

				TracksSQLite admin = new TracksSQLite(context, "DBTracks",
						null, TracksSQLite.DATABASE_VERSION);
				SQLiteDatabase db = admin.getWritableDatabase();

				// For a new waypoint (id -2) the query finds no row, so moveToLast fails, getLong
				// throws, and the catch block inserts the waypoint instead.
				Cursor c = db.rawQuery(" SELECT * FROM Waypoints WHERE id_waypoint ="
						+ id, null);
				try {
					c.moveToLast();
					if (c != null) {
						long wpt_id = c.getLong(c
								.getColumnIndex("id_waypoint"));

						// For an existing row, only name, photo and comments are updated, and the
						// old photo id is replaced.
						if (wpt_id == id) {

							ContentValues valores_waypoints = new ContentValues();
							valores_waypoints.put("name", wpt_name);
							valores_waypoints.put("photo", captureTime);
							valores_waypoints.put("comments", wpt_comments);
							db.update("Waypoints", valores_waypoints,
									"id_waypoint =" + id, null);
						}

						else {
							int altitude = Integer.valueOf(etwptaltitude
									.getText().toString());

							if (prf_units == 2) {

								altitude = (int) Utilidades.roundDouble(
										altitude * 0.3048, 0);

							}

							Double wpt_latitude = Double.valueOf(etwptlatitude
									.getText().toString());
							Double wpt_lontitude = Double
									.valueOf(etwptlongitude.getText().toString());
							Integer wpt_altitude = altitude;

							// The waypoint is inserted as type 1 using the date and time stamped
							// when the dialog opened.
							addwaypoint(wpt_name, wpt_description, 1,
									wpt_latitude, wpt_lontitude, wpt_altitude,
									date, time, captureTime, wpt_comments,
									context);
						}
					}
				} catch (Exception ex) {
						// el waypoint no existe todavia: se crea con la foto
						int altitude = altitudeOf(etwptaltitude);

						if (prf_units == 2) {

							altitude = (int) Utilidades.roundDouble(
									altitude * 0.3048, 0);

						}

						Double wpt_latitude = Double.valueOf(etwptlatitude
								.getText().toString());
						Double wpt_lontitude = Double.valueOf(etwptlongitude
								.getText().toString());
						Integer wpt_altitude = altitude;

						addwaypoint(wpt_name, wpt_description, 1,
								wpt_latitude, wpt_lontitude, wpt_altitude,
								date, time, captureTime, wpt_comments, context);

				}
				db.close();

				// The camera is started only when external storage is mounted; the row update
				// above happens either way.
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {

					String photoPath = appDirectory + "images/photo"
							+ captureTime + ".jpg";

					try {

						// The camera writes straight to photo<captureTime>.jpg. REQUEST_CAMERA (1)
						// matches REQUEST_CODE in onActivityResult.
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// EXTRA_OUTPUT makes the camera save the full image at this path, which
						// onActivityResult then shrinks in place.
						File f = new File(photoPath);

						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(f));

						((Activity) context).startActivityForResult(
								Intent.createChooser(intent, "Capture Image"),
								REQUEST_CAMERA);

					} catch (Exception ex) {
					}

				}

				// The dialog closes before the camera returns, so the photo appears only the next
				// time the dialog opens.
				dialog.dismiss();
			}
		});

		// Same steps as Take Image, but it opens an image picker, and the result handler copies
		// the chosen picture to photo<captureTime>.jpg.
		btgallery.setOnClickListener(new View.OnClickListener() {
			SharedPreferences configuracion = PreferenceManager
					.getDefaultSharedPreferences(context);

			@Override
			public void onClick(View arg0) {

				Utilidades.date("yyyy-MM-dd");
				Utilidades.time("HH:mm:ss");
				captureTime = System.currentTimeMillis();

				SharedPreferences.Editor editor = configuracion.edit();
				// captureTime is also committed to preferences under prf_captureTime, next to the
				// static field.
				editor.putLong("prf_captureTime", captureTime);

				editor.commit();

				String wpt_name = etwptname.getText().toString();
				String wpt_description = etwptdescription.getText().toString();
				String wpt_comments = etwptcomments.getText().toString();

				TracksSQLite admin = new TracksSQLite(context, "DBTracks",
						null, TracksSQLite.DATABASE_VERSION);
				SQLiteDatabase db = admin.getWritableDatabase();

				Cursor c = db.rawQuery(" SELECT * FROM Waypoints WHERE id_waypoint ="
						+ id, null);
				try {
					c.moveToLast();
					if (c != null) {
						long wpt_id = c.getLong(c
								.getColumnIndex("id_waypoint"));

						if (wpt_id == id) {

							ContentValues valores_waypoints = new ContentValues();
							valores_waypoints.put("name", wpt_name);
							valores_waypoints.put("photo", captureTime);
							valores_waypoints.put("comments", wpt_comments);
							db.update("Waypoints", valores_waypoints,
									"id_waypoint =" + id, null);
						}

						else {
							int altitude = Integer.valueOf(etwptaltitude
									.getText().toString());

							if (prf_units == 2) {

								altitude = (int) Utilidades.roundDouble(
										altitude * 0.3048, 0);

							}

							Double wpt_latitude = Double.valueOf(etwptlatitude
									.getText().toString());
							Double wpt_lontitude = Double
									.valueOf(etwptlongitude.getText().toString());
							Integer wpt_altitude = altitude;

							addwaypoint(wpt_name, wpt_description, 1,
									wpt_latitude, wpt_lontitude, wpt_altitude,
									date, time, captureTime, wpt_comments,
									context);
						}
					}
				} catch (Exception ex) {
						// el waypoint no existe todavia: se crea con la foto
						int altitude = altitudeOf(etwptaltitude);

						if (prf_units == 2) {

							altitude = (int) Utilidades.roundDouble(
									altitude * 0.3048, 0);

						}

						Double wpt_latitude = Double.valueOf(etwptlatitude
								.getText().toString());
						Double wpt_lontitude = Double.valueOf(etwptlongitude
								.getText().toString());
						Integer wpt_altitude = altitude;

						addwaypoint(wpt_name, wpt_description, 1,
								wpt_latitude, wpt_lontitude, wpt_altitude,
								date, time, captureTime, wpt_comments, context);

				}
				db.close();

				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// The captureTime extra is set on the inner GET_CONTENT intent, not on the
				// chooser.
				intent.putExtra("captureTime", captureTime);
				((Activity) context).startActivityForResult(
						Intent.createChooser(intent, "Select Picture"),
						SELECT_PICTURE);

			}
		});

		// Inserts a new waypoint from the fields with type sp_position and no photo, then reloads
		// the waypoint list.
		btaddwpt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				int altitude = altitudeOf(etwptaltitude);

				if (prf_units == 2) {

					altitude = (int) Utilidades.roundDouble(altitude * 0.3048,
							0);

				}
				String name = etwptname.getText().toString();
				String wpt_description = etwptdescription.getText().toString();
				final Integer type = sp_position;

				// Empty or non-numeric coordinates make Double.valueOf throw before anything is
				// inserted.
				Double wpt_latitude = Double.valueOf(etwptlatitude.getText()
						.toString());
				Double wpt_lontitude = Double.valueOf(etwptlongitude.getText()
						.toString());
				Integer wpt_altitude = altitude;
				String comments = etwptcomments.getText().toString();
				long photo = 0;

				addwaypoint(name, wpt_description, type, wpt_latitude,
						wpt_lontitude, wpt_altitude, date, time, photo,
						comments, context);

				Intent intent = new Intent("android.intent.action.WAYPOINTS");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);

			}
		});

		// Hands deletion to borrarwaypoints, which asks for confirmation in a dialog of its own.
		btwptdelete.setOnClickListener(new View.OnClickListener() {
			private int selectId;

			@Override
			public void onClick(View arg0) {

				// The static mapViewPublic must be assigned before borrarwaypoints, because its confirm
				// handler redraws that map.
				mapViewPublic = mapView;
				borrarwaypoints(id, context, follow, intentbackPublic , idtrack);
				selectId = -1;
				dialog.dismiss();

			}
		});

		dialog.show();

	}
			
	
	
	/**
	 * Imports waypoints from a GPX file by matching text line by line rather than parsing XML, so
	 * each tag must open and close on the same line. Values are kept until a closing wpt tag
	 * inserts the row, and then reset. With add true the rows are appended after the existing
	 * ones; otherwise the table is emptied first and ids start at 0.
	 */
	public static void LoadFileGpx(String fileselected,Boolean add ,Context context) {
		boolean wptok = false;
		int id_waypt;
		long position = 0;
		String wpt_name = "";
		String wpt_description = "";
		Double wpt_latitude = 0.0;
		Double wpt_lontitude = 0.0;
		Integer wpt_altitude = 0;
		String wpt_date = "";
		String wpt_time = "";
		String comments = "";
		Integer type = 0;
		Long photoid = 0L;
		String load;

		try {

			TracksSQLite admin = new TracksSQLite(context, "DBTracks", null,TracksSQLite.DATABASE_VERSION);
			SQLiteDatabase db = admin.getWritableDatabase();
			if (add == true) {
				
				load = "Add";
				
				id_waypt = 0;
				String query = "SELECT id_waypoint, position FROM Waypoints ORDER BY id_waypoint ASC";
				Cursor cursor = db.rawQuery(query, null);

				// As in addwaypoint, the loop body runs once from the last row: id_waypt becomes
				// the highest id plus 1 and position becomes 1. An empty table leaves both at 0.
				if (cursor.moveToLast()) {
					do {
						position++;
						id_waypt = cursor.getInt(cursor
								.getColumnIndex("id_waypoint"));
						id_waypt = id_waypt + 1; // Es el ultimo + 1

					} while (cursor.moveToNext());
				}
				
			} else {
				
				load = "Load";
				
				db.execSQL("DELETE FROM Waypoints");// Borra todos los waypoints
				
				id_waypt = 0;
				
			}

			File myFile = new File(fileselected);

			FileInputStream fIn = new FileInputStream(myFile);
			BufferedReader myReader = new BufferedReader(new InputStreamReader(
					fIn));
			String aDataRow = "";
			String aBuffer = "";

			// Recorremos el archivo linea a linea
			while ((aDataRow = myReader.readLine()) != null) {
				aBuffer += aDataRow + "\n";
				Log.d(tag, aDataRow);

				// Spaces become underscores and the line is split on double quotes, so lat must
				// come before lon. For example, <wpt lat="40.1" lon="-3.2"> gives line[1] = 40.1
				// and line[3] = -3.2.
				if (aDataRow.contains("<wpt ") & aDataRow.contains(" lat=")
						& aDataRow.contains(" lon=")) {
					String out = aDataRow.replace(" ", "_");
					String[] line = out.split("\"");
					wptok = true;
					wpt_latitude = Double.valueOf(line[1]);
					wpt_lontitude = Double.valueOf(line[3]);

				}

				// line[1] holds the value plus "</ele>", which is 6 characters, so a length over 6
				// means a value is present. For 657.3</ele> the part before the dot gives 657
				// metres.
				if (aDataRow.contains("<ele>") & aDataRow.contains("</ele>")) {
					String out = aDataRow.trim();
					String[] line = out.split("<ele>");
					String[] line2 = line[1].split("</ele>");
					String[] line3 = line2[0].split("\\.");// Para Saltar el
															// decimal SOLO HAY
															// METROS

					if (line[1].length() > 6) {

						try {
							wpt_altitude = Integer.valueOf(line3[0]);

						} catch (Exception ex) {

							Log.e(tag, "Exception " + ex);
							wpt_altitude = 0;
						}

					} else {

						wpt_altitude = 0;

					}

				}
				// name
				if (aDataRow.contains("<name>") & aDataRow.contains("</name>")) {
					String out = aDataRow.trim();
					String[] line = out.split("<name>");
					String[] line2 = line[1].split("</name>");

					// "</name>" is 7 characters, so an empty name falls back to "wpt".
					if (line[1].length() > 7) {
						wpt_name = line2[0];
					} else {

						wpt_name = "wpt";

					}

				}

				// desc
				if (aDataRow.contains("<desc>") & aDataRow.contains("</desc>")) {
					String out = aDataRow.trim();
					String[] line = out.split("<desc>");
					String[] line2 = line[1].split("</desc>");

					// "</desc>" is 7 characters, so the length test separates an empty description
					// from a real one.
					if (line[1].length() > 7) {
						wpt_description = line2[0];
					} else {

						wpt_description = "";
					}

				}

				// time
				if (aDataRow.contains("<time>") & aDataRow.contains("</time>")) {//<time>2013-07-08T22:22:08Z</time>
					// The line is split at the letter T that separates date and time: the date is
					// taken after <time> and the time before Z</time>, for the form
					// yyyy-MM-ddTHH:mm:ssZ.
					String out = aDataRow.trim();
					String[] line = out.split("T");
					String[] line2 = line[0].split("<time>");
					String[] line3 = line[1].split("Z</time>");

					wpt_date = line2[1];
					wpt_time = line3[0];
				}

				// cmt
				if (aDataRow.contains("<cmt>") & aDataRow.contains("</cmt>")) {
					String out = aDataRow.trim();
					String[] line = out.split("<cmt>");
					String[] line2 = line[1].split("</cmt>");

					// "</cmt>" is 6 characters, so longer text means a comment is present.
					if (line[1].length() > 6) {
						comments = line2[0];
					} else {

						comments = "";
					}

				}
				// photoid
				if (aDataRow.contains("<photoid>")
						& aDataRow.contains("</photoid>")) {
					String out = aDataRow.trim();
					String[] line = out.split("<photoid>");
					String[] line2 = line[1].split("</photoid>");

					// "</photoid>" is 10 characters, so any longer text is parsed as the photo id.
					if (line[1].length() > 10) {
						photoid = Long.valueOf(line2[0]);
					} else {

						photoid = 0L;
					}

				}

				// type
				if (aDataRow.contains("<type>") & aDataRow.contains("</type>")) {
					String out = aDataRow.trim();
					String[] line = out.split("<type>");
					String[] line2 = line[1].split("</type>");

					// "</type>" is 7 characters; a non-numeric type throws and ends the import
					// through the outer catch.
					if (line[1].length() > 7) {
						type = Integer.valueOf(line2[0]);
					} else {

						type = 0;
					}

				}

				// A row is inserted only if a wpt line with lat and lon was seen since the last
				// insert. Every field is then reset so the next waypoint does not inherit values.
				if (aDataRow.contains("</wpt>") & wptok == true) {

					ContentValues valores = new ContentValues();
					valores.put("id_waypoint", id_waypt);
					valores.put("position", position);
					valores.put("name", wpt_name);
					valores.put("description", wpt_description);
					valores.put("date", wpt_date);
					valores.put("time", wpt_time);
					valores.put("type", type);
					valores.put("latitude", wpt_latitude);
					valores.put("longitude", wpt_lontitude);
					valores.put("altitude", wpt_altitude);
					valores.put("comments", comments);
					valores.put("photo", photoid);
					db.insert("Waypoints", null, valores);
					valores.clear();

					wptok = false;
					wpt_name = "";
					wpt_description = "";
					photoid = 0L;
					wpt_date = "";
					wpt_time = "";
					type = 0;
					wpt_latitude = 0.0;
					wpt_lontitude = 0.0;
					wpt_altitude = 0;
					comments = "";

					// Ids and positions go up by one per inserted waypoint, so they stay in step
					// through the file.
					id_waypt++;
					position++;
				}

			}

			Utilidades.mensaje(load + " file " + fileselected + " Ok", context);
			myReader.close();
			db.close();

			Intent intent = new Intent("android.intent.action.WAYPOINTS");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Reopening the WAYPOINTS activity shows the imported rows.
			context.startActivity(intent);

		} catch (Exception e) {
			// Rows inserted before the failing line are kept, because each insert is committed on
			// its own.
			Utilidades.mensaje("Error loading file " + fileselected, context);
		}
	}

	/**
	 * Adds markers to the map and returns a point to centre on. With activity below 0 it shows the
	 * stored waypoints, filtered by distance from actualPoint, and returns null. Otherwise it
	 * shows that activity's turnpoints and returns the centre of their bounding box.
	 */
	public static GeoPoint verWaypoints(MapView mapView, Context context,
			GeoPoint starpoint, GeoPoint lastpoint, int activity,
			GeoPoint actualPoint) {

		// These starting bounds in microdegrees lie outside the valid range, so the first
		// turnpoint replaces all four.
		int lat_min = 81000000;
		int lat_max = -81000000;
		int lng_min = 181000000;
		int lng_max = -181000000;

		GeoPoint point_actual = null;

		String appname = context.getResources()
				.getString(R.string.app_name);

		// Type -1 adds the drawable/space icon at 0,0 before any other marker.
		setWaypoint(new GeoPoint(0, 0), -1, 0, mapView, context, "");

		SharedPreferences configuracion = PreferenceManager
				.getDefaultSharedPreferences(context);

		// The limit is in whole kilometres, default 20; -1 turns the filter off.
		Integer maxDistanceWaypoints = Integer.valueOf(configuracion
				.getString("prf_maxdistancewaypoints", "20"));

		TracksSQLite admin = new TracksSQLite(context, "DBTracks", null,
				TracksSQLite.DATABASE_VERSION);
		SQLiteDatabase db = admin.getReadableDatabase();

		if (starpoint != null) {
			setWaypoint(starpoint, -2, 0, mapView, context, "");// Agregamos la estrella inicio si existe
		}
		if (lastpoint != null) {
			setWaypoint(lastpoint, -3, 0, mapView, context, ""); // agregamos la meta si existe
		}

		if (activity < 0) {
			Cursor c = db.rawQuery(" SELECT * FROM Waypoints", null);
			List<int[]> latitud_longitud_start = new ArrayList<int[]>();
			
			if (c.moveToFirst()) {
				do {

					// Columns are read by position: 2 name, 3 type, 4 latitude, 5 longitude, 6
					// altitude, 10 photo, so the table layout must keep that order.
					String name = c.getString(2);
					double wpt_latitude = c.getDouble(4);
					double wpt_longitude = c.getDouble(5);
					int altitude = c.getInt(6);
					int type = c.getInt(3);
					long photo = c.getLong(10);

					GeoPoint point = new GeoPoint(wpt_latitude,wpt_longitude);
					
						if (actualPoint != null ) {
								
							// distanceTo gives metres and the division truncates to whole
							// kilometres, so 20999 m counts as 20 and passes a limit of 20.
							int distance = (int) (actualPoint.distanceTo(point) / 1000);

							if (distance <= maxDistanceWaypoints
									|| maxDistanceWaypoints == -1) {
								setWaypoint(point, type, photo, mapView, context, name);
							}
							
						} else {
							
							setWaypoint(point, type, photo, mapView, context, name);
						}
					
				} while (c.moveToNext());
			}
			c.close();

		} else { //Si existe actividad
			
			// In competition mode the waypoints pref is set to true before the turnpoints are
			// read.
			SharedPreferences.Editor editor = configuracion.edit();
			editor.putString(
					"prf_showwaypoints", "true");
			
			editor.commit();

			Cursor c = db.rawQuery(" SELECT * FROM Task WHERE activity = "
					+ activity, null);

			int typeTask = 0;

			if (c.moveToFirst()) {
				// The task type is column 5 of the first Task row for the activity; it is 0 when
				// no row exists.
				typeTask = c.getInt(5);
			}
			c.close();

			// The app named "Braronix Lite" reads at most 3 turnpoints of the activity.
			if (appname.equals("Braronix Lite")) {
				// When the app_name resource equals that name, the query reads at most three
				// turnpoints.
				c = db.rawQuery(" SELECT * FROM Turnpoints" + " WHERE activity = "
						+ activity + " LIMIT 3 ", null);
			} else {
				c = db.rawQuery(" SELECT * FROM Turnpoints"
						+ " WHERE activity = " + activity, null);
			}

			GeoPoint geopoint_ant = null;

			double puntuation;

			double distance = 0;
			int i = 1;
			
			if (c.moveToFirst()) {
				do {

					String name = "" + c.getString(1);
					int number = c.getInt(2);
					int type = c.getInt(3);
					int radio = c.getInt(4);

					double latitude = c.getDouble(9);
					double longitude = c.getDouble(10);

					GeoPoint geopoint = new GeoPoint(latitude, longitude);

					if (i > 1) {
						if (geopoint != null && geopoint_ant != null) {
							distance = distance + geopoint.distanceTo(geopoint_ant);
						}
					}

					// The first turnpoint uses itself as its previous point; after that, each
					// overlay gets the turnpoint before it.
					if (geopoint_ant == null) {
						geopoint_ant = geopoint;
					}

					puntuation = c.getDouble(5);
					int color = c.getInt(6);
					Integer lineactive = c.getInt(7); // No se usa
					// The label is "index - name", for example "2 - Castle", unless a score is
					// set; then it becomes name(score), for example Castle(2.5).
					String textTurnpoint = String.valueOf(i)+" - "+name;
					
					if (puntuation>0.0){
						textTurnpoint = name+"("+puntuation+")";
						
					}
					
					setTurnpoint(geopoint, geopoint_ant, type, radio,
							color, mapView, context, textTurnpoint,
							typeTask);

					// Coordinates are turned into integer microdegrees for the bounding box, for
					// example 40.5 to 40500000.
					int lat = (int) (latitude * 1E6);
					int lng = (int) (longitude * 1E6);

					if (lat <= lat_min) {
						lat_min = lat;
					}

					if (lat >= lat_max) {
						lat_max = lat;
					}

					if (lng <= lng_min) {
						lng_min = lng;
					}

					if (lng >= lng_max) {
						lng_max = lng;
					}

					geopoint_ant = geopoint;
					
					
					i++;

				} while (c.moveToNext());
			}
			c.close();

			// The midpoint of the box uses the int GeoPoint constructor in microdegrees. With no
			// turnpoints the starting bounds cancel out and the result is 0,0.
			point_actual = new GeoPoint((lat_max + lat_min) / 2,
					(lng_max + lng_min) / 2);

		}

		db.close();

		return point_actual;
	}
	
	/**
	 * Adds one waypoint marker. Type -2 is the start star, -3 the goal, -1 a blank icon, and any
	 * other type uses the drawable wpt_res_<type>.
	 */
	static void setWaypoint (GeoPoint geopoint, int type, long photo ,MapView mapView, Context context, String name){
		List<Overlay> overlays = mapView.getOverlays();
		String ruta_ico = "";
		
		switch (type) {
		case -2:
			ruta_ico = "drawable/wpt_star";
			break;
		case -3:
			ruta_ico = "drawable/wpt_goal";
			break;
		case -1:
			ruta_ico = "drawable/space";
			break;
		default:
			ruta_ico = "drawable/wpt_res_" + String.valueOf(type);
			break;
		}
		
		// getIdentifier returns 0 when no drawable has that name, and that 0 is handed to the
		// overlay.
		int imageResource = context.getResources().getIdentifier(
				ruta_ico, null, context.getPackageName());

		MyOverlaysOsm puntero = new MyOverlaysOsm(context, geopoint,
				imageResource, name);

		overlays.add(puntero);
		mapView.getOverlays().add(puntero);
	}
	
	
	/**
	 * Adds a turnpoint marker like setWaypoint, using turnpoint_<type> icons. The overlay also
	 * gets the previous point, radius, colour, label and task type.
	 */
	static void setTurnpoint (GeoPoint geopoint, GeoPoint geopointAnt, 
			int type, int radio, int color, MapView mapView, Context context, String name, int typeTask){
		
		List<Overlay> overlays = mapView.getOverlays();
		String ruta_ico = "";
		
		switch (type) {
		case -2:
			ruta_ico = "drawable/wpt_star";
			break;
		case -3:
			ruta_ico = "drawable/wpt_goal";
			break;
		case -1:
			ruta_ico = "drawable/space";
			break;
		default:
			ruta_ico = "drawable/turnpoint_" + String.valueOf(type);
			break;
		}
		
		
		int imageResource = context.getResources().getIdentifier(
				ruta_ico, null, context.getPackageName());
		
		MyOverlaysOsmTurnpoints puntero = new MyOverlaysOsmTurnpoints(
				context, geopoint, geopointAnt, imageResource, radio,
				color, name, typeTask);
		overlays.add(puntero);
		
		mapView.getOverlays().add(puntero);
		
		
	}
	
	
	/**
	 * Saves a waypoint at the map's centre and draws its marker. The empty name lets addwaypoint
	 * name it "wpt" plus the time.
	 */
	static void  addWaypointCenter (MapView mapView, int wpt_altitude, final Integer wpt_type , String wpt_date, String wpt_time, long photo,String comments, Context context){

				GeoPoint geoPointWaypoint = (GeoPoint) mapView.getMapCenter();

				// The centre is read in microdegrees and divided by 1E6, so 40416775 becomes
				// 40.416775.
				int latitudeWaypoint = geoPointWaypoint.getLatitudeE6();
				int longitudeWaypoint = geoPointWaypoint.getLongitudeE6();

				// Convert
				Double wpt_latitude = Double.valueOf(latitudeWaypoint) / 1E6;
				Double wpt_longitude = Double.valueOf( longitudeWaypoint) / 1E6;

				addwaypoint("", "", wpt_type, wpt_latitude, wpt_longitude, wpt_altitude, wpt_date, wpt_time,photo,comments, context);

				setWaypoint (geoPointWaypoint, wpt_type, 0, mapView, context, "");

				Log.d(tag, "aoadiendo waypoint en centro, latitud: "	+ latitudeWaypoint + ", longitud: " + longitudeWaypoint);

	}
	
	
	/**
	 * The altitude typed in a waypoint dialog: an empty field is 0; non-numeric text throws.
	 */
	static int altitudeOf(EditText etwptaltitude) {
		String text = etwptaltitude.getText().toString();
		return text.equals("") ? 0 : Integer.valueOf(text);
	}

	/**
	 * Decodes in two passes: first bounds only, to learn the size, then a real decode at the
	 * sample size from calculateInSampleSize. decodeFile returns null for an unreadable file.
	 */
	static Bitmap ResizeBitmap(String file, int w, int h) {

		Bitmap bitmap;

		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		bitmap = BitmapFactory.decodeFile(file, bmpFactoryOptions);

		bmpFactoryOptions.inSampleSize = calculateInSampleSize(bmpFactoryOptions,
				w, h);
		bmpFactoryOptions.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(file, bmpFactoryOptions);

		return bitmap;
	}
	
	/**
	 * Rebuilds every overlay on the map. It reads the follow track and the current track from
	 * Points, clears the overlays, adds the seamark layer when selected, then adds paths and
	 * markers. It returns the last sampled point of id_track, or null when that track is not read.
	 */
	static GeoPoint reDrawTrack(MapView mapView, Context context, int id_track,
			boolean showwaypoint, int followtrack, int visor, int competition, GeoPoint actualPoint){

		ArrayList<GeoPoint> path = new ArrayList<GeoPoint>();
		ArrayList<GeoPoint> path_follow = new ArrayList<GeoPoint>();

		TracksSQLite admin = new TracksSQLite(context, "DBTracks", null,
				TracksSQLite.DATABASE_VERSION);
		SQLiteDatabase db = admin.getReadableDatabase();

		// The first follow row is skipped; point_follow keeps the second row and later becomes the
		// goal marker.
		if (followtrack > 0) {

			Cursor c_follow = db.rawQuery(
					" SELECT * FROM Points WHERE " + "id_track=" + followtrack, null);

			pointCount = 0;

			c_follow.moveToFirst();

			while (!c_follow.isAfterLast()) {

				Double latitude = c_follow.getDouble(c_follow
						.getColumnIndex("latitude"));
				Double longitude = c_follow.getDouble(c_follow
						.getColumnIndex("longitude"));
				time = c_follow.getString(c_follow.getColumnIndex("time"));
				int altitude = c_follow.getInt(c_follow
						.getColumnIndex("altitude"));

				int lat = (int) (latitude * 1E6);
				int lng = (int) (longitude * 1E6);

				GeoPoint point = new GeoPoint(lat, lng);

				if (pointCount > 0) {
					
					if (pointCount == 1) {
						point_follow = point;
					}

					path_follow.add(point);
				}

				pointCount++;

				c_follow.moveToNext();
			}

			c_follow.close();
		}

		GeoPoint point = null;
		GeoPoint lastpoint = null;
		GeoPoint starpoint = null;

		if (id_track > 0) {

			Cursor c = db.rawQuery(
					" SELECT * FROM Points WHERE id_track = " + id_track, null);

			Display display = ((WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int widthPixel = display.getWidth(); // ancho en pixel
			int numberPoints = c.getCount(); // cuantos puntos tiene el recorrido

			// Rows are sampled about one per screen pixel. With 2000 points on a 480-pixel display
			// the interval is 4; with fewer points than pixels it would be 0, so it is raised to
			// 1.
			int interval = numberPoints / widthPixel; // divide los puntos entre
														// ancho de la pantalla
			if (interval == 0) {
				interval = 1;
			}

			pointCount = 0;

			c.moveToFirst();
			while (!c.isAfterLast()) {

				Double latitude = c.getDouble(c.getColumnIndex("latitude"));
				Double longitude = c.getDouble(c.getColumnIndex("longitude"));
				time = c.getString(c.getColumnIndex("time"));
				int altitude = c.getInt(c.getColumnIndex("altitude"));

				int lat = (int) (latitude * 1E6);
				int lng = (int) (longitude * 1E6);

				point = new GeoPoint(lat, lng);

				if (pointCount > 0) {
					path.add(point);
				}
				// The first row becomes the start marker and is left out of the drawn path.
				if (pointCount == 0) {
					starpoint = point;
				}

				pointCount++;

				// Moving past the last row leaves the cursor after the end, which ends the loop.
				c.move(interval);

			}
		}

		db.close();

		// Everything is cleared and then added back below, so overlays added elsewhere do not
		// survive a redraw.
		mapView.getOverlays().clear();
		mapView.invalidate();
		
		SharedPreferences configuracion = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		
		String prf_colortrack = configuracion.getString("prf_colortrack",
				"ff0000");
		
		int prf_maps_type = Integer.valueOf(configuracion.getString("prf_maps_type", "5"));
		
		
		// Map type 8 adds a seamark tile layer with a transparent loading background, zoom 0 to 17
		// and 256-pixel tiles.
		if (prf_maps_type == 8) {
			OnlineTileSourceBase seamarks = new XYTileSource("seamarks", null,
					0, 17, 256, ".png",
					"http://tiles.openseamap.org/seamark/");
			MapTileProviderBase tileProvider = new MapTileProviderBasic(
					context, seamarks);
			TilesOverlay seamarksOverlay = new TilesOverlay(tileProvider,
					context);
			seamarksOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
			mapView.getOverlays().add(seamarksOverlay);
		}
		
		// The preference is parsed as hex, so "ff0000" gives 16711680, with no alpha byte.
		int trackcolor = Integer.parseInt(prf_colortrack, 16);
		
		if (point != null) {
			// With visor 1 the last sampled track point becomes the goal marker.
			if (visor == 1) {
				lastpoint = point;

			}
		}
		
		// The follow track is drawn in 0xFF880000 with mode 1, and its goal replaces the track's
		// own last point.
		if (followtrack > 0) {
			mapView.getOverlays().add(
					new RoutePathOverlayOsm(path_follow, context, 0xFF880000, 1));
			lastpoint = point_follow;
		}
		
		// pointCount is the static counter left by whichever loop ran last. The path is drawn only when
		// that loop counted more than 6 rows.
		if (pointCount > 6) {
			mapView.getOverlays().add(
					new RoutePathOverlayOsm(path, context, trackcolor, 0));
		}

		// Without waypoints requested, verWaypoints adds waypoints or turnpoints and the start and
		// goal markers, and records the pref as false. Otherwise only the start and goal markers
		// are added.
		if (showwaypoint == false) {

			SharedPreferences.Editor editor = configuracion.edit();
			editor.putString(
					"prf_showwaypoints", "false");
			editor.commit();
			
			verWaypoints(mapView, context, starpoint, lastpoint, competition, actualPoint);

		} else {

			SharedPreferences.Editor editor = configuracion.edit();
			editor.putString("prf_showwaypoints", "true");
			editor.commit();

			if (starpoint != null) {
				setWaypoint(starpoint, -2, 0, mapView, context, "");
			}
			if (lastpoint != null) {
				setWaypoint(lastpoint, -3, 0, mapView, context, "");
			}

		}
		// The follow path is added a second time, now after the markers.
		if (followtrack > 0) {
			mapView.getOverlays().add(
					new RoutePathOverlayOsm(path_follow, context, 0xFF880000, 1));
			lastpoint = point_follow;
		}
		
		// The track path is likewise added again after the markers.
		if (pointCount > 6) {
			mapView.getOverlays().add(
					new RoutePathOverlayOsm(path, context, trackcolor, 0));
		}
		
		return point;
	}
	
	/**
	 * Handles the camera and gallery requests started from the dialog. It is an instance method on
	 * this helper, not an Activity override, and it depends on captureTime and contexPublic set
	 * earlier.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { // camara

		if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			
			// The camera has written the full image to photo<captureTime>.jpg; it is downsampled
			// toward 640 pixels and rewritten at the same path at JPEG quality 90.
			try {
				String photoPath = appDirectory + "images/photo"
						+ captureTime + ".jpg";

				Bitmap bitmap_res = ResizeBitmap(photoPath, WIDTHMAX, HEIGHTMAX);

				FileOutputStream out;
				out = new FileOutputStream(photoPath);
				bitmap_res.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();

			} catch (Exception e) {

				e.printStackTrace();
				Log.e("UtilsWaypoints", "ERROR" + e);
			}

		}

		// For a gallery pick, the content URI is resolved to a file path, downsampled, and saved
		// as photo<captureTime>.jpg, the id that the gallery button stored in the row.
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_PICTURE) {

				String photoPath = appDirectory + "images/photo" + captureTime + ".jpg";

				Uri selectedImageUri = data.getData();

				selectedImagePath = getPath(selectedImageUri, (Activity) UtilsWaypoints.contexPublic);

				Log.e("UtilsWaypoints", "file " + selectedImagePath);

				Bitmap bitmap_res = ResizeBitmap(selectedImagePath, WIDTHMAX, HEIGHTMAX);

				FileOutputStream out;
				try {
					out = new FileOutputStream(photoPath);
					bitmap_res.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.flush();
					out.close();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

		}
	}
	
	/**
	 * Looks up the DATA column of the URI's first MediaStore row, which is the file path of the
	 * picked image.
	 */
	public String getPath(Uri uri, Activity activity) {
		String[] projection = { MediaStore.MediaColumns.DATA };
		Cursor cursor = activity.managedQuery(uri, projection,
				null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);

	}
	
	
	/**
	 * Returns the decode divisor for an image to approach reqWidth by reqHeight. It is 1 when the
	 * image already fits; otherwise it is the smaller of the two rounded ratios. For 3000x4000
	 * against 640x640, width gives round(4.69)=5 and height round(6.25)=6, so 5 is returned.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			int heightRatio = Math.round((float) height / (float) reqHeight);
			int widthRatio = Math.round((float) width / (float) reqWidth);
			

			// Using the smaller ratio keeps each side near or above the requested size rather than
			// shrinking below it.
			if (heightRatio < widthRatio) {
				inSampleSize = heightRatio;
			} else {
				inSampleSize = widthRatio;
			}

		}
		return inSampleSize;
	}
	
	
}
