package com.braronix.trackalia.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

/**
 * Recording screen built on an osmdroid map inside a ViewPager. It shows live readouts and
 * battery, GPS and network indicators, plus a menu for waypoints, turnpoints, sharing, SOS and
 * ending the track.
 */
public class NewTrackNavegacionOsm extends Activity {
	
	public static Context context = null;
	private int pantallaTransp_ok = 0; //0 -> false, 1 -> true
	public Thread batteryThread;
	private int actividad = 0;
	private Handler batteryChargingHandler;
	private boolean comienzo = false;
	private MediaPlayer soundStart;
	private MediaPlayer soundChrono;
	private MediaPlayer soundBell;
	private String listTurnpoints = null;
	/**
	 * Photos are written under appDirectory/images, and the waypoint lists look for them in the
	 * same place.
	 */
	public static String appDirectory = Environment.getExternalStorageDirectory() + "/Braronix/";
	public Chronometer Chronometer;
	private Chronometer ChronometerTask;
	private String activity_track;
	private SQLiteOpenHelper admin;
	private boolean alarmDirection;
	private String appname;
	Handler batteryHandler;
	public long captureTime;
	private int charging;
	private SharedPreferences configuracion;
	private int continuaTrack;
	private boolean cronoStartTask;
	private TextView directionpoint;
	private float distancia_goto_public;
	private float distancia_public;
	private SharedPreferences.Editor editor;
	private boolean firspoint;
	private Typeface font_title;
	private Typeface fontsymbols;
	private AnimationDrawable frameAnimationSaving;
	private int gotoaltitude;
	private double gotolatitude;
	private double gotolongitude;
	private String gotoname;
	private int gpsStatus;
	private String gps_ok;
	Handler gpsstatusHandler;
	private int id_track;
	public int idtrack_actual;
	private int internetOk;
	private ImageView iv_compassbase;
	private ImageView iv_deco;
	public ImageView ivbattery;
	private ImageView ivbuttonstart;
	private ImageView ivcharging;
	private ImageView ivdirection;
	public ImageView ivgps;
	public ImageView ivpositionwpt;
	public int level_battery;
	private View ly_spacetransp;
	MapController mapController;
	public MapView mapView;
	private LinearLayout markers;
	private LinearLayout markerstransp;
	private int numBalizasConseguidas;
	private int numBalizasConseguidasIndependientes;
	private String phonenumber_security;
	public GeoPoint point;
	private GeoPoint pointgoto;
	private boolean prf_lateralbuttons;
	private boolean prf_sound;
	private float public_speed;
	private RelativeLayout rlbuttonstart;
	private ImageView savinggif;
	private String scoring;
	private int simulator;
	private String task_comments;
	private String task_goaltime;
	private String task_name;
	private String task_startime;
	private int task_type;
	private String task_windowclose;
	private String task_windowopen;
	private String task_zone;
	private TextView tv_alturatransp;
	private TextView tv_alturatranspunits;
	private TextView tv_azimuth2;
	private TextView tv_coorLat;
	private TextView tv_coorLon;
	private TextView tv_distancetransp;
	private TextView tv_distancetranspdecimal;
	private TextView tv_distancetranspdecimalunits;
	private TextView tv_fineza;
	private TextView tv_finezaunits;
	private TextView tv_gananciaaltitude;
	private TextView tv_gananciaaltitudeunits;
	private TextView tv_gowaypoint;
	private TextView tv_mkbearing;
	private TextView tv_mkbearingdata;
	private TextView tv_mkrumbo;
	private TextView tv_mkrumbodata;
	private TextView tv_mkrumbodatawpt;
	private TextView tv_mkrumbodatawpt2;
	private TextView tv_mkrumbowpt;
	private TextView tv_rumbo;
	private TextView tv_slope;
	private TextView tv_slopemedia;
	private TextView tv_speedtransp;
	private TextView tv_speedtranspunits;
	private TextView tv_title_X;
	private TextView tv_title_Y;
	private TextView tv_title_alturatransp;
	private TextView tv_title_coordinates;
	private TextView tv_title_distantetransp;
	private TextView tv_title_fineza;
	private TextView tv_title_maxspeed;
	private TextView tv_title_mediaspeed;
	private TextView tv_title_othedata;
	private TextView tv_title_speedtransp;
	private TextView tv_title_vario;
	private TextView tv_title_waypointtransp;
	private TextView tv_title_wptdistancia;
	private TextView tv_title_wptralturareq;
	private TextView tv_title_wptrumbo;
	private TextView tv_title_wpttime;
	private TextView tv_vario;
	private TextView tv_variounits;
	private TextView tv_waypointnametransp;
	private TextView tv_waypointtransp;
	private TextView tv_waypointtranspdecimal;
	private TextView tv_waypointtranspdecimalunits;
	private TextView tv_wptalturareq;
	private TextView tv_wptdistancia;
	private TextView tv_wptname;
	private TextView tv_wptrumbo;
	private TextView tv_wpttime;
	private TextView tvalarm;
	private TextView tvaltura2units;
	private TextView tvalturaunits;
	private TextView tvalturaunitsRowb;
	private TextView tvbattery;
	public TextView tvdate;
	private TextView tvdistancegoalmeters;
	private TextView tvdistancemaxmeters2;
	private TextView tvdistancestarmeters;
	private TextView tvdistancestarmeters2;
	public TextView tvdistancia;
	private TextView tvdistancia2;
	private TextView tvdistancia2decimal;
	private TextView tvdistancia2units;
	private String zona;
	
	/**
	 * Pager adapter for the four screens. Each case inflates its layout, stores the views in
	 * activity fields and sets pantalla to that page's 1-based number. A rebuilt page replaces the
	 * views in those fields, so later updates go to the newest views.
	 */
	private class vpAdapter extends PagerAdapter {
    	
		@Override
		public int getItemPosition(Object object) {
		    // POSITION_NONE makes the ViewPager treat every page as changed whenever the adapter
		    // is notified. All pages are then destroyed and instantiated again.
		    return POSITION_NONE;
		}
		
		@Override
		public Object instantiateItem(View collection, int position) {
			LayoutInflater inflater = (LayoutInflater) collection.getContext()
		            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View v = null;
	        switch (position) {
	        case 0:
	        	 v = inflater.inflate(R.layout.newtrack_osm, null);
	        	 tvaltura = (TextView) v.findViewById(R.id.tvaltura);
	        	 tvaltura.setTypeface(font_title);
	        	 TextView tv_title_altura2 = (TextView) v.findViewById(R.id.tv_title_altura2);
	        	 tv_title_altura2.setText(String.valueOf(getString(R.string.tvwptaltitude)));
	        	 tv_title_altura2.setTypeface(font_title);
	        	 tvalturaRowb = (TextView) v.findViewById(R.id.tvalturaRowb);
	        	 tvalturaRowb.setTypeface(font_title); 
	        	 tvalturaunits = (TextView) v.findViewById(R.id.tvalturaunits);
	        	 tvalturaunitsRowb = (TextView) v.findViewById(R.id.tvalturaunitsRowb);
	        	 tvmaxalt = (TextView) v.findViewById(R.id.tvmaxalt);
	        	 tvmaxalt.setTypeface(font_title);
	        	 tvminalt = (TextView) v.findViewById(R.id.tvminalt);
	        	 tvminalt.setTypeface(font_title);
	        	 tvvelocidad = (TextView) v.findViewById(R.id.tvvelocidad);
	        	 tvvelocidad.setTypeface(font_title);
	        	 tvvelocidadRow2b = (TextView) v.findViewById(R.id.tvvelocidadRow2b);
	        	 tvvelocidadRow2b.setTypeface(font_title);
	        	 tvvelocidadunitsRow2b = (TextView) v.findViewById(R.id.tvvelocidadunitsRow2b);
	        	 tvvelocidadunits = (TextView) v.findViewById(R.id.tvvelocidadunits);
	        	 tvdistancia = (TextView) v.findViewById(R.id.tvdistancia);
	        	 tvdistancia.setTypeface(font_title);
	        	 tvdistanciaRow3b = (TextView) v.findViewById(R.id.tvdistanciaRow3b);
	        	 tvdistanciaRow3b.setTypeface(font_title);
	        	 tvdistanciaunits = (TextView) v.findViewById(R.id.tvdistanciaunits);
	        	 tvdistanciadecimal = (TextView) v.findViewById(R.id.tvdistanciadecimal);
	        	 tvdistanciadecimal.setTypeface(font_title);
	        	 tvdistanciadecimalRow3b = (TextView) v.findViewById(R.id.tvdistanciadecimalRow3b);
	        	 tvdistanciadecimalRow3b.setTypeface(font_title);
	        	 tvgoal = (TextView) v.findViewById(R.id.tvgoal);
	        	 tvgoal.setTypeface(font_title);
	        	 tvstart = (TextView) v.findViewById(R.id.tvstart);
	        	 tvstart.setTypeface(font_title);
	        	 tvdistancestarmeters = (TextView) v.findViewById(R.id.tvdistancestarmeters);
	        	 tvdistancestarmeters.setTypeface(font_title);
	        	 tv_waypointtranspdecimal = (TextView) v.findViewById(R.id.tv_waypointtranspdecimal);
	        	 tv_waypointtranspdecimal.setTypeface(font_title);
	        	 tv_gowaypoint = (TextView) v.findViewById(R.id.tv_gowaypoint);
	        	 tv_gowaypoint.setTypeface(font_title);
	        	 
	        	 tvdistancegoalmeters = (TextView) v.findViewById(R.id.tvdistancegoalmeters);
	        	 tvdistancegoalmeters.setTypeface(font_title);
	        	 
	        	 tvnotifications = (TextView) v.findViewById(R.id.tvnotifications);
	        	 tvscoringNavegation = (TextView) v.findViewById(R.id.tvscoringNavegation);
	        	 
	        	 
	        	 rlbuttonstart = (RelativeLayout) v.findViewById(R.id.rlbuttonstart);
	        	 ivbuttonstart = (ImageView) v.findViewById(R.id.ivbuttonstart);
	        	 boolean prf_starTrack = configuracion.getBoolean("prf_starTrack", false);
	        	 // The start button appears only when prf_starTrack is on, nothing is running and
	        	 // the simulator is off. Otherwise it is hidden only if running is true.
	        	 if (prf_starTrack && running == false && simulator == 0){ 
	        	     // Throughout this class, 0 passed to setVisibility is View.VISIBLE and 8 is
	        	     // View.GONE.
	        	     rlbuttonstart.setVisibility(0);
	        	     tvnotifications.setText(getResources().getString(R.string.waitingmoving));
	        	 } else {
	        		if (running) {
	        			rlbuttonstart.setVisibility(8);
	        		}
	        	 	tvnotifications.setText("");
	        	 }
	        	 UtilsAdvertising.setAdmodView(NewTrackNavegacionOsm.this, v, "");
	        	 
	        	 ivbuttonstart.setOnClickListener(new View.OnClickListener() {
	        		 public void onClick(View v) {
	        			editor = configuracion.edit();					
	        			// prf_buttonstartrunning is stored before the button hides itself. This
	        			// preference is the only effect the press leaves outside this screen.
	        			editor.putBoolean("prf_buttonstartrunning", true);
	        			editor.commit();
	        			if (prf_sound){
	        			    soundStart.start(); 
	        			}
	        			ivbuttonstart.setVisibility(8);
	        			tvnotifications.setText("");
	        		 }
	        	 });
	        	 
	        	 boolean prf_hidehelpsim = configuracion.getBoolean("prf_hidehelpsim", false);
	        	 // The simulator help dialog appears only on the first instantiation, and only
	        	 // until the user chooses to hide it.
	        	 if (firtstime && simulator == 1 && prf_hidehelpsim == false){
	        	     Utilidades.helpSimDialog(NewTrackNavegacionOsm.this);
	             }
	        	 
	        	 ImageView iv_activivty = (ImageView) v.findViewById(R.id.iv_activivty);
	        	 ImageView iv_activitytransp = (ImageView) v.findViewById(R.id.iv_activitytransp);
	        	 // A drawable named ico_<actividad> must exist, for the same reason: an unknown
	        	 // name gives id 0 and getDrawable throws.
	        	 String ruta_ico_activity = "ico_"+actividad;
	        	 int ruta_ico_act = getResources().getIdentifier(ruta_ico_activity, "drawable", getPackageName());
	        	 Drawable drawable = getResources().getDrawable(ruta_ico_act);
	        	 iv_activivty.setImageDrawable(drawable);
	        	 iv_activitytransp.setImageDrawable(drawable);
	        	
	        	 LinearLayout lllateralbuttons = (LinearLayout) v.findViewById(R.id.lllateralbuttons);
	        	 // With prf_lateralbuttons off, the four scroll buttons are hidden but their
	        	 // container stays visible. With it on, the whole container is hidden.
	        	 if (!prf_lateralbuttons){
		        	 	 Button btscrollup = (Button) v.findViewById(R.id.btscrollup);
			        	 btscrollup.setVisibility(8);
			        	 Button btscrolldown = (Button) v.findViewById(R.id.btscrolldown);
			        	 btscrolldown.setVisibility(8);
			        	 Button btscrollleft = (Button) v.findViewById(R.id.btscrollleft);
			        	 btscrollleft.setVisibility(8);
			        	 Button btscrollright = (Button) v.findViewById(R.id.btscrollright);
			        	 btscrollright.setVisibility(8);
			        	 lllateralbuttons.setVisibility(0);
	        	 } else {
		        	 lllateralbuttons.setVisibility(8);
	        	 }
	        	 
	        	 tvlatitude = (TextView) v.findViewById(R.id.tvlatitude);
	        	 tvlongitude = (TextView) v.findViewById(R.id.tvlongitude);
	        	 
	        	 tvdate = (TextView) v.findViewById(R.id.tvdate);
	        	 tvtime = (TextView) v.findViewById(R.id.tvtime);
	        	 
	        	 iv_deco = (ImageView) v.findViewById(R.id.iv_deco);
	        	  
	        	 
	        	 TextView tv_title_altura = (TextView) v.findViewById(R.id.tv_title_altura);
	        	 tv_title_altura.setTypeface(font_title);
	        	 tv_title_altura.setText(String.valueOf(getString(R.string.tvwptaltitude)));
	        	 
	        	 markers = (LinearLayout) v.findViewById(R.id.markers);
	        	 markerstransp = (LinearLayout) v.findViewById(R.id.ly_markerstransp);
	        	 ly_spacetransp = (LinearLayout) v.findViewById(R.id.ly_spacetransp);
	        	 ly_boton_altura = (LinearLayout) v.findViewById(R.id.ly_boton_altura);
	        	 ly_boton_speed = (LinearLayout) v.findViewById(R.id.ly_boton_speed);
	        	 ly_boton_distance = (LinearLayout) v.findViewById(R.id.ly_boton_distance);
	        	 ly_boton_waypoint = (LinearLayout) v.findViewById(R.id.ly_boton_waypoint);
	        	 
	        	 tv_title_alturatransp = (TextView) v.findViewById(R.id.tv_title_alturatransp);
	        	 tv_title_alturatransp.setTypeface(font_title);
	        	 tv_alturatranspunits = (TextView) v.findViewById(R.id.tv_alturatranspunits);
	        	 tv_alturatransp = (TextView) v.findViewById(R.id.tv_alturatransp);
	        	 tv_alturatransp.setTypeface(font_title);
	        	
	        	 tv_distancetransp = (TextView) v.findViewById(R.id.tv_distancetransp);
	        	 tv_distancetransp.setTypeface(font_title);
	        	 tv_distancetranspdecimalunits = (TextView) v.findViewById(R.id.tv_distancetranspdecimalunits);
	        	 tv_distancetranspdecimal = (TextView) v.findViewById(R.id.tv_distancetranspdecimal);
	        	 tv_distancetranspdecimal.setTypeface(font_title);
	        	
	        	 tv_waypointtransp = (TextView) v.findViewById(R.id.tv_waypointtransp);
	        	 tv_waypointtransp.setTypeface(font_title);
	        	 
	        	 tv_title_speedtransp = (TextView) v.findViewById(R.id.tv_title_speedtransp);
	        	 tv_title_speedtransp.setTypeface(font_title);
	        	 tv_speedtransp = (TextView) v.findViewById(R.id.tv_speedtransp);
	        	 tv_speedtransp.setTypeface(font_title);
	        	 tv_speedtranspunits = (TextView) v.findViewById(R.id.tv_speedtranspunits);
	        	 
	        	 tv_title_distantetransp = (TextView) v.findViewById(R.id.tv_title_distancetransp);
	        	 tv_title_distantetransp.setTypeface(font_title);
	        	 tv_title_waypointtransp = (TextView) v.findViewById(R.id.tv_title_waypointtransp);
	        	 tv_title_waypointtransp.setTypeface(font_title);
	        	 tv_waypointtranspdecimalunits = (TextView) v.findViewById(R.id.tv_waypointtranspdecimalunits);
	        	
	        	 // If iv_deco is not visible, the overlay mode is on, so the overlay fields are
	        	 // filled from the last values kept in the public_ fields. This avoids blanks
	        	 // until the next update arrives.
	        	 if (iv_deco.getVisibility() != 0){
		        	 tv_alturatransp.setText(String.valueOf(getString(R.string.tvwptaltitude)));
		        	 tv_speedtransp.setText(""+Utilidades.formatSpeed(public_speed));
		        	 tv_distancetransp.setText(""+String.valueOf(distancia_public));
		        	 tv_waypointtransp.setText(""+String.valueOf(distancia_goto_public));
	        	 }
	        	 
	        	 
	        	 TextView tvmaxaltura = (TextView) v.findViewById(R.id.tvmaxaltura);
	        	 tvmaxaltura.setTypeface(font_title);
	        	 TextView tvminaltura = (TextView) v.findViewById(R.id.tvminaltura);
	        	 tvminaltura.setTypeface(font_title);
	        	 
	        	 TextView tv_title_speed = (TextView) v.findViewById(R.id.tv_title_speed);
	        	 tv_title_speed.setTypeface(font_title);
	        	 TextView tv_title_speedRow2b = (TextView) v.findViewById(R.id.tv_title_speedRow2b);
	        	 tv_title_speedRow2b.setTypeface(font_title);
	        	 tv_title_speed.setText(String.valueOf(getString(R.string.speed)));
	        	 tv_title_speedRow2b.setText(String.valueOf(getString(R.string.speed)));
	        	 tv_title_speedtransp.setText(String.valueOf(getString(R.string.speed)));
	        	 
	        	 
	        	 TextView tv_title_waypoint = (TextView) v.findViewById(R.id.tv_title_waypoint);
	     		 tv_waypointnametransp = (TextView) v.findViewById(R.id.tv_waypointnametransp);
	     		 tv_waypointnametransp.setTypeface(font_title);
	        	 tv_title_waypoint.setTypeface(font_title);
	        	 tv_title_waypoint.setText(String.valueOf(getString(R.string.waypoint)));
	        	 tv_title_distantetransp.setText(String.valueOf(getString(R.string.dialog_prf_distance_gps)));
	        	 tv_title_waypointtransp.setText(String.valueOf(getString(R.string.waypoint)));
	        	 
	        	 TextView tv_title_distance = (TextView) v.findViewById(R.id.tv_title_distance);
	        	 tv_title_distance.setTypeface(font_title);
	        	 tv_title_distance.setText(String.valueOf(getString(R.string.dialog_prf_distance_gps)));
	        	 TextView tv_title_distanceRow3b = (TextView) v.findViewById(R.id.tv_title_distanceRow3b);
	        	 tv_title_distanceRow3b.setTypeface(font_title);
	        	 tv_title_distanceRow3b.setText(String.valueOf(getString(R.string.dialog_prf_distance_gps)));
	        	 
	        	
	        	 TextView tv_title_goal = (TextView) v.findViewById(R.id.tv_title_goal);
	        	 tv_title_goal.setTypeface(font_title);
	        	 TextView tv_title_start = (TextView) v.findViewById(R.id.tv_title_start);
	        	 tv_title_start.setTypeface(font_title);
	        	
	        	 final LinearLayout llrow1 = (LinearLayout) v.findViewById(R.id.llrow1);
	        	 final LinearLayout llrow2 = (LinearLayout) v.findViewById(R.id.llrow2);
	        	 final LinearLayout llrow3 = (LinearLayout) v.findViewById(R.id.llrow3);
	        	 final LinearLayout llrow1b = (LinearLayout) v.findViewById(R.id.llrow1b);
	        	 final LinearLayout llrow2b = (LinearLayout) v.findViewById(R.id.llrow2b);
	        	 final LinearLayout llrow3b = (LinearLayout) v.findViewById(R.id.llrow3b);
	        	 
	        	 // Each of the three rows has two forms. The stored 0 or 1 picks the form, and
	        	 // tapping a row swaps it and saves the new choice.
	        	 int prf_showRowScreen1 = configuracion.getInt("prf_showRowScreen1", 0);
	        	 if (prf_showRowScreen1 == 1){
	                 llrow1b.setVisibility(0);
	                 llrow1.setVisibility(8);
	        	 }
	        	 
	        	 int prf_showRow2Screen1 = configuracion.getInt("prf_showRow2Screen1", 0);
	        	 if (prf_showRow2Screen1 == 1){
	                 llrow2b.setVisibility(0);
	                 llrow2.setVisibility(8);
	        	 }
	        	 
	        	 int prf_showRow3Screen1 = configuracion.getInt("prf_showRow3Screen1", 0);
	        	 if (prf_showRow3Screen1 == 1){
	                 llrow3b.setVisibility(0);
	                 llrow3.setVisibility(8);
	        	 }
	        	 
	        	 
	        	 llrow1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						llrow1b.setVisibility(0);
						llrow1.setVisibility(8);
						editor = configuracion.edit();	
						editor.putInt("prf_showRowScreen1", 1);
						editor.commit();
					}
				});
	        	 
