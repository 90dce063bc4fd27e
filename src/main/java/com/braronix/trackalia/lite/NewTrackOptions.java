/*
 * Sets up a new track session: it reads stored preferences, shows the user, today's date, a
 * generated track name and spinners for activity and equipment, and then starts the navigation
 * screen through an intent action with the chosen options as extras. The start button launches a
 * normal session. The simulator button first opens a list of waypoints and sends the chosen
 * waypoint's coordinates as the starting point. A dialog over the user photo can rotate it, or
 * replace it with a camera shot or a gallery picture, and every path reads and rewrites one JPEG
 * per user under the images folder. The fields actividad, sp_equipment_id and newtrack_activity
 * carry state between the listeners, and onResume sets the action string that the buttons use.
 */
package com.braronix.trackalia.lite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class NewTrackOptions extends Activity {
	
	/**
	 * Base folder on external storage; user photos, waypoint photos and equipment photos are all
	 * looked up in its images subfolder.
	 */
	public static String appDirectory = Environment.getExternalStorageDirectory() + "/Braronix/";

	/**
	 * REQUEST_CAMERA and REQUEST_CODE share the value 1, so a camera result is handled by the
	 * REQUEST_CODE branch of onActivityResult.
	 */
	private final static int REQUEST_CAMERA = 1;
	private final static int SELECT_PICTURE = 2;
	private final static int REQUEST_CODE = 1;
	/**
	 * Bounds in pixels for the photo shown in the dialog and for the rotated photo that is saved.
	 */
	protected static final int WIDTHMAX = 640;
	protected static final int HEIGHTMAX = 640;

	protected static final String tag = "NewTrackOptions";
	private String newtrack_activity;
	private TextView tv_actividad;
	private Integer actividad;
	private String[] actividad_name;
	private Resources r;
	private String usuario;
	private String[] wptramdon_name;
	private String[] wptramdon_latitude;
	private String[] wptramdon_longitude;
	private String[] wptramdon_altitude;
	/** SharedPreferences mis Preferencias */
	private SharedPreferences.Editor editor;
	private String titulo_name;
	private int getRes;
	private Typeface font_title;
	private Integer titulo;
	private String prf_user_trackalia;
	private String prf_pw_trackalia;
	private Drawable ico_nopic;
	private Drawable ico_nopicbig;
	private ImageView iv_fotouser;
	private ImageView iv_fotouserfull;
	private Integer photosize;
	private Bitmap photo_cuadrada;
	private int last_activity;
	private ArrayAdapter equipmentList;
	/**
	 * Row of the equipment spinner that holds the equipment last used for the current activity; it
	 * is written only by selectEquipment.
	 */
	public static int position_eq;
	/**
	 * Runs parallel to the rows of the equipment spinner, so a spinner position maps to an
	 * equipment id; the placeholder row maps to 0.
	 */
	private static ArrayList<Integer> array_ideq;
	/**
	 * Equipment id sent as the "equipacion" extra; 0 means none, and then the extra is left out.
	 */
	private int sp_equipment_id;
	private String fecha;
	private String zona;
	private String nametracks;
	private boolean prf_barraestado;
	private Integer maps_type;
	private String selectedImagePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences configuracion = PreferenceManager.getDefaultSharedPreferences(this);

		// The preferences store these numbers as strings, so each one is parsed with
		// Integer.valueOf; a value that is not a number would throw here.
		maps_type = Integer.valueOf(configuracion.getString("prf_maps_type", "4"));
		usuario = String.valueOf(configuracion.getString("prf_nameuser", "Braronix"));
		prf_user_trackalia = String.valueOf(configuracion.getString("prf_user_trackalia", ""));
		prf_pw_trackalia = String.valueOf(configuracion.getString("prf_pw_trackalia", ""));
		actividad = Integer.valueOf(configuracion.getString("prf_activity", "0"));
		titulo = Integer.valueOf(configuracion.getString("prf_nametracks", "0"));
	 	getRes = getResources().getIdentifier("itemName", "array", getPackageName());
		photosize = Integer.valueOf(configuracion.getString("prf_photosize", "1"));
		String prf_portrait = configuracion.getString("prf_portrait","0");
		prf_barraestado = configuracion.getBoolean("prf_barraestado", false);
		
		// Without the status bar preference, the title bar is removed and the window goes
		// fullscreen; requestWindowFeature has to run before setContentView below.
		if (prf_barraestado == false) {
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    	                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    }
		
		// A value of "1" locks the screen to landscape; any other value locks it to portrait.
		if(prf_portrait.equals("1")){
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    		
    	}else{
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}

		new Utilidades();
		
		setContentView(R.layout.newtrackoptions);

		
		font_title = Typeface.createFromAsset(getAssets(), "Montalban.ttf");
		TextView tv_title_newtrack = (TextView) findViewById(R.id.tv_title_newtrack);
		tv_title_newtrack.setTypeface(font_title);
		TextView tv_usuario = (TextView) findViewById(R.id.tv_usuario);
		tv_actividad = (TextView) findViewById(R.id.tv_actividad);
		TextView tv_fecha = (TextView) findViewById(R.id.tv_fecha);
		TextView tv_trackname = (TextView) findViewById(R.id.tv_trackname);
		TextView tv_zone = (TextView) findViewById(R.id.tv_zone);
		tv_zone.setTypeface(font_title);
		TextView tv_equipment = (TextView) findViewById(R.id.tv_equipment);
		tv_equipment.setTypeface(font_title);
		TextView tv_savetrack = (TextView) findViewById(R.id.tv_savetrack);
		tv_savetrack.setTypeface(font_title);
		Button bt_simulator = (Button) findViewById(R.id.bt_simulator);
		bt_simulator.setTypeface(font_title);
		TextView tv_live = (TextView) findViewById(R.id.tv_live);
		tv_live.setTypeface(font_title);
		TextView tv_competir = (TextView) findViewById(R.id.tv_competir);
		
		CheckBox cb_activarlive = (CheckBox) findViewById(R.id.cb_activarlive);
		// Live mode is offered only when both the account name and the password are stored and a
		// network is active; otherwise the checkbox is disabled and stays unchecked.
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if(prf_user_trackalia.equals("") || prf_pw_trackalia.equals("") || prf_user_trackalia == null || netInfo == null){
			cb_activarlive.setEnabled(false);
		}
		
		tv_competir.setTypeface(font_title);
		CheckBox cb_grabartrack = (CheckBox) findViewById(R.id.cb_grabartrack);
		CheckBox cb_competir = (CheckBox) findViewById(R.id.cb_competir);

		final EditText et_zona = (EditText) findViewById(R.id.et_zona);
		// Keeps the soft keyboard hidden on entry, even though the zone field is an EditText.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		int maps_type = 4;
		
		// The date is formatted day-month-year and is used both for display and for building the
		// default track name.
		fecha = Utilidades.hoy("dd-MM-yyyy");
		r = getResources();
		actividad_name=r.getStringArray(R.array.entries_prf_activity);
		// An activity index outside the names array falls back to the title "Braronix".
		try{
			titulo_name = actividad_name[actividad];
		} catch (Exception e) { 
    		e.printStackTrace();
    		titulo_name = "Braronix";
    	} 
		nametracks = Utilidades.nametrack(this, fecha, titulo_name, zona, 1);
		tv_usuario.setText(usuario);
		tv_actividad.setText(actividad_name[actividad]);
		tv_fecha.setText(fecha);
		tv_trackname.setText(nametracks);
		
		// The activity icon is found by name from the activity index, so activity 3 uses the
		// drawable "ico_3"; the same lookup runs again when the spinner changes.
		int ruta_ico_act = r.getIdentifier("ico_"+actividad, "drawable", getPackageName());
		Drawable drawable = r.getDrawable(ruta_ico_act);	
		
		int ruta_icon = r.getIdentifier("ico_nopic", "drawable", getPackageName());
		ico_nopic =  r.getDrawable(ruta_icon);
		
		int ruta_icon_big = r.getIdentifier("ico_nopic_big", "drawable", getPackageName());
		ico_nopicbig =  r.getDrawable(ruta_icon_big);
		
		// Buscar la foto
		String photoPath = appDirectory + "images/photouser_" + usuario.toLowerCase().replace(" ", "") + ".jpg";
		// The file name comes from the user name in lower case with spaces removed, so "My User"
		// gives images/photouser_myuser.jpg; every photo action in this class uses that same path.
		File file = new File(photoPath);
		iv_fotouser = (ImageView) findViewById(R.id.iv_fotouser);
		try {
			if(file.exists()){
				// The thumbnail is decoded at most 150 by 150. Any failure, like a missing file,
				// shows the no-picture icon instead.
				Bitmap photo = UtilsWaypoints.ResizeBitmap(photoPath, 150, 150);
				iv_fotouser.setImageBitmap(photo);
			} else {
				iv_fotouser.setImageDrawable(ico_nopic);
			}
		} catch (Exception e) {
			iv_fotouser.setImageDrawable(ico_nopic);
		}
		
		// onResume runs after onCreate and before any button can be pressed, and it replaces this
		// value with an intent action string chosen from the stored map type; that action string
		// is what the buttons use.
		if(maps_type >= 4) {	
			newtrack_activity = "NewTrackNavegacionOsm.class";
		} else {
			newtrack_activity = "NewTrackNavegacion.class";
		}	
		
		
		// ACTYVITY
		Spinner sp_activity = (Spinner) findViewById(R.id.sp_activity);	
		ArrayAdapter<CharSequence> spinner_adapter = ArrayAdapter
				.createFromResource(this, R.array.entries_prf_activity,
						android.R.layout.simple_spinner_item);
		spinner_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_activity.setAdapter(spinner_adapter);	
		// Selecting the stored activity index here makes the spinner show the last activity used.
		sp_activity.setSelection(actividad);
		sp_activity.setBackgroundDrawable(drawable);
		sp_activity.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				
				// The new index is shown, its icon becomes the spinner background, and it is saved
				// as prf_activity so the next launch starts on it. The equipment list is then
				// rebuilt for the new activity.
				actividad = sp_activity.getSelectedItemPosition();
				tv_actividad.setText(actividad_name[actividad]);
				
				int ruta_ico_act = r.getIdentifier("ico_"+String.valueOf(actividad), "drawable", getPackageName());
				Drawable drawable = r.getDrawable(ruta_ico_act);
				sp_activity.setBackgroundDrawable(drawable);

				editor = configuracion.edit();
				editor.putString("prf_activity", String.valueOf(actividad));
				editor.commit();
				
				selectEquipment(actividad);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
						
			}
		});	
		// Fills the equipment spinner for the activity read from the preferences, before any
		// spinner event arrives.
		selectEquipment(actividad);	
		
			
		iv_fotouser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				final Dialog dialog = new Dialog(NewTrackOptions.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.photouser);
				
				TextView tv_title_photouser = (TextView) dialog.findViewById(R.id.tv_title_photouser);
				tv_title_photouser.setTypeface(font_title);
				
				TextView tv_nameuser = (TextView) dialog.findViewById(R.id.tv_nameuser2);
				tv_nameuser.setTypeface(font_title);
				tv_nameuser.setText(usuario);
				
				// Kept in a field so that onActivityResult can show the new picture in this dialog
				// once the camera or gallery returns.
				iv_fotouserfull = (ImageView)dialog.findViewById(R.id.iv_fotouserfull);
				
				// Buscar la foto
				final String photoPath = appDirectory + "images/photouser_" + usuario.toLowerCase().replace(" ", "") + ".jpg";
				File file = new File(photoPath);
				try {
					if(file.exists()){
						Bitmap photo = UtilsWaypoints.ResizeBitmap(photoPath, WIDTHMAX, HEIGHTMAX);
						iv_fotouserfull.setImageBitmap(photo);
					} else {
						iv_fotouserfull.setImageDrawable(ico_nopicbig);
					}
				} catch (Exception e) {
					iv_fotouserfull.setImageDrawable(ico_nopicbig);
				}
					
				Button btrotatephoto = (Button)dialog.findViewById(R.id.btrotatephoto);
				btrotatephoto.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							File file = new File(photoPath);
							if(file.exists()){
								// The full-size file is decoded, scaled down so that its longer
								// side is at most 640, turned 90 degrees and written back over the
								// same file.
								Bitmap photo = BitmapFactory.decodeFile(photoPath);
								Matrix matrix = new Matrix();
								matrix.postRotate(90);
								
								int photo_width = photo.getWidth();
								int photo_height = photo.getHeight();
								// Worked example: a 3000 by 4000 photo has a ratio of 0.75. The
								// first test fails because width is not greater than height. The
								// second sets height to 640 and width to (int)(640 * 0.75) = 480.
								float photo_ratio = (float)photo_width/(float)photo_height;
								 if ((photo_width > WIDTHMAX) && (photo_width > photo_height)) {	
									photo_width = WIDTHMAX;
									photo_height = (int)(photo_width / photo_ratio);
								}

								// A square photo passes neither test, so it keeps its full size
								// and is only turned.
								if ((photo_height > HEIGHTMAX) && (photo_height > photo_width)) {
									photo_height = HEIGHTMAX;
									photo_width  = (int)(photo_height * photo_ratio);
								} 
								
				    			// The whole photo is scaled to photo_width × photo_height and turned
				    			// 90°. A 640×480 photo comes out 480 wide and 640 tall.
				    			photo = Bitmap.createBitmap(Bitmap.createScaledBitmap(photo, photo_width, photo_height, true), 0, 0, photo_width, photo_height, matrix, true);
								File dirImages = new File(appDirectory+ "images/");
								File yourPhoto = new File(dirImages, "photouser_" + usuario.toLowerCase().replace(" ", "") + ".jpg");
								
								try {
									FileOutputStream out = new FileOutputStream(yourPhoto);
									// The file is rewritten at JPEG quality 100, and the view then
									// reloads it from disk; any write error is ignored, and the
									// view keeps the previous picture.
									photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
									out.flush();
									out.close();
									Bitmap bitmap_res = UtilsWaypoints.ResizeBitmap(photoPath, photo_width, photo_height);
									iv_fotouserfull.setImageBitmap(bitmap_res);
								} catch (Exception e) {
						    	} 

							}
						} 
						catch (NumberFormatException nfe) 
						{ 
						} 
					}
				});
					
				Button bttakeimage = (Button)dialog.findViewById(R.id.bttakeimage);
				bttakeimage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
							
						// Without mounted external storage the button does nothing, because the
						// camera output goes to the Braronix folder there.
						String state = Environment.getExternalStorageState();
						if (Environment.MEDIA_MOUNTED.equals(state)) {
							
							String photoPath = appDirectory+ "images/photouser_" + usuario.toLowerCase().replace(" ", "") + ".jpg";
							Log.e(tag,"Hacemos foto de usuario"+usuario.toLowerCase().replace(" ", ""));
							try{
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// EXTRA_OUTPUT asks the camera app to write straight to the user
								// photo path. onActivityResult then resizes that file in place.
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
								startActivityForResult(Intent.createChooser(intent,"Capture Image"),REQUEST_CAMERA);
							} catch (Exception e) { 
					    	} 
						}
					}
				});
				
				
				Button btgallery = (Button)dialog.findViewById(R.id.btgallery);
				btgallery.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Gallery picks come back under SELECT_PICTURE and are copied over the
						// user photo path in onActivityResult.
						Intent intent = new Intent();
				        intent.setType("image/*");
				        intent.setAction(Intent.ACTION_GET_CONTENT);
				        startActivityForResult(Intent.createChooser(intent,"Select Picture"), SELECT_PICTURE);
				        
					}
				});
				
				Button bt_save = (Button)dialog.findViewById(R.id.bt_save);
				bt_save.setTypeface(font_title);
				bt_save.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Saving only refreshes the small photo on the main screen from the file,
						// at up to 640 by 640 instead of the 150 by 150 used at startup, and
						// closes the dialog. The file itself was already written by rotate, camera
						// or gallery.
						File file = new File(photoPath);
						if(file.exists()){
							Bitmap photo = UtilsWaypoints.ResizeBitmap(photoPath, WIDTHMAX, HEIGHTMAX);
							iv_fotouser.setImageBitmap(photo);
						}
						dialog.dismiss();
					}
				});
				
				dialog.show();

			}
		});

		
		Button btnewtrack = (Button) findViewById(R.id.bt_newtrack);
		btnewtrack.setTypeface(font_title);
		btnewtrack.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				
				// finish() only marks this screen to close; the intent below is still built and
				// started from it, so the navigation screen replaces it on the back stack.
				finish();

				// newtrack_activity holds the action string set in onResume, so the map type
				// preference decides which navigation screen opens.
				Intent i = new Intent(newtrack_activity);

				// Recording and live are sent as the value 1 only when checked; when unchecked,
				// the extra is absent rather than 0.
				if (cb_grabartrack.isChecked()) {
					i.putExtra("grabartrack", 1);
				}
				
				if (cb_activarlive.isChecked()) {
					i.putExtra("activarlive", 1);
				}

				// Competition carries the activity index when checked and -1 otherwise, so the
				// receiver can tell the two cases apart even for activity 0.
				if (cb_competir.isChecked()) {
					i.putExtra("competition", actividad);
				} else {
					i.putExtra("competition", -1);
				}

				String zona = et_zona.getText().toString();
				if (zona.length() > 0) {
					i.putExtra("zona", zona);
				}

				if (sp_equipment_id > 0) {
					i.putExtra("equipacion", sp_equipment_id);
				}
					
				
				// A brand new session: -1 means no track to continue, and simulator 0 marks a real
				// session rather than a simulated one.
				i.putExtra("continuatrack", -1);
				i.putExtra("simulator", 0);

				i.putExtra("actividad", actividad);
				
				startActivity(i);
			}
			
		});
		bt_simulator.setOnClickListener(new OnClickListener() {
			public void onClick(final View view) {				
				try {

					// Seleccionar el FromWaypoint
					final Dialog dialoglist = new Dialog(NewTrackOptions.this);
					dialoglist.setContentView(R.layout.waypointslist);
					dialoglist.setTitle(R.string.simulatefrom);
					
					// Waypoints List
					ListView lvwaypoints=(ListView)dialoglist.findViewById(R.id.lvwaypoints);
		
					TracksSQLite admin = new TracksSQLite(NewTrackOptions.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
					SQLiteDatabase db = admin.getReadableDatabase();
			    	
					String photowaypointPath;
					int able = 1;		
				
					// Every stored waypoint is listed with its fields read by column position:
					// name from column 2, the flag from 3, description from 4, the extra text from
					// 9 and the photo number from 10.
					Cursor c = db.rawQuery(" SELECT * FROM Waypoints", null);
					ArrayList<ItemWaypoints> wpt = new ArrayList<ItemWaypoints>();
					int i=0;
					if(c.moveToFirst()) {
						do {
							
							photowaypointPath = appDirectory + "images/photo" + String.valueOf(c.getLong(10)) +".jpg";
							able = c.getInt(3);
							String wpt_name = "" + c.getString(2);

							String wpt_description = "" + c.getString(4);
							
				    		// Long texts are cut for the list rows, so a 20-character name shows
				    		// its first 15 characters plus "...".
				    		if (wpt_name.length() > 15) {
				    			wpt_name = ""+c.getString(2).substring(0, 15)+"...";
				    		}
							String other = "" + c.getString(9);
							// A null column would otherwise become the text "null" through the
							// string concatenation above.
							if (c.getString(9) == null) { other = ""; }
							if (other.length() > 20) {
								other = ""+c.getString(9).substring(0, 20)+"...";
							}
							if (wpt_description.length() > 25) {
								wpt_description = ""+c.getString(4).substring(0, 25)+"...";
							}
							wpt.add(new ItemWaypoints(c.getInt(0),wpt_name, able, other, c.getString(7),"",photowaypointPath, c.getString(11)));
							i=i+1;

						} while(c.moveToNext()); 
												
					} else {

						// Leer del archivo Array de puntos aleatorios de prueba
						wptramdon_name = r.getStringArray(R.array.wptramdon_name);
						wptramdon_latitude = r.getStringArray(R.array.wptramdon_latitude);
						wptramdon_longitude = r.getStringArray(R.array.wptramdon_longitude);
						wptramdon_altitude = r.getStringArray(R.array.wptramdon_altitude);

		    	   		for(i = 0; i < wptramdon_name.length; i++){
		    	   			wpt.add(new ItemWaypoints(i,wptramdon_name[i],0,"","","","",""));
		    	   		}
	
						
					}
					// The database is closed as soon as the list is built; the click handler opens
					// its own connection.
					db.close();
					
					// Enlazar Adaptador
					ItemWaypointsAdapter mAdapter = new ItemWaypointsAdapter(NewTrackOptions.this, wpt);
			        lvwaypoints.setAdapter(mAdapter);
	    	    	mAdapter.notifyDataSetChanged();
	    	    	lvwaypoints.refreshDrawableState();
	    	    	lvwaypoints.invalidate();    	    
	    	    	
					dialoglist.show();

					// Set up item click listener     	    							
		    		lvwaypoints.setOnItemClickListener(new OnItemClickListener() {
		    			private double gotolatitude;
						private double gotolongitude;
						private int gotoaltitude;

								public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, final long id) {

									// An id of -1 is ignored, and only the dialog is closed.
									if (id != -1) {
		
									// Seleccionar Coordenadas del waypoint
									TracksSQLite admin = new TracksSQLite(NewTrackOptions.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
									SQLiteDatabase db = admin.getReadableDatabase();
							    	final String selectwpt = String.valueOf(id);
							    	// The clicked id is first looked up as a stored waypoint, with
							    	// latitude, longitude and altitude read from columns 4, 5 and
							    	// 6. When no row matches, the id is used as an index into the
							    	// sample arrays loaded above.
							    	Cursor c = db.rawQuery(" SELECT * FROM Waypoints WHERE id_waypoint = " + selectwpt, null);
							    	if(c.moveToFirst()) {
									 
							    		gotolatitude = c.getDouble(4);
							    		gotolongitude = c.getDouble(5);
							    		gotoaltitude = c.getInt(6);
							    		
									 } else {
										 
									  
									   gotolatitude = Double.valueOf(wptramdon_latitude[(int) id]);
									   gotolongitude = Double.valueOf(wptramdon_longitude[(int) id]);
									   gotoaltitude = Integer.valueOf(wptramdon_altitude[(int) id]);
								   
									 }	
									
							    	
							    	db.close();
							
									// Nuevo Track con Simulador
									finish();
	
									// The intent gets the same extras as the start button, except
									// that simulator is 1 and the chosen waypoint's latitude,
									// longitude and altitude are added as the starting point.
									Intent i = new Intent(newtrack_activity);
	
									if (cb_grabartrack.isChecked()) {
										i.putExtra("grabartrack", 1);
									}
									
									if (cb_activarlive.isChecked()) {
										i.putExtra("activarlive", 1);
									}
	
									if (cb_competir.isChecked()) {
										i.putExtra("competition", actividad);
									} else {
										i.putExtra("competition", -1);
									}
	
									String zona = et_zona.getText().toString();
									if (zona.length() > 0) {
										i.putExtra("zona", zona);
									}
	
									if (sp_equipment_id > 0) {
										i.putExtra("equipacion", sp_equipment_id);
									}
									Log.e(tag,"equipacion "+sp_equipment_id);
									
									i.putExtra("continuatrack", -1);
									i.putExtra("simulator", 1);
	
									i.putExtra("actividad", actividad);
									
									i.putExtra("fromlatitude", gotolatitude);
									i.putExtra("fromlongitude", gotolongitude);
									i.putExtra("fromaltitude", gotoaltitude);
	
									startActivity(i);
								}
								dialoglist.dismiss();
							}
						}
		    		);
					
				} 
				catch (NumberFormatException nfe) 
				{ 


				} 

			}
			
		});
		
		
		// Live mode and the simulator exclude each other: checking live disables the simulator
		// button and greys its text, and unchecking restores the button and its orange text.
		cb_activarlive.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				
				if(cb_activarlive.isChecked()){
					bt_simulator.setEnabled(false);
					bt_simulator.setTextColor(r.getColor(R.color.greycolor));
				} else {
					bt_simulator.setEnabled(true);
					bt_simulator.setTextColor(r.getColor(R.color.yelloworange));
				}
				
			}
		});

		
	}
	
	/**
	 * Rebuilds the equipment spinner for one activity, pre-selects the equipment of the newest
	 * track with that activity, and sets sp_equipment_id to that equipment, or to 0 when the
	 * activity has no track.
	 */
	private void selectEquipment(Integer actividad){

		ArrayList<ItemEquipments> equipmentList = new ArrayList<ItemEquipments>();
		array_ideq = new ArrayList<Integer>();
		
	    // Seleccionar el último equipo utilizado
		TracksSQLite admin = new TracksSQLite(this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
		SQLiteDatabase db = admin.getReadableDatabase();
		// Only the newest track, the highest _id, for the activity is read. Its column 10 is taken
		// as the last equipment id.
		Cursor c = db.rawQuery(" SELECT * FROM Tracks WHERE activity = " + actividad + " ORDER BY _id DESC LIMIT 1", null);
		int last_equipment = 0;
		if(c.moveToFirst()) {
			last_equipment = c.getInt(10);
			sp_equipment_id = last_equipment;
		} else {
			sp_equipment_id = 0;
		}

		// Seleccionar los equipos de la actividad
		c = db.rawQuery(" SELECT * FROM Equipments WHERE activity = " + actividad, null);
	   	int i=0;
		if(c.moveToFirst()) {
			do {
				int id_eq = c.getInt(c.getColumnIndex("id_equipment"));
				// Worked example: if the last equipment id is 7 and it is the third row returned,
				// position_eq becomes 2, and the spinner is set to that row below.
				if(last_equipment == id_eq) {
					position_eq = i;
				}
				array_ideq.add(id_eq);
				String name_eq = c.getString(c.getColumnIndex("name"));
				Integer activity_eq = (int)c.getLong(c.getColumnIndex("activity"));
				Long photo_eq = c.getLong(c.getColumnIndex("photo"));
				String ruta_ico = "";
				// An equipment row shows a photo only when its photo number is positive, read from
				// images/equipment<number>.jpg; otherwise the path stays empty.
				if(photo_eq > 0) {
					ruta_ico = appDirectory + "images/equipment" + photo_eq +".jpg";
				}
	
				equipmentList.add(new ItemEquipments(id_eq,name_eq,activity_eq,-1,ruta_ico));
				i=i+1;
				
			} while(c.moveToNext()); 
								
		} else {
			// With no equipment for the activity, a single "no equipment" row is shown, and it
			// maps to id 0 in array_ideq, so the start buttons leave out the equipacion extra.
			String ruta_ico = "";
			position_eq = 0;
			array_ideq.add(0);
			equipmentList.add(new ItemEquipments(1,r.getString(R.string.noequipment),actividad,-1,ruta_ico));
		}
		db.close();
		
		// Enlazar Adaptador
		ItemEquipmentsAdapter adapter = new ItemEquipmentsAdapter(this, equipmentList);
		
		Spinner sp_equipment = (Spinner) findViewById(R.id.sp_equipment);	
		sp_equipment.setAdapter(adapter);
		// The selection is set only when the activity has a previous track whose equipment id is
		// positive.
		if(last_equipment > 0) {
			sp_equipment.setSelection(position_eq);
		}
		
		sp_equipment.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				
				// The spinner position indexes array_ideq, which was filled in the same order as
				// the adapter rows.
				sp_equipment_id = array_ideq.get(position);	
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
						
			}
		});	
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		SharedPreferences configuracion = PreferenceManager.getDefaultSharedPreferences(this);
		// Read on every resume, so a map type changed in settings takes effect on return: 4 or
		// above picks the OSM navigation action, and lower values pick the other one.
		maps_type = Integer.valueOf(configuracion.getString("prf_maps_type", "4"));
		if(maps_type >= 4) {	
			newtrack_activity = "android.intent.action.NEWTRACKNAVEGACIONOSM";
		} else {
			newtrack_activity = "android.intent.action.NEWTRACKNAVEGACION";
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		System.gc();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Camera results arrive here. The camera app has already written the user photo file,
    	// which is shrunk to the size chosen in the preferences and rewritten at JPEG quality 90.
    	if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
    		
			try { 

				String photoPath = appDirectory+ "images/photouser_" + usuario.toLowerCase().replace(" ", "") + ".jpg";					
		    	
				// Leer el tamaño de fotos de las preferencias
		    	int maxRes = 640;
		    	// Photo size preference mapping: 0 gives at most 480 pixels, 2 gives 1200, and any
		    	// other value gives 640.
		    	switch(photosize) {
				case 0: maxRes = 480; break;
			    case 2: maxRes = 1200; break;
			    default: maxRes = 640;
		    	}
		    	Bitmap bitmap_res = UtilsWaypoints.ResizeBitmap(photoPath, maxRes, maxRes);
				FileOutputStream out = new FileOutputStream(photoPath);
				bitmap_res.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();
				iv_fotouserfull.setImageBitmap(bitmap_res);
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(tag,"ERROR"+e);
			}
		}
		
		if (resultCode == RESULT_OK
                        && requestCode == SELECT_PICTURE) {

                // Get the Image from data
                String photoPath = appDirectory+ "images/photouser_" + usuario.toLowerCase().replace(" ", "") + ".jpg";
    			
                // The content Uri is turned into a file path through the MediaStore DATA column,
                // so only pictures with such a path can be copied.
                Uri selectedImageUri = data.getData();
                selectedImagePath = getPath(selectedImageUri);
                
                Bitmap yourSelectedImage = UtilsWaypoints.ResizeBitmap(selectedImagePath, WIDTHMAX, HEIGHTMAX);
                // A picture that can't be read leaves the user photo as it is.
                if (yourSelectedImage == null) return;
                
                // The old photo is deleted before the new one is written. The picture is first
                // stored at up to 640 by 640, then read back and rewritten at the preference size,
                // so the final size never goes above 640 even when the preference asks for 1200.
                File fphoto = new File(photoPath);
                if(fphoto.exists()) 
                {
                	fphoto.delete();
                }
                try {
                  FileOutputStream out = new FileOutputStream(fphoto);
                  yourSelectedImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
          		  out.flush();
          		  out.close();
                } catch (Exception e) {
                	e.printStackTrace();
                }
                
                // Leer el tamaño de fotos de las preferencias
		    	int maxRes = 640;
		    	switch(photosize) {
				case 0: maxRes = 480; break;
			    case 2: maxRes = 1200; break;
			    default: maxRes = 640;
		    	}
		    	Bitmap bitmap_res = UtilsWaypoints.ResizeBitmap(photoPath, maxRes, maxRes);
				try {
					FileOutputStream out = new FileOutputStream(photoPath);
					bitmap_res.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.flush();
					out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Shows the result in the photo dialog, which must be open, because the gallery
				// and camera are started only from its buttons.
				iv_fotouserfull.setImageBitmap(bitmap_res);
                
        }
		// The superclass call runs for every result, including those this method handled above.
		super.onActivityResult(requestCode, resultCode, data);
    }
	
    /**
     * Returns the file path in the MediaStore DATA column of the first row for this content Uri,
     * or null when it has no row. managedQuery ties the cursor to this activity's lifecycle.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // An empty cursor means the content Uri has no row in the media store.
        if (!cursor.moveToFirst()) return null;
        return cursor.getString(column_index);
    }
    
}
