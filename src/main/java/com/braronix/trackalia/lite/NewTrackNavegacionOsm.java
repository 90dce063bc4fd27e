package com.braronix.trackalia.lite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Navigation screen on an osmdroid map. It shows the live track data sent by broadcast and a
 * compass dial driven by the accelerometer and magnetometer.
 */
public class NewTrackNavegacionOsm extends Activity {

	/**
	 * Same value as Intent.FLAG_ACTIVITY_CLEAR_TOP (0x04000000).
	 */
	protected static final int FLAG_ACTIVITY_CLEAR_TOP = 67108864;
	private static final int FORMAT_DEGREES = 0;
	private static final int FORMAT_MINUTES = 1;
	private static final int FORMAT_SECONDS = 2;
	protected static final int FRECUPDATE = 3;
	protected static final int HEIGHTMAX = 640;
	private static final double MAXFINEZA = 100.0;
	private static final float MAXVARIO = 30.0F;
	private static final int MAX_ALTITUDE = 10000;
	private static final double MINFINEZA = -100.0;
	private static final float MINVARIO = -30.0F;
	private static final int MIN_ALTITUDE = 0;
	private static final int REQUEST_CAMERA = 1;
	protected static final int REQUEST_CODE = 1;
	private static final int SELECT_PICTURE = 3;
	protected static final int WIDTHMAX = 640;

	private static SensorManager sensorService;

	public static final String tag = "NavegacionOSM";

	public static final float velocidad_minima = 2.0F;

	private static int NUM_PANTALLAS = 4;

	public static Context context = null;

	/**
	 * Built once when the class loads, from the external storage root at that time.
	 */
	public static String appDirectory = Environment
			.getExternalStorageDirectory() + "/Braronix/";

	// Compass sensor data
	private static final float[] grav = new float[3];
	/**
	 * Static, so every instance of this activity shares the same smoothed sensor state.
	 */
	private static final float[] mag = new float[3];
	private static final float[] rotation = new float[9];
	private static final float[] orientation = new float[3];
	private static float[] smoothed = new float[3];
	private static GeomagneticField gmf = null;

	private vpAdapter Adapter;
	private CustomViewPager vp;

	private SQLiteOpenHelper admin;

	public MapView mapView;

	public TextView tvlatitude, tvlongitude, tvdate, tvmaxalt, tvminalt,
			tvtime, tvvelocidad, tvlive, tvvelocidadRow2b, tvdistancia,
			tvdistanciadecimal, tvdistanciaRow3b, tvdistanciadecimalRow3b;
	public TextView tvaltura = null, tvalturaRowb = null;
	private TextView tvaltura2 = null;
	private TextView tvmaxaltura2, tvminaltura2, tvmaxalt2, tvminalt2, tvgoal,
			tvstart, tvvelocidad2, tvlive2, tvgoal2, tvstart2,
			tvvelocidadunitsRow2b, tvdistancia2, tvdistancia2decimal,
			tvdistancia2units, tvidtrack, tvalturaunits, tvalturaunitsRowb,
			tvaltura2units, tvdistanciaunits, tvvelocidadunits,
			tvvelocidad2units, tvdistancegoalmeters, tvdistancestarmeters,
			tvdistancestarmeters2, tvdistancemaxmeters2, tvmaxdistancia,
			tvfolder, tvfolder4, tvalarm, tvsystemgps, tvsystemred,
			tvsystembat, tvbattery, tvnotifications, tvscoringNavegation,
			tvmediaspeed, tvmaxspeed, tvwptdistanciameters3;
	TextView tvlat2, tvlon2, tvlatitude2, tvlongitude2;
	public GeoPoint point;
	private GeoPoint point_anterior, point_home, wpt_point, pointgoto,
			point_old2, point_old3, firstPoint, min_followPoint, newpoint_old;

	public Chronometer Chronometer, Chronometer2;
	private Chronometer ChronometerTask;
	private Paint paint;
	Handler batteryHandler;
	public Thread batteryThread; // Batería Thread
	private List<Overlay> overlays;
	private ITileSource type_map_osm = null;
	MapController mapController;
	GeoPoint point_old = null, point_old_old = null;
	Location location_origen = null;
	public int latitudeWaypoint, idtrack_actual, level_battery;
	private int altitude_home;
	private float distancia_public, bearing_old, distancia_home_public,
			distancia_goto_public, max_distancia;
	private double wpt_rumbo_public;
	private String gps_ok;
	int longitudeWaypoint;
	private int gpsStatus;
	boolean running = false;
	private boolean activityFly, comienzo, balizaOk, firspoint;
	private boolean showwaypoint = false;
	private RelativeLayout rlbuttonstart;
	private ImageView ivbuttonstart, ivcharging, ivcharging2, ivbattery2;
	public ImageView ivbattery;
	public ImageView ivpositionwpt, ivgpsnook, ivgps, ivgps2;
	private ImageView ivdirection;
	private LinearLayout.LayoutParams lldirectionpoint;
	private View ly_spacetransp;
	private ImageView iv_deco, iv_flecha, iv_compassbase, iv_compassbrillo;

