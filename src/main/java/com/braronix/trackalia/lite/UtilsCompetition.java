/*
 * Shows a dialog that creates, edits, deletes or reorders rows of the Turnpoints table in the
 * DBTracks database, and fills a ListView with the turnpoints of one activity. A turnpoint takes
 * its position from a stored waypoint chosen in a spinner when no MapView is passed, or otherwise
 * from the centre of the given MapView. The dialog's loading code and its button handlers share
 * static fields such as waypointid, latitude, longitude, altitude and turnpointcolor, so values
 * set while loading or by a spinner are the ones later written to the database. listaTurnpoints
 * and dialogEditTurnpoint call each other: a list click opens the dialog for that row with the ids
 * of its neighbours, and every button that changes data reloads the list.
 */
package com.braronix.trackalia.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Has only static members, so a value left in a field by one dialog or list load stays until the
 * next one overwrites it.
 */
public class UtilsCompetition {

	private static String tag = "UtilsCompetitions";
	public static String appDirectory = Environment.getExternalStorageDirectory() + "/Braronix/";
	private static String turnpointname;
	private static String turnpointdescription;
	private static int turnpointwaypoint;
	private static int turnpointradio;
	private static int turnpointtype;
	private static int turnpointcolor;
	private static int turnpointinout;
	private static double turnpointpuntuation;		
	/**
	 * Index of the last loaded turnpoint, one less than the row count; set by listaTurnpoints and
	 * read by its click handler to tell whether a next row exists.
	 */
	private static  int totalTurnpoints; 
	private static boolean nowaypoints;
	private static SharedPreferences.Editor editor;
	private static boolean nowaypoits;
	private static LinearLayout selectedcolorpicker;
	private static Spinner spturnpointstype;
	private static String turnpoint_time;	
	private static String description;
	private static int altitude;
	private static double latitude;
	private static double longitude;	
	private static int inout;
	private static int waypointid;
	private static Integer prf_units;
	
	/**
	 * Parallel lists filled from the Waypoints query in cursor order, one entry per row, so a
	 * waypoint spinner position indexes all six.
	 */
	private static ArrayList<Integer> array_idwaypoint;	
	private static ArrayList<Double> array_latitudewaypoint;	
	private static ArrayList<Double> array_longitudewaypoint;
	private static ArrayList<Integer> array_altitudewaypoint;	
	private static ArrayList<String> array_namewaypoint;	
	private static ArrayList<String> array_descriptionwaypoint;	
	
	/**
	 * Database ids of the listed turnpoints by list position, since each list item carries its
	 * position rather than its id.
	 */
	private static ArrayList<Long> array_idtp;	
	private static String[] colors; 
	private static Long turnpointSelected;
	private static String appname;
	
	/**
	 * newOedit 0 opens the dialog for a new turnpoint; any other value loads the row whose id is
	 * turnpointselected. turnpoint_ant and turnpoint_post are the ids of the rows before and after
	 * it in the list, or -1 when there is none, and drive the up and down buttons. activity is
	 * written into new rows and passed on to the list reload.
	 */
	public static void dialogEditTurnpoint(final Activity context, final int newOedit, long turnpointselected, final long turnpoint_ant, 
			final long turnpoint_post, final ListView lvturnpoints, final int activity, final MapView mapView){	

		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.turnpointsedit);	

		SharedPreferences configuracion = PreferenceManager.getDefaultSharedPreferences(context);
		// The units preference is stored as a string; the value 2 is treated further down as feet
		// and converted by 0.3048 before saving.
		prf_units = Integer.valueOf(configuracion.getString("prf_units", "1"));

