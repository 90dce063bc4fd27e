package com.braronix.trackalia.lite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;

public class NewTrackNavegacionOsm extends Activity {
	
	public Integer  type_map;
	public ImageView ivgps, ivbattery, ivgpsnook;
	public TextView tvlive;
	
	public Chronometer Chronometer;
	private String appname, test;
	final public SensorEventListener mySensorEventListener;
	private String phonenumber_security;
	private Sensor accelerometer;
	private Sensor magnetic;
	private static SensorManager sensorService;
	private boolean sersorrunning;
	private MediaPlayer soundBell, soundStart, soundTurnpoint, soundGoal, soundChrono;
	private int simulator;
	private SharedPreferences configuracion;
	private long interval;
	private Bundle extras;
	private int actividad;
	private int competition = -1;
	private int grabartrack = 0;
	private int activarlive = 0;
	private String zona;
	private int equipacion;
	private int continuaTrack;
	private int acabarTrackLive;
	private SharedPreferences.Editor editor;
	private TextView tvbattery;
	private String user_name;
	private String units_distance;
	private String units_altitude;
	private String units_speed;
	private boolean prf_sound;
	private int prf_units;
	private boolean prf_showvarioup;
	private boolean prf_lateralbuttons;
	private Integer prf_icon;
	private Integer photosize = 1;
	private AnimationDrawable frameAnimationSaving;
	private boolean batteryThread_activo = true;
	private ArrayList<String> array_nameturnpoint;
	private ArrayList<Double> array_latitudeturnpoint;
	private ArrayList<Double> array_longitudeturnpoint;
	private ArrayList<Integer> array_altitudeturnpoint;
	private ArrayList<Integer> array_radioturnpoint;
	private ArrayList<Double> array_puntuationturnpoint;
	private ArrayList<Integer> array_typeturnpoint;
	private ArrayList<Integer> array_idturnpoint;
	private ArrayList<Integer>  array_inOutturnpoint;
	private ArrayList<Integer>  array_balizaConseguida;
	private ArrayList<String>  array_descriptionturnpoint;
	private ArrayList<Long>  array_balizaConseguidaTiempo;
	private SQLiteOpenHelper admin;
	private String task_name;
	private String task_zone;
	private int task_type;
	private String task_windowopen;
	private String task_windowclose;
	private String task_startime;
	private String task_goaltime;
	private String task_comments;
	private int task_gotonext;
	private String [] actividad_rotate;
	private vpAdapter Adapter;
	private CustomViewPager vp;
	private Typeface font, font2, font_title, fontsymbols;
	private Integer prf_maporientation;
	private Integer prf_distancefollow;
	private float density;
	private Intent intent = null;
	private Context cxt;
	private ImageView savinggif;
	private MediaPlayer alertTone;
	private int prf_degreesalert;

	private boolean activityFly;

	private String activity_track;
	private boolean prf_barraestado;
	private String prf_portrait;
	// Color del track
	private int trackcolor, trackcolorNormal;
	private String prf_colortrack;
 
	private int numBalizas;
	private int numBalizasInicial;
	private int contadorRow2;
	private ImageView ivcharging;
	private BroadcastReceiver receiver;
	private TextView tvidtrack;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();

		
		configuracion = PreferenceManager.getDefaultSharedPreferences(this);
		// These settings are stored as strings and parsed with Integer.valueOf. A non-numeric
		// stored value throws NumberFormatException during onCreate.
		interval=Integer.valueOf(configuracion.getString("interval_gps", "2"));
		type_map= Integer.valueOf(configuracion.getString("prf_maps_type", "5"));
		photosize = Integer.valueOf(configuracion.getString("prf_photosize", "1")); 
		prf_units=Integer.valueOf(configuracion.getString("prf_units", "1"));
		prf_maporientation=Integer.valueOf(configuracion.getString("prf_maporientation", "0"));
		prf_lateralbuttons = configuracion.getBoolean("prf_lateralbuttons", false);
		user_name=configuracion.getString("prf_nameuser", "Braronix");
		phonenumber_security=configuracion.getString("prf_phonenumbersecurity", "0");
		prf_icon=Integer.valueOf(configuracion.getString("prf_icon", "2"));
		prf_colortrack = configuracion.getString("prf_colortrack", "ff0000");
		// prf_colortrack is parsed as base 16, so the default "ff0000" gives 16711680. A value
		// that is not hex throws NumberFormatException here.
		trackcolor = Integer.parseInt(prf_colortrack,16);
		trackcolorNormal = trackcolor;
		prf_sound = configuracion.getBoolean("prf_sound", false);
		prf_showvarioup=configuracion.getBoolean("prf_showvarioup", false);	
		prf_distancefollow=Integer.valueOf(configuracion.getString("prf_distancefollow", "10"));
		prf_barraestado = configuracion.getBoolean("prf_barraestado", false);
		prf_portrait=configuracion.getString("prf_portrait", "0"); //Orientación por defecto: 0
		prf_degreesalert=Integer.valueOf(configuracion.getString("prf_degreesalert", "10"));
		