	private TextView tv_title_distantetransp, tv_title_waypointtransp,
			tv_title_alturatransp, tv_title_speedtransp, tv_title_vario,
			tv_title_coordinates, tv_title_mediaspeed, tv_title_maxspeed,
			tv_title_othedata, tv_waypointnametransp, tv_waypointtransp,
			tv_waypointtranspdecimal, tv_waypointtranspdecimalunits,
			tv_distancetransp, tv_distancetranspdecimal,
			tv_distancetranspdecimalunits, tv_speedtransp,
			tv_speedtranspunits, tv_vario, tv_variounits,
			tv_title_X, tv_title_Y, tv_coorLat, tv_coorLon, tv_mkrumbodata,
			tv_mkbearingdata, tv_mkrumbodatawpt, tv_mkrumbodatawpt2,
			tv_mkrumbowpt, tv_gowaypoint,

			tv_title_wptrumbo, tv_title_wptdistancia, tv_title_wptralturareq,
			tv_title_wpttime, tv_wptname, tv_wptrumbo, tv_wptdistancia,
			tv_wptalturareq, tv_wpttime, tv_mkrumbo, tv_mkbearing,
			tv_title_fineza, tv_fineza, tv_finezaunits, tv_slope, tv_rumbo,
			tv_azimuth, tv_azimuth2, tv_title_system, tv_title_system_bat,
			tv_title_system_red, tv_slopemedia,

			tv_alturatransp, tv_alturatranspunits, tv_gananciaaltitude,
			tv_gananciaaltitudeunits;
	private TextView directionpoint;
	private Typeface font, font2, font_title, fontsymbols;

	private boolean prf_barraestado;

	private LinearLayout markers;
	private LinearLayout markerstransp;

	private boolean bearingLeft, bearingRight;

	int col_amarillo_track = Color.argb(255, 227, 199, 7);
	int zoom_level = 15;
	public Boolean ico_center = true;
	int scale = -1, level = -1, voltage = -1, temp = -1;
	public int idpoint_old = -1;
	public int altura;
	private float max_speed, public_speed, media_speed, suma_speed;
	boolean repaint = false;
	int gpsstatus = 0;
	int num_gpsoff = 0;
	/**
	 * Bounds start inverted, with each min above its max, so the first coordinate compared
	 * replaces both ends.
	 */
	private int lat_min = 81000000;
	private int lat_max = -81000000;
	private int lng_min = 181000000;
	private int lng_max = -181000000;

	private Integer photosize = 1;
	private Integer nametracks = 0;
	public Integer type_map;
	private int internetOk;
	private int competition = -1;
	private Integer prf_icon;

	private Handler internetHandler, batteryChargingHandler;
	Handler gpsstatusHandler;

	private Bundle extras;

	private String prf_colortrack,
			task_name, task_windowopen, task_windowclose,
			user_name, zona, scoring, prf_portrait, typeCompetition,
			task_comments, task_startime, task_zone, task_goaltime,
			listTurnpoints, appname;

	private int prf_degreesalert, task_gotonext, task_type;
	private boolean prf_showvarioup, sersorrunning, prf_sound;
	private boolean prf_lateralbuttons;
	private String phonenumber_security;
	private MediaPlayer alertTone, soundBell, soundStart, soundTurnpoint, soundChrono, soundGoal;
	private boolean alertToneOff, alarmDirection;
	public int pantalla = 1;
	private int repintado = 0;
	private boolean lineon = false;
	private double fineza;
	private Integer prf_distancefollow, prf_maporientation;

	private int id_track;
	private int continuaTrack;

	private int inc_altura = 0;

	private Intent intent = null;

	private int altura_ant = 0;
	private float totalseconds_ant = 0, totalseconds = 0;
	private GeoPoint point_ant = null;

	private String test;
	private int max_altura = 0;
	/**
	 * Starts far above max_altura so the first altitude compared becomes the minimum.
	 */
	private int min_altura = 200000;
	private boolean cronoStart = false, cronoStartTask;
	private double turnpointPuntuation = 0;
	private int vueltasCompletas = 0;
	private long vueltasCompletasTime = 0;
	private int contadorVueltas = 1;

	private Sensor accelerometer;
	private Sensor magnetic;
	private Sensor sensor;
	private float[] mGravity, mMagnetic;
	private double floatBearing;
	private float firstBearing;