		Typeface font_title = Typeface.createFromAsset(context.getAssets(), "Montalban.ttf"); 
		//declaran variables de pantalla
		TextView tv_titleturnpointsedit = (TextView) dialog.findViewById(R.id.tv_titleturnpointsedit);tv_titleturnpointsedit.setTypeface(font_title);        
		TextView tvturnpointsname = (TextView) dialog.findViewById(R.id.tvturnpointsname); tvturnpointsname.setTypeface(font_title); 
		TextView tvturnpointdescription = (TextView) dialog.findViewById(R.id.tvturnpointdescription); tvturnpointdescription.setTypeface(font_title); 
		TextView tvwaypoint = (TextView) dialog.findViewById(R.id.tvwaypoint); tvwaypoint.setTypeface(font_title); 
		TextView tvradio = (TextView) dialog.findViewById(R.id.tvradio); tvradio.setTypeface(font_title); 
		// The radius label gets the second entry of Utilidades.getUnits appended in brackets.
		tvradio.setText(context.getResources().getString(R.string.radio)+"("+Utilidades.getUnits(context)[1]+")");
		TextView tvturnpointtype = (TextView) dialog.findViewById(R.id.tvturnpointtype); tvturnpointtype.setTypeface(font_title); 
		TextView tvpuntuation = (TextView) dialog.findViewById(R.id.tvpuntuation); tvpuntuation.setTypeface(font_title); 
		TextView radio0 = (TextView) dialog.findViewById(R.id.radio0); radio0.setTypeface(font_title); 
		TextView radio1 = (TextView) dialog.findViewById(R.id.radio1); radio1.setTypeface(font_title); 	
		LinearLayout llturnpointaltitude = (LinearLayout) dialog.findViewById(R.id.llturnpointaltitude); 
		LinearLayout llwaypoint = (LinearLayout) dialog.findViewById(R.id.llwaypoint); 
		TextView tvaltitude = (TextView) dialog.findViewById(R.id.tvaltitude); tvaltitude.setTypeface(font_title); 
		tvaltitude.setText(context.getResources().getString(R.string.tvwptaltitude)+"("+(Utilidades.getUnits(context)[1])+")");
		final EditText etaltitude = (EditText) dialog.findViewById(R.id.etaltitude);
		final EditText etturnpointsname = (EditText) dialog.findViewById(R.id.etturnpointsname);
		final EditText etturnpointdescription = (EditText) dialog.findViewById(R.id.etturnpointdescription);
		final EditText etradio = (EditText) dialog.findViewById(R.id.etradio);
		final EditText etpuntuation = (EditText) dialog.findViewById(R.id.etpuntuation);
		final RadioGroup rginout = (RadioGroup) dialog.findViewById(R.id.rginout);			  
		final RadioButton gradio0 = (RadioButton) dialog.findViewById(R.id.radio0);
		final RadioButton gradio1 = (RadioButton) dialog.findViewById(R.id.radio1);
		final ImageView ivtype = (ImageView)dialog.findViewById(R.id.ivtype);

		// Without a map the user picks a stored waypoint, so the picker shows and the altitude
		// field hides; with a map the position comes from the map centre and the altitude is typed
		// in.
		if(mapView == null){
			llturnpointaltitude.setVisibility(View.GONE); llwaypoint.setVisibility(View.VISIBLE);
		}else{
			llturnpointaltitude.setVisibility(View.VISIBLE); llwaypoint.setVisibility(View.GONE);	
		}

		final Spinner spcolorpicker = (Spinner) dialog.findViewById(R.id.spcolorpicker);		
		ArrayList<ItemColorPicker> colorPickerList = new ArrayList<ItemColorPicker>(); 	
		// The saved colour is the index into this array, 0 to 10, not the hex value; the item for
		// index i is built with i for both of its arguments.
		String[] colors = { "ff0033", "9900cc", "3300ff", "0066cc", "00ccff", "00ff33", "99ff00", "ffff00","ffcc00", "999999","ffffff"};
		for(int i = 0; i<colors.length; i++){
			colorPickerList.add(new ItemColorPicker(i,i));     	
		}		
		final ItemColorPickerAdapter adapterColor = new ItemColorPickerAdapter(context, colorPickerList);
		spcolorpicker.setAdapter(adapterColor);
		spcolorpicker.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				Color.parseColor("#"+ colors[pos]);
				UtilsCompetition.turnpointcolor = pos ;
				// The spinner background is looked up by name, so a drawable spcolor0 to spcolor10
				// must exist for each index.
				String ruta_spcolor = "drawable/spcolor"+(pos);			        
				int spcolor = context.getResources().getIdentifier(ruta_spcolor, null, context.getPackageName());
				spcolorpicker.setBackgroundDrawable(context.getResources().getDrawable(spcolor));
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		adapterColor.notifyDataSetChanged();
		spcolorpicker.refreshDrawableState();
		spcolorpicker.invalidate();	

