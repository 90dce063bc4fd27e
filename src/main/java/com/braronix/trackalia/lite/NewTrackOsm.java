/*
 * Shows a track being recorded live on an osmdroid map while ServiceLocation gathers GPS fixes.
 * onCreate reads the GPS interval and map type from preferences, passes them and any launch extras
 * to the service, and sets up the map. Between onResume and onPause a receiver picks up
 * ACTION_VIEW broadcasts and hands each fix to createNewLocation. That method refreshes the
 * figures, starts the chronometer and moves the map and its overlays. Back asks for confirmation,
 * then stops the service and returns to BraronixActivity.
 */
package com.braronix.trackalia.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class NewTrackOsm extends Activity {
	
	/**
	 * Position from the previous update, replaced at the end of every createNewLocation call so
	 * the next call can link to it.
	 */
	GeoPoint point_old = null;		
	Location location_anterior = null;
	Location location_origen = null;
		
	boolean running = false;
	
	int col_amarillo_track = Color.argb(255, 227, 199, 7); //227-199-7
	
	private MapView mapView;
	
	MapController mapController;
		
	public TextView  tvaltura,tvmaxalt,tvminalt,tvvelocidad,tvdistancia;
	
	public Chronometer Chronometer;
	
	/**
	 * Counts received updates; the chronometer is started only by the update that brings this to
	 * 1, and only if that update reports running.
	 */
	int puntos = 0;
	
	public static boolean type_map_sat = false;
	public static boolean type_map_traffic = false;
	
	private ITileSource type_map_osm;
	
	private GeoPoint point;  
	
	private String tag = "NewTrackOsm";
	
	private Object btStatus;
	
	private String zona;
	
	private String equipacion;
	
	
	public static final float velocidad_minima = 2;

	private static final String TAG = null;
	
	private Integer nametracks = 0;
	
	private Integer type_map = 0;
	
	private long interval;
	
	private int grabartrack=0;
    
    private int activarlive=0;
	
	 public static Context context = null;

	
	/**
	 * Ignores intents with no extras or whose "location" extra is not a Location; missing numeric
	 * or boolean extras come back as 0 or false from the Bundle getters.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		 @Override
	        public void onReceive(Context context, Intent intent) {
	        	  Bundle extras = intent.getExtras();
	        	  if(extras != null) {
	        		Object locationExtra = extras.get("location");
	        		if (!(locationExtra instanceof Location)) {
	        			return;
	        		}
	        		Location location = (Location) locationExtra;
	        	    // This local running shadows the field of the same name, which is left
	        	    // untouched here.
	        	    boolean running =  extras.getBoolean("running");
	        	    int altura = extras.getInt("altura");
	        	    int max_altura = extras.getInt("max_altura");
	        	    int min_altura = extras.getInt("min_altura");
	        	   	float distancia = extras.getFloat("distancia");
	        	    float speed =  extras.getFloat("speed");
	        	    String fecha =  extras.getString("fecha");
	        	    String hora =  extras.getString("hora");
	        	    
	        	    createNewLocation( running, location, altura, distancia, speed, fecha, hora, max_altura, min_altura);
	        	  }
	        }
	    };

	    
	@Override
	public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.newtrack_osm);
						
			tvaltura = (TextView) findViewById(R.id.tvaltura);
			tvmaxalt = (TextView) findViewById(R.id.tvmaxalt);
			tvminalt = (TextView) findViewById(R.id.tvminalt);
			tvvelocidad = (TextView) findViewById(R.id.tvvelocidad);
			tvdistancia = (TextView) findViewById(R.id.tvdistancia);
			
			Chronometer = (Chronometer) findViewById(R.id.chronometer);

			Typeface font = Typeface.createFromAsset( getAssets(), "Font_Square721BEBT.ttf" ); 
			Chronometer.setTypeface(font);
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// The interval is stored as a string preference, so Integer.valueOf throws
			// NumberFormatException if it holds non-numeric text.
			String intervaltime = preferences.getString("interval_gps", "2");
			interval = Integer.valueOf(intervaltime).intValue();

			// The default "4" matches no case below and so selects DEFAULT_TILE_SOURCE; only 5 to
			// 8 pick a specific source.
			String mt = preferences.getString("prf_maps_type", "4"); 
			type_map = Integer.valueOf(mt);
			
		 Intent serviceIntent = new Intent(this, ServiceLocation.class);
		 
		 serviceIntent.putExtra("interval", interval);
		  
		  // Extras are copied only when the activity was launched with some; otherwise the service
		  // gets just the interval.
		  Bundle extras = getIntent().getExtras();
		    if(extras !=null){
		        grabartrack = extras.getInt("grabartrack");
		        activarlive = extras.getInt("activarlive");
		        zona = extras.getString("zona");
		        equipacion = extras.getString("equipacion");
		        serviceIntent.putExtra("grabartrack", grabartrack);
		        serviceIntent.putExtra("activarlive", activarlive);
		        serviceIntent.putExtra("zona", zona);
		        serviceIntent.putExtra("equipacion", equipacion);
		    }
		    
		    // The service is started before the map is set up, so fixes may arrive as soon as the
		    // receiver is registered in onResume.
		    this.startService(serviceIntent);

			mapView = (MapView) this.findViewById(R.id.mapview);
						
			mapView.setBuiltInZoomControls(true);
			mapView.setMultiTouchControls(true);
			mapController = mapView.getController();
			mapController.setZoom(16); 
			
			Log.e(tag, String.valueOf(type_map));
		 
		    switch (type_map) {
			case 5:
				type_map_osm = TileSourceFactory.CYCLEMAP;
				break;
			case 6:
				type_map_osm = TileSourceFactory.MAPQUESTOSM;
				break;
			case 7:
				type_map_osm = TileSourceFactory.MAPQUESTAERIAL;
				break;
			case 8:
				type_map_osm = TileSourceFactory.MAPNIK;
				break;
			default:
				type_map_osm = TileSourceFactory.DEFAULT_TILE_SOURCE;
				break;
			}
			
			mapView.setTileSource(type_map_osm);
				
			// point is assigned only in createNewLocation, so on a fresh instance this branch is
			// skipped and the map keeps its initial centre.
			if (this.point != null){
				mapController.animateTo(point);
			}
		
	 }
   
   
	/**
	 * Runs on the main thread from the receiver and needs the views, map and controller set up in
	 * onCreate. Distance is printed with String.valueOf and not reformatted, while speed goes
	 * through Utilidades.formatSpeed.
	 */
	private void createNewLocation(boolean running, Location location, int altura, float distancia, float speed, String fecha, String hora, int max_altura, int min_altura) {
		
        tvaltura.setTextColor(col_amarillo_track);
        tvmaxalt.setTextColor(col_amarillo_track);
        tvminalt.setTextColor(col_amarillo_track);
        tvvelocidad.setTextColor(col_amarillo_track);
        tvdistancia.setTextColor(col_amarillo_track);

			tvaltura.setText(String.valueOf(""+altura));
    
			tvmaxalt.setText(String.valueOf(""+max_altura));
		   
		// 10000 marks a minimum altitude that has not been set yet
		if(min_altura == 10000){
			tvminalt.setText(String.valueOf("0"));
		}else{
			tvminalt.setText(String.valueOf(""+min_altura));
		}
		
		tvvelocidad.setText(Utilidades.formatSpeed(speed));
		
		tvdistancia.setText(String.valueOf(""+distancia));
	
		puntos ++;
		
		if(running){
			if(puntos == 1){
				 //Starts from 0
		           Chronometer.setBase(SystemClock.elapsedRealtime());
		           Chronometer.start();
			}
		}
		
		double latitude = location.getLatitude();
		double longitud = location.getLongitude();
		
		// Casting truncates toward zero: a latitude of 40.4168123 becomes 40416812. These values
		// are only written to the log below.
		int latitudeE6 = (int) (latitude * 1e6);    // convert from degrees to microdegrees
		int longitudeE6 = (int) (longitud * 1e6);
		
		
		//obtain current geopoint
		point = new GeoPoint(latitude, longitud);
		
		// A new one-element list is built for every fix, so each RoutePathOverlayOsm added below
		// is created with just the current point in it.
		List<GeoPoint> waypoints = new ArrayList<GeoPoint>();
		
		//add element to arrayList of type Geopoint
		waypoints.add(point);

		mapController.animateTo(point);
		
		MapController mapControllers = mapView.getController();
		
		List<Overlay> overlays = mapView.getOverlays();
		
		MyOverlaysOsm puntero = new MyOverlaysOsm(this,point,R.drawable.current_position_blue,"");
		
		// Index 0 holds the position marker inserted at the end of the previous call. Removing it,
		// appending a route overlay and inserting the new marker at 0 keeps exactly one marker
		// first. Route overlays pile up after it: after three fixes the list is marker, route1,
		// route2, route3. Removing index 0 before any marker exists would instead drop whatever
		// overlay sits there.
		if(!mapView.getOverlays().isEmpty())
			mapView.getOverlays().remove(0);
		
		mapView.getOverlays().add(new RoutePathOverlayOsm(waypoints, this, Color.YELLOW , 0));
		
		mapControllers.animateTo(point);
		
		Log.d(tag,"coord: "+String.valueOf(latitudeE6)+" - "+String.valueOf(longitudeE6));
		
		overlays.add(0,puntero);
		
       	// point_old is appended to this call's local list after the overlay was built from it,
       	// then replaced by the current point.
       	if(point_old != null){
       		//pintar segmentos
       		waypoints.add(point_old);
           }
       	point_old = point;
	}
	
	@Override
	protected void onResume()
	{
	    super.onResume();
	    // Registration is paired with onPause, so broadcasts sent while the activity is paused are
	    // not shown.
	    registerReceiver(receiver, new IntentFilter(Intent.ACTION_VIEW));
	}

	@Override
	protected void onPause()
	{
	    super.onPause();
	    unregisterReceiver(receiver);
	}
	
	@Override
	public void onDestroy(){
	    super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Returning true consumes the key, so the activity stays open unless the user confirms in
		// the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
    		
    		String advertencia = getResources().getString(R.string.advertencia);
    		String stoptrack = getResources().getString(R.string.stoptrack);
    		String no = getResources().getString(R.string.no);
    		String si = getResources().getString(R.string.yes);
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(stoptrack)
    		       .setTitle(advertencia)
    		       .setCancelable(false)
    		       .setNegativeButton(no, new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		                dialog.cancel();
    		           }
    		       })
    		       .setPositiveButton(si, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   
		        	   //detener el servicio GPS
		        	   Intent serviceIntent = new Intent(NewTrackOsm.this, ServiceLocation.class);
		        	   // The service is stopped before finishing, so recording ends with this
		        	   // screen. FLAG_ACTIVITY_CLEAR_TOP brings an existing BraronixActivity
		        	   // forward and removes activities stacked above it.
		        	   NewTrackOsm.this.stopService(serviceIntent);
		        	   
		        	   //volver al principio
		        	   finish();
		        	   	Intent intent = new Intent(NewTrackOsm.this, BraronixActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
		           }
    		       });
    		AlertDialog alert = builder.create();
    		alert.show();
    		return true;
        }
  
		return super.onKeyDown(keyCode, event);

	}
	
	/**
	 * Builds a point through the microdegree int constructor: 1.5 degrees becomes 1500000, with
	 * any fraction of a microdegree truncated.
	 */
	private GeoPoint getPoint(double lat, double lon) {
	    return(new GeoPoint((int)(lat*1000000.0),
	                        (int)(lon*1000000.0)));
	}
	
}