		// requestWindowFeature must run before setContentView below, otherwise Android throws.
		if (!prf_barraestado) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		// Only "1" gives landscape. Any other value, including the default "0", locks portrait.
		if (prf_portrait.equals("1")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.newtracknavegacion);
		
		appname = getResources().getString(R.string.app_name);
		
		test = getResources().getString(R.string.test);
		
		font2 = Typeface.createFromAsset(getAssets(), "Font_Square721BEBT.ttf");
		font = Typeface.createFromAsset(getAssets(), "Nakadai.ttf");
		font_title = Typeface.createFromAsset(getAssets(), "Montalban.ttf");
		font = font_title;
		fontsymbols = Typeface.createFromAsset(getAssets(), "symbols.ttf");
		// Density is scaled so that a 1.5 screen gives 1.0. For example, density 3.0 gives 2.0.
		density  = (float) (getResources().getDisplayMetrics().density/1.5);	

		//Creacion de los sonidos
		soundBell = MediaPlayer.create(NewTrackNavegacionOsm.this, R.raw.bell);
		soundStart = MediaPlayer.create(NewTrackNavegacionOsm.this, R.raw.start);
		soundTurnpoint= MediaPlayer.create(NewTrackNavegacionOsm.this, R.raw.turnpoint);
		soundGoal = MediaPlayer.create(NewTrackNavegacionOsm.this, R.raw.goal);
		soundChrono = MediaPlayer.create(NewTrackNavegacionOsm.this, R.raw.startchrono);
		alertTone =  MediaPlayer.create(NewTrackNavegacionOsm.this, R.raw.alert_tone);
		
		//Cronometro
		Chronometer = (Chronometer) findViewById(R.id.chronometer);
		Chronometer.setTypeface(font_title);
		
		ivgps = (ImageView) findViewById(R.id.ivgps);
		ivbattery = (ImageView) findViewById(R.id.ivbattery);
		ivgpsnook = (ImageView) findViewById(R.drawable.gps_nook);
		tvlive = (TextView) findViewById(R.id.tvlive);
		tvlive.setTypeface(font_title);
		tvbattery = (TextView) findViewById(R.id.tvbattery);
		tvidtrack = (TextView) findViewById(R.id.tvidtrack);
		contadorRow2 = configuracion.getInt("prf_showRow2", 0);
		ivcharging = (ImageView) findViewById(R.id.ivcharging);

		cxt = NewTrackNavegacionOsm.this;
		Adapter = new vpAdapter();
		vp = (CustomViewPager) findViewById(R.id.vpnewtrack);
		vp.setAdapter(Adapter);
		vp.setOffscreenPageLimit(1);
		
		savinggif = (ImageView) findViewById(R.id.ivsavinggif);
		savinggif.setBackgroundResource(R.drawable.savinggif);
		frameAnimationSaving = (AnimationDrawable) savinggif.getBackground();
		savinggif.setVisibility(View.GONE);
		
		// These two settings are reset and written synchronously with commit every time this
		// screen is created, before the location service starts.
		editor = configuracion.edit();
		editor.putString("prf_showwaypoints", "false"); //Desactivo el Show Turnpoints
		editor.putBoolean("prf_buttonstartrunning", false); //Desactivo el boton de Start Running
		editor.commit();
		
		Boolean prf_avoidscreenoff = configuracion.getBoolean("prf_avoidscreenoff", false);
		
		//Inicializo unidades
		if (prf_units==1) {
			units_distance="km";
			units_altitude="mts";
			units_speed="kms/hr";
		}
		