	private int gotoaltitude;
	private int gotocolor;
	private double gotolatitude;
	private double gotolongitude;
	private int radiopointgoto;
	private String gotoname;

	// Turnpoints
	private ArrayList<String>
	array_nameturnpoint, array_descriptionturnpoint;
	private ArrayList<Integer>
	array_idturnpoint,
	array_typeturnpoint,
	array_inOutturnpoint,
	array_altitudeturnpoint,
	array_radioturnpoint,
	array_balizaConseguida;
	private ArrayList<Double>
	array_latitudeturnpoint,
	array_longitudeturnpoint,
	array_puntuationturnpoint;
	private ArrayList<Long>
	array_balizaConseguidaTiempo;
	private int numBalizas, numBalizasConseguidas,
			numBalizasConseguidasIndependientes, numBalizasInicial;

	private boolean delayoff_b = false;

	private int prf_units;
	private String units_altitude, units_speed, units_distance;
	private int acabarTrackLive;

	private boolean firstBearingCheck;
	private MyCompassView compassView;

	private int positionPuntero;
	private int equipacion;

	private int resizeHeight;
	private int resizeWidth;
	private int pendienteActual, pendienteMedia, suma_pendiente;
	private int altitudeganancia;

	private int activarlive = 0;
	private int grabartrack = 0;

	private Thread maxDistante2PointsThread;
	private double distante2PointsMax = 0;
	private int pointMax2Points1 = 0, pointMax2Points2 = 0;

	private SharedPreferences configuracion;

	private boolean gotowpt = false;

	private String activity_track;

	private SharedPreferences.Editor editor;

	private long time2PointsMax;

	private int pantallaTransp_ok;
	private boolean firsOut = false;

	private String[] actividad_rotate;

	private boolean batteryThread_activo = true;

	private int actividad;
	private Bitmap bitmap;
	private String selectedImagePath;
	private AnimationDrawable frameAnimationSaving;
	private ImageView savinggif;

	private int followtrack = -1;

	/**
	 * Starts very large so any real distance compared against it becomes the new minimum.
	 */
	private float min_followDistance = 1E11F;

	private boolean firtstime = true;
	private boolean exit = false;
	int puntos = 0;
	private int puntosW = 0;
	private int trackcolor, trackcolorNormal;
	private int simulator;
	private int charging;
	private boolean isCharging;
	private long interval;
	public long captureTime;
	private Context cxt;
	private float density;
	private double[][] points3;
	private int contadorRow2, bearingPublic;
	private BroadcastReceiver receiver;
	public final SensorEventListener mySensorEventListener;

