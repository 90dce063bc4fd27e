/*
 * Runs as a started Android service that records GPS fixes into the local SQLite track database
 * and reports each fix to the app by broadcast. Start extras set the update interval, whether to
 * record, live sending, zone, equipment, competition and an optional track to resume, and onStart
 * loads a resumed track's totals before registering a GPS listener. Each fix passes from
 * MyLocationListener to GeoUpdateHandler, which updates altitude extremes and distance, creates
 * the Tracks row on the second recording fix, inserts Points, updates the track totals and
 * broadcasts an ACTION_VIEW intent limited to this package. Provider status changes are broadcast
 * separately, and live positions go out on a SendLiveThread when credentials and a network are
 * present.
 */
package com.braronix.trackalia.lite;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.osmdroid.util.GeoPoint;

public class ServiceLocation extends Service {
	
	public final static boolean type_map_sat = true;
	private static final String TAG = "Servicelocation";
	private MyLocationListener mLocationListener;
	private boolean running = false;
	public Location location;
	/**
	 * Threshold in km/h that the converted fix speed must reach before recording starts; onCreate
	 * sets it from the minspeed array or to 0, and with 0 the first fix already starts recording.
	 */
	public static float velocidad_minima = 0;
	public static Context context=null;
	GeoPoint point_old = null;
	private static final Intent action_view  = null;
	private Intent intent;
	/**
	 * Update interval in seconds, multiplied by 1000 for requestLocationUpdates; extras without
	 * the key reset it to 2, while a start with no extras keeps the previous static value.
	 */
	public static long interval = 2;
	/**
	 * Number of fixes handled while running; a resumed track loads its stored point count here. It
	 * drives the phases: the track row is set up when it is 1, and points are stored from 3 on.
	 */
	private int i=0;
	private LocationManager mlocationManager;
	/**
	 * Previous fix used for the next distance step; it is cleared after each use and set again
	 * only on the recording path once i is at least 1.
	 */
	Location location_anterior = null;
    Location location_origen = null;
    public String nametracks;
    public int id_track;
    public String fecha;
    public String horagps;
    public String name_user = "Braronix";
    public double latitude;
	public double longitude;
	private Bundle extras;
	private String equipmentName;
	private int internetOk;
	private int altitude;
	public int actividad;
	public String[] actividad_name;
	private int altura = 0;
	private int max_altura = 0;
	/**
	 * Starts high so the first fix lowers it, while max_altura starts at 0, so below-zero
	 * altitudes never raise the maximum.
	 */
	private int min_altura = 10000;
	/**
	 * -1 means a new track; a value of 0 or more is the _id of a Tracks row to resume.
	 */
	private int continuaTrack = -1;
	private long durationContinuaTrack;
	private SharedPreferences configuracion;
	private String prf_user_trackalia;
	private String prf_pw_trackalia;
	/**
	 * _id of the Tracks row being written; it stays 0 until a row is inserted or a resumed id is
	 * assigned.
	 */
	private int id = 0;
	private long hora_gps;
	public int grabartrack;
	public int activarlive;
	public int equipacion;
	private int competition;
	private float distancia = 0;
	private int col_amarillo_track = Color.argb(255, 227, 199, 7);
	private long horagps_inicial;
	private float distancia_origen = 0;
	private String gps_ok;
	private boolean prf_starTrack;
	public String title_track = "";
	public String id_track_tex = "";
	public String zona = "";
	public String comentarios = "";
		