	        	 llrow1b.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						llrow1.setVisibility(0);
						llrow1b.setVisibility(8);
						editor = configuracion.edit();	
						editor.putInt("prf_showRowScreen1", 0);
						editor.commit();
					}
				});
	        	 
	        	 llrow2.setOnClickListener(new View.OnClickListener() {
						
 					@Override
 					public void onClick(View v) {
 						llrow2b.setVisibility(0);
 		        		llrow2.setVisibility(8);
 		        		editor = configuracion.edit();	
						editor.putInt("prf_showRow2Screen1", 1);
						editor.commit();
 					}
 				});
	        	 
	             llrow2b.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						llrow2.setVisibility(0);
		        		llrow2b.setVisibility(8);
		        		editor = configuracion.edit();	
						editor.putInt("prf_showRow2Screen1", 0);
						editor.commit();
					}
				});
	             
	             llrow3.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						llrow3b.setVisibility(0);
		        		llrow3.setVisibility(8);
		        		editor = configuracion.edit();	
						editor.putInt("prf_showRow3Screen1", 1);
						editor.commit();
					}
				});
	             
	             llrow3b.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						llrow3.setVisibility(0);
		        		llrow3b.setVisibility(8);
		        		editor = configuracion.edit();	
						editor.putInt("prf_showRow3Screen1", 0);
						editor.commit();
					}
				});
	             
	        	 // competition >= 0 means task mode: labels say turnpoint, and the task
	        	 // chronometer strip is shown. Lower values use plain waypoints.
	        	 if (competition >= 0){
	        		 tv_title_waypoint.setText(String.valueOf(getString(R.string.turnpoint)));
	        		 tv_title_waypointtransp.setText(String.valueOf(getString(R.string.turnpoint)));
	        		 LinearLayout llchronotask = (LinearLayout) v.findViewById(R.id.llchronotask);
	        		 llchronotask.setVisibility(0);
	        		 View backgroundimage = v.findViewById(R.id.llchronotask);
	        		 // An alpha of 200 out of 255 leaves the strip about 78% opaque.
	        		 backgroundimage.getBackground().setAlpha(200);
	        		 ChronometerTask = (Chronometer) v.findViewById(R.id.chronotask);
	        		 ChronometerTask.setTypeface(font_title);
	        		 tvcountdown = (TextView) v.findViewById(R.id.tvcountdown);
	        		 tvcountdown.setTypeface(font_title);
	        		 // A non-empty task_startime is read as today's HH:mm:ss start. A countdown
	        		 // runs until then, and the task chronometer starts only in onFinish. With no
	        		 // start time, the chronometer is shown but not started here (cronoStartTask =
	        		 // false).
	        		 if (task_startime != null && !task_startime.equals("")){
	        			 ChronometerTask.setVisibility(8);
	        			 tvcountdown.setVisibility(0);
	        			 final long starTimeMills, curMillis;
	        			 Date curDate = new Date();
	        			 curMillis = curDate.getTime();
	        			 String hoy = new SimpleDateFormat("yyyy-MM-dd").format(curDate);
	        			
	        			 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        			 try {
	        			     // The date part is today's date, so the start is always taken as
	        			     // today. If that time has already passed, the duration is zero or
	        			     // negative and CountDownTimer calls onFinish straight away. A
	        			     // task_startime not in HH:mm:ss format throws ParseException: the
	        			     // countdown view then stays visible and no timer runs.
	        			     starTimeMills = sdf.parse(hoy+" "+task_startime).getTime();
	        			     CountDownTimer mCountDownTimer;
	        			     mCountDownTimer = new CountDownTimer(starTimeMills - curMillis,1000) {

	        			         @Override
	        			         public void onTick(long millisUntilFinished) {
	        			        	 // Colour bands: above 60 s red, 6..60 s yellow, 5 s or less
	        			        	 // green. The tick sound plays from 3 s down, if sound is
	        			        	 // enabled.
	        			        	 long remainingSeconds = millisUntilFinished / 1000;
	        			        	 if (remainingSeconds > 60) tvcountdown.setTextColor(Color.RED);  
	        			        	 if (remainingSeconds > 5 && remainingSeconds <= 60) tvcountdown.setTextColor(Color.YELLOW);  
	        			        	 if (remainingSeconds <= 5) tvcountdown.setTextColor(Color.GREEN); 
	        			        	 if (remainingSeconds <= 3){ 
	        			        		 if (prf_sound){
		        			                 soundChrono.start(); 
		        		        		 }
	        			        	 } 
	        			             // Example: 3725 remaining seconds show as 01:02:05.
	        			             tvcountdown.setText(String.format("%02d:%02d:%02d", remainingSeconds / 3600, remainingSeconds % 3600 / 60, remainingSeconds % 60));
	        			         }

	        			         @Override
	        			         public void onFinish() {
	        			        	 ChronometerTask.setVisibility(0);
	        			        	 tvcountdown.setVisibility(8);
	        			        	 // The base is the moment the countdown ends, so the task
	        			        	 // chronometer measures time from the scheduled start.
	        			        	 ChronometerTask.setBase(SystemClock.elapsedRealtime());
	        			        	 cronoStartTask = true;
	        			        	 ChronometerTask.start();  
	        			        	 if (prf_sound){
	        			        		 soundBell.start();
	        			        	 }
	        			        	 Utilidades.notifications(tvnotifications, NewTrackNavegacionOsm.this, getResources().getString(R.string.startcompetition));
	        			         }
	        			     };
	        			     mCountDownTimer.start();
	        			     
	        			} catch (ParseException e) {
	        			     e.printStackTrace();
	        			}
	        		 } else {
	        			 ChronometerTask.setVisibility(0);
	        			 tvcountdown.setVisibility(8);
	        			 cronoStartTask = false;
	        		 }
	        	 }
	        	
	        	 ly_boton_altura.setOnClickListener(new View.OnClickListener() {
	        		 
	        		 public void onClick(View v) {
	        			 ly_boton_altura.setVisibility(8);
	        		     ly_boton_distance.setVisibility(0);
	        		 }
	        	 });
	        	
	        	 ly_boton_distance.setOnClickListener(new View.OnClickListener() {
	        		 
	        		 public void onClick(View v) {
	        			 ly_boton_altura.setVisibility(0);
	        		     ly_boton_distance.setVisibility(8);
	        		 }
	        	 });
	        	 
	        	 ly_boton_speed.setOnClickListener(new View.OnClickListener() {
	        		 
	        		 public void onClick(View v) {
	        			 ly_boton_waypoint.setVisibility(0);
	        		     ly_boton_speed.setVisibility(8);
	        		 }
	        	 });
	        	 ly_boton_waypoint.setOnClickListener(new View.OnClickListener() {
	        		 
	        		 public void onClick(View v) {
	        			 ly_boton_waypoint.setVisibility(8);
	        		     ly_boton_speed.setVisibility(0);
	        		 }
	        	 });
	        	
	        	 mapView = (MapView) v.findViewById(R.id.mapview);
	        	 mapView.setBuiltInZoomControls(false);
	        	 // Once chosen, the tile source is kept across page rebuilds. type_map values 5 to
	        	 // 9 map to fixed sources (8 and 9 both to MAPNIK); anything else uses the default
	        	 // source.
	        	 if (type_map_osm == null){    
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
			                case 9:
			                 	type_map_osm = TileSourceFactory.MAPNIK;
			                    break;	
			                default:
			                	type_map_osm = TileSourceFactory.DEFAULT_TILE_SOURCE;
			                    break;
						}
	        		} //end if
	        	 mapView.setTileSource(type_map_osm);
	        	 mapController = mapView.getController();
	        	 mapController.setZoom(zoom_level);
	        	 mapView.setMultiTouchControls(true);
	        	 // The saved position is used only once (firspoint), and only if there is no point
	        	 // yet. The preferences hold the coordinates as strings, defaulting to "0", so
	        	 // with nothing stored the map starts at 0,0.
	        	 if (point == null && !firspoint){
	        		 firspoint = true;
	        		 point = new GeoPoint(Double.valueOf(configuracion.getString("prf_lastlatitude", "0")), Double.valueOf(configuracion.getString("prf_lastlongitude", "0")));
	         	}
	        	 
	        	 // When continuing a track, or with type_map 8, the stored track is drawn, and the
	        	 // point reDrawTrack returns replaces the saved position.
	        	 if (continuaTrack >= 0 || type_map == 8){
	            	 point = UtilsWaypoints.reDrawTrack(mapView, NewTrackNavegacionOsm.this, continuaTrack, showwaypoint, followtrack, 0, competition, null);
	        	 }
	        	
	        	 if (point != null){
	        	     Utilidades.zoomToCenter(mapView, point);
	        	 }
	        	 
	        	 vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					
					@Override
					public void onPageSelected(int arg0) {
						
						if (point != null){
						    mapController.animateTo(point);
						}
						// pantalla becomes the 1-based number of the selected page.
						// instantiateItem also sets it, but only to the page it last built.
						pantalla = arg0+1;
						if (pantalla == 1){
							UtilsWaypoints.reDrawTrack(mapView, NewTrackNavegacionOsm.this, idtrack_actual, showwaypoint, followtrack, 0, competition, point);
							// Page 0's views may have been rebuilt with the default layout, so the
							// transparent mode is applied again if it was on.
							if (pantallaTransp_ok == 1){
								iv_deco.setVisibility(8);
								markers.setVisibility(8);
								markerstransp.setVisibility(0);
								pantallaTransp_ok = 1;
								iv_activivty.setVisibility(8);
								iv_activitytransp.setVisibility(0);
							}
						}
					}
					
					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
						
					}
					
					@Override
					public void onPageScrollStateChanged(int arg0) {
						
					}
				});
	        	 
			     
			     // These Handlers are created inside instantiateItem on the UI thread, so they are
			     // bound to its Looper. Messages posted from batteryThread therefore reach the
			     // views on the UI thread.
			     batteryHandler = new Handler() {
			    	 private int timeUpdate;

					public void handleMessage(Message msg) {
			             // The battery level is read back from the message's text form: the part
			             // after the first '=' up to the next space. If that piece does not parse
			             // as an integer, levelint stays 0, and with 0 neither the icon nor the
			             // percentage is touched, so the last shown value remains.
			             String st[] = String.valueOf(msg).split("=");
			             if(st[1] != null) {
			            	 String leveltext[] = st[1].split(" ");
			            	 int levelint = 0;
			            	 try{
			            		 levelint = Integer.valueOf(leveltext[0]);
							 }catch (Exception e) {
								 Log.e("NavegacionOSM", ""+e);
							 }
						   // These checks run in order and later ones overwrite earlier ones, so
						   // the last threshold reached wins. For example, 60 sets battery05, then
						   // 04, then 03, then 02, and stops there. 0 or a failed parse sets
						   // nothing.
						   if (levelint >0){
								 ivbattery.setImageResource(R.drawable.battery05);
						   }
						   if(levelint >=5) {
							 ivbattery.setImageResource(R.drawable.battery04);
						   }
						   if(levelint >=25) {
							 ivbattery.setImageResource(R.drawable.battery03);
						   }
						   if(levelint >=50) {
							 ivbattery.setImageResource(R.drawable.battery02);
						   }
						   if(levelint >=75) {
							 ivbattery.setImageResource(R.drawable.battery01);
						   }
						   if (levelint >0){
							   tvbattery.setText(String.valueOf(levelint)+"%");
						   }
			             }
			             // The live label turns red when a network is connected or connecting, and
			             // dark grey otherwise. It is only updated while live tracking is on.
			             if (activarlive == 1 ) {
				             ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					     	 NetworkInfo netInfo = cm.getActiveNetworkInfo();
					     	 if (netInfo != null && netInfo.isConnectedOrConnecting()) {
					     		 tvlive.setTextColor(Color.RED); 
					       	 } else {
					       		 tvlive.setTextColor(Color.DKGRAY);  
					       	 }
			             }
			             
					     // gpsstatus values 1, 2 and 3 select the no-fix, off and ok icons. Other
					     // values leave the icon as it is.
					     if (gpsstatus == 1){
						   ivgps.setImageResource(R.drawable.gps_nook);
						 }
					     if (gpsstatus == 2){
						   ivgps.setImageResource(R.drawable.gps_off);
						 }
					     if (gpsstatus == 3){
						   ivgps.setImageResource(R.drawable.gps_ok);
						 }
					     // On the first tick after start-up, if page creation left pantalla at 3,
					     // it is put back to 1 and firtstime is cleared, so this only happens
					     // once.
					     if (pantalla == 3 && firtstime == true){
					    	 pantalla = 1;
					    	 firtstime = false;
					     }
					     
					     if ((appname.equals("Braronix Lite") && pantalla > 1) || (appname.equals("Braronix Lite") && pantalla > 0 && simulator == 1) ){
					    		// The handler is fed by batteryThread every 5 seconds, so 36 ticks
					    		// are about 3 minutes between update dialogs. The counter goes
					    		// back to 0 after each dialog whatever resetTime returns.
					    		timeUpdate++;
					    		if (timeUpdate >= 36){
					    			int resetTime = UtilsAdvertising.dialogUpdateBraronix(NewTrackNavegacionOsm.this);
					    			if (resetTime == 1){
					    				timeUpdate = 0;
					    			}
					    			timeUpdate = 0;
					    		}
					    	}
			           }
			        }; //Fin - batteryHandler
			        
			     batteryChargingHandler = new Handler() {
		             
					public void handleMessage(Message msg) {
			             // This uses the same text parsing as batteryHandler. Only a parsed value
			             // of 1 shows the charging icon. Any other value, including a failed parse
			             // (charging stays 0), hides it.
			             String st[] = String.valueOf(msg).split("=");
			             int charging = 0;
			             if(st[1] != null) {
			            	 String leveltext[] = st[1].split(" ");
							 	try{
							 		charging = Integer.valueOf(leveltext[0]);
							 	}catch (Exception e) {
							 		e.printStackTrace();
							 	}
			            	 if (charging == 1){
							 	ivcharging.setVisibility(View.VISIBLE); 
							} else {
								ivcharging.setVisibility(View.GONE);
							}
			             }
			         }
			     };  //Fin - batteryChargingHandler
			     
			    gpsstatusHandler = new Handler() {
		             
					public void handleMessage2(Message msg2) {
						 String st2[] = String.valueOf(msg2).split("=");
			             if(st2[1] != null) {
			            	 String leveltext2[] = st2[1].split(" ");
						     int gpsstatus = Integer.valueOf(leveltext2[0]);
						     if (gpsstatus >= 0){
						    	 num_gpsoff++;
						     }
			            	 if (num_gpsoff == 3){
			            		 ivgps.setImageResource(R.drawable.gps_nook); 
			            		 num_gpsoff = 0;
			            	 }
			             }
			    	  
			         }
			     };  //Fin - gpsstatusHandler

		        BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		     	   private int status;

					// Called on battery broadcasts. It only stores values in fields; the UI is
					// updated later, when batteryThread forwards them to the handlers.
					public void onReceive(Context context, Intent intent) {
		   			    level = intent.getIntExtra("level", -1);
		   			    scale = intent.getIntExtra("scale", -1);
		   			    temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
		   			    voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
		   			 
		   			    // charging is 1 only when the plugged extra equals the value compared
		   			    // here; anything else, including a missing extra (-1), gives 0.
		   			    if(intent.getIntExtra("plugged", -1) == BatteryManager.BATTERY_STATUS_CHARGING) {
		   			    	charging = 1;
		   			    }else{
		   			    	charging = 0;
		   			    }
		   			    
		   			    
		   			     // internetOk is refreshed on each battery broadcast and decides later
		   			     // whether uploading is offered when the track ends.
		   			     ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		   			     NetworkInfo netInfo = cm.getActiveNetworkInfo();
		   			     if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		   			       internetOk = 1;
		   			     } else {
		   			     	internetOk = 0;
		   			     }
		   			     
		   			     // Copies gpsstatus into the field that batteryThread sends to
		   			     // gpsstatusHandler on each pass.
		   			     gpsStatus = gpsstatus;
		   			}
		     	 }; //Fin - batteryReceiver
		     	
		        // This loop polls every 5 seconds while batteryThread_activo is true. On each pass
		        // it pushes level, charging and gpsStatus to the handlers. The comienzo flag at
		        // the end of this block means it is started only once, even though pages are
		        // re-instantiated.
		        batteryThread =  new Thread(new Runnable(){
					
					@Override
					public void run() {
						if (grabartrack == 1){
							frameAnimationSaving.start();
						}
						do {
						   try {
							   IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
							   try {
								   registerReceiver(batteryReceiver, filter);
							   } catch (Exception e) {
								   Log.e("NavegacionOSM","error "+e);
							   }
							   level_battery = level;
							   // The level travels as the message's what value. batteryHandler
							   // recovers it from the message text, not from msg.what.
							   batteryHandler.sendEmptyMessage(level_battery);
							   batteryChargingHandler.sendEmptyMessage(charging);
							   gpsstatusHandler.sendEmptyMessage(gpsStatus);
							   Thread.sleep(5000);
						   } catch (InterruptedException e) {}
						} while(batteryThread_activo);
					}
				});
      
		        if (!comienzo){
				 batteryThread.start();
	        	 comienzo = true;
		    }
			
		 	LinearLayout lymapview = (LinearLayout) v.findViewById(R.id.lymapview);
		    final Button btscrollup = (Button) v.findViewById(R.id.btscrollup);
		    final Button btscrollright = (Button) v.findViewById(R.id.btscrollright);
		    final Button btscrollleft = (Button) v.findViewById(R.id.btscrollleft);
		    final Button btscrolldown = (Button) v.findViewById(R.id.btscrolldown);
		    final Button btzoommas = (Button) v.findViewById(R.id.btzoommas);
		    final Button btzoommenos = (Button) v.findViewById(R.id.btzoommenos);
		    final Button btzoomall = (Button) v.findViewById(R.id.btzoomall);
		    final Button btzoom = (Button) v.findViewById(R.id.btzoom);
		    final Button bt_up = (Button) v.findViewById(R.id.bt_up);
		    final Button bt_down = (Button) v.findViewById(R.id.bt_down);
		    if (simulator == 1){
			    	bt_up.setVisibility(0);
			    	bt_down.setVisibility(0);
		    } else {
			    	bt_up.setVisibility(8);
			    	bt_down.setVisibility(8);
		    }
			   
		    final TextView tv_zoom = (TextView) v.findViewById(R.id.tv_zoom);
		    tv_zoom.setTypeface(font_title);
		    
		    ivpositionwpt = (ImageView) v.findViewById(R.id.ivpositionwpt);
		    ivpositionwpt.setAlpha(0);
		    lymapview.setVisibility(8);
		    flagForButton = 0;
		    
		    ivgps.setOnClickListener(new View.OnClickListener() {
	   
	        	  public void onClick(View v) {
	        		 Intent actividad = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	  		         startActivity(actividad);
	        	  }
	        });
		    
		    mapView.setOnTouchListener(new View.OnTouchListener() {
		        
		    	public boolean onTouch(View v, MotionEvent event) {
		    		
		    				// A new delayoff thread is built on every touch event. The delayoff_b
		    				// flag makes only the first one sleep and hide the buttons. Threads
		    				// started while a hide is pending see the flag set and end at once.
		    				Thread delayoff = new Thread(new Runnable(){
		    					
		    					@Override
		    					public void run() {
		    					    try {
		    					    	if (delayoff_b == false) {
		    					    		delayoff_b = true;
		    					    		Thread.sleep(3000);
		    					     		progressHandler.sendMessage(progressHandler.obtainMessage());
		    						    }
		    						} catch (InterruptedException e) {
		    					    	
		    					    }
		    					}

		    					// Hides the map buttons again on the UI thread
		    					Handler progressHandler = new Handler() {
		    					    public void handleMessage(Message msg) {
		    					    	Log.d("NavegacionOSM", "apagando botones");
		    					    	lymapview.setVisibility(8);
		    					    	delayoff_b = false;
		    					    }
		    					};
		    				});
		    				
		    				
		    				// Operation if ZoomControls's zoom level reaches its minimum  
		    		        if(zoom_level <= 2) {  
		    		        	// The zoom range is kept within 2..22, the same limits btzoommas
		    		        	// and btzoommenos enforce, so a button is disabled exactly when a
		    		        	// press would do nothing.
		    		        	btzoommenos.setEnabled(false);  
		    		        } 
		    		        else {  
		    		        	btzoommenos.setEnabled(true); 
		    		        }  
		  
		    		        // Operation if ZoomControls's zoom level reaches its maximum  
		    		        if(zoom_level >= 22) { 
		    		        	btzoommas.setEnabled(false);  
		    		        } 
		    		        else {  
		    		        	btzoommas.setEnabled(true); 
		    		        }  
		    		        
		    		        // Touching the map turns off auto-centering, so the zoom and simulator
		    		        // buttons stop re-centering on point until btzoom is pressed again.
		    		        ico_center = false;
		    				int action = event.getAction();
		    					    lymapview.setVisibility(0);
		    					    if (iv_deco.getVisibility() != 0){
		    					        ly_spacetransp.setVisibility(0);
		    					    } else {
		    					    	ly_spacetransp.setVisibility(8);
		    					    }
		    				// Both branches start the thread, so every touch schedules a hide. The
		    				// flag inside run() decides whether it does anything.
		    				if (delayoff_b == false && action == 1) {
		    					delayoff.start();
		    				} else {
		    					delayoff.start();
		    				}	
		        	// Returning false leaves the event to the MapView, so panning and pinch-zoom
		        	// still work while the buttons are shown.
		        	return false; 

				}   
		    });
		    
		    btscrollup.setOnClickListener(new View.OnClickListener() {

	        	  public void onClick(View arg0) {
	        		  mapController.scrollBy(0, -20);
	        	  }
	        });
		    
		    btscrollright.setOnClickListener(new View.OnClickListener() {

	        	  public void onClick(View arg0) {
	        		  mapController.scrollBy(20, 0);
	        	  }
	        });
		    
		    btscrollleft.setOnClickListener(new View.OnClickListener() {

	        	  public void onClick(View arg0) {
	        		  mapController.scrollBy(-20, 0);
	        	  }
	        });
		    
		    btscrolldown.setOnClickListener(new View.OnClickListener() {

	        	  public void onClick(View arg0) {
	        		  mapController.scrollBy(0, 20);
	        	  }
	        });
		    
		    btzoommas.setOnClickListener(new View.OnClickListener() {

	        	  public void onClick(View arg0) {
	        		  // The value stops at 22. setZoom is still called, and the label still
	        		  // refreshed, when the limit is already reached.
	        		  if(zoom_level < 22) {  
	        			  zoom_level++;
			            } 
			            
			            mapController.setZoom(zoom_level);
			            tv_zoom.setText(String.valueOf(zoom_level));
			            if (ico_center){
				            mapController.animateTo(point);
			            }
	        	  }
	        });
		    
		    btzoommenos.setOnClickListener(new View.OnClickListener() {

	        	  public void onClick(View arg0) {
	        		  if(zoom_level > 2) {  
			                zoom_level--;  
			            } 
			            mapController.setZoom(zoom_level);
			            tv_zoom.setText(String.valueOf(zoom_level));
			            if (ico_center){
   				            mapController.animateTo(point);
			            }
	        		  
	        	  }
	        });
		    
		    btzoomall.setOnClickListener(new View.OnClickListener() {

	        	  public void onClick(View arg0) {
	        		  
	        		  // The zoom and center are taken from the lat_max/lat_min and lng_max/lng_min
	        		  // bounds. zoom_level is then read back from the map so that the +/- buttons
	        		  // continue from the zoom the map actually chose.
	        		  mapView.getController().zoomToSpan(lat_max-lat_min, lng_max-lng_min);
	        		  zoom_level = mapView.getZoomLevel();
	        		  
	        		  if (point != null) {
				    	mapController.animateTo(new GeoPoint((lat_max+lat_min)/2, (lng_max+lng_min)/2));
					  }
	        		  // With delayoff_b set here, touch threads started afterwards skip their hide
	        		  // step. Only a hide that was already sleeping clears the flag again.
	        		  delayoff_b = true;
	        		  
	        		  
			            tv_zoom.setText(String.valueOf(zoom_level));
	        		  
	        	  }
	        });
		    
		    btzoom.setOnClickListener(new View.OnClickListener() {

	        	  public void onClick(View arg0) {
	        		 if (point != null) {
					    	mapController.animateTo(point);
						  }
					ivpositionwpt.setAlpha(0);
		            ico_center = true;
	        	  }
	        });
		    
		    final Button ivlock_open = (Button) v.findViewById(R.id.ivlock_open);
		    final Button ivlock_close = (Button) v.findViewById(R.id.ivlock_close);
		    
		    ivlock_open.setOnClickListener(new View.OnClickListener() {
		    	
		    	public void onClick(View v) {
		    		editor = configuracion.edit();
		    		editor.putBoolean("prf_lockscreen", true);
					editor.commit();
					ivlock_open.setVisibility(8);
					ivlock_close.setVisibility(0);
					vp.setPagingEnabled(false);
		    	}
		    });
		    
		    ivlock_close.setOnClickListener(new View.OnClickListener() {
		    	
		    	public void onClick(View v) {
		    		editor = configuracion.edit();
		    		editor.putBoolean("prf_lockscreen", false);
					editor.commit();
					ivlock_open.setVisibility(0);
					ivlock_close.setVisibility(8);
					vp.setPagingEnabled(true);
		    	}
		    });
		    
		    if (simulator == 1){
		        
			    bt_up.setOnClickListener(new View.OnClickListener() {
			    	
		        	public void onClick(View arg0) {
		        		// inc_altura codes: 0 means up off and 1 means up on; 3 means down off and
		        		// 2 means down on. Pressing up from any value other than 0 gives 0, and
		        		// pressing down from any value other than 3 gives 3.
		        		if (inc_altura == 0){
		        			inc_altura = 1;
		        			bt_up.setBackgroundResource(R.drawable.btsim_up_a);
		        			bt_down.setBackgroundResource(R.drawable.btsim_down);
		        		} else {
		        			inc_altura = 0;
		        			bt_up.setBackgroundResource(R.drawable.btsim_up);
		        			bt_down.setBackgroundResource(R.drawable.btsim_down);
		        		}
		        		
		        		Log.e("NavegacionOSM", "altura "+inc_altura);
		        		editor = configuracion.edit();
		    			// The value is stored as a string under prf_incAltura.
		    			editor.putString("prf_incAltura", String.valueOf(inc_altura));
		    			editor.commit();
		    			if (ico_center){
	   			            mapController.animateTo(point);
				        } 
		        	}
		        }); 
			    
			    bt_down.setOnClickListener(new View.OnClickListener() {
			    	
		        	public void onClick(View arg0) {
		        		if (inc_altura == 3){
		        			inc_altura = 2;
		        			bt_down.setBackgroundResource(R.drawable.btsim_down_a);
		        			bt_up.setBackgroundResource(R.drawable.btsim_up);
		        		} else {
		        			inc_altura = 3;
		        			bt_down.setBackgroundResource(R.drawable.btsim_down);
		        			bt_up.setBackgroundResource(R.drawable.btsim_up);
		        		}
		        		
		        		Log.e("NavegacionOSM", "altura "+inc_altura);
		        		editor = configuracion.edit();
		    			editor.putString("prf_incAltura", String.valueOf(inc_altura));
		    			editor.commit();
		    			if (ico_center){
				            mapController.animateTo(point);
				        } 
		        	}
		        }); 
		        
		    }
		    
        	Button btmenu = (Button) v.findViewById(R.id.btmenu);
        	String getrunning = getString(R.string.addwaypointok);

        	btmenu.setOnClickListener(new View.OnClickListener() {
	     		 
				public void onClick(View view) {
						System.gc();
						// custom dialog
						final Dialog dialog = new Dialog(NewTrackNavegacionOsm.this, android.R.style.Theme_NoTitleBar_Fullscreen);
						dialog.getWindow().setBackgroundDrawableResource(R.color.translucent_black);
						dialog.setContentView(R.layout.menunewtrack);
						Button btcancelmenu = (Button) dialog.findViewById(R.id.dialogButtonCancel);
						
						HorizontalScrollView svwaypoints = (HorizontalScrollView) dialog.findViewById(R.id.svwaypoints);
						LinearLayout lloptionwapoints = (LinearLayout) dialog.findViewById(R.id.lloptionwapoints);
						LinearLayout llcompetitionoptions = (LinearLayout) dialog.findViewById(R.id.llcompetitionoptions);
						LinearLayout lllateralbuttons = (LinearLayout) dialog.findViewById(R.id.lllateralbuttons);
						if (competition >= 0){
							svwaypoints.setVisibility(8);
							lllateralbuttons.setVisibility(8);
							lloptionwapoints.setVisibility(8);
							llcompetitionoptions.setVisibility(0);
							
							Button btturnpoint_go = (Button) dialog.findViewById(R.id.btturnpoint_go);
							btturnpoint_go.setOnClickListener(new View.OnClickListener() {
								
								private ArrayList<Long> array_idtp;

								public void onClick(View v) {
									try {
										
										final Dialog dialoglist = new Dialog(NewTrackNavegacionOsm.this);
										dialoglist.setContentView(R.layout.turnpointslist);
										dialoglist.setTitle(R.string.gototurnpoint);
										ListView lvturnpoints = (ListView) dialoglist.findViewById(R.id.lvturnpoints);
										array_idtp = new ArrayList<Long>();
										TracksSQLite admin = new TracksSQLite(NewTrackNavegacionOsm.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
										SQLiteDatabase db = admin.getReadableDatabase();
										Cursor c;
										// In the Lite app only the first 3 turnpoints of the task
										// are listed, and the user is told about the limit.
										if (appname.equals("Braronix Lite")) {
											c = db.rawQuery(" SELECT * FROM Turnpoints WHERE activity = "+competition+" LIMIT 3 ", null);
									    	Utilidades.mensaje(context.getResources().getString(R.string.limitturnpoints), context);
									    } else {
									    	c = db.rawQuery(" SELECT * FROM Turnpoints WHERE activity = "+competition, null);
									    }
										ArrayList<ItemTurnpoints> turnPointsList = new ArrayList<ItemTurnpoints>();
										double lat1, lng1, lat2, lng2;
										float[] distance_results = new float[1];
										double distance_total = 0;
										GeoPoint geopoint_ant = null;
										// Row 0 of the list is the "no goto" entry with id -1.
										// array_idtp gets a 0 at index 0 to match it, so
										// array_idtp.get(position) lines up with the list rows.
										turnPointsList.add(new ItemTurnpoints(-1, getResources().getString(R.string.nogoto), 0, -1, 0, 0.0, 0.0, 0 , ""));
										int i = 1;
										array_idtp.add((long)0);
										if (c.moveToFirst()) {
											
									        do {
									        	
									        	long id = (long) c.getInt(0);
									        	String name = "" + c.getString(1);
									             String description =  "" + c.getString(12);
									             int waypoint = c.getInt(2);
									             int type = c.getInt(3);
									             
									             double latitude = c.getDouble(9);
									             double longitude = c.getDouble(10);
									             GeoPoint geopoint = new GeoPoint(latitude, longitude);
									             // distance_total is cumulative from the first
									             // turnpoint. The first row gets 0, and each later
									             // row adds the leg from the previous one. For
									             // example, three turnpoints 1000 m apart show 0,
									             // 1000 and 2000 m.
									             if (i > 1){
									            	 // The coordinates pass through GeoPoint's
									            	 // microdegree integers, so the leg lengths carry
									            	 // that rounding to 1e-6 degree.
									            	 lat1 = geopoint.getLatitudeE6() / 1E6;
									            	 lng1 = geopoint.getLongitudeE6() / 1E6;
									            	 lat2 = geopoint_ant.getLatitudeE6() / 1E6;
									            	 lng2 = geopoint_ant.getLongitudeE6() / 1E6;
									                 // distanceBetween writes the leg length in metres
									                 // into distance_results[0].
									                 Location.distanceBetween(lat1, lng1, lat2, lng2, distance_results);
									                 distance_total += distance_results[0];
									             }
									             geopoint_ant = geopoint;
									             double puntuation = c.getDouble(5);
									             int color = c.getInt(6);
									             Integer inout = c.getInt(7);
									             
									             turnPointsList.add(new ItemTurnpoints(i-1, name, waypoint, type, color, distance_total, puntuation, inout , description));
									             array_idtp.add(id);
									             i++;
									        } while(c.moveToNext());
									    }
										db.close();
										
										ItemTurnpointsAdapter adapter = new ItemTurnpointsAdapter(NewTrackNavegacionOsm.this, turnPointsList);
										lvturnpoints.setAdapter(adapter);
										
										lvturnpoints.setClickable(true);
										
										lvturnpoints.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
									        	
									        	// The "no goto" row is recognised by id -1. This
									        	// relies on the adapter reporting each item's own
									        	// id. Choosing it clears the goto target and resets
									        	// every goto readout to zero values.
									        	if (id == -1){
								        			gotowpt = false;
								        			tv_gowaypoint.setText("");
								        			tvgoal.setText(String.valueOf(""));
									        		tv_wptname.setText(String.valueOf(""));
									        		tv_wpttime.setText(String.valueOf("00:00:00"));
									        		tv_wptrumbo.setText(String.valueOf("0o"));
									        		tv_mkrumbodatawpt.setText(String.valueOf("0o"));
									        		tv_mkrumbodatawpt2.setText(String.valueOf("0o"));
									        		tv_wptdistancia.setText(String.valueOf("0"));
									        		tvwptdistanciameters3.setText(String.valueOf("0"));
									        		tv_wptalturareq.setText(String.valueOf("0"));
									        		tv_waypointtransp.setText(String.valueOf("0.0"));
								        		} else {
									        		TracksSQLite admin = new TracksSQLite(NewTrackNavegacionOsm.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
											        SQLiteDatabase db = admin.getReadableDatabase();
											        Cursor c = db.rawQuery(" SELECT * FROM Turnpoints WHERE id_turnpoint = "+array_idtp.get(position), null);
											        // If no row matches, gotoname and the goto
											        // coordinates keep their previous values, and those
											        // become the new target.
											        if (c.moveToFirst()) {
											        	gotoname = c.getString(1);
											        	gotolatitude = c.getDouble(9);
											        	gotolongitude = c.getDouble(10);
											        	gotoaltitude = c.getInt(11);
											        } 											        
											        // The (int) cast truncates toward zero when
											        // converting to microdegrees, e.g. 40.4168 becomes
											        // 40416800 and -3.70379 becomes -3703790.
											        int latgoto = (int) (gotolatitude* 1E6);
											        int lnggoto = (int) (gotolongitude* 1E6);
										        	
											        tv_gowaypoint.setText(""+gotoname);
											        tv_waypointnametransp.setText(""+gotoname);
							                 		tv_wptname.setText(""+gotoname);
							                 		
									        	    pointgoto = new GeoPoint(latgoto, lnggoto);
									        	    gotowpt = true;
									        	    db.close();
								        		}
												dialoglist.dismiss();
									        }
									    });
										
										// The list is filled before show(), and a tap both sets or
										// clears the goto target and closes this list.
										adapter.notifyDataSetChanged();
										lvturnpoints.refreshDrawableState();
										lvturnpoints.invalidate();
										dialoglist.show();
									} catch (NumberFormatException e) {
					                }
									
									dialog.dismiss();
								}
							});
							
							final Button btturnpoint_show = (Button) dialog.findViewById(R.id.btturnpoint_show);
							if (!showwaypoint){
					    		 btturnpoint_show.setBackgroundResource(R.drawable.button_turnpoint_show);
					        } else {
					        	 btturnpoint_show.setBackgroundResource(R.drawable.button_turnpoint_showoff);
					        }
							btturnpoint_show.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									try {
										if (showwaypoint){
							    			showwaypoint = false;
							    			btturnpoint_show.setBackgroundResource(R.drawable.button_turnpoint_show);
										} else {
							    			showwaypoint = true;
							    			btturnpoint_show.setBackgroundResource(R.drawable.button_turnpoint_showoff);
							    		}
										UtilsWaypoints.reDrawTrack(mapView, NewTrackNavegacionOsm.this, idtrack_actual, showwaypoint, followtrack, 0, competition, point);
									} catch (NumberFormatException e) {
						            }
									
									dialog.dismiss();
								}
							});
							
							Button btturnpoint_info = (Button) dialog.findViewById(R.id.btturnpoint_info);
							btturnpoint_info.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									dialog.dismiss();
									final Dialog dialogInfo = new Dialog(NewTrackNavegacionOsm.this);
									dialogInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
								    dialogInfo.setContentView(R.layout.competition_info);
								    TextView tvscoring = (TextView) dialogInfo.findViewById(R.id.tvscoring);
								    tvscoring.setTypeface(font_title);
								    TextView tvcompetitioninfotitle = (TextView) dialogInfo.findViewById(R.id.tvcompetitioninfotitle);
								    tvcompetitioninfotitle.setTypeface(font_title);
								    TextView tvtaskactivity = (TextView) dialogInfo.findViewById(R.id.tvtaskactivity);
								    ImageView ivtaskactivity = (ImageView) dialogInfo.findViewById(R.id.ivtaskactivity);
								    // A drawable named ico_<competition> must exist: getIdentifier
								    // returns 0 for a missing name, and getDrawable(0) throws.
								    int imageResource = getResources().getIdentifier("drawable/ico_"+competition, null, getPackageName());
								    ivtaskactivity.setImageDrawable(getResources().getDrawable(imageResource));
								    TextView tvtaskname = (TextView) dialogInfo.findViewById(R.id.tvtaskname);
								    TextView tvtaskzone = (TextView) dialogInfo.findViewById(R.id.tvtaskzone);
								    TextView tvtaskdate = (TextView) dialogInfo.findViewById(R.id.tvtaskdate);
								    TextView tvtasktype = (TextView) dialogInfo.findViewById(R.id.tvtasktype);
								    String[] competition_type = getResources().getStringArray(R.array.select_type_competition);
								    TextView tvwindowopen = (TextView) dialogInfo.findViewById(R.id.tvwindowopen);
								    TextView tvwindowclose = (TextView) dialogInfo.findViewById(R.id.tvwindowclose);
								    TextView tvstarpointtime = (TextView) dialogInfo.findViewById(R.id.tvstarpointtime);
								    TextView tvgoalclose = (TextView) dialogInfo.findViewById(R.id.tvgoalclose);
								    TextView tvtaskturnpointsnumber = (TextView) dialogInfo.findViewById(R.id.tvtaskturnpointsnumber);
								    final EditText ettaskcomments = (EditText) dialogInfo.findViewById(R.id.ettaskcomments);
								    ettaskcomments.setEnabled(false);
								    final EditText ettaskturnpoints = (EditText) dialogInfo.findViewById(R.id.ettaskturnpoints);
								    ettaskturnpoints.setEnabled(false);
								    ListView view = (ListView) dialogInfo.findViewById(R.id.lvturnpoints);
								    
								    TracksSQLite admin = new TracksSQLite(NewTrackNavegacionOsm.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
						       		SQLiteDatabase db = admin.getReadableDatabase();
						       		Cursor c = db.rawQuery(" SELECT * FROM Task WHERE activity = "+competition, null);
						       		if (c.moveToFirst()){
						       			String task_name = c.getString(1);
						       			String task_zone = c.getString(3);
						       			// The date and window columns (4, 6 to 9) must be non-null
						       			// here, because replace is called on them directly.
						       			String task_date = c.getString(4).replace(" ", "");
						       			int task_type = c.getInt(5);
						       			String task_windowopen = c.getString(6).replace(" ", "");
						       			String task_windowclose = c.getString(7).replace(" ", "");
						       			String task_startime = c.getString(8).replace(" ", "");
						       			String task_goaltime = c.getString(9).replace(" ", "");
						       			String task_comments = c.getString(10);
						       			
						       			tvtaskactivity.setText(activity_track);
						       			if (task_name != null){
						       			    tvtaskname.setText(task_name);
						          	    }
						       			tvtaskzone.setText(task_zone);
						       			tvtaskdate.setText(task_date);
						       			// task_type is used as an index into
						       			// select_type_competition, so it must be within that
						       			// array's range.
						       			tvtasktype.setText(competition_type[task_type]);
						       			tvwindowopen.setText(task_windowopen);
						       			tvwindowclose.setText(task_windowclose);
						       			tvstarpointtime.setText(task_startime);
						       			tvgoalclose.setText(task_goaltime);
						       			if (task_comments != null){
						       			    ettaskcomments.setText(task_comments);
						       			}
						       		}
						       		db.close();
						       		// This reads the activity's task_type field, not the local
						       		// task_type from the query above, which shadows it inside that
						       		// block.
						       		if (NewTrackNavegacionOsm.this.task_type == 5){
						       			tvtaskturnpointsnumber.setText(numBalizasConseguidasIndependientes+"");
									} else {
										tvtaskturnpointsnumber.setText(numBalizasConseguidas+"");
									}
						       		
						       		if (scoring != null){
						       			tvscoring.setText(""+scoring);
						       		} else {
						       			tvscoring.setVisibility(8);
						       		}
						       		
						       		if (listTurnpoints != null){
						       			ettaskturnpoints.setText(""+listTurnpoints);
						       		}
						       		
									   
									Button bttaskcancel = (Button) dialogInfo.findViewById(R.id.bttaskcancel);
									    bttaskcancel.setTypeface(font_title);
									    bttaskcancel.setOnClickListener(new View.OnClickListener() {
									    	
									        public void onClick(View v) {		             
									        	dialogInfo.dismiss();
									        }
									    });
									    				    
								    dialogInfo.show();
								}
							});
						} else {
							lloptionwapoints.setVisibility(0);
							llcompetitionoptions.setVisibility(8);
							final Button bt01addwpt = (Button) dialog.findViewById(R.id.bt01addwpt);
							final Button bt_wptshow = (Button) dialog.findViewById(R.id.bt_wptshow);
					        if (!showwaypoint){
					        	bt_wptshow.setBackgroundResource(R.drawable.button_wptshow);
					        } else {
					        	bt_wptshow.setBackgroundResource(R.drawable.button_wptshowoff);
					        }
					        
							bt01addwpt.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									
									try {
										// The altitude comes from the text of tvaltura. If the
										// text is not a plain integer (empty, or with decimals),
										// NumberFormatException skips the save. The menu is still
										// closed and the track redrawn.
										Integer wpt_altitude = Integer.parseInt(tvaltura.getText().toString());
										String wpt_date = Utilidades.date("yyyy-MM-dd");
										String wpt_time = Utilidades.time("HH:mm:ss");
										UtilsWaypoints.addWaypointCenter(mapView, wpt_altitude, 0, wpt_date, wpt_time, 0, "", NewTrackNavegacionOsm.this);
									} catch (NumberFormatException e) {
						                Log.e("NavegacionOSM", String.valueOf(e));
						            }
									
									dialog.dismiss();
									UtilsWaypoints.reDrawTrack(mapView, NewTrackNavegacionOsm.this, idtrack_actual, showwaypoint, followtrack, 0, competition, point);
								}
							});
							
							final Button bt02addwpt = (Button) dialog.findViewById(R.id.bt02addwpt);
							bt02addwpt.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									
									try {
										Integer wpt_altitude = Integer.parseInt(tvaltura.getText().toString());
										String wpt_date = Utilidades.date("yyyy-MM-dd");
										String wpt_time = Utilidades.time("HH:mm:ss");
										// captureTime is both stored with the waypoint and used in
										// the photo file name. This is how the waypoint lists
										// later find the picture again.
										captureTime = System.currentTimeMillis();
										UtilsWaypoints.addWaypointCenter(mapView, wpt_altitude, 1, wpt_date, wpt_time, captureTime, "", NewTrackNavegacionOsm.this);
										
										
										 String state = Environment.getExternalStorageState();
							             String photoPath;
							             // The camera is only offered when external storage is
							             // mounted. In that case the waypoint is saved without a
							             // picture being taken.
							             if (Environment.MEDIA_MOUNTED.equals(state)) {
							                 photoPath = appDirectory+"images/photo"+captureTime+".jpg";
							                 try{
							                	 Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								        	     intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(photoPath)));
								        	     startActivityForResult(Intent.createChooser(intent,
								        	             "Capture Image"), 1);
						        	         }
						                     catch (Exception e){
						
						                     }
							             }
									} catch (NumberFormatException e) {
						            }
									dialog.dismiss();
									UtilsWaypoints.reDrawTrack(mapView, NewTrackNavegacionOsm.this, idtrack_actual, showwaypoint, followtrack, 0, competition, point);
								}
							});
				        	
							final Button bt03addwpt = (Button) dialog.findViewById(R.id.bt03addwpt);
							bt03addwpt.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									
									try {
										Integer wpt_altitude = Integer.parseInt(tvaltura.getText().toString());
										String wpt_date = Utilidades.date("yyyy-MM-dd");
										String wpt_time = Utilidades.time("HH:mm:ss");
										UtilsWaypoints.addWaypointCenter(mapView, wpt_altitude, 2, wpt_date, wpt_time, 0, "", NewTrackNavegacionOsm.this);
										TracksSQLite admin = new TracksSQLite(NewTrackNavegacionOsm.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
								        SQLiteDatabase db = admin.getReadableDatabase();
								        // The SELECT has no ORDER BY. The last row it returns is
								        // taken as the waypoint just added by addWaypointCenter,
								        // and its edit dialog is opened.
								        Cursor c = db.rawQuery(" SELECT id_waypoint, name, description FROM Waypoints", null);
						     			if (c != null) {
						     				c.moveToLast();
						                	long wpt_id = c.getLong(c.getColumnIndex("id_waypoint"));
						                	String wpt_name = c.getString(c.getColumnIndex("name"));
						                	String wpt_description = c.getString(c.getColumnIndex("description"));
						                	UtilsWaypoints.dialogEditWpt(NewTrackNavegacionOsm.this, "WAYPOINTSCOMMENTS", wpt_id, wpt_name, wpt_description, 2, 0.0, 0.0, 0, null, 0, null, followtrack, idtrack_actual);
						                	Log.d("NavegacionOSM", "Creamos waypoint comentario "+wpt_id); 
						                }
								        db.close(); 
										
									} catch (NumberFormatException e) {
						            }	
									dialog.dismiss();
									UtilsWaypoints.reDrawTrack(mapView, NewTrackNavegacionOsm.this, idtrack_actual, showwaypoint, followtrack, 0, competition, point);
								}
							});
							
							final Button btaddwpt_3 = (Button) dialog.findViewById(R.id.btaddwpt_3);
							btaddwpt_3.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									
									try {
										Integer wpt_altitude = Integer.parseInt(tvaltura.getText().toString());
										String wpt_date = Utilidades.date("yyyy-MM-dd");
										String wpt_time = Utilidades.time("HH:mm:ss");
										UtilsWaypoints.addWaypointCenter(mapView, wpt_altitude, 3, wpt_date, wpt_time, 0, "", NewTrackNavegacionOsm.this);
									} catch (NumberFormatException e) {
						            }
									dialog.dismiss();
									UtilsWaypoints.reDrawTrack(mapView, NewTrackNavegacionOsm.this, idtrack_actual, showwaypoint, followtrack, 0, competition, point);
								}
							});
							final Button btaddwpt_4 = (Button) dialog.findViewById(R.id.btaddwpt_4);
							btaddwpt_4.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									
									try {
										Integer wpt_altitude = Integer.parseInt(tvaltura.getText().toString());
										String wpt_date = Utilidades.date("yyyy-MM-dd");
										String wpt_time = Utilidades.time("HH:mm:ss");
										UtilsWaypoints.addWaypointCenter(mapView, wpt_altitude, 4, wpt_date, wpt_time, 0, "", NewTrackNavegacionOsm.this);
									} catch (NumberFormatException e) {
						            }
									dialog.dismiss();
									UtilsWaypoints.reDrawTrack(mapView, NewTrackNavegacionOsm.this, idtrack_actual, showwaypoint, followtrack, 0, competition, point);
								}
							});
							final Button btaddwpt_5 = (Button) dialog.findViewById(R.id.btaddwpt_5);
							btaddwpt_5.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									
									try {
										Integer wpt_altitude = Integer.parseInt(tvaltura.getText().toString());
										String wpt_date = Utilidades.date("yyyy-MM-dd");
										String wpt_time = Utilidades.time("HH:mm:ss");
										UtilsWaypoints.addWaypointCenter(mapView, wpt_altitude, 5, wpt_date, wpt_time, 0, "", NewTrackNavegacionOsm.this);
									} catch (NumberFormatException e) {
						            }
									dialog.dismiss();
									UtilsWaypoints.reDrawTrack(mapView, NewTrackNavegacionOsm.this, idtrack_actual, showwaypoint, followtrack, 0, competition, point);
								}
							});
							final Button btaddwpt_6 = (Button) dialog.findViewById(R.id.btaddwpt_6);
							btaddwpt_6.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									
									try {
										Integer wpt_altitude = Integer.parseInt(tvaltura.getText().toString());
										String wpt_date = Utilidades.date("yyyy-MM-dd");
										String wpt_time = Utilidades.time("HH:mm:ss");
										UtilsWaypoints.addWaypointCenter(mapView, wpt_altitude, 6, wpt_date, wpt_time, 0, "", NewTrackNavegacionOsm.this);
									} catch (NumberFormatException e) {
						            }
									dialog.dismiss();
									UtilsWaypoints.reDrawTrack(mapView, NewTrackNavegacionOsm.this, idtrack_actual, showwaypoint, followtrack, 0, competition, point);
								}
							});
							final Button btaddwpt_7 = (Button) dialog.findViewById(R.id.btaddwpt_7);
							btaddwpt_7.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									
									try {
										Integer wpt_altitude = Integer.parseInt(tvaltura.getText().toString());
										String wpt_date = Utilidades.date("yyyy-MM-dd");
										String wpt_time = Utilidades.time("HH:mm:ss");
										UtilsWaypoints.addWaypointCenter(mapView, wpt_altitude, 7, wpt_date, wpt_time, 0, "", NewTrackNavegacionOsm.this);
									} catch (NumberFormatException e) {
						            }
									dialog.dismiss();
									UtilsWaypoints.reDrawTrack(mapView, NewTrackNavegacionOsm.this, idtrack_actual, showwaypoint, followtrack, 0, competition, point);
								}
							});
							final Button btaddwpt_8 = (Button) dialog.findViewById(R.id.btaddwpt_8);
							btaddwpt_8.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									
									try {
										Integer wpt_altitude = Integer.parseInt(tvaltura.getText().toString());
										String wpt_date = Utilidades.date("yyyy-MM-dd");
										String wpt_time = Utilidades.time("HH:mm:ss");
										UtilsWaypoints.addWaypointCenter(mapView, wpt_altitude, 8, wpt_date, wpt_time, 0, "", NewTrackNavegacionOsm.this);
									} catch (NumberFormatException e) {
						            }
									dialog.dismiss();
									UtilsWaypoints.reDrawTrack(mapView, NewTrackNavegacionOsm.this, idtrack_actual, showwaypoint, followtrack, 0, competition, point);
								}
							});
							final Button btaddwpt_9 = (Button) dialog.findViewById(R.id.btaddwpt_9);
							btaddwpt_9.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									
									try {
										Integer wpt_altitude = Integer.parseInt(tvaltura.getText().toString());
										String wpt_date = Utilidades.date("yyyy-MM-dd");
										String wpt_time = Utilidades.time("HH:mm:ss");
										UtilsWaypoints.addWaypointCenter(mapView, wpt_altitude, 9, wpt_date, wpt_time, 0, "", NewTrackNavegacionOsm.this);
									} catch (NumberFormatException e) {
						            }
									dialog.dismiss();
									UtilsWaypoints.reDrawTrack(mapView, NewTrackNavegacionOsm.this, idtrack_actual, showwaypoint, followtrack, 0, competition, point);
								}
							});
						
							final Button bt04addwpt = (Button) dialog.findViewById(R.id.bt04addwpt);
							bt04addwpt.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									try {
										
										final Dialog dialoglist = new Dialog(NewTrackNavegacionOsm.this);
										dialoglist.setContentView(R.layout.waypointslist);
										dialoglist.setTitle(R.string.gotowaypoint);
										ListView lvwaypoints = (ListView) dialoglist.findViewById(R.id.lvwaypoints);
										TracksSQLite admin = new TracksSQLite(NewTrackNavegacionOsm.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
										SQLiteDatabase db = admin.getReadableDatabase();
										Cursor c = db.rawQuery(" SELECT * FROM Waypoints", null);
										ArrayList<ItemWaypoints> taskNameList = new ArrayList<ItemWaypoints>();
										int i = 0;
										// Row 0 is a "no goto" placeholder with id -1; the
										// waypoints follow in query order.
										taskNameList.add(new ItemWaypoints(-1, getResources().getString(R.string.nogoto), -1, "", "", "", "", ""));
										if (c.moveToFirst()) {
									        do {
									        
									        	// The photo path is rebuilt from column 10 in the
									        	// same appDirectory/images/photo<time>.jpg form that
									        	// bt02addwpt uses when it takes the picture. A
									        	// waypoint without a photo still gets a path.
									        	String uriPhoto =  appDirectory+"images/photo"+String.valueOf(c.getLong(10))+".jpg";
									        	Integer type = c.getInt(3);
									             String wpt_name =  "" + c.getString(2);
									             // "" + a null column gives the text "null". Names
									             // longer than 15 characters are cut to 15 plus
									             // "...", e.g. a 20-character name shows its first 15
									             // characters and the dots.
									             if (wpt_name.length() > 15) {
													  wpt_name = c.getString(2).substring(0,15) + "...";
												 }
									             String comment =  "" + c.getString(9);
									             // This check is what turns a null comment into an
									             // empty string rather than "null". Comments longer
									             // than 20 characters are cut to 20 plus "...".
									             if (c.getString(9) == null) {
								            		 comment = "";
												 }
									             if (comment.length() > 20) {
									            	comment = c.getString(9).substring(0,20) + "...";
												 }
									             String track_name = "" + c.getString(4);
									             if (track_name.length() > 25) {
													  track_name = c.getString(4).substring(0,25) + "...";
												 }
									             String duracion = Utilidades.gettimefromseconds(c.getLong(8));
									             
									             taskNameList.add(new ItemWaypoints(c.getInt(0), wpt_name, type , comment, c.getString(7), duracion, uriPhoto, c.getString(11)));
									             i++;
									        
									        } while(c.moveToNext());
									    }
									    db.close();
										
										ItemWaypointsAdapter adapter = new ItemWaypointsAdapter(NewTrackNavegacionOsm.this, taskNameList);
										lvwaypoints.setAdapter(adapter);
										adapter.notifyDataSetChanged();
										lvwaypoints.refreshDrawableState();
										lvwaypoints.invalidate();
										dialoglist.show();
									
										lvwaypoints.setOnItemClickListener(new AdapterView.OnItemClickListener() {
											// These listener fields shadow the activity's
											// gotolatitude and gotolongitude. A waypoint picked
											// here therefore sets only pointgoto; the activity
											// fields keep their old values. gotoname and
											// gotoaltitude still go to the activity fields.
											private double gotolatitude;
											private double gotolongitude;

											public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									        	dialog.dismiss();
									        	// As in the turnpoint list, the "no goto" row added
									        	// at the top has id -1. The rumbo views belong to
									        	// pages that may not have been created yet, hence
									        	// the null checks.
									        	if (id == -1){
									        		
								        			gotowpt = false;
								        			tv_gowaypoint.setText("");
								        			tvgoal.setText(String.valueOf(""));
									        		tv_wptname.setText(String.valueOf(""));
									        		tv_wpttime.setText(String.valueOf("00:00:00"));
									        		tv_wptrumbo.setText(String.valueOf("0o"));
									        		if (tv_mkrumbodatawpt != null){
									        		    tv_mkrumbodatawpt.setText(String.valueOf("0o"));
									        		}
									        		if (tv_mkrumbodatawpt2 != null){
									        		    tv_mkrumbodatawpt2.setText(String.valueOf("0o"));
									        		}
									        		tv_wptdistancia.setText(String.valueOf("0"));
									        		tvwptdistanciameters3.setText(String.valueOf("0"));
									        		tv_wptalturareq.setText(String.valueOf("0"));
									        		tv_waypointtransp.setText(String.valueOf("0.0"));
								        		} else {
									        		TracksSQLite admin = new TracksSQLite(NewTrackNavegacionOsm.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
											        SQLiteDatabase db = admin.getReadableDatabase();
											        long selectwpt = id;
											        Cursor c = db.rawQuery(" SELECT * FROM Waypoints WHERE id_waypoint = "+selectwpt, null);
											        if (c.moveToFirst()) {
											        	gotoname = c.getString(2);
											        	gotolatitude = c.getDouble(4);
											        	gotolongitude = c.getDouble(5);
											        	gotoaltitude = c.getInt(6);
											        } 							        
											        int latgoto = (int) (gotolatitude* 1E6);
											        int lnggoto = (int) (gotolongitude* 1E6);
										        	
											        tv_gowaypoint.setText(""+gotoname);
											        tv_waypointnametransp.setText(""+gotoname);
							                 		tv_wptname.setText(""+gotoname);
											        
									        	    pointgoto = new GeoPoint(latgoto, lnggoto);
									        	    gotowpt = true;
									        	    db.close();
								        		}
												dialoglist.dismiss();
												UtilsWaypoints.reDrawTrack(mapView, NewTrackNavegacionOsm.this, idtrack_actual, showwaypoint, followtrack, 0, competition, point);
									        }
									    });
										
										
									} catch (NumberFormatException e) {
						            }
								}
							});
							
							bt_wptshow.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									try {
										if (showwaypoint){
							    			showwaypoint = false;
							    			bt_wptshow.setBackgroundResource(R.drawable.button_wptshow);
										} else {
							    			showwaypoint = true;
							    			bt_wptshow.setBackgroundResource(R.drawable.button_wptshowoff);
							    		}
										UtilsWaypoints.reDrawTrack(mapView, NewTrackNavegacionOsm.this, idtrack_actual, showwaypoint, followtrack, 0, competition, point);
									} catch (NumberFormatException e) {
						            }
									dialog.dismiss();
								}
							});
							
							final Button bt_wptzoom = (Button) dialog.findViewById(R.id.bt_wptzoom);
							bt_wptzoom.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									try {
										
										final Dialog dialoglist = new Dialog(NewTrackNavegacionOsm.this);
										dialoglist.setContentView(R.layout.waypointslist);
										dialoglist.setTitle(R.string.zoomtowaypoint);
										ListView lvwaypoints = (ListView) dialoglist.findViewById(R.id.lvwaypoints);
										TracksSQLite admin = new TracksSQLite(NewTrackNavegacionOsm.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
										SQLiteDatabase db = admin.getReadableDatabase();
										Cursor c = db.rawQuery(" SELECT * FROM Waypoints", null);
										ArrayList<ItemWaypoints> taskNameList = new ArrayList<ItemWaypoints>();
										int i = 0;
										// Unlike the goto list, this list has no placeholder row.
										// Any id other than 0 recenters the map on that waypoint
										// without changing the goto target.
										if (c.moveToFirst()) {
									        do {
									        
									        	String uriPhoto =  appDirectory+"images/photo"+String.valueOf(c.getLong(10))+".jpg";
									        	Integer type = c.getInt(3);
									             String wpt_name =  "" + c.getString(2);
									             if (wpt_name.length() > 15) {
													  wpt_name = c.getString(2).substring(0,15) + "...";
												 }
									             String comment =  "" + c.getString(9);
									             if (c.getString(9) == null) {
								            		 comment = "";
												 }
									             if (comment.length() > 20) {
									            	comment = c.getString(9).substring(0,20) + "...";
												 }
									             String track_name = "" + c.getString(4);
									             if (track_name.length() > 25) {
													  track_name = c.getString(4).substring(0,25) + "...";
												 }
									             String duracion = Utilidades.gettimefromseconds(c.getLong(8));
									             
									             taskNameList.add(new ItemWaypoints(c.getInt(0), wpt_name, type , comment, c.getString(7), duracion, uriPhoto, c.getString(11)));
									             i++;
									        
									        } while(c.moveToNext());
									    }
									    db.close();
										
										ItemWaypointsAdapter adapter = new ItemWaypointsAdapter(NewTrackNavegacionOsm.this, taskNameList);
										lvwaypoints.setAdapter(adapter);
										adapter.notifyDataSetChanged();
										lvwaypoints.refreshDrawableState();
										lvwaypoints.invalidate();
										dialoglist.show();
										lvwaypoints.setOnItemClickListener(new AdapterView.OnItemClickListener() {
													
										        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long id) {
										        	dialog.dismiss();
										        	if (id != 0){
										        		TracksSQLite admin = new TracksSQLite(NewTrackNavegacionOsm.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
												        SQLiteDatabase db = admin.getReadableDatabase();
												        long selectwpt = id;
												        Cursor c = db.rawQuery(" SELECT * FROM Waypoints WHERE id_waypoint = "+selectwpt, null);
												        if (c.moveToFirst()) {
												        	gotoname = c.getString(2);
												        	gotolatitude = c.getDouble(4);
												        	gotolongitude = c.getDouble(5);
												        	gotoaltitude = c.getInt(6);
												        } 	
												        
												        // gotoname, the goto coordinates and gotoaltitude
												        // are overwritten here as well, though only the map
												        // position is used.
												        mapController.animateTo(new GeoPoint(gotolatitude, gotolongitude));
												        db.close();
										        	}
										        	
									        		
										        	dialoglist.dismiss();
										        }
										    });	
									} catch (NumberFormatException e) {
						            }
									
								}
							});
						}
						
						
						
						
						
						
						
						final Button bt_share = (Button) dialog.findViewById(R.id.bt05addwpt);
						// The share texts are built when the menu opens, not when bt_share is
						// pressed. The shared position, altitude and time are therefore those at
						// menu-open time.
						String share_altitude = tvaltura.getText().toString();
						String share_latitude = tvlatitude.getText().toString();
						String share_longitude = tvlongitude.getText().toString();
						String wpt_date = Utilidades.date("yyyy-MM-dd");
						String wpt_time = Utilidades.time("HH:mm:ss");
						
				    	SmsManager smgr = SmsManager.getDefault();
				    	String message = getString(R.string.mypositionfromtrackator)+": "+user_name+" "+wpt_time+" ("+wpt_date+")<br>"+ "<a href = 'https://maps.google.es/maps?q="+share_latitude+",+"+share_longitude+"'>lat: "+share_latitude+", lon: "+share_longitude+", alt: "+share_altitude+"</a>";
				   		String message_sms = getString(R.string.mypositionfromtrackator)+": "+user_name+" "+wpt_time+" ("+wpt_date+")"+ " lat: "+share_latitude+", lon: "+share_longitude+", alt: "+share_altitude;
				    	String subject = getString(R.string.mypositionfromtrackator);

						bt_share.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								try {
									Utilidades.sharePosition(NewTrackNavegacionOsm.this, message, message_sms, subject);
								} catch (NumberFormatException e) {
					            }
								dialog.dismiss();
							}
						});
						
						
						final Button bt_sos = (Button) dialog.findViewById(R.id.bt06addwpt);
						// The text "0" for the security number disables the SOS button.
						if ("0".equals(phonenumber_security)){
							bt_sos.setEnabled(false);
						}
						
						final Button bt_follow = (Button) dialog.findViewById(R.id.bt_follow);
						bt_follow.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								try {
									
									final Dialog dialoglist = new Dialog(NewTrackNavegacionOsm.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

									dialoglist.setContentView(R.layout.tracklist_base);

									final ListView lvtrackslist = (ListView) dialoglist.findViewById(R.id.lvtrackslist);
									
									final TextView tv_title_followtrack = (TextView) dialoglist.findViewById(R.id.tv_title_followtrack);
									tv_title_followtrack.setTypeface(font_title);
									tv_title_followtrack.setVisibility(0);
									tv_title_followtrack.setText(R.string.followtrack);
									
									Resources res = getResources();
									final String[] activity_name = res.getStringArray(R.array.entries_prf_activity);
									TracksSQLite admin = new TracksSQLite(NewTrackNavegacionOsm.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
									SQLiteDatabase db = admin.getReadableDatabase();
									Cursor c = db.rawQuery(" SELECT * FROM Tracks ORDER BY _id DESC", null);
									ArrayList<ItemTracks> taskNameList = new ArrayList<ItemTracks>();
									int i = 0;
									
								    final Button bt_noone = (Button) dialoglist.findViewById(R.id.bt_noone);
								    bt_noone.setVisibility(0);
									bt_noone.setTypeface(font_title);
									bt_noone.setText(String.valueOf(res.getString(R.string.nogoto)));
									
									bt_noone.setOnClickListener(new View.OnClickListener() {
							    	  
										public void onClick(View v) {
											
											// This redraw passes 0 for the followed track.
											UtilsWaypoints.reDrawTrack(mapView, NewTrackNavegacionOsm.this, idtrack_actual, showwaypoint, 0, 0, competition, point);
									    	dialog.dismiss();
											dialoglist.dismiss();
							    	      }
							    	});
									
									if (c.moveToFirst()) {
								        do {
								        	i++;
								        	// Column 2 is used both for the icon name and as an
								        	// index into entries_prf_activity. Its value must
								        	// therefore be a valid index there and also have a
								        	// matching ico_ drawable.
								        	String ruta_ico = "drawable/ico_"+c.getString(2);
								        	String actividad = activity_name[c.getInt(2)];
								             String track_name = "" + c.getString(4);
								             // Track names longer than 20 characters are cut to 20
								             // plus "...", and users longer than 15 to 15 plus
								             // "...". A null zone becomes "" and is then cut at
								             // 10.
								             if (track_name.length() > 20) {
												  track_name = c.getString(4).substring(0,20) + "...";
											 }
								             String user_track = "" + c.getString(3);
								             if (user_track.length() > 15) {
								            	 user_track = c.getString(3).substring(0,15) + "...";
											 }
								             String zone_track = "" + c.getString(9);
								             if (c.getString(9) == null) {
								            	 zone_track = "";
											 }
								             if (zone_track.length() > 10) {
								            	 zone_track = c.getString(9).substring(0,10) + "...";
											 }
								             if (("" + c.getString(4)).length() > 25) {
												  String track_name2 = c.getString(4).substring(0,25) + "...";
											 }
								             String duracion = Utilidades.gettimefromseconds(c.getLong(8));
								             String date_track = c.getString(5);
								             String origen_track = c.getString(13);
								             Integer competition_track = c.getInt(14);
								             Long trackalia = c.getLong(17);
								             
								             taskNameList.add(new ItemTracks(c.getInt(0), actividad, user_track, zone_track, track_name, date_track, "", duracion, origen_track, ruta_ico, competition_track, trackalia, i));
								             
								        
								        } while(c.moveToNext());
								    }
								    db.close();
								    
									ItemTracksAdapter adapter = new ItemTracksAdapter(NewTrackNavegacionOsm.this, taskNameList);
									lvtrackslist.setAdapter(adapter);
									adapter.notifyDataSetChanged();
									lvtrackslist.refreshDrawableState();
									lvtrackslist.invalidate();
									
									dialog.dismiss();
									
									dialoglist.show();
								
									lvtrackslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										
								        public void onItemClick(AdapterView parent, View view, int position, long id) {
								           
								        	// The adapter's item id is taken as the _id of the
								        	// track to follow.
								        	followtrack = (int) id;
									    	
									    	// The first redraw is used only to get the center to
									    	// animate to. The map is then drawn again with the
									    	// same arguments after the move.
									    	GeoPoint centerPoint = UtilsWaypoints.reDrawTrack(mapView, NewTrackNavegacionOsm.this, idtrack_actual, showwaypoint, followtrack, 0, competition, point);
		                 	        		mapController.animateTo(centerPoint);
		                 	        		UtilsWaypoints.reDrawTrack(mapView, NewTrackNavegacionOsm.this, idtrack_actual, showwaypoint, followtrack, 0, competition, point);
				        	            	
									    	
								        	dialoglist.dismiss();
								        }
								    });
								} catch (NumberFormatException e) {
					            }
								
							}
						});
						
						bt_sos.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								
								String advertencia = getResources().getString(R.string.advertencia);
								String stoptrack = getResources().getString(R.string.sendmessagesos);
								String no = getResources().getString(R.string.no);
								String si = getResources().getString(R.string.yes);
								
								AlertDialog.Builder builder = new AlertDialog.Builder(NewTrackNavegacionOsm.this);
								builder.setMessage(stoptrack).setTitle(advertencia)
								       .setCancelable(false)
								       .setNegativeButton(no, new DialogInterface.OnClickListener() {
								           public void onClick(DialogInterface dialog, int id) {
								                dialog.cancel();
								           }
								       })
								       .setPositiveButton(si, new DialogInterface.OnClickListener() {
								           public void onClick(DialogInterface dialog, int id) {
								        	   
								        	   // Unlike the share texts, the SOS message is
								        	   // composed when the user confirms, so it carries the
								        	   // position and time of that moment.
								        	   String share_altitude = tvaltura.getText().toString();
												String share_latitude = tvlatitude.getText().toString();
												String share_longitude = tvlongitude.getText().toString();
												String wpt_date = Utilidades.date("yyyy-MM-dd");
												String wpt_time = Utilidades.time("HH:mm:ss");
												String message = getString(R.string.sosmessage)+": "+user_name+" "+wpt_time+" ("+wpt_date+") lat: "+share_latitude+", lon: "+share_longitude+", alt: "+share_altitude;
												
												Utilidades.sendSMS(NewTrackNavegacionOsm.this, phonenumber_security, message);

								           }
								       });
								AlertDialog alert = builder.create();
								alert.show();
								
								
								dialog.dismiss();
							}
						});
						
						final Button bt_endtrack = (Button) dialog.findViewById(R.id.bt07addwpt);
				       	View checkBoxView = View.inflate(NewTrackNavegacionOsm.this, R.layout.checkboxupload_trackalia, null);
						 CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.cbuploadtrackalia);
						 // Uploading is offered only for a real track (not the simulator), with a
						 // network connection, and with at least 10 points.
						 if (simulator == 1 || internetOk == 0  || puntos < 10) {
							 checkBox.setEnabled(false); 
				       	 }
				         checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				                @Override
				                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				                }
				         });
					        String nointernet = "";
					        if (internetOk == 0){
					        	nointernet = "("+getResources().getString(R.string.internetnook)+")";
					        }
							checkBox.setText(getResources().getString(R.string.sendtotrackalia)+" "+nointernet);
						bt_endtrack.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								
								String advertencia = getResources().getString(R.string.advertencia);
								String stoptrack = getResources().getString(R.string.stoptrack);
								String no = getResources().getString(R.string.no);
								String si = getResources().getString(R.string.yes);
								
								AlertDialog.Builder builder = new AlertDialog.Builder(NewTrackNavegacionOsm.this);
								builder.setMessage(stoptrack).setTitle(advertencia)
								       .setView(checkBoxView).setCancelable(false)
								       .setNegativeButton(no, new DialogInterface.OnClickListener() {
								           public void onClick(DialogInterface dialog, int id) {
								                dialog.cancel();
								           }
								       })
								       .setPositiveButton(si, new DialogInterface.OnClickListener() {
								           private Thread threadFinal;

								           public void onClick(DialogInterface dialog, int id) {
								        	   		
								        	   // With live tracking on, a final post goes out on
								        	   // its own thread, with points "-1" and this track's
								        	   // id. The response is only logged. The rest of this
								        	   // method runs without waiting for it.
								        	   if (activarlive == 1)
								        	   {	
									        	   String user = String.valueOf(configuracion.getString("prf_user_trackalia", ""));
										       	   String pass = String.valueOf(configuracion.getString("prf_pw_trackalia", ""));
										       	   
										       	   try {
										       		Thread thread = new Thread(new Runnable(){
										  				
												        @Override
												        public void run() {
												            try {
											            		
										            			
										            			HttpClient httpclient = new DefaultHttpClient();
																HttpPost httppost = new HttpPost("https://www.live-tracking.example/utils/live.php");
																List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
									
																nameValuePairs.add(new BasicNameValuePair("username", user));
																nameValuePairs.add(new BasicNameValuePair("password", pass));
																nameValuePairs.add(new BasicNameValuePair("id_track", String.valueOf(idtrack_actual)));
																
																nameValuePairs.add(new BasicNameValuePair("points", "-1"));
																nameValuePairs.add(new BasicNameValuePair("actividad", String.valueOf(actividad)));
																httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
												
																ResponseHandler<String> responseHandler = new BasicResponseHandler();
																String response = httpclient.execute(httppost, responseHandler);
																String reverseString = response;
																Log.e("NavegacionOSM", "Response:"+response);
																String[] result_mid = TextUtils.split(reverseString, "\\|");
																
												            } catch (Exception e) {
												            	e.printStackTrace();
												            }
												        }
												    });
										       	    if (thread.isAlive()) {
					        	                        thread.stop();
					        	                    }
					        	                    thread.start();
									            } catch(Exception e) {
									                e.printStackTrace();
									            }
								        	   }
										   		
								        	   Intent intent;
								        	   // The location service that is stopped must match
								        	   // the one that was recording: the simulator service
								        	   // when simulator is 1, the real one otherwise.
								        	   if (simulator == 1){
								        		   intent = new Intent(NewTrackNavegacionOsm.this, ServiceLocationSim.class);
								        	   } else {
								        		   intent = new Intent(NewTrackNavegacionOsm.this, ServiceLocation.class);
								        	   }
								               stopService(intent);
								               
								        	   Chronometer.stop();
								        	   savinggif.setVisibility(8);
									        
						        			   // If upload is ticked, sendTrackalia takes over from
						        			   // here. Otherwise the app returns to
						        			   // BraronixActivity. FLAG_ACTIVITY_CLEAR_TOP removes
						        			   // the activities stacked above it, this one
						        			   // included.
						        			   if (checkBox.isChecked() ) {
						        				   dialog.dismiss();
						        				   TrackList.sendTrackalia(NewTrackNavegacionOsm.this, idtrack_actual, "NewTrackNavegacionOsm");
						        			   } else {
							        			   intent = new Intent(NewTrackNavegacionOsm.this, BraronixActivity.class);
											        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									                startActivity(intent);
						        			   }
								        	   
								           }
								       });
								AlertDialog alert = builder.create();
								alert.show();
								dialog.dismiss();
							}
						});
						
						
						final Button bt_zoommap = (Button) dialog.findViewById(R.id.bt08zoom);
						bt_zoommap.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								
								// Switches between the decorated layout and the transparent
								// overlay. pantallaTransp_ok records the mode so that
								// onPageSelected can apply it again when page 1 returns.
								if (iv_deco.getVisibility() == 0){
									iv_deco.setVisibility(8);
									markers.setVisibility(8);
									markerstransp.setVisibility(0);
									pantallaTransp_ok = 1;
									iv_activivty.setVisibility(8);
									iv_activitytransp.setVisibility(0);
								} else {
									iv_deco.setVisibility(0);
									markers.setVisibility(0);
									markerstransp.setVisibility(8);
									iv_activivty.setVisibility(0);
									iv_activitytransp.setVisibility(8);
									pantallaTransp_ok = 0;
								}
								dialog.dismiss();
								
							}
						});
						
						final Button bt_map01 = (Button) dialog.findViewById(R.id.bt_map01);
						bt_map01.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								
								// Setting type_map_osm as well as the map keeps the choice if the
								// page is rebuilt: the switch on type_map only runs while
								// type_map_osm is null.
								type_map_osm = TileSourceFactory.CYCLEMAP;
								mapView.setTileSource(type_map_osm);
								dialog.dismiss();
							}
						});
						
						final Button bt_map02 = (Button) dialog.findViewById(R.id.bt_map02);
						bt_map02.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								
								type_map_osm = TileSourceFactory.MAPQUESTOSM;
	                 	        mapView.setTileSource(type_map_osm);
								dialog.dismiss();
							}
						});
						
						final Button bt_map03 = (Button) dialog.findViewById(R.id.bt_map03);
						bt_map03.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								
								type_map_osm = TileSourceFactory.MAPNIK;
	                 	        mapView.setTileSource(type_map_osm);
								dialog.dismiss();
							}
						});
				         
						btcancelmenu.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						
					dialog.show();
				}
			});
        	 	pantalla = 1;
                    break;
	        case 1:
	             v = inflater.inflate(R.layout.newtrack_osm2, null);
	             // mapView belongs to page 0. Building another page only recenters it when a point
	             // is known.
	             if (point != null) {
	            	 Utilidades.zoomToCenter(mapView, point);
	             }
	             UtilsAdvertising.setAdmodView(NewTrackNavegacionOsm.this, v, "2");
	             tvaltura2 = (TextView) v.findViewById(R.id.tvaltura2);
	             tvaltura2.setTypeface(font_title);
	             tvaltura2units = (TextView) v.findViewById(R.id.tvaltura2units);
	             tvmaxalt2 = (TextView) v.findViewById(R.id.tvmaxalt2);
	             tvmaxalt2.setTypeface(font_title);
	             tvminalt2 = (TextView) v.findViewById(R.id.tvminalt2);
	             tvminalt2.setTypeface(font_title);
	             tvvelocidad2 = (TextView) v.findViewById(R.id.tvvelocidad2);
	             tvvelocidad2.setTypeface(font_title);
	             tvvelocidad2units = (TextView) v.findViewById(R.id.tvvelocidad2units);
	             tvmaxspeed = (TextView) v.findViewById(R.id.tv_maxspeed);
	             tvmaxspeed.setTypeface(font_title);
	             tvmediaspeed = (TextView) v.findViewById(R.id.tv_mediaspeed);
	             tvmediaspeed.setTypeface(font_title);
	             tvdistancia2 = (TextView) v.findViewById(R.id.tvdistancia2);
	             tvdistancia2.setTypeface(font_title);
	             tvdistancia2decimal = (TextView) v.findViewById(R.id.tvdistancia2decimal);
	             tvdistancia2decimal.setTypeface(font_title);
	             tvdistancia2units = (TextView) v.findViewById(R.id.tvdistancia2units);
	             tvmaxdistancia = (TextView) v.findViewById(R.id.tvmaxdistancia);
	             tvmaxdistancia.setTypeface(font_title);
	             tvdistancemaxmeters2 = (TextView) v.findViewById(R.id.tvdistancemaxmeters2);
	             tvdistancemaxmeters2.setTypeface(font_title);
	             tvdistancestarmeters2 = (TextView) v.findViewById(R.id.tvdistancestarmeters2);
	             tvdistancestarmeters2.setTypeface(font_title);
	             tvstart2 = (TextView) v.findViewById(R.id.tvstart2);
	             tvstart2.setTypeface(font_title);
	             
	             tv_coorLat = (TextView) v.findViewById(R.id.tv_coorLat);
	             tv_coorLon = (TextView) v.findViewById(R.id.tv_coorLon);
	             tv_rumbo = (TextView) v.findViewById(R.id.tv_rumbo);
	             tv_rumbo.setTypeface(font_title);
	             tv_wptrumbo = (TextView) v.findViewById(R.id.tv_wptrumbo);
	             tv_wptrumbo.setTypeface(font_title);
	             tv_wptdistancia = (TextView) v.findViewById(R.id.tv_wptdistancia);
	             tv_wptdistancia.setTypeface(font_title);
	             tv_wptalturareq = (TextView) v.findViewById(R.id.tv_wptalturareq);
	             tv_wptalturareq.setTypeface(font_title);
	             tv_wpttime = (TextView) v.findViewById(R.id.tv_wpttime);
	             tv_wpttime.setTypeface(font_title);
	             tv_vario = (TextView) v.findViewById(R.id.tv_vario);
	             tv_vario.setTypeface(font_title);
	             tv_fineza = (TextView) v.findViewById(R.id.tv_fineza);
	             tv_fineza.setTypeface(font_title);
	            
	             TextView tv_title_altura = (TextView) v.findViewById(R.id.tv_title_altura);
	             tv_title_altura.setTypeface(font_title);
	             tv_title_altura.setText(String.valueOf(getString(R.string.tvwptaltitude)));
	             
	             tvmaxaltura2 = (TextView) v.findViewById(R.id.tvmaxaltura2);
	             tvmaxaltura2.setTypeface(font_title);
	             tvminaltura2 = (TextView) v.findViewById(R.id.tvminaltura2);
	             tvminaltura2.setTypeface(font_title);
	             
	             TextView tv_title_speed = (TextView) v.findViewById(R.id.tv_title_speed);
	             tv_title_speed.setTypeface(font_title);
	             tv_title_speed.setText(String.valueOf(getString(R.string.speed)));
	             tv_title_maxspeed = (TextView) v.findViewById(R.id.tv_title_maxspeed);
	             tv_title_maxspeed.setTypeface(font_title);
	             tv_title_mediaspeed = (TextView) v.findViewById(R.id.tv_title_mediaspeed);
	             tv_title_mediaspeed.setTypeface(font_title);
	             TextView tv_title_waypoint = (TextView) v.findViewById(R.id.tv_title_waypoint);
	             tv_title_waypoint.setTypeface(font_title);
	             tv_title_waypoint.setText(String.valueOf(getString(R.string.waypoint)));
	             TextView tv_title_distance = (TextView) v.findViewById(R.id.tv_title_distance);
	             tv_title_distance.setTypeface(font_title);
	             tv_title_distance.setText(String.valueOf(getString(R.string.dialog_prf_distance_gps)));
	             TextView tv_title_goal = (TextView) v.findViewById(R.id.tv_title_goal);
	             tv_title_goal.setTypeface(font_title);
	             TextView tv_title_start = (TextView) v.findViewById(R.id.tv_title_start);
	             tv_title_start.setTypeface(font_title);
	             tv_title_coordinates = (TextView) v.findViewById(R.id.tv_title_coordinates);
	             tv_title_coordinates.setTypeface(font_title);
	             tv_title_Y = (TextView) v.findViewById(R.id.tv_title_Y);
	             tv_title_Y.setTypeface(font_title);
			     tv_title_X = (TextView) v.findViewById(R.id.tv_title_X);
			     tv_title_X.setTypeface(font_title);
			     tv_title_wptrumbo = (TextView) v.findViewById(R.id.tv_title_wptrumbo);
			     tv_title_wptrumbo.setTypeface(font_title);
			     tv_title_wptdistancia = (TextView) v.findViewById(R.id.tv_title_wptdistancia);
			     tv_title_wptdistancia.setTypeface(font_title);
			     tvwptdistanciameters3 = (TextView) v.findViewById(R.id.tvwptdistanciameters3);
			     tvwptdistanciameters3.setTypeface(font_title);
			     tv_title_wptralturareq = (TextView) v.findViewById(R.id.tv_title_wptralturareq);
			     tv_title_wptralturareq.setTypeface(font_title);
			     tv_title_wpttime = (TextView) v.findViewById(R.id.tv_title_wpttime);
			     tv_title_wpttime.setTypeface(font_title);
			     tv_wptname = (TextView) v.findViewById(R.id.tv_wptname);
			     tv_wptname.setTypeface(font_title);
			     tv_title_othedata = (TextView) v.findViewById(R.id.tv_title_othedata);
			     tv_title_othedata.setTypeface(font_title);
			     tv_title_vario = (TextView) v.findViewById(R.id.tv_title_vario);
			     tv_title_vario.setTypeface(font_title);
			     tv_variounits = (TextView) v.findViewById(R.id.tv_variounits);
			     tv_title_fineza = (TextView) v.findViewById(R.id.tv_title_fineza);
			     tv_title_fineza.setTypeface(font_title);
			     tv_finezaunits = (TextView) v.findViewById(R.id.tv_finezaunits);
			     
			     
			     tv_titlegananciaaltitude =  (TextView) v.findViewById(R.id.tv_titlegananciaaltitude1);
			     tv_titlegananciaaltitude.setTypeface(font_title);
       	 	
			     tv_gananciaaltitudeunits =  (TextView) v.findViewById(R.id.tv_gananciaaltitudeunits);
			     
			     tv_titlegananciaaltitude2 =  (TextView) v.findViewById(R.id.tv_titlegananciaaltitude2);
			     tv_titlegananciaaltitude2.setTypeface(font_title);
			     
			     tv_gananciaaltitude =  (TextView) v.findViewById(R.id.tv_gananciaaltitude);
			     tv_gananciaaltitude.setTypeface(font_title);
       	 	     
			     tv_titleslope =  (TextView) v.findViewById(R.id.tv_titleslope);
			     tv_titleslope.setTypeface(font_title);
			     tv_slope =  (TextView) v.findViewById(R.id.tv_slope);
			     tv_slope.setTypeface(font_title);
			     
			     tv_titleslopemedia2 =  (TextView) v.findViewById(R.id.tv_titleslopemedia2);
			     tv_titleslopemedia2.setTypeface(font_title);
			     tv_titleslopemedia =  (TextView) v.findViewById(R.id.tv_titleslopemedia);
			     tv_titleslopemedia.setTypeface(font_title);
			     tv_slopemedia =  (TextView) v.findViewById(R.id.tv_slopemedia);
			     tv_slopemedia.setTypeface(font_title);
       	 	
			     // contadorRow2 > 0 means the second-row form was chosen earlier, so it is
			     // restored on rebuild.
			     final LinearLayout llsecondrow = (LinearLayout) v.findViewById(R.id.llsecondrow);
			     final LinearLayout llsecondrow2 = (LinearLayout) v.findViewById(R.id.llsecondrow2);
			     if (contadorRow2 > 0){
			    	 llsecondrow.setVisibility(8);
			    	 llsecondrow2.setVisibility(0);
			     }
			     
			    
		    	 tvlat2 = (TextView) v.findViewById(R.id.tvlat2);
	        	 tvlat2.setTypeface(font_title);  
	        	 tvlon2 = (TextView) v.findViewById(R.id.tvlon2);
	        	 tvlon2.setTypeface(font_title);  
	        	 tvlatitude2 = (TextView) v.findViewById(R.id.tvlatitude2);
	        	 tvlatitude2.setTypeface(font_title);   
	        	 tvlongitude2 = (TextView) v.findViewById(R.id.tvlongitude2);
	        	 tvlongitude2.setTypeface(font_title);   
	        	 llsecondrow.setOnClickListener(new View.OnClickListener() {
	        		 
	        		 public void onClick(View v) {
	        			 llsecondrow2.setVisibility(0);
	        		     llsecondrow.setVisibility(8);
	        		     contadorRow2 = 1;
	        		     editor = configuracion.edit();	
	 	     			 editor.putInt("prf_showRow2", 1);
	 	     			 editor.commit();
	        		 }
	        	 });
	        	 llsecondrow2.setOnClickListener(new View.OnClickListener() {
	        		 
	        		 public void onClick(View v) {
	        			 // These are plain ifs, not else-ifs. The counter only changes in the
	        			 // third branch, so at most one branch runs per tap. The stored value
	        			 // moves 1 → 2 → 3, and at 3 the first form comes back with 0 stored; the
	        			 // counter ends at 0 after the ++.
	        			 if (contadorRow2 == 1){
		        			 editor = configuracion.edit();	
		 	     			 editor.putInt("prf_showRow2", 2);
		 	     			 editor.commit();
	        			 }
	        			 if (contadorRow2 == 2){
		        			 editor = configuracion.edit();	
		 	     			 editor.putInt("prf_showRow2", 3);
		 	     			 editor.commit();
	        			 }
	        			 if (contadorRow2 == 3){
	        				 llsecondrow.setVisibility(0);
		        		     llsecondrow2.setVisibility(8);
		        		     editor = configuracion.edit();	
			 	     		 editor.putInt("prf_showRow2", 0);
			 	     		 editor.commit();
			 	     		 contadorRow2 = -1;
	        			 }
	        			 contadorRow2++;  
	        		 }
	        	 });
	        	 
	        	 if (competition >= 0){
	        		 tv_title_waypoint.setText(String.valueOf(getString(R.string.turnpoint)));
	        	 }
	        	 
        	 	// Page 2 shows the GPS-off icon at once if the GPS provider is disabled, without
        	 	// waiting for the status handler.
        	 	LocationManager servicio = (LocationManager) getSystemService (Context.LOCATION_SERVICE);  

   		        Boolean alertaGPS = servicio.isProviderEnabled(LocationManager.GPS_PROVIDER);
   		       
   		        if (!alertaGPS){
   		        	ivgps.setImageResource(R.drawable.gps_off);
   		   	    }
				 pantalla = 2;
			     break;
	        case 2:
	             v = inflater.inflate(R.layout.newtrack_osm3, null);
	             // The check sees the view from the previous build of the page with this rumbo
	             // field, before it is replaced just below.
	             if (pantalla == 1 && tv_mkrumbodatawpt != null){
	            	 tv_mkrumbodatawpt.setText(String.valueOf((int) wpt_rumbo_public + "o"));
	             }
	             if (point != null) {
	            	 Utilidades.zoomToCenter(mapView, point);
	             }
	             UtilsAdvertising.setAdmodView(NewTrackNavegacionOsm.this, v, "3");
			     tv_azimuth2 = (TextView) v.findViewById(R.id.tv2);
				 tv_azimuth2.setTypeface(font_title);
				 
				 tv_mkrumbo = (TextView) v.findViewById(R.id.tv_mkrumbo);
				 tv_mkrumbo.setTypeface(font_title);
				 tv_mkrumbodata = (TextView) v.findViewById(R.id.tv_mkrumbodata);
				 tv_mkrumbodata.setTypeface(font_title);
				 
				 tv_mkrumbowpt = (TextView) v.findViewById(R.id.tv_mkrumbowpt);
				 tv_mkrumbowpt.setTypeface(font_title);
				 tv_mkrumbodatawpt = (TextView) v.findViewById(R.id.tv_mkrumbodatawpt);
				 tv_mkrumbodatawpt.setTypeface(font_title);
				 
				 iv_compassbase = (ImageView) v.findViewById(R.id.iv_compassnumeracion);
				 tvfolder = (TextView) v.findViewById(R.id.tvfolder);
				 
				 if (competition >= 0){
	        		 tv_mkrumbowpt.setText(String.valueOf(getString(R.string.turnpoint)));
                 }
				 
				 pantalla = 3;
				 break;
	        case 3:
	        	pantalla = 4;
	        	v = inflater.inflate(R.layout.newtrack_osm4, null);
	        	UtilsAdvertising.setAdmodView(NewTrackNavegacionOsm.this, v, "4");
	        	tv_mkbearing = (TextView) v.findViewById(R.id.tv_mkbearing);
				 tv_mkbearing.setTypeface(font_title);
				 tv_mkbearingdata = (TextView) v.findViewById(R.id.tv_mkbearingdata);
				 tv_mkbearingdata.setTypeface(font_title);
				 
				 tv_mkrumbowpt = (TextView) v.findViewById(R.id.tv_mkrumbowpt);
				 tv_mkrumbowpt.setTypeface(font_title);
				 tv_mkrumbodatawpt2 = (TextView) v.findViewById(R.id.tv_mkrumbodatawpt2);
				 tv_mkrumbodatawpt2.setTypeface(font_title);
				 
				 tvfolder4 = (TextView) v.findViewById(R.id.tvfolder4);
				 ivdirection = (ImageView) v.findViewById(R.id.ivdirection);
				 
				 // The text placed in tvfolder4 by the layout variant picks the compass width: 200
				 // by default, 120 for "small", 140 for "normal-land". Dividing by 400 gives
				 // scales of 0.5, 0.3 and 0.35.
				 int ivdirectionWidth = 200;
				 if (tvfolder4 != null && tvfolder4.getText().toString().equals("small")) {
					 ivdirectionWidth = 120;
                 }
				 if (tvfolder4 != null && tvfolder4.getText().toString().equals("normal-land")) {
					 ivdirectionWidth = 140;
                 }
				 if (ivdirection != null){
	            	 Matrix matrix = new Matrix();
	            	 iv_compassbase.setScaleType(ImageView.ScaleType.MATRIX);
	            	 float scaleWidth = ((float) ivdirectionWidth) / 400;
	            	 float scaleHeight = ((float) ivdirectionWidth) / 400;
	            	 matrix.preScale(scaleWidth,scaleHeight);
	            	 iv_compassbase.setImageMatrix(matrix);
        		 }

				 
				 directionpoint = (TextView) v.findViewById(R.id.directionpoint);
				 directionpoint.setTypeface(fontsymbols);
				 
				 tvalarm = (TextView) v.findViewById(R.id.tvalarm);
				 tvalarm.setTypeface(fontsymbols);
				 tvalarm.setOnClickListener(new View.OnClickListener() {
		    	  
		    	      public void onClick(View v) {
		    	    	  
		    	    	  // The alarm flag and the glyph shown in the fontsymbols typeface change
		    	    	  // together.
		    	    	  if (alarmDirection == false){
	 	    	    		 
		    	    		 alarmDirection = true;
		    	    		
		    	    		 tvalarm.setText("m");
	    	    		 } else {
	    	    			 alarmDirection = false;
		    	    		
		    	    		 tvalarm.setText("Z");
	    	    		 }
		    	      }
		    	 });
				 
				 if (competition >= 0){
	        		 tv_mkrumbowpt.setText(String.valueOf(getString(R.string.turnpoint)));
                 }
    			
        	break;
	        
	        default:
	        	break;
	        }
	       
	        ((ViewPager) collection).addView(v, 0);
	        return v;

		}
		
		@Override
		public void startUpdate(ViewGroup arg0) {
		    super.startUpdate(arg0);
		}
		
		@Override
		public void startUpdate(View arg0) {
		}
		
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
		    // Returning null means no page state is kept; restoreState ignores whatever it is
		    // given.
		    return null;
		}


		@Override
		public void finishUpdate(ViewGroup arg0) {
		}
		
		@Override
		public void finishUpdate(View arg0) {
		}
		
		@Override
        public void destroyItem(View container, int position, Object view) {
            // Remove the page from view of ViewPager
            ((ViewPager) container).removeView((LinearLayout) view);
            View view2 = (View)view;
            ((ViewGroup)container).removeView(view2);
        }
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Every page layout root must be a LinearLayout, because this cast and the one in
			// destroyItem would fail on anything else.
			return view == ((LinearLayout) object);
		}
        
    }
	
	/**
	 * Sends one point's data, with this activity's actividad, through BraronixLive.SendTrackalia
	 * on its own thread, so the network call stays off the UI thread.
	 */
	class MyThread extends Thread {
		private Context context;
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


		    public MyThread(long id_track, long points, String fecha, String hora, double latitude, double longitude, int altitude, String zona, String equipacion, String comentarios) {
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
            public void run(){
            	BraronixLive.SendTrackalia(NewTrackNavegacionOsm.this, id_track, points, fecha, hora, latitude, longitude, altitude, zona, equipacion, comentarios, actividad);
            	Log.e("NavegacionOSM", "enviamos oltimo punto");
            } 
 
	}
}