	public NewTrackNavegacionOsm() {
		// Three rows of three values each.
		points3 = new double[3][3];
		contadorRow2 = 0;
		bearingPublic = 0;
		// Receives location updates and GPS status from the tracking service
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				// Broadcasts without extras are ignored.
				if (extras != null) {
					running = extras.getBoolean("running");
					// A running broadcast carries a full fix and goes to createNewLocation.
					// Otherwise only the GPS status text is read.
					if (running) {
						double latitude = extras.getDouble("latitude");
						double longitude = extras.getDouble("longitude");
						int id_track = extras.getInt("id_track");
						int altura = extras.getInt("altura");
						int max_altura = extras.getInt("max_altura");
						int min_altura = extras.getInt("min_altura");
						float distancia = extras.getFloat("distancia");
						float speed = extras.getFloat("speed");
						String fecha = extras.getString("fecha");
						String hora = extras.getString("hora");
						int idpoint = extras.getInt("idpoint");
						float rumbo = extras.getFloat("bearing");
						long durationContinuaTrack = extras.getLong("durationContinuaTrack");
						createNewLocation(id_track, running, latitude,
								longitude, altura, distancia, speed, fecha,
								hora, max_altura, min_altura, idpoint, rumbo,
								durationContinuaTrack);
					} else {
						gps_ok = extras.getString("gps_ok");
						// Status codes are 1 for "GPS no ok", 2 for "GPS off" and 3 for "GPS ok".
						// Any other text leaves gpsstatus unchanged.
						if (gps_ok.equals("GPS no ok")) {
							gpsstatus = 1;
						}
						if (gps_ok.equals("GPS off")) {
							gpsstatus = 2;
						}
						if (gps_ok.equals("GPS ok")) {
							gpsstatus = 3;
						}
						Log.e(tag, gps_ok);
					}
				}
			}
		};
		acabarTrackLive = 0;
		// Rotates the compass image from accelerometer and magnetic field readings
		mySensorEventListener = new SensorEventListener() {
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					// grav holds the previous smoothed reading and is passed as the filter's prior
					// state, so it must be updated in place after each call.
					smoothed = LowPassFilter.filter(event.values, grav);
					grav[0] = smoothed[0];
					grav[1] = smoothed[1];
					grav[2] = smoothed[2];
				} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
					smoothed = LowPassFilter.filter(event.values, mag);
					mag[0] = smoothed[0];
					mag[1] = smoothed[1];
					mag[2] = smoothed[2];
				}
				// Uses whatever grav and mag last held; until both sensors have reported, one of
				// them is still all zeros.
				SensorManager.getRotationMatrix(rotation, null, grav, mag);
				SensorManager.getOrientation(rotation, orientation);
				// orientation[0] is the azimuth in radians, in the range -PI..PI, so after
				// conversion it lies in -180..180.
				floatBearing = orientation[0];
				floatBearing = Math.toDegrees(floatBearing);
				// Without a GeomagneticField the bearing stays relative to magnetic north instead
				// of true north.
				if (gmf != null) {
					floatBearing += (double) gmf.getDeclination();
				}
				// In portrait mode "1" the reading is shifted by a quarter turn, e.g. 10 becomes
				// 100.
				if (prf_portrait.equals("1")) {
					floatBearing = floatBearing + 90.0;
				}
				// The label is taken before wrapping, because getDirectionFromDegrees expects the
				// signed -180..180 form.
				if (tv_azimuth2 != null) {
					tv_azimuth2.setText(getDirectionFromDegrees(floatBearing));
				}
				// Wraps to 0..360 for display, e.g. -30 becomes 330.
				if (floatBearing < 0.0) {
					floatBearing += 360.0;
				}
				if (tv_mkrumbodata != null) {
					tv_mkrumbodata.setText(String.valueOf((int) floatBearing + "o"));
				}
				// Dial size follows the text of tvfolder. It defaults to 300, is 225 for the small
				// and normal-land names, and 400 for the xlarge names.
				int compassWidth = 300;
				if (tvfolder != null
						&& tvfolder.getText().toString().equals("small-land")) {
					compassWidth = 225;
				}
				if (tvfolder != null
						&& tvfolder.getText().toString().equals("normal-land")) {
					compassWidth = 225;
				}
				if (tvfolder != null
						&& tvfolder.getText().toString().equals("small")) {
					compassWidth = 225;
				}
				if (tvfolder != null
						&& tvfolder.getText().toString().equals("xlarge")) {
					compassWidth = 400;
				}
				if (tvfolder != null
						&& tvfolder.getText().toString().equals("xlarge-land")) {
					compassWidth = 400;
				}
				// The dial turns opposite to the heading so its north mark keeps pointing north,
				// e.g. heading 90 rotates the image by 270.
				floatBearing = 360.0 - floatBearing;
				if (iv_compassbase != null) {
					Matrix matrix = new Matrix();
					iv_compassbase.setScaleType(ImageView.ScaleType.MATRIX);
					// Scale is relative to a 400 wide dial, e.g. 300 gives 0.75 and the xlarge
					// names give 1.
					float scaleWidth = compassWidth / 400.0F;
					float scaleHeight = compassWidth / 400.0F;
					// Scaling is applied first and rotation after it, with the pivot at the view's
					// measured centre. Before layout both sizes are 0, so the pivot is the
					// top-left corner.
					matrix.preScale(scaleWidth, scaleHeight);
					matrix.postRotate((float) floatBearing,
							iv_compassbase.getMeasuredWidth() / 2,
							iv_compassbase.getMeasuredHeight() / 2);
					iv_compassbase.setImageMatrix(matrix);
				}
			}

			// Maps a signed bearing to one of eight 45 degree sectors centred on each point, e.g.
			// 30 is NE and -100 is W. NaN fails every test and returns null.
			private String getDirectionFromDegrees(double degrees) {
				if (degrees >= -22.5 && degrees < 22.5) {
					return "N";
				}
				if (degrees >= 22.5 && degrees < 67.5) {
					return "NE";
				}
				if (degrees >= 67.5 && degrees < 112.5) {
					return "E";
				}
				if (degrees >= 112.5 && degrees < 157.5) {
					return "SE";
				}
				// South is the one sector that spans the -180/180 seam, so it uses "or" instead of
				// "and".
				if (degrees >= 157.5 || degrees < -157.5) {
					return "S";
				}
				if (degrees >= -157.5 && degrees < -112.5) {
					return "SW";
				}
				if (degrees >= -112.5 && degrees < -67.5) {
					return "W";
				}
				if (degrees >= -67.5 && degrees < -22.5) {
					return "NW";
				}
				return null;
			}
		};
	}

}