		final Spinner spwaypoints = (Spinner) dialog.findViewById(R.id.spwaypoints);

		//Listado de mis waypoints
		array_idwaypoint = new ArrayList<Integer>();
		array_latitudewaypoint = new ArrayList<Double>();
		array_longitudewaypoint = new ArrayList<Double>();
		array_altitudewaypoint = new ArrayList<Integer>();
		array_namewaypoint = new ArrayList<String>();
		array_descriptionwaypoint = new ArrayList<String>();

		int i = 0;

		//CARGA DE BBDD DE WAYPOINTS
		TracksSQLite admin = new TracksSQLite(context, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
		SQLiteDatabase db = admin.getReadableDatabase();
		// VERIFICAR SI EXISTEN REGISTROS
		Cursor c = db.rawQuery(" SELECT * FROM Waypoints", null);
		ArrayList<ItemWaypoints> waypointList = new ArrayList<ItemWaypoints>();

		// Waypoints are listed only when the table has rows and no map is given; otherwise the
		// else branch shows the altitude field in place of the picker.
		if (c.moveToFirst() && mapView == null ) {  
			do{ 
				String photoPath = "";
				//monto esto para rellenar el itemtask
				Integer type = c.getInt(3);
				// Names longer than 12 characters are cut to 12 plus three dots, so a 14 character
				// name becomes 15 characters, and this short form is what later fills the name
				// field. Concatenating with an empty string turns a null column into the text
				// null.
				String wpt_name = ""+c.getString(2);
				if(wpt_name.length()>12){
					wpt_name = c.getString(2).substring(0, 12)+ "...";
				}				
				String wpt_description = ""+c.getString(11);
				if(wpt_description.length()>15){
					wpt_description = c.getString(11).substring(0, 15)+ "...";
				}
				String comment = ""+c.getString(9);
				// A null comment is set back to empty, since the concatenation above would have
				// given the text null.
				if(c.getString(9) == null){ comment = ""; }
				if(comment.length()>20){
					comment = c.getString(9).substring(0, 20)+ "...";
				}
				waypointList.add(new ItemWaypoints(c.getInt(0), wpt_name, type, comment, c.getString(7), "",photoPath, c.getString(11)));	

				// Column 0 is read as the waypoint id, columns 4 and 5 as latitude and longitude
				// and column 6 as altitude.
				array_idwaypoint.add(c.getInt(0));	
				array_namewaypoint.add(wpt_name);					
				array_descriptionwaypoint.add(wpt_description);	
				array_latitudewaypoint.add(c.getDouble(4));
				array_longitudewaypoint.add(c.getDouble(5));
				array_altitudewaypoint.add(c.getInt(6));

				i++;
			}while(c.moveToNext());	

			final ItemWaypointsAdapter adapter = new ItemWaypointsAdapter(context, waypointList);
			spwaypoints.setAdapter(adapter);	    
			spwaypoints.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Copies the chosen waypoint into the static fields that the add and save
					// buttons write out, and replaces the name and description fields with its
					// shortened texts.
					waypointid = array_idwaypoint.get(position);
					latitude = array_latitudewaypoint.get(position);
					longitude = array_longitudewaypoint.get(position);
					altitude = array_altitudewaypoint.get(position);				

					etturnpointsname.setText(array_namewaypoint.get(position)); 
					etturnpointdescription.setText(array_descriptionwaypoint.get(position)); 
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});	
			adapter.notifyDataSetChanged();
			spwaypoints.refreshDrawableState();
			spwaypoints.invalidate();
		}else{
			llturnpointaltitude.setVisibility(View.VISIBLE); llwaypoint.setVisibility(View.GONE);

			if(mapView != null){	
				// The map centre is read in microdegrees and divided by 1E6, so 40416775 becomes
				// 40.416775; altitude is set to 0 because the map gives none.
				GeoPoint geoPointWaypoint = (GeoPoint) mapView.getMapCenter();	
				int latitudeWaypoint = geoPointWaypoint.getLatitudeE6();
				int longitudeWaypoint = geoPointWaypoint.getLongitudeE6();
				latitude = Double.valueOf(latitudeWaypoint)/1E6;
				longitude = Double.valueOf(longitudeWaypoint)/1E6;	
				altitude = 0;
				// The default name is wpt followed by the current time, for example wpt14:05:09.
				turnpoint_time = Utilidades.time("HH:mm:ss");
				etturnpointsname.setText("wpt"+ turnpoint_time);
			}
		}	     
		db.close();

		spturnpointstype = (Spinner) dialog.findViewById(R.id.spturnpointstype);
		ArrayAdapter<CharSequence> spinner_adapter = ArrayAdapter.createFromResource(context,R.array.select_type_turnpoints, 
				android.R.layout.simple_spinner_item);
		spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spturnpointstype.setAdapter(spinner_adapter);
		spturnpointstype.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position in the type list is the stored type, and the icon is looked up by
				// name as drawable turnpoint_ followed by that position.
				turnpointtype = spturnpointstype.getSelectedItemPosition();
				String ruta_ico = "drawable/turnpoint_"+(position);			        
				int ico = context.getResources().getIdentifier(ruta_ico, null, context.getPackageName());
				ivtype.setImageDrawable(context.getResources().getDrawable(ico));
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		//0 = nuevo turnpoint, otro valor = edicion del turnpoint seleccionado
		if(newOedit == 0){
			tv_titleturnpointsedit.setText(context.getString(R.string.turnpointnew));
			// Without a map the first waypoint's shortened name and description prefill the
			// fields; with a map the time-based name from above is set again.
			if(mapView == null){
				etturnpointsname.setText(array_namewaypoint.get(0));
				etturnpointdescription.setText(array_descriptionwaypoint.get(0));}
			else{ etturnpointsname.setText("wpt"+turnpoint_time); }
		}else{
			//update
			tv_titleturnpointsedit.setText(context.getString(R.string.turnpointedition));

			admin = new TracksSQLite(context, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
			db = admin.getReadableDatabase();
			// Columns read below: 1 name, 2 waypoint id, 3 type, 4 radius, 5 puntuation, 6 colour
			// index, 7 in/out flag, 9 to 11 latitude, longitude and altitude, 12 description.
			c = db.rawQuery(" SELECT * FROM Turnpoints WHERE id_turnpoint = "+turnpointselected, null);		

			if (c.moveToFirst()) {  			
				do{ 
					turnpointname = ""+ c.getString(1);
					turnpointdescription = ""+ c.getString(12);
					// turnpointwaypoint is the waypoint id minus one, so a row saved from the map
					// with waypoint id -1 gives -2 and skips the guarded type selection below.
					turnpointwaypoint = c.getInt(2)-1;
					waypointid = c.getInt(2);
					turnpointtype = c.getInt(3);
					turnpointradio = c.getInt(4);
					turnpointpuntuation = c.getDouble(5);
					turnpointcolor = c.getInt(6);
					turnpointinout = c.getInt(7);	

					// Loading these into the static fields lets a save that does not touch the
					// position keep the stored coordinates.
					latitude = c.getDouble(9);
					longitude = c.getDouble(10);
					altitude = c.getInt(11);

					// When the row is found, the altitude field shows and the waypoint picker
					// hides, so an existing turnpoint's position is not changed by picking a
					// waypoint here.
					llturnpointaltitude.setVisibility(View.VISIBLE); llwaypoint.setVisibility(View.GONE);

					// Stored altitude and radius pass through Utilidades.convertUnits for display
					// and are cast to int, dropping any fraction.
					etaltitude.setText(String.valueOf((int)Utilidades.convertUnits(context, 1, altitude)));
					etradio.setText(String.valueOf((int)Utilidades.convertUnits(context, 1, turnpointradio)));
					etpuntuation.setText(String.valueOf(turnpointpuntuation));
					// Any flag other than 0 or 1 leaves both radio buttons as the layout set them.
					if (turnpointinout == 0){ gradio0.setChecked(true);}
					if (turnpointinout == 1){ gradio1.setChecked(true);}
					if(turnpointwaypoint >= 0){
						spturnpointstype.setSelection(turnpointtype);						
					}

					etturnpointsname.setText(turnpointname); 
					etturnpointdescription.setText(turnpointdescription); 		
					spcolorpicker.setSelection(turnpointcolor);					
					spturnpointstype.setSelection(turnpointtype);
				}while(c.moveToNext());	      			
			}
			db.close();
		}	      
		final Button btadd = (Button) dialog.findViewById(R.id.btadd);
		btadd.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View view) {	
				TracksSQLite admin = new TracksSQLite(context, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
				SQLiteDatabase db = admin.getWritableDatabase();
				ContentValues valores_turnpoint = new ContentValues();

				// An empty radius or puntuation field saves as 0; any other text must parse, so a
				// radius such as 12.5 makes Integer.parseInt throw.
				String radioS = etradio.getText().toString();				
				String puntuationS = etpuntuation.getText().toString();
				Integer radio = 0;
				if(!radioS.equals("")&& !radioS.equals (null)) {						
					radio = Integer.parseInt(radioS);
				} 
				Double puntuation = 0.0;
				if(!puntuationS.equals("")&& !puntuationS.equals (null)) {						
					puntuation = Double.parseDouble(puntuationS);
				} 				

				String altitudeS = etaltitude.getText().toString();
				// This local altitude shadows the static field, which is why the field is written
				// through the class name.
				Integer altitude = 0;
				// Only a non-empty field overrides the static altitude. An empty field keeps
				// whatever the waypoint, map centre or loaded row set.
				// With units preference 2 the input is in feet and is stored in metres, e.g. 100
				// ft * 0.3048 = 30.48, rounded to 30.
				if(!altitudeS.equals("")&& !altitudeS.equals (null)) {						
					altitude = Integer.parseInt(altitudeS);
					UtilsCompetition.altitude = prf_units == 2 ? (int) Utilidades.roundDouble(altitude*0.3048,0) : altitude;	
				} 

				// A radius typed in feet is stored in metres, for example 500 * 0.3048 = 152.4,
				// rounded to 152.
				if(prf_units == 2){
					radio = (int) Utilidades.roundDouble(radio*0.3048,0);	
				}

				if (rginout.getCheckedRadioButtonId() == R.id.radio0){
					inout = 0;
				}
				else{
					inout = 1;
				} 

				// A map-based turnpoint is saved with waypoint id -1 in place of whatever id the
				// static field still holds.
				if(mapView != null){
					waypointid =-1;
				}

				valores_turnpoint.put("name", etturnpointsname.getText().toString());
				valores_turnpoint.put("description", etturnpointdescription.getText().toString());
				valores_turnpoint.put("idwaypoint", waypointid);
				valores_turnpoint.put("type", spturnpointstype.getSelectedItemPosition() );
				valores_turnpoint.put("radio", radio);
				valores_turnpoint.put("puntuation", puntuation);
				valores_turnpoint.put("in_out", inout);
				// The colour is the index last chosen in the colour spinner, kept in the static
				// field by its listener.
				valores_turnpoint.put("color", turnpointcolor);
				// Only the insert writes activity; the save handler leaves the row's activity as
				// it was.
				valores_turnpoint.put("activity", activity);
				valores_turnpoint.put("latitude", latitude);
				valores_turnpoint.put("longitude", longitude);
				valores_turnpoint.put("altitude", UtilsCompetition.altitude);

				db.insert("Turnpoints", null, valores_turnpoint);
				db.close();	
				// With a map, the map is invalidated and its waypoints are drawn again through
				// UtilsWaypoints.verWaypoints; the list is reloaded in both cases.
				if(mapView != null){
					mapView.invalidate();
					UtilsWaypoints.verWaypoints(mapView, context, null,null, activity, null);
				}
				listaTurnpoints(context, lvturnpoints,activity,0);
				dialog.dismiss();				
			}
		});

		Button btsave = (Button) dialog.findViewById(R.id.btsave);
		btsave.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View view) {	
				TracksSQLite admin = new TracksSQLite(context, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
				SQLiteDatabase db = admin.getWritableDatabase();
				ContentValues valores_turnpoint = new ContentValues();

				// Parses and converts the fields the same way as the add handler, then updates the
				// row whose id is turnpointselected in place of inserting a new one.
				String radioS = etradio.getText().toString();				
				String puntuationS = etpuntuation.getText().toString();
				Log.e(tag,"radioS = "+ radioS);
				Integer radio = 0;
				if(!radioS.equals("")&& !radioS.equals (null)) {						
					radio = Integer.parseInt(radioS);
				} 
				Double puntuation = 0.0;
				if(!puntuationS.equals("")&& !puntuationS.equals (null)) {						
					puntuation = Double.parseDouble(puntuationS);
				} 				
				String altitudeS = etaltitude.getText().toString();
				Integer altitude = 0;
				if(!altitudeS.equals("")&& !altitudeS.equals (null)) {						
					altitude = Integer.parseInt(altitudeS);
					UtilsCompetition.altitude = prf_units == 2 ? (int) Utilidades.roundDouble(altitude*0.3048,0) : altitude;	
				} 
				if(prf_units == 2){
					radio = (int) Utilidades.roundDouble(radio*0.3048,0);	
				}
				if (rginout.getCheckedRadioButtonId() == R.id.radio0){
					inout = 0;
				}
				else{
					inout = 1;
				} 

				if(mapView != null){
					waypointid =-1;
				}

				valores_turnpoint.put("name", etturnpointsname.getText().toString());
				valores_turnpoint.put("description", etturnpointdescription.getText().toString());
				valores_turnpoint.put("idwaypoint", waypointid);
				valores_turnpoint.put("type", spturnpointstype.getSelectedItemPosition());
				valores_turnpoint.put("radio", radio);
				valores_turnpoint.put("puntuation", puntuation);
				valores_turnpoint.put("in_out", inout);
				valores_turnpoint.put("color", turnpointcolor);
				valores_turnpoint.put("latitude", latitude);
				valores_turnpoint.put("longitude", longitude);
				valores_turnpoint.put("altitude", UtilsCompetition.altitude);

				db.update("Turnpoints", valores_turnpoint, "id_turnpoint = " + turnpointselected, null);
				db.close();		
				dialog.dismiss();
				listaTurnpoints(context, lvturnpoints,activity,0);
			}
		});

		// Asks for confirmation in an alert that cannot be cancelled; only the positive button
		// deletes the row, reloads the list and closes both dialogs.
		Button btdelete = (Button) dialog.findViewById(R.id.btdelete);
		btdelete.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View view) {
				//mensaje de confirmacion
				String advertencia = context.getResources().getString(R.string.advertencia);
				String message = context.getResources().getString(R.string.reallydeleteturnpoint);
				String no = context.getResources().getString(R.string.no);
				String si = context.getResources().getString(R.string.yes); 
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(message).setTitle(advertencia)
				.setCancelable(false)
				.setNegativeButton(no,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogAlert,
							int id) {
						dialogAlert.cancel();
					}
				}) .setPositiveButton(si,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogAlert, int id) {
						TracksSQLite admin = new TracksSQLite(context, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
						SQLiteDatabase db = admin.getWritableDatabase();	 
						db.execSQL("DELETE FROM Turnpoints WHERE id_turnpoint = "+ turnpointselected);										
						Utilidades.mensaje(context.getString(R.string.turnpointdeletedok), context);
						listaTurnpoints(context, lvturnpoints,activity,0);	
						dialogAlert.cancel();
						dialog.dismiss();
						db.close();
					}
				}); AlertDialog alert = builder.create();
				alert.show(); 
			}
		});
		Button btcancel = (Button) dialog.findViewById(R.id.btcancel);  	      
		btcancel.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View view) {	              	
				dialog.dismiss();
			}
		}); 

		// Swaps ids with the previous row in three updates through the temporary id 9999999. With
		// selected 5 and previous 3, 5 becomes 9999999, 3 becomes 5, then 9999999 becomes 3, so no
		// two rows share an id between steps. With no previous row (-1) only the dialog closes.
		Button btup = (Button) dialog.findViewById(R.id.btup);
		btup.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View view) {
				if(turnpoint_ant != -1){					
					TracksSQLite admin = new TracksSQLite(context, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
					SQLiteDatabase db = admin.getWritableDatabase();
					ContentValues valores_turnpoint = new ContentValues();
					valores_turnpoint.put("id_turnpoint", 9999999);
					db.update("Turnpoints", valores_turnpoint, "id_turnpoint = " + turnpointselected, null);
					valores_turnpoint.put("id_turnpoint", turnpointselected);
					db.update("Turnpoints", valores_turnpoint, "id_turnpoint = " + turnpoint_ant, null);
					valores_turnpoint.put("id_turnpoint", turnpoint_ant);
					db.update("Turnpoints", valores_turnpoint, "id_turnpoint = 9999999", null);
					db.close();	
					listaTurnpoints(context, lvturnpoints, activity,0);}
				dialog.dismiss();
			}
		});

		// Does the same three-step swap with the next row's id; for the last row the id is -1, so
		// nothing moves and only the dialog closes.
		Button btdown = (Button) dialog.findViewById(R.id.btdown);
		btdown.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View view) {
				if(turnpoint_post != -1){	
					TracksSQLite admin = new TracksSQLite(context, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
					SQLiteDatabase db = admin.getWritableDatabase();
					ContentValues valores_turnpoint = new ContentValues();
					valores_turnpoint.put("id_turnpoint", 9999999);
					db.update("Turnpoints", valores_turnpoint, "id_turnpoint = " + turnpointselected, null);
					valores_turnpoint.put("id_turnpoint", turnpointselected);
					db.update("Turnpoints", valores_turnpoint, "id_turnpoint = " + turnpoint_post, null);
					valores_turnpoint.put("id_turnpoint", turnpoint_post);
					db.update("Turnpoints", valores_turnpoint, "id_turnpoint = 9999999", null);
					db.close();	
					listaTurnpoints(context, lvturnpoints,activity,0);}
				dialog.dismiss();
			}
		});

		// A new turnpoint offers the add button only; an existing one offers save and delete in
		// place of add.
		if(newOedit == 0){
			btsave.setVisibility(View.GONE);
			btdelete.setVisibility(View.GONE);
		}else{
			btadd.setVisibility(View.GONE);
		}

		dialog.show();
	} 

	/**
	 * Loads the turnpoints of the given activity, works out for each the running distance from the
	 * first, fills lvturnpoints and, when edit is 0, makes a click open the edit dialog for that
	 * row. Returns -1 when no rows load, otherwise the index of the last row, so 4 rows return 3.
	 */
	public static long listaTurnpoints(final Activity context, final ListView lvturnpoints, final int activity, final int edit){

		appname = context.getResources().getString(R.string.app_name);		
		// Rebuilt on every call so its positions match the list just loaded.
		array_idtp = new ArrayList<Long>();

		TracksSQLite admin = new TracksSQLite(context, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
		SQLiteDatabase db = admin.getReadableDatabase();
		int i = 0;
		Cursor c;

		// The build named "Braronix Lite" loads at most three turnpoints and shows the limit
		// message on every load.
		if(appname.equals("Braronix Lite")){
			c = db.rawQuery(" SELECT * FROM Turnpoints WHERE activity = "+ activity + " LIMIT 3 ", null);
			Utilidades.mensaje(context.getResources().getString(R.string.limitturnpoints), context);
		}else{
			c = db.rawQuery(" SELECT * FROM Turnpoints WHERE activity = "+ activity, null);
		}

		final ArrayList<ItemTurnpoints> turnPointsList = new ArrayList<ItemTurnpoints>();		
		GeoPoint geopoint;	
		GeoPoint geopoint_ant = null;		
		// Running total in metres: the first row gets 0 and each later row adds the
		// Location.distanceBetween result to the row before, so legs of 1200 and 800 give 0, 1200
		// and 2000.
		double distance = 0;

		if (c.moveToFirst()) {       

			do{  
				long id = Long.valueOf(c.getInt(0));
				String name = ""+ c.getString(1);
				int waypoint = c.getInt(2);
				int type = c.getInt(3);
				double latitude = c.getDouble(9);				
				double longitude = c.getDouble(10);
				geopoint = new GeoPoint(latitude,longitude);
				if( i>0){
					//calculamos la distancia desde este punto hasta el anterior
					double lat1 = geopoint.getLatitudeE6()/1E6;					
					double lng1 = geopoint.getLongitudeE6()/1E6;	
					double lat2 = geopoint_ant.getLatitudeE6()/1E6;					
					double lng2 = geopoint_ant.getLongitudeE6()/1E6;	       	    
					float[] dist = new float[1];
					Location.distanceBetween(lat1,lng1,lat2,lng2,dist);
					distance = distance + dist[0];
				}
				geopoint_ant = geopoint;

				double puntuation = c.getDouble(5);
				int color = c.getInt(6);
				Integer inout = c.getInt(7);	
				String description = c.getString(12);	

				//cargo la lista de nombres de los turnpoints
				turnPointsList.add(new ItemTurnpoints(i, name, waypoint, type, color, distance, puntuation, inout ,description));  
				array_idtp.add(id);	

				Log.e(tag, "name "+ name + " "+ id);
				i++;

			}while(c.moveToNext());
		}

		// With no rows this is -1, and the return below gives -1 in that case as well.
		totalTurnpoints = i-1;
		db.close();
		ItemTurnpointsAdapter adapter = new ItemTurnpointsAdapter(context, turnPointsList);
		lvturnpoints.setAdapter(adapter);	
		lvturnpoints.setClickable(true);
		lvturnpoints.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {			
				// The clicked id is also kept in the static turnpointSelected; the dialog itself
				// receives the id as an argument.
				turnpointSelected = array_idtp.get(position);
				long turnpoint_ant;
				long turnpoint_post;

				// Neighbour ids for the up and down buttons: the first row has no previous row and
				// the row at totalTurnpoints has no next one, and both missing neighbours are sent
				// as -1.
				if(position > 0){
					turnpoint_ant = array_idtp.get(position-1);
				}else{
					turnpoint_ant = -1;
				}

				if(position < totalTurnpoints){					
					turnpoint_post = array_idtp.get(position+1);
				}else{
					turnpoint_post = -1;
				}

				// With edit other than 0 a click only records turnpointSelected and opens no
				// dialog.
				if(edit == 0){
					dialogEditTurnpoint(context, 1, array_idtp.get(position), turnpoint_ant, turnpoint_post, lvturnpoints, activity, null);
				}
			}				
		});		

		adapter.notifyDataSetChanged();
		lvturnpoints.refreshDrawableState();
		lvturnpoints.invalidate();

		return (i == 0 ? -1 : totalTurnpoints);
	}
}
