/*
 * Lists the waypoints stored in the Waypoints table of the DBTracks SQLite database and lets the
 * user create, edit, import, export and delete them. onCreate reads the preferences, builds the
 * list through listawaypoints and wires the buttons, and both a list tap and the new-waypoint
 * button open UtilsWaypoints.dialogEditWpt. Results from other activities come back to
 * onActivityResult: a camera photo (REQUEST_CODE), a chosen GPX file (REQUEST_PATH) or a gallery
 * image (SELECT_PICTURE). The static fields wpt_id_selected and add carry state from the action
 * that starts a request to the handling of its result, so they must be set before that other
 * activity is launched.
 */
package com.braronix.trackalia.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Waypoints extends Activity{

	private static final String TAG="Waypoints";

	/**
	 * Set before FileChooser is launched and read when its result arrives. True appends the loaded
	 * GPX, false replaces the existing waypoints. Static, so a screen recreated meanwhile keeps it.
	 */
	private static boolean add;
	/**
	 * Full path of the file picked in FileChooser, joined from its GetPath and GetFileName extras
	 * when the REQUEST_PATH result arrives.
	 */
	private String curFileName;

	protected static final int WIDTHMAX = 640;
	protected static final int HEIGHTMAX = 640;

	//Preferencias
	private Integer photosize;
	/**
	 * False means the screen runs full screen with no title bar; the preference default is false.
	 */
	private boolean prf_barraestado;

	/**
	 * Request codes that onActivityResult compares against to tell apart a gallery pick, a camera
	 * photo and a file chosen in FileChooser.
	 */
	private final static int SELECT_PICTURE = 3;
	private final static int REQUEST_CODE = 1;
	private final static int REQUEST_PATH = 2;

	private TextView tvnowaypoints;

	private Typeface font_title;

	private static final int DIALOG_OPCIONESWAYPOINTS = 0; 

	//Path de las ficheros
	public static String appDirectory = Environment.getExternalStorageDirectory()+ "/Braronix/";
	/**
	 * List row id of the last tapped item, set in onItemClick; -1 until a row is tapped.
	 */
	public long selectId=-1;
	/**
	 * Waypoint id that both photo result handlers query for. It is set to MAX(id_waypoint)+1 by
	 * the new-waypoint button, or to the tapped row's id in onItemClick, where it is reset to 0
	 * first and stays 0 if no row matches.
	 */
	private static long wpt_id_selected;
	public String wpt_name, wpt_description, wpt_comments;
	public long wpt_photo;	
	public Integer wpt_type, wpt_altitude;
	public Double wpt_latitude, wpt_longitude;
	public String sp_position;
	public ArrayAdapter ad;
	public ListView lvwaypoints;
	private List<String> item = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Recuperamos preferencias
		SharedPreferences configuracion = PreferenceManager.getDefaultSharedPreferences(this); 		
		// The preference is stored as a string, so Integer.valueOf parses it and throws
		// NumberFormatException on non-numeric text. The default "1" falls to the default branch
		// of the size switches below and gives a 640-pixel limit.
		photosize = Integer.valueOf(configuracion.getString("prf_photosize", "1"));		
		prf_barraestado = configuracion.getBoolean("prf_barraestado", false);

		//Eliminamos barra de estado si esta desactivado
		if (prf_barraestado == false){
			// requestWindowFeature has to run before setContentView below, because Android rejects
			// window features once content has been added.
			requestWindowFeature(Window.FEATURE_NO_TITLE); 
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}	

		setContentView(R.layout.waypoints01);

		//Font
		font_title = Typeface.createFromAsset(getAssets(), "Montalban.ttf");
		TextView tv_title_waypoints = (TextView)findViewById(R.id.tv_title_waypoints);
		tv_title_waypoints.setTypeface(font_title);

		Button btnewwaypoint = (Button) findViewById(R.id.btnewwaypoint);
		Button btuploadwaypoints = (Button) findViewById(R.id.btuploadwaypoints);
		Button btuploadpluswaypoints = (Button) findViewById(R.id.btuploadpluswaypoints);
		Button btsavewaypoints = (Button) findViewById(R.id.btsavewaypoints);
		Button btdeleteall = (Button) findViewById(R.id.btdeleteall);	
		lvwaypoints = (ListView)findViewById(R.id.lvwaypoints);
		tvnowaypoints = (TextView)findViewById(R.id.tvnowaypoints);

		// A null view makes setAdmodView look up layoutadmob and ivpubli in this activity's own
		// layout, so the screen suffix is unused and passed empty.
		UtilsAdvertising.setAdmodView(this, null, "");

		// listawaypoints returns false when the table has no rows, and then there is nothing to
		// save or delete, so those two buttons start disabled.
		if (listawaypoints() == false) {
			btsavewaypoints.setEnabled(false);
			btdeleteall.setEnabled(false);
		}

		// Set up button listeners	
		btnewwaypoint.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				//Create a new waypoint
				// Its photo buttons add it with the next id (addwaypoint): the photo result reads that row.
				SQLiteDatabase db = new TracksSQLite(Waypoints.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION).getReadableDatabase();
				// On an empty table MAX returns NULL and getLong reads it as 0, so the next id is
				// 1; with ids 1, 2 and 7 it becomes 8.
				Cursor c = db.rawQuery("SELECT MAX(id_waypoint) FROM Waypoints", null);
				c.moveToFirst();
				wpt_id_selected = c.getLong(0) + 1;
				db.close();
				UtilsWaypoints.dialogEditWpt(Waypoints.this, "WAYPOINTS", -2, "", "", 0, 0.0, 0.0, 0, "", 0l, null, -1, -1);
			}
		});

		//Load from a gpx file and erase previus (Warning messagw)
		btuploadwaypoints.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				String advertencia = getResources().getString(R.string.advertencia);
				String message = getResources().getString(R.string.warningdeletewptprevius);
				String no = getResources().getString(R.string.no);
				String si = getResources().getString(R.string.yes);	
				AlertDialog.Builder builder = new AlertDialog.Builder(Waypoints.this);
				builder.setMessage(message).setTitle(advertencia).setCancelable(false)
				.setNegativeButton(no,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setPositiveButton(si,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// False makes the GPX load replace the existing waypoints; this branch is
						// only reached after the user confirms the warning.
						add=false;
						Intent intent1 = new Intent(Waypoints.this,FileChooser.class);
						intent1.putExtra("currentDir", appDirectory+"waypoints/");
						startActivityForResult(intent1,REQUEST_PATH);												
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		//Load from a gpx file and append previus
		btuploadpluswaypoints.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				// True makes the GPX load append to the existing waypoints, so no warning dialog
				// is shown first.
				add=true;
				Intent intent1 = new Intent(Waypoints.this,FileChooser.class);
				intent1.putExtra("currentDir", appDirectory+"waypoints/");
				startActivityForResult(intent1,REQUEST_PATH);												
			}
		});

		//Save a gpx file
		btsavewaypoints.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View arg0) {

				final Dialog dialog = new Dialog(Waypoints.this);				
				dialog.setContentView(R.layout.savewpt);	
				dialog.setTitle(getResources().getString(R.string.savefile));
				Button btcancelmenu = (Button) dialog.findViewById(R.id.btwptcancel);
				Button btwptsave = (Button) dialog.findViewById(R.id.btwptsave);
				final EditText etwptname = (EditText) dialog.findViewById(R.id.etwptname);
				//Control de tarjeta SD-CARD
				Boolean isSDPresent = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
				if (isSDPresent){
					btwptsave.setOnClickListener(new OnClickListener() {		
						public void onClick(View v) {
							// If ExportWptGPX throws NumberFormatException it is caught here,
							// dismiss is skipped and the dialog stays open.
							try {
								String filename =etwptname.getText().toString();
								Utilidades.ExportWptGPX(filename, Waypoints.this);
								dialog.dismiss();		        			      					      
							} catch (NumberFormatException e) {}
						}
					});							  					    
					btcancelmenu.setOnClickListener(new OnClickListener() {		
						public void onClick(View v) {	
							dialog.dismiss();		        			      					      
						}
					});							  			
					dialog.show();
				}else{
					Utilidades.mensaje(getResources().getString(R.string.errorsdcard), Waypoints.this);	
				}	
			}
		});

		btdeleteall.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View arg0) {

				String advertencia = getResources().getString(R.string.advertencia);
				String message = getResources().getString(R.string.deletewpt);
				String no = getResources().getString(R.string.no);
				String si = getResources().getString(R.string.yes);	
				AlertDialog.Builder builder = new AlertDialog.Builder(Waypoints.this);
				builder.setMessage(message).setTitle(advertencia).setCancelable(false)
				.setNegativeButton(no,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setPositiveButton(si,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						TracksSQLite admin = new TracksSQLite(Waypoints.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
						SQLiteDatabase db = admin.getWritableDatabase();
						// Delete all waypoints
						db.execSQL("DELETE FROM Waypoints");
						db.close();
						Intent intent = new Intent("android.intent.action.WAYPOINTS");
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);						
					}
				});
				AlertDialog alert = builder.create();
				alert.show();

			}
		});	
	}//End onCreate

	/*** Mostramos waypoint de la base de datos ***/
	public boolean listawaypoints(){

		//Leer base de datos TRACKS
		TracksSQLite admin = new TracksSQLite(this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);	
		SQLiteDatabase db = admin.getReadableDatabase();
		Cursor c = db.rawQuery(" SELECT * FROM Waypoints" , null);

		// Counts rows starting from 1, so after the loop i is 1 only when the cursor was empty;
		// three rows leave i at 4 and the method returns true.
		int i = 1;
		final ArrayList<ItemWaypoints> waypointList = new ArrayList<ItemWaypoints>();  

		if (c.moveToFirst()) {
			do {
				// Columns are read by position: 0 id, 2 name, 3 type, 8 a duration in seconds, 9
				// comments, 10 photo number, 11 description. A photo value of 12345 gives
				// images/photo12345.jpg under appDirectory.
				String photoPath = appDirectory+"images/photo"+c.getLong(10)+".jpg";
				Integer type = c.getInt(3);
				//Filtro datos
				String wpt_name = ""+c.getString(2);
				if (wpt_name.length() > 15){
					wpt_name =c.getString(2).substring(0, 15)+"...";
				}				

				// Comments get an explicit null check, so a missing comment shows as empty; text
				// over 20 characters is cut to 20 plus "...".
				String comment = ""+c.getString(9);
				if (c.getString(9) == null) comment ="";
				if (comment.length() > 20){
					comment =c.getString(9).substring(0, 20)+"...";
				}				

				String latitude = ""+c.getString(4);
				if (latitude.length() > 25){
					latitude =c.getString(4).substring(0, 25)+"...";
				}
				String duracion = Utilidades.gettimefromseconds(c.getLong(8));				
				// Each row becomes an ItemWaypoints holding id, shortened name, type, shortened
				// comment, column 7, formatted duration, photo path and description.
				waypointList.add(new ItemWaypoints(c.getInt(0), wpt_name, type, comment, c.getString(7), duracion, photoPath, c.getString(11)));   
				//Plus
				i++;

			} while(c.moveToNext());
			tvnowaypoints.setVisibility(View.GONE);
		}else{ 
			tvnowaypoints.setVisibility(View.VISIBLE);
		}		
		//Cierre conexion
		db.close();

		ItemWaypointsAdapter adapter =new ItemWaypointsAdapter(this, waypointList);
		lvwaypoints.setAdapter(adapter);
		// The id passed in by the list is used directly as id_waypoint in the query. When no row
		// matches, the wpt_ fields keep the values from the previous tap and are passed on to the
		// edit dialog as they are.
		lvwaypoints.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, final int position, final long id) {
				wpt_id_selected =0;	
				//Leer base de datos TRACKS
				TracksSQLite admin = new TracksSQLite(Waypoints.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);	
				SQLiteDatabase db = admin.getReadableDatabase();
				Cursor c = db.rawQuery(" SELECT * FROM Waypoints WHERE id_waypoint = "+id, null);
				if (c.moveToFirst()) {
					wpt_id_selected = c.getInt(0);	
					wpt_name = c.getString(2);
					wpt_description = c.getString(11);
					wpt_type =c.getInt(3);	
					wpt_latitude = c.getDouble(4);	
					wpt_longitude = c.getDouble(5);	
					wpt_altitude = c.getInt(6);	
					wpt_comments = c.getString(9);
					wpt_photo = c.getLong(10);												
				}
				selectId =id;

				UtilsWaypoints.dialogEditWpt(Waypoints.this, "WAYPOINTS", wpt_id_selected, wpt_name, wpt_description, wpt_type, wpt_latitude, wpt_longitude, wpt_altitude, wpt_comments, wpt_photo, null, -1, -1);

				db.close();				
			}
		});		

		adapter.notifyDataSetChanged();	
		lvwaypoints.refreshDrawableState();
		lvwaypoints.invalidate();

		// True when at least one waypoint row was read.
		return (i == 1)? false:true;		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		//Hacer fotografia
		if (requestCode == REQUEST_CODE){
			// For a camera photo the waypoint row is read again, the edit dialog is reopened with
			// type forced to 1, and the photo file named by its photo column is then replaced by a
			// resized JPEG at quality 90. Any exception is shown to the user and logged.
			if (resultCode == Activity.RESULT_OK) {
				try {
					//Leer base de datos TRACKS
					TracksSQLite admin = new TracksSQLite(this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);	
					SQLiteDatabase db = admin.getReadableDatabase();
					Cursor c = db.rawQuery(" SELECT * FROM Waypoints WHERE id_waypoint = "+wpt_id_selected, null);
					if (c.moveToLast()) {
						long wpt_id = c.getLong(c.getColumnIndex("id_waypoint"));
						String wpt_name = c.getString(c.getColumnIndex("name"));
						String wpt_description = c.getString(c.getColumnIndex("description"));
						double wpt_latitude = c.getDouble(c.getColumnIndex("latitude"));
						double wpt_longitude = c.getDouble(c.getColumnIndex("longitude"));
						int wpt_altitude =c.getInt(c.getColumnIndex("altitude"));
						String wpt_comments = c.getString(c.getColumnIndex("comments"));
						long photo = c.getLong(c.getColumnIndex("photo"));	
						UtilsWaypoints.dialogEditWpt(this, "WAYPOINTS", wpt_id, wpt_name, wpt_description, 1, wpt_latitude, wpt_longitude, wpt_altitude, wpt_comments, photo, null, -1, -1);
						//Redimensionanos camara fototografica
						String pathName =appDirectory+"images/photo"+photo+".jpg";
						//Redimensionamos
						int maxRes = 0;
						// The longest side limit comes from photosize: 0 gives 480, 2 gives 1200,
						// and any other value, the default 1 included, gives 640.
						switch (photosize) {
						case 0: maxRes = 480; break;
						case 2: maxRes = 1200; break;					
						default: maxRes = 640; break;
						}
						Bitmap bitmap_res = UtilsWaypoints.ResizeBitmap (pathName, maxRes, maxRes);							
						FileOutputStream out = new FileOutputStream(pathName);
						bitmap_res.compress(Bitmap.CompressFormat.JPEG, 90, out);		
						out.flush();
						out.close();	
						Log.d(TAG,"Creamos nuevo waypoint fotografia "+wpt_id); 	
					}
					db.close();
				} catch (Exception e) {
					e.printStackTrace();
					Utilidades.mensaje("ERROR"+e, this);
					Log.e(TAG,"ERROR"+e);
			}
	}   
}