	/**
	 * Returning null means clients cannot bind; the service is driven only through start requests.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
		
	}
	
	@Override
	public void onCreate() {
		Log.e(TAG, "onCreate ServiceLocation");
		mlocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);	
		configuracion=PreferenceManager.getDefaultSharedPreferences(this);
		name_user = String.valueOf(configuracion.getString("prf_nameuser", ""));
		prf_user_trackalia = String.valueOf(configuracion.getString("prf_user_trackalia", ""));
		prf_pw_trackalia = String.valueOf(configuracion.getString("prf_pw_trackalia", ""));
		// The activity is stored as a string preference and used as an index into the activity
		// name and minspeed arrays, so it must be within their length.
		actividad = Integer.valueOf(configuracion.getString("prf_activity", "0"));
		getResources().getIdentifier( "itemName", "array", getPackageName() );
		
		Resources r = getResources();
		actividad_name  = r.getStringArray(R.array.entries_prf_activity);
			 
        prf_starTrack = configuracion.getBoolean("prf_starTrack", false);
        String[] minspeed_actividad = r.getStringArray(R.array.minspeed);
                
        if (prf_starTrack) {
           // The array entry is parsed as an integer, so an entry of "5" gives a threshold of 5
           // km/h.
           velocidad_minima = Integer.valueOf(minspeed_actividad[actividad]);
        } else {
          velocidad_minima = 0;
        }
		
	}
	
	@Override
	public void onDestroy() {
		Log.e(TAG, "Stop ServiceLocation");
		// The null checks cover a destroy that arrives before any start has created a listener.
		if (mlocationManager != null && mLocationListener != null)
		{
		 mlocationManager.removeUpdates(mLocationListener);		
		}
	}
	
	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
		Log.e(TAG, "onStart ServiceLocation");
		
		if (intent!=null ) {
           extras = intent.getExtras();
           if (extras!=null) {
              // Each extra falls back to its default when its key is missing; zona defaults to a
              // single space rather than empty.
              interval = (extras.containsKey("interval") ? extras.getLong("interval") : 2);
              grabartrack = (extras.containsKey("grabartrack") ? extras.getInt("grabartrack") : 0);
              activarlive = (extras.containsKey("activarlive") ? extras.getInt("activarlive") : 0);
              zona = (extras.containsKey("zona") ? extras.getString("zona") : " ");
              equipacion = (extras.containsKey("equipacion") ? extras.getInt("equipacion") : 0);
              competition = (extras.containsKey("competition") ? extras.getInt("competition") : -1);
              continuaTrack = (extras.containsKey("continuaTrack") ? extras.getInt("continuaTrack") : -1);
           }
		}
		
		// The equipment name is looked up only for a positive id and is passed to live sends;
		// otherwise it stays null.
		if (equipacion > 0) {
		  TracksSQLite adminEquipment = new TracksSQLite(this, "DBTracks", null,TracksSQLite.DATABASE_VERSION);
		  SQLiteDatabase dbEquipment = adminEquipment.getReadableDatabase(); 
		  Cursor cEquipment = dbEquipment.rawQuery(" SELECT name FROM Equipments WHERE id_equipment = " + equipacion, null);
		  if (cEquipment.moveToFirst()) {
		     equipmentName = cEquipment.getString(0);
		  }
		  cEquipment.close();
		  dbEquipment.close();
		}
				
		if (continuaTrack >=0) {
		   TracksSQLite admin = new TracksSQLite(this, "DBTracks", null,TracksSQLite.DATABASE_VERSION);
           SQLiteDatabase db = admin.getReadableDatabase(); 
           // The newest point of the resumed track is read by column position as latitude,
           // longitude and altitude, so this depends on the Points column order.
           Cursor c = db.rawQuery(" SELECT * FROM Points WHERE id_track = " + continuaTrack + " ORDER BY _id DESC LIMIT 1 ", null);
           if (c.moveToFirst()) {
              latitude = c.getDouble(2);
              longitude = c.getDouble(3);
              altitude = c.getInt(4);
           }
           c.close();
           // Columns 7, 8, 12 and 16 restore distance, duration, point count into i, and the
           // starting GPS time, so the totals continue from the stored values.
           Cursor cc = db.rawQuery(" SELECT * FROM Tracks WHERE _id = " + continuaTrack, null);
           if (cc.moveToFirst()) {             
              durationContinuaTrack = cc.getLong(8);
              distancia = cc.getFloat(7);
              i = cc.getInt(12);
              horagps_inicial = cc.getLong(16);
              
           }
           cc.close();
           db.close();
		}
	
		LocationManager systemService =
		     (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	
		// A repeated start replaces the listener, so the earlier one is removed first.
		if (mLocationListener != null) mlocationManager.removeUpdates(mLocationListener);
		mLocationListener = new MyLocationListener();
		
		// Seconds become milliseconds, and a minimum distance of 0 makes updates depend on time
		// alone.
		mlocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval*1000,
                 0, mLocationListener);	
		
		if (zona == null) {
		   zona = "";
		} if (comentarios == null) {
		   comentarios = "";
		}
	}
	
	private void starService() {
       
        // Updates are removed only while the GPS provider is enabled.
        if(mlocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){            
            mlocationManager.removeUpdates(mLocationListener);
      
        }
	
	}
		
	/**
	 * Handles one fix: updates altitude extremes, speed and distance, decides whether recording
	 * runs, writes the track and point rows, and broadcasts the state. The local latitude and
	 * longitude shadow the fields of the same name.
	 */
	private void GeoUpdateHandler(Location location) {
		
	    double latitude = location.getLatitude();
	    double longitude = location.getLongitude();
	    SimpleDateFormat fecha_f = new SimpleDateFormat("yyyy-MM-dd");		    
	    SimpleDateFormat hora_f = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat horagps_f     = new SimpleDateFormat("HH:mm:ss");
		int altura  = (int) location.getAltitude();
		if (altura > max_altura) {
		   max_altura = altura;
		}
		if (altura < min_altura) {
		   min_altura = altura;
		}
		hora_gps = location.getTime();
		float direccion_gps = location.getBearing();
		// Converts m/s to km/h: 5 m/s gives 5 / 1000 * 3600 = 18 km/h.
		float speed = (location.getSpeed() / 1000) * 3600;
		
		if (location_anterior != null && location != null) {
	       float distancia_aux = location_anterior.distanceTo(location);
	       // Distance is kept in km to three decimals, so a 250 m step adds 0.25.
	       distancia = distancia + Utilidades.round(distancia_aux / 1000, 3);
	       distancia = Utilidades.round(distancia,3);
	       
	       if (location_origen != null) {
	          distancia_origen = location.distanceTo(location_origen);
	       }
	       distancia_origen = Utilidades.round(distancia_origen/1000, 3);
	       // Clearing the previous fix means a distance step is added only after the recording
	       // path has set it again.
	       location_anterior = null;
		}
		
		Log.e(TAG, "speed = " + speed + " velocidad_minima = "+velocidad_minima);
	  		    
	    // Running latches: nothing in this code sets it back to false, so once the speed reaches
	    // the threshold or the button preference is set, every later fix is recorded.
	    if (speed>=velocidad_minima && !running){
	  	   running = true; 
	  	} else if (configuracion.getBoolean("prf_buttonstartrunning", false) ) {
	  	   running = true;
	  	}
	 	
	    this.intent = new Intent(Intent.ACTION_VIEW);
	    // Restricting the intent to this package keeps the broadcast inside the app.
	    this.intent.setPackage(getPackageName());
	    
	    if (running) {    	    	    	
	     	Date date = new GregorianCalendar().getTime();
	     	fecha = fecha_f.format(date);  
	     	String hora = hora_f.format(date);
	     	String horagps = horagps_f.format(hora_gps);
	     	TracksSQLite admin = new TracksSQLite(getBaseContext(), "DBTracks", null, TracksSQLite.DATABASE_VERSION);
	        SQLiteDatabase db = admin.getWritableDatabase();
	     	int position = -1;
	 	    
	     	if (db != null)
	        {                             
	           ContentValues valores = new ContentValues();	          	        	           
	           Cursor c = db.rawQuery(" SELECT * FROM Tracks WHERE _id <> ?", new String[] {String.valueOf(id)});
	           c.moveToLast();
	           // A new track gets the position of the last other row plus one, or -1 + 1 = 0 when
	           // there is none. A resumed track reuses its own id as position.
	           if (c.moveToLast()) {
	              position = c.getInt(c.getColumnIndex("position"));
	           } 
	           c.close();
	           position++;
	           if (continuaTrack >= 0 ) {
	              // A resumed track overrides the computed value and keeps its own id as position.
	              position = continuaTrack;
	           }
	           valores.put("position", position);
	           
	           if (continuaTrack >= 0) {
	              id = continuaTrack; 
	           }
	   	       //-- Si inicializo el track(por primera vez) tengo que resetear location_anterior y guardar/
	           if (this.i==1) {
	        	  horagps_inicial = hora_gps;
	        	  location_origen = location;
	        	  valores.put("activity", actividad);
	              valores.put("user", name_user);	             
	              valores.put("date", fecha);
	              valores.put("time", hora);
	              valores.put("timehome", horagps_inicial);
	              valores.put("title", title_track);
	              valores.put("zone", zona);
	              valores.put("equipacion", equipacion); 
	              valores.put("comments", comentarios);	
	              valores.put("competition", competition); 
	               	              
	              
	              if (grabartrack == 1) {	            	  	                
	               if (continuaTrack >= 0) {
	            	  Log.e(TAG, "continuaTrack " + continuaTrack);
	            	  id = continuaTrack;
	               } else {
	            	   // The new row is inserted, then the highest _id is read back as its id, and
	            	   // any Points already stored under that id are deleted before new points are
	            	   // added.
	            	   db.insert("Tracks", null, valores);  
	            	   valores.clear();
	            	   String query = "SELECT _id FROM Tracks ORDER BY _id DESC LIMIT 1";
	            	   Cursor cursor = db.rawQuery(query, null);
	            	   if (cursor.moveToFirst())
	            	   {
	            	    do
	            	    {             	 	           	  
	            	     id = cursor.getInt(cursor.getColumnIndex("_id"));	            	                                  	  
	            	    } while (cursor.moveToNext());	            	   
	            	   } 
	            	   cursor.close();
	            	   
	            	   db.execSQL("DELETE FROM Points WHERE id_track = " + id);
	            	   // The generated name is written as the title at the end of this and later
	            	   // fixes, as long as no track is being resumed.
	            	   nametracks = Utilidades.nametrack(this,Utilidades.hoy("dd-MM-yyyy"), actividad_name[actividad] , zona, 0);     
	            	   
	                }               	   
	              }	               
	           }
	           
	          	             	
	           if (this.i>=1) {
	              // From here on each fix becomes the previous point for the next distance step.
	              location_anterior = location;
	           }
	           
	           ContentValues valores_points = new ContentValues();
                                
	           valores_points.put("id_track", id);
               valores_points.put("latitude", latitude);
               valores_points.put("longitude", longitude);
               valores_points.put("altitude", altura);
               valores_points.put("speed", speed);
               valores_points.put("distance", distancia);
               valores_points.put("distance_origen", distancia_origen);
               valores_points.put("date", fecha);
               valores_points.put("time", horagps);
               valores_points.put("bearing", direccion_gps);                  
                 // Points are stored only from the fourth recording fix of a new track (i = 3)
                 // onward; earlier fixes only update the totals.
                 if(grabartrack == 1 && i > 2) {
                    db.insert("Points", null, valores_points);                	  
                    Log.e(TAG, "Guardando punto " + i + " en base de datos");
                 }
                 // When not recording, each fix with i from 0 to 3 inserts a marker row with
                 // id_track -1, so a fresh start adds four such rows.
                 if (grabartrack == 0 && i <= 3) {
                    ContentValues nograba = new ContentValues();
                    
                    nograba.put("id_track", -1);
                    db.insert("Points", null, nograba);
                    Log.e(TAG, "Guardando marca de no graba track (-1) en base de datos");
                 }               
          	   	                  
                if (continuaTrack < 0 ) {
                   valores.put("title", nametracks);
                }
              
                // Duration in seconds from the first-point GPS time, so 90000 ms elapsed gives 90.
                long duracion = (hora_gps - horagps_inicial) / 1000;
                valores.put("distance", String.valueOf(distancia));
	            valores.put("duration", duracion);
	           
	            //-- Active Live tracking..      
	            if (!prf_user_trackalia.equals("") && !prf_pw_trackalia.equals( "") && prf_pw_trackalia != null && prf_pw_trackalia != null && activarlive == 1)  {
	               ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	               NetworkInfo netInfo = cm.getActiveNetworkInfo();
	               if ( netInfo != null && netInfo.isConnectedOrConnecting() ) {
	                  internetOk = 1;
	               } else {
	                  internetOk = 0;    
	               }
	               if (horagps.length() > 0 && activarlive == 1 && internetOk == 1) {
	               
	        		 // The point number sent is i before it is incremented below.
	        		 new SendLiveThread(id, i, fecha, horagps, latitude, longitude, altura, zona, equipmentName, comentarios).start();
	        		 
	        	   }
	            }
                                                                                 
                   // The counter is incremented after the point and stored as the points column in
                   // the same update of the track row.
                   i++;	  
                   valores.put("points", i);
                   db.update("Tracks",valores, "_id =" + id, null);
               }
	    	    	
	     	this.intent.putExtra("running", running);
	     	this.intent.putExtra("latitude", latitude);
	     	this.intent.putExtra("longitude", longitude);
	     	this.intent.putExtra("id_track", id);
	     	this.intent.putExtra("altura", altura);
	     	this.intent.putExtra("max_altura", max_altura);
	     	this.intent.putExtra("min_altura", min_altura);
	     	this.intent.putExtra("speed", speed);
	     	this.intent.putExtra("distancia", distancia); 
	     	this.intent.putExtra("distancia_origen", distancia_origen); 
	     	this.intent.putExtra("fecha", fecha);
	     	this.intent.putExtra("hora", hora);	 
	     	// The broadcast point id is the count after the increment, one more than the value
	     	// sent live.
	     	this.intent.putExtra("idpoint", i);
	     	this.intent.putExtra("gps_ok", "GPS ok");
	     	this.intent.putExtra("bearing", direccion_gps);	     	
	        if (continuaTrack >= 0) {
	           // Lets the receiver add the duration already stored for the resumed track.
	           this.intent.putExtra("durationContinuaTrack", durationContinuaTrack);	
            }
	     	
	     	sendBroadcast(this.intent);
	     	db.close();
	     	
	    } else {
	    	this.intent.putExtra("gps_ok", gps_ok);	
	    }
	
	}
	