		//Evitar que la pantalla se apague
		if(prf_avoidscreenoff){
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		// Extras may be null. simulator is only set from extras, so the extras.getDouble calls
		// below are reached only when extras exist.
		extras = getIntent().getExtras();
		if (extras!=null) {
			simulator = extras.getInt("simulator");
		}
		
		sensorService = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorService.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetic  = sensorService.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer != null) {
        	sensorService.registerListener(mySensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (magnetic != null) {
        	sensorService.registerListener(mySensorEventListener, magnetic, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // onDestroy unregisters mySensorEventListener only when this flag is true.
        if (accelerometer != null && magnetic != null) {
        	sersorrunning=true;
        } else sersorrunning = false;
		
		
		if (simulator==1) { //SIMULADOR
			tvlive.setText(String.valueOf("SIM"));
			Log.e("NavegacionOSM", "Intent simulador");
			intent = new Intent(NewTrackNavegacionOsm.this, ServiceLocationSim.class);
			double fromlatitude = extras.getDouble("fromlatitude");
			double fromlongitude = extras.getDouble("fromlongitude");
			int fromaltitude = extras.getInt("fromaltitude");
			intent.putExtra("fromlatitude", fromlatitude);
			intent.putExtra("fromlongitude", fromlongitude);
			intent.putExtra("fromaltitude", fromaltitude);
			
			// The simulator run forces prf_incAltura to "0" before the service is started.
			editor=configuracion.edit();
			editor.putString("prf_incAltura", "0");
			editor.commit();
		} else {
			Log.e("NavegacionOSM", "Intent navegador");
			intent = new Intent(NewTrackNavegacionOsm.this, ServiceLocation.class);
		}

		// The extras are copied onto the service Intent only after it has been created for the
		// chosen service class. The outgoing key is "continuaTrack", while the incoming one is
		// "continuatrack".
		if (extras!=null) { //Si existe extras...
			 actividad = extras.getInt("actividad");
			 // Bundle.getInt returns 0 for a missing key, so extras without "competition" replace
			 // the -1 default with 0. The turnpoint branch then runs for competition 0.
			 competition = extras.getInt("competition");
			 grabartrack = extras.getInt("grabartrack");
			 activarlive = extras.getInt("activarlive");
			 zona = extras.getString("zona");
			 equipacion = extras.getInt("equipacion");
			 continuaTrack = extras.getInt("continuatrack");
			 intent.putExtra("grabartrack", grabartrack);
			 intent.putExtra("activarlive", activarlive);
			 intent.putExtra("zona", zona);
			 intent.putExtra("equipacion", equipacion);
			 intent.putExtra("competition", competition);
			 intent.putExtra("continuaTrack", continuaTrack);
			 intent.putExtra("acabarTrackLive", acabarTrackLive);
		}
		if (activarlive==1) tvlive.setText("LIVE");
		
		String[] actividad_shadow;
		actividad_shadow = getResources().getStringArray(R.array.prf_shadow);
		actividad_rotate = getResources().getStringArray(R.array.prf_rotate);
		
		// actividad indexes both prf_shadow and entries_prf_activity. It is 0 when absent, and an
		// index past either array throws ArrayIndexOutOfBoundsException.
		if (actividad_shadow[actividad].equals("1")){
			activityFly = true;
		}
				
		LinearLayout llbarstate = (LinearLayout) findViewById(R.id.llbarstate);

		//Array de balizas obligadas.
		if (competition >= 0) { //Si hay competicion creo el array de balizas obligadas
				llbarstate.setBackgroundResource(R.drawable.backgroundtube);
				
			array_idturnpoint = new ArrayList<Integer>();
			array_nameturnpoint = new ArrayList<String>();
			array_latitudeturnpoint = new ArrayList <Double>();
			array_longitudeturnpoint = new ArrayList <Double>();
			array_altitudeturnpoint = new ArrayList <Integer>();
			array_radioturnpoint = new ArrayList <Integer>();
			array_descriptionturnpoint = new ArrayList<String>();
			array_puntuationturnpoint = new ArrayList <Double>();
			array_typeturnpoint = new ArrayList <Integer>();
			array_inOutturnpoint=new ArrayList <Integer> ();
			array_balizaConseguida=new ArrayList <Integer> ();
			array_balizaConseguidaTiempo=new ArrayList <Long> ();
			int j=0;
			int vueltas = 1;;
			Cursor cc;
			admin = new TracksSQLite(this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
	        SQLiteDatabase db = admin.getReadableDatabase();
	        // When app_name is the lite name, at most 3 turnpoints are loaded.
	        if (appname.equals("Braronix Lite")) {
	            cc = db.rawQuery(" SELECT * FROM Turnpoints WHERE activity = " + competition + " LIMIT 3 ", null);
	        } else {
	        	cc = db.rawQuery(" SELECT * FROM Turnpoints WHERE activity = " + competition , null);

	        }
			// numBalizas and numBalizasInicial stay 0 when the competition has no turnpoints.
			if (cc.moveToFirst()) {
				numBalizas =  cc.getCount();
				numBalizasInicial = numBalizas;
			}
				// Task columns are read by position. Columns 6 to 9 must be non-null, because
				// replace is called on their values.
				Cursor c = db.rawQuery(" SELECT * FROM Task WHERE activity = " + competition, null);
				if (c.moveToFirst()) {
					  task_name = c.getString(1);
					  task_zone = c.getString(3);
					  task_type = c.getInt(5);
					  task_windowopen = c.getString(6).replace(" ", "");
					  task_windowclose = c.getString(7).replace(" ", "");
					  task_startime = c.getString(8).replace(" ", "");
					  task_goaltime = c.getString(9).replace(" ", "");
					  task_comments = c.getString(10);
					  task_gotonext = c.getInt(11);
					  // Only task_type 2 repeats the turnpoint list, up to 50 times. Every other
					  // type, and a missing Task row, keeps a single pass.
					  switch (task_type) {
					  	case 1: vueltas = 1; break;
					  	case 2: vueltas = 50; break; //maximo 50 vueltas
					  	case 3: vueltas = 1; break;
					  	case 4: vueltas = 1; break;
					  	case 5: vueltas = 1; break;
					  	case 6: vueltas = 1; break;
					  	default: break;
					  }
				}
			
				// Each pass appends the whole turnpoint cursor again, so index k refers to the
				// same turnpoint in every array_* list. For example, 3 turnpoints with task_type 2
				// give 150 entries, numBalizas 150 and numBalizasInicial 3.
				for(int i=1;i<=vueltas;i++) {
					if (cc.moveToFirst()) {
						do {
							array_idturnpoint.add(cc.getInt(0));
							array_nameturnpoint.add(cc.getString(1));
							array_descriptionturnpoint.add(cc.getString(12));
							array_latitudeturnpoint.add(cc.getDouble(9));
							array_longitudeturnpoint.add(cc.getDouble(10));
							array_altitudeturnpoint.add(cc.getInt(11));
							array_radioturnpoint.add(cc.getInt(4));
							array_typeturnpoint.add(cc.getInt(3));
							array_puntuationturnpoint.add(cc.getDouble(5));
							array_inOutturnpoint.add(cc.getInt(7));
							// Each entry starts with its achieved flag at 0 and its achieved time
							// at 0.
							array_balizaConseguida.add(0);
							array_balizaConseguidaTiempo.add((long) 0);
							j++;
						} while(cc.moveToNext());
					}
				}
				// numBalizas counts entries across all passes, while numBalizasInicial keeps the
				// single-pass count.
				numBalizas = j; //Total de balizas de todas las vueltas
		}
		 
		 String[] activity_name;
		 activity_name = getResources().getStringArray(R.array.entries_prf_activity);
		 activity_track = activity_name[actividad];
		 
		 // The service is started last, so the Intent already carries every extra set above.
		 startService(intent);

	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Registration here is paired with unregisterReceiver in onPause, keeping the two calls
		// balanced across resume and pause cycles.
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_VIEW));
		
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();

		unregisterReceiver(receiver);
		
}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Intent intent;
		
		// The same simulator test as in onCreate picks the service class, so stopService targets
		// the service that was started.
		if (simulator==1) {
			intent = new Intent(NewTrackNavegacionOsm.this, ServiceLocationSim.class);
		} else {
			intent = new Intent(NewTrackNavegacionOsm.this, ServiceLocation.class);
		}
		stopService(intent);

		batteryThread_activo=false;

		if (sersorrunning) {
			sensorService.unregisterListener(mySensorEventListener);
			Log.d("NavegacionOSM", "Sensor onDestroy ");
		}
		
		System.gc();
		
	}

	
}