//HACER COMB LOAD waypoints
if (requestCode == REQUEST_PATH){
	if (resultCode == Activity.RESULT_OK) {
		// When GetPath is null the file name is used as it stands, without a folder prefix.
		curFileName = data.getStringExtra("GetFileName");
		String curFolderName = data.getStringExtra("GetPath");
		if (curFolderName != null)
			curFileName = curFolderName +"/" + curFileName; 
		//Leemos fichero GPX	
		String fileselected = curFileName;
		// The extension is the text after the last dot, lowercased, so "Tour.GPX" passes; a name
		// with no dot yields the whole name and is rejected as not a GPX file.
		String[] extension = fileselected.split("\\.");
		String ext=extension[extension.length-1].toLowerCase();

		File selected_file = new File(fileselected);
		if (ext.equals("gpx")){
			// The static add flag set before FileChooser was started decides between append and
			// replace.
			UtilsWaypoints.LoadFileGpx(fileselected, add, this);									
		}else{
			Utilidades.mensaje(getResources().getString(R.string.onlygpxfiles), this);	
		}
	}   
}	

//Cargar una imagen de la galeria
if (requestCode == SELECT_PICTURE){
	if (resultCode == Activity.RESULT_OK) {

		int maxRes = 0;
		switch (photosize) {
		case 0: maxRes = 480; break;
		case 2: maxRes = 1200; break;					
		default: maxRes = 640; break;
		}

		SharedPreferences configuracion = PreferenceManager.getDefaultSharedPreferences(this); 		
		// The capture time read from preferences names the photo file. It is reset to 0 straight
		// away, so a later pick that finds no new value falls back to 0.
		long captureTime = configuracion.getLong("prf_captureTime", 0l);
		// Put in Edit
		Editor editor = configuracion.edit();
		editor.putLong("prf_captureTime", 0l); // value to store
		editor.commit();

		String photoPath = appDirectory+"images/photo"+captureTime+".jpg";
		Uri selectedImageUri = data.getData();
		String selectedImagePath = getPath(selectedImageUri);


		// The picked image is read through its MediaStore path and resized. Any old file at
		// photoPath is deleted before the JPEG is written, and the saved file is then resized and
		// written again in place.
		Bitmap yourSelectedImage = UtilsWaypoints.ResizeBitmap(selectedImagePath,maxRes,maxRes);
		// A picture that can't be read is not copied.
		if (yourSelectedImage == null) return;
		
		File file=new File(photoPath);
		if(file.exists()){
	        file.delete();
	    }
	    try {
	        FileOutputStream out = new FileOutputStream(file);
	        yourSelectedImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
	        out.flush();
	        out.close();

	    } catch (Exception e) {
	        e.printStackTrace();
	        return;
	    }   
        
        //Redimensionamos
        Bitmap bitmap_res = UtilsWaypoints.ResizeBitmap (photoPath, maxRes, maxRes);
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

		//Leer base de datos TRACKS
		TracksSQLite admin = new TracksSQLite(this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);	
		SQLiteDatabase db = admin.getReadableDatabase();
		Cursor c = db.rawQuery(" SELECT * FROM Waypoints WHERE id_waypoint = "+wpt_id_selected, null);
		// The edit dialog reopens with type 1 and the capture time as the photo number, so the
		// waypoint is linked to the file written above.
		if (c.moveToLast()) {
			long wpt_id = c.getLong(c.getColumnIndex("id_waypoint"));
			String wpt_name = c.getString(c.getColumnIndex("name"));
			String wpt_description = c.getString(c.getColumnIndex("description"));
			double wpt_latitude = c.getDouble(c.getColumnIndex("latitude"));
			double wpt_longitude = c.getDouble(c.getColumnIndex("longitude"));
			int wpt_altitude =c.getInt(c.getColumnIndex("altitude"));
			String wpt_comments = c.getString(c.getColumnIndex("comments"));
			long photo = captureTime;	
			UtilsWaypoints.dialogEditWpt(this, "WAYPOINTS", wpt_id, wpt_name, wpt_description, 1, wpt_latitude, wpt_longitude, wpt_altitude, wpt_comments, photo, null, -1, -1);			
		}
		db.close();
	}
}
// Called after every branch, including request codes this activity does not handle.
super.onActivityResult(requestCode, resultCode, data);
}

//To get Path of file selected
public String getPath(Uri uri) {
	// Resolves a gallery content URI to a file path through the MediaStore DATA column, reading
	// the first row (null when there is none).
	String[] projection = { MediaStore.Images.Media.DATA };
	// managedQuery hands the cursor to the activity, which manages it through its lifecycle, so it
	// is not closed here.
	Cursor cursor = managedQuery(uri, projection, null, null, null);
	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	if (!cursor.moveToFirst()) return null;
	return cursor.getString(column_index);
}
}