	/**
	 * Forwards each fix to GeoUpdateHandler and turns provider status changes into a short label
	 * that is broadcast.
	 */
	public class MyLocationListener implements LocationListener
	{

		@Override
		public void onLocationChanged(Location loc)
		{
			GeoUpdateHandler(loc);
		}

		@Override
		public void onProviderDisabled(String arg0)
		{
			
		}

		@Override
		public void onProviderEnabled(String arg0)
		{

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		      // A status outside the three handled cases leaves the label empty.
		      gps_ok = "";
			 
		      switch (status) {
		        case LocationProvider.OUT_OF_SERVICE:
		        	gps_ok = "GPS off";
		        break;

		        case LocationProvider.TEMPORARILY_UNAVAILABLE:
		        	gps_ok = "GPS no ok"; 
		        break;

		        case LocationProvider.AVAILABLE:
		        	gps_ok = "GPS ok";	            	
				break;
			  }	
			  // This broadcast is sent whether or not recording is running.
			  Intent locintent = new Intent(Intent.ACTION_VIEW); 
              locintent.setPackage(getPackageName());
              locintent.putExtra("gps_ok", gps_ok);	    
              sendBroadcast(locintent);
	            	}		
   }
	
    /**
     * Sends one live position on its own thread, using values captured from the fix when it was
     * created; the activity is read from the service field only when the thread runs.
     */
    class SendLiveThread extends Thread
    {

	   private long id_track;    
       private long points;
       private String fecha;
       private String hora;
       private double latitude;
       private double longitude;
       private int altitude;
       private String zona;
       private String equipacion;
       private String comentarios;
       private Context context;

        public SendLiveThread(long id_track, long points, String fecha, String hora, double latitude, double longitude, int altitude, String zona, String equipacion, String comentarios)
        {	        
	        this.id_track = id_track;
	        this.points = points;
	        this.fecha = fecha;
	        this.hora = hora;
	        this.latitude = latitude;
	        this.longitude = longitude;
	        this.altitude = altitude;
	        this.zona = zona;
	        this.equipacion = equipacion;
	        this.comentarios = comentarios;
		}


@Override
	public void run()
        {
	                 
            // The send runs on this thread rather than inside the location callback.
            BraronixLive.SendTrackalia(ServiceLocation.this,id_track,points,fecha,hora,latitude,longitude,altitude,zona, equipacion, comentarios, actividad);
           
		}      
    }
	
  
}
