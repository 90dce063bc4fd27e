/*
 * Records a track on screen. onCreate reads the preferences, loads any competition turnpoints from
 * the local database and starts either the real or the simulated location service. While the
 * activity is resumed, the service's broadcasts reach createNewLocation. Each fix updates the
 * altitude, speed, distance, vario, glide and slope readouts, adds a short segment and a rotated
 * position arrow to the osmdroid overlay list, draws lines to a goto point or a followed track,
 * and scores turnpoints in order. vpAdapter builds the four pager pages and binds the TextView
 * fields that createNewLocation writes, so the fix handling relies on those pages having been
 * instantiated. A background thread polls the battery every five seconds and passes its readings
 * to Handlers that update the status icons on the UI thread, while the sensor listener turns the
 * compass dial.
 */
package com.braronix.trackalia.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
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
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Recording screen built on an osmdroid map inside a ViewPager. It shows live readouts and
 * battery, GPS and network indicators, plus a menu for waypoints, turnpoints, sharing, SOS and
 * ending the track.
 *
 * createNewLocation is called for every position fix that the tracking service broadcasts. The
 * third page holds a compass dial driven by the accelerometer and magnetometer.
 */
public class NewTrackNavegacionOsm extends Activity {

	private static final int FORMAT_DEGREES = 0;
	private static final int FORMAT_MINUTES = 1;
	private static final int FORMAT_SECONDS = 2;
	protected static final int FRECUPDATE = 3;
	protected static final int HEIGHTMAX = 640;
	/**
	 * Bounds for the glide ratio readout. createNewLocation clamps fineza into this range, so a
	 * computed 250 shows as 100 and -300 shows as -100.
	 */
	private static final double MAXFINEZA = 100.0;
	/**
	 * Bounds for the vertical speed readout, applied after unit conversion. Only values strictly
	 * inside -30..30 are written, so out-of-range steps leave the previous value on screen.
	 */
	private static final float MAXVARIO = 30.0F;
	/**
	 * Each fix's altitude is clamped into MIN_ALTITUDE..MAX_ALTITUDE before any use. A reported
	 * -12 becomes 0 and 12000 becomes 10000, so extremes, gain and slope never see values outside
	 * that range.
	 */
	private static final int MAX_ALTITUDE = 10000;
	private static final double MINFINEZA = -100.0;
	private static final float MINVARIO = -30.0F;
	private static final int MIN_ALTITUDE = 0;
	/**
	 * Request code of the camera intent started by the photo waypoint button. onActivityResult
	 * matches it and resizes the photo that the camera wrote to the capture path.
	 */
	private static final int REQUEST_CAMERA = 1;
	protected static final int REQUEST_CODE = 1;
	/**
	 * Request code for a gallery pick. onActivityResult matches it, copies the chosen image to the
	 * waypoint photo path and then resizes it.
	 */
	private static final int SELECT_PICTURE = 3;
	protected static final int WIDTHMAX = 640;

	/**
	 * Shared sensor manager taken in onCreate. The compass listener is registered on it there and
	 * removed in onDestroy when at least one sensor exists.
	 */
	private static SensorManager sensorService;

	public static final String tag = "NavegacionOSM";

	public static final float velocidad_minima = 2.0F;

	/**
	 * getCount returns this value, and instantiateItem has a case for each position from 0 to 3.
	 */
	private static int NUM_PANTALLAS = 4; // number of pager pages

	public static Context context = null;

	/**
	 * Built once when the class loads, from the external storage root at that time.
	 * Photos are written under appDirectory/images, and the waypoint lists look for them in the
	 * same place.
	 */
	public static String appDirectory = Environment
			.getExternalStorageDirectory() + "/Braronix/";

	// Compass sensor data
	private static final float[] grav = new float[3];
	/**
	 * grav and mag keep the filtered accelerometer and magnetometer readings between events. Each
	 * event carries only one sensor, and getRotationMatrix needs both.
	 */
	private static final float[] mag = new float[3];
	/**
	 * A 3x3 rotation matrix stored as 9 floats, filled by getRotationMatrix and read by
	 * getOrientation on every sensor event.
	 */
	private static final float[] rotation = new float[9];
	/**
	 * Azimuth, pitch and roll in radians from getOrientation. Only index 0, the azimuth, turns the
	 * dial.
	 */
	private static final float[] orientation = new float[3];
	/**
	 * Result of the latest LowPassFilter.filter call, copied element by element into grav or mag.
	 */
	private static float[] smoothed = new float[3];
	/**
	 * Rebuilt from each fix's latitude, longitude and altitude. While it is null, before the first
	 * fix, the compass heading gets no declination added.
	 */
	private static GeomagneticField gmf = null;

	private vpAdapter pagerAdapter;
	private CustomViewPager vp;

	private SQLiteOpenHelper admin;

	/**
	 * Bound when page 0 is instantiated. createNewLocation, the menu handlers and the zoom buttons
	 * all draw on or move this view.
	 */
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
	/**
	 * Current position as a GeoPoint, replaced on every fix. Before any fix, page 0 seeds it from
	 * the last coordinates saved in preferences.
	 */
	public GeoPoint point;
	// point_home: punto altura de salida
	private GeoPoint point_anterior, point_home, wpt_point, pointgoto,
			point_old2, point_old3, firstPoint, min_followPoint, newpoint_old;

	/**
	 * Chronometer is the elapsed-track clock on the main layout and is started once, by the first
	 * running fix. Chronometer2 is not touched here.
	 */
	public Chronometer Chronometer, Chronometer2;
	/**
	 * Competition clock. It is bound on page 0 only when competition is 0 or more, and each
	 * turnpoint capture reads its base to timestamp the capture.
	 */
	private Chronometer ChronometerTask;
	private Paint paint;
	Handler batteryHandler;
	public Thread batteryThread; // Batería Thread
	/**
	 * Same list object as mapView.getOverlays(), refreshed on each fix. The indexes in this list
	 * decide which old line or arrow is removed.
	 */
	private List<Overlay> overlays;
	private ITileSource type_map_osm = null;
	MapController mapController;
	/**
	 * point_old holds the previous recorded point. Together with point_old2 and point_old3 it
	 * forms the tail that starts each new segment, so consecutive segments overlap on the map.
	 */
	GeoPoint point_old = null, point_old_old = null;
	Location location_origen = null;
	/**
	 * idtrack_actual is the track id carried by the latest fix and is used for redraws, score
	 * writes and uploads. level_battery is the last level read by the battery thread.
	 */
	public int latitudeWaypoint, idtrack_actual, level_battery;
	private int altitude_home;
	/**
	 * Last converted values of distance, home distance and goto distance, kept so page 0 can show
	 * them when it is rebuilt. max_distancia is the farthest distance from home seen so far, in
	 * display units.
	 */
	private float distancia_public, bearing_old, distancia_home_public,
			distancia_goto_public, max_distancia;
	private double wpt_rumbo_public;
	private String gps_ok;
	int longitudeWaypoint;
	private int gpsStatus;
	/**
	 * Copied from each broadcast. A fix is handled only when the service reports true; otherwise
	 * the broadcast carries GPS status text.
	 */
	boolean running = false;
	/**
	 * comienzo makes batteryThread start only once, even if page 0 is instantiated again.
	 * activityFly selects the shadow drawing for prf_icon 3. balizaOk records whether the
	 * turnpoint just examined was captured in sequence, and it gates the scoring text.
	 */
	private boolean activityFly, comienzo, balizaOk, firspoint;
	/**
	 * Passed to every reDrawTrack call to show or hide waypoints or turnpoints. The two menu show
	 * buttons toggle it.
	 */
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
	/**
	 * Map zoom level, kept between 2 and 22 by the zoom buttons. At the end of each fix it also
	 * picks the arrow size used on the next fix.
	 */
	int zoom_level = 15;
	/**
	 * While true, each fix pans the map to the new position. A touch on the map sets it false. The
	 * center button sets it true again, and so does a fix that lands within 50 pixels of the map
	 * centre.
	 */
	public Boolean ico_center = true;
	/**
	 * Raw values from the sticky battery broadcast, -1 until the first read.
	 */
	int scale = -1, level = -1, voltage = -1, temp = -1;
	/**
	 * Point id of the previous fix. A jump of more than one (with an id above 3) means points were
	 * skipped, so the track is redrawn instead of joined.
	 */
	public int idpoint_old = -1;
	public int altura;
	private float max_speed, public_speed, media_speed, suma_speed;
	boolean repaint = false;
	/**
	 * GPS state written by the receiver: 1 for "GPS no ok", 2 for "GPS off", 3 for "GPS ok", and 0
	 * before any status message. The battery handler turns it into the GPS icon.
	 */
	int gpsstatus = 0;
	int num_gpsoff = 0;
	/**
	 * Bounding box of the fixes in microdegrees, used by the zoom-all button. Each minimum starts
	 * above its maximum (lat_min at 81000000, which is 81°), so an ordinary first fix sets both
	 * ends of each axis.
	 */
	private int lat_min = 81000000;
	private int lat_max = -81000000;
	private int lng_min = 181000000;
	private int lng_max = -181000000;

	/**
	 * Values 0, 1 and 2 give a longest photo side of 480, 640 and 1200 pixels; any other value
	 * gives 640.
	 */
	private Integer photosize = 1;
	private Integer nametracks = 0;
	/**
	 * Tile source code from prf_maps_type. 5 selects CYCLEMAP, 6 MAPQUESTOSM, 7 MAPQUESTAERIAL, 8
	 * and 9 MAPNIK, and any other value the default source.
	 */
	public Integer type_map;
	/**
	 * 1 when a network is connected or connecting, refreshed by the battery poll and by the back
	 * key. 0 disables the upload checkbox in both end-track dialogs.
	 */
	private int internetOk;
	/**
	 * -1 for a free track. A value of 0 or more is the activity id whose Turnpoints and Task rows
	 * drive the scoring.
	 */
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

	/**
	 * prf_degreesalert is the heading error in degrees beyond which the direction symbol turns
	 * red. task_gotonext 1 makes each capture aim the goto line at the next turnpoint. task_type
	 * selects the scoring rule.
	 */
	private int prf_degreesalert, task_gotonext, task_type;
	private boolean prf_showvarioup, sersorrunning, prf_sound;
	private boolean prf_lateralbuttons;
	private String phonenumber_security;
	/**
	 * The turnpoint, bell, start, chrono and goal sounds play only when prf_sound is set.
	 * alertTone follows the direction alarm instead.
	 */
	private MediaPlayer alertTone, soundBell, soundStart, soundTurnpoint, soundChrono, soundGoal;
	/**
	 * alertToneOff latches after the alert plays, so it sounds once per spell off course.
	 * alarmDirection is toggled by the alarm symbol on the fourth page.
	 */
	private boolean alertToneOff, alarmDirection;
	/**
	 * One-based number of the page most recently built or selected. The value 33 forces a full
	 * redraw on the next recorded fix.
	 */
	public int pantalla = 1;
	private int repintado = 0;
	private boolean lineon = false;
	private double fineza;
	/**
	 * prf_distancefollow is the distance in metres from the followed track beyond which a line to
	 * its nearest point is drawn; 0 turns this off. prf_maporientation 1 turns the map to the GPS
	 * bearing, 2 turns it to the compass heading, and other values leave it unrotated.
	 */
	private Integer prf_distancefollow, prf_maporientation;

	private int id_track;
	/**
	 * Id of the stored track being continued, read from the launch extras. A negative value means
	 * a new track.
	 */
	private int continuaTrack;

	/**
	 * Simulator altitude mode, saved as prf_incAltura. The up button toggles it between 0 and 1,
	 * and the down button toggles it between 3 and 2.
	 */
	private int inc_altura = 0;

	private Intent intent = null;

	/**
	 * altura_ant, totalseconds_ant and point_ant keep the previous fix, so vario, glide ratio and
	 * slope are computed per step.
	 */
	private int altura_ant = 0;
	private float totalseconds_ant = 0, totalseconds = 0;
	private GeoPoint point_ant = null;

	private String test;
	/**
	 * Starting values that the first fix replaces: 0 as the maximum and 200000 as the minimum.
	 */
	private int max_altura = 0;
	private int min_altura = 200000;
	/**
	 * cronoStart makes the track clock start only once. cronoStartTask does the same for the
	 * competition clock, whichever capture or countdown starts it first.
	 */
	private boolean cronoStart = false, cronoStartTask;
	/**
	 * Sum of the scores of captured turnpoints. In ordered tasks type 1 adds nothing; in task type
	 * 4 every capture adds.
	 */
	private double turnpointPuntuation = 0;
	/**
	 * Laps completed in task type 2, equal to in-order captures divided by the turnpoints of one
	 * lap.
	 */
	private int vueltasCompletas = 0;
	private long vueltasCompletasTime = 0;
	/**
	 * Counts captures within the current lap. When it equals numBalizasInicial, the lap text is
	 * refreshed and the counter starts over.
	 */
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
	/**
	 * Parallel lists with one entry per turnpoint per lap, all at the same index. Type 2 starts
	 * the task clock, type 3 stops it and type 1 adds no score. inOut 0 needs a crossing into the
	 * radius, while 1 accepts any fix inside. The captured flag is 0 or 1, and the time is in
	 * task-clock milliseconds.
	 */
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
	/**
	 * numBalizas is the number of entries over all laps and numBalizasInicial the count for one
	 * lap. numBalizasConseguidas counts scoring in-order captures and is the index where each scan
	 * starts. numBalizasConseguidasIndependientes counts task type 4 captures.
	 */
	private int numBalizas, numBalizasConseguidas,
			numBalizasConseguidasIndependientes, numBalizasInicial;

	/**
	 * True while a map touch is waiting to hide the map buttons, so only one hide thread sleeps at
	 * a time.
	 */
	private boolean delayoff_b = false;

	private int prf_units;
	private String units_altitude, units_speed, units_distance;
	private int acabarTrackLive;

	private boolean firstBearingCheck;

	/**
	 * Overlay index where the arrow was added on the previous fix. The next fix removes the
	 * overlay there before adding its own arrow.
	 */
	private int positionPuntero;
	private int equipacion;

	/**
	 * Arrow size for prf_icon 3. It is set to 65 for activity 0, otherwise to 125 or 150 by the
	 * zoom check at the end of each fix, and used on the next fix.
	 */
	private int resizeHeight;
	private int resizeWidth;
	/**
	 * Current slope and mean slope in percent, both clamped to ±100. suma_pendiente is the running
	 * total that the mean divides.
	 */
	private int pendienteActual, pendienteMedia, suma_pendiente;
	/**
	 * Largest climb above the home altitude seen so far, in metres.
	 */
	private int altitudeganancia;

	/**
	 * activarlive 1 shows LIVE and sends an end message when the track stops. grabartrack 1 draws
	 * the recorded segments and shows the saving animation.
	 */
	private int activarlive = 0;
	private int grabartrack = 0;

	private Thread maxDistante2PointsThread;
	private double distante2PointsMax = 0;
	private int pointMax2Points1 = 0, pointMax2Points2 = 0;

	private SharedPreferences configuracion;

	/**
	 * While true, each fix draws a line to pointgoto and fills the goto distance, bearing, time
	 * and height readouts.
	 */
	private boolean gotowpt = false;

	/**
	 * Activity name taken from entries_prf_activity for the launch actividad. The competition info
	 * dialog shows it.
	 */
	private String activity_track;

	private SharedPreferences.Editor editor;

	private long time2PointsMax;

	/**
	 * Remembers the transparent page-0 layout (0 off, 1 on), so onPageSelected reapplies it when
	 * the user returns to the first page.
	 */
	private int pantallaTransp_ok = 0; //0 -> false, 1 -> true
	private boolean firsOut = false;

	/**
	 * prf_rotate value per activity. "0" keeps the icon unrotated, "2" uses a left or right image,
	 * and other values rotate the icon with the bearing.
	 */
	private String[] actividad_rotate;

	/**
	 * batteryThread loops while this is true. onDestroy clears it, and the loop ends after its
	 * current five-second sleep.
	 */
	private boolean batteryThread_activo = true;

	/**
	 * Activity index from the launch extras. It indexes the string arrays and builds drawable
	 * names such as ico_3 and arrow_3.
	 */
	private int actividad = 0;
	private Bitmap bitmap;
	private String selectedImagePath;
	private AnimationDrawable frameAnimationSaving;
	private ImageView savinggif;

	/**
	 * Id of the stored track being followed, -1 for none. The follow dialog sets it and the "none"
	 * button clears it.
	 */
	private int followtrack = -1;
	private MyOverlaysOsmLine followline;

	/**
	 * Smallest distance in metres from the fix to any point of the followed track, recomputed from
	 * scratch on each fix.
	 */
	private float min_followDistance = 1E11F;

	/**
	 * Lets the simulator help dialog appear once, and lets the battery handler reset page 3 to 1
	 * the first time only.
	 */
	private boolean firtstime = true;
	private boolean exit = false;
	/**
	 * Fixes handled so far, plus the rows replayed for a continued track. It is the divisor for
	 * mean speed and mean slope.
	 */
	int puntos = 0;
	private int puntosW = 0;
	// Color del track
	private int trackcolor, trackcolorNormal;
	/**
	 * 1 runs ServiceLocationSim and shows the simulator altitude buttons; it is 0 when the extras
	 * do not set it.
	 */
	private int simulator;
	private int charging;
	private boolean isCharging;
	private long interval;
	/**
	 * Time in milliseconds when a photo waypoint was made. It names the file
	 * photo<captureTime>.jpg under appDirectory/images.
	 */
	public long captureTime;
	private Context cxt;
	/**
	 * Display density divided by 1.5, used to scale icon sizes. At density 2.0 an arrow of 65
	 * becomes (int)(65 × 1.333) = 86 pixels; at 1.5 it stays 65.
	 */
	private float density;
	private double[][] points3;
	/**
	 * contadorRow2 picks the coordinate format on the second page (1 decimal, 2 minutes, 3
	 * seconds, 0 showing the other row) and is saved as prf_showRow2. bearingPublic is the last
	 * GPS bearing in whole degrees.
	 */
	private int contadorRow2, bearingPublic;
	/**
	 * Registered in onResume and unregistered in onPause, so fixes are handled only while the
	 * activity is in front.
	 */
	private BroadcastReceiver receiver;
	/**
	 * Final, so the constructor must assign it. onCreate registers it for each sensor that exists.
	 */
	public final SensorEventListener mySensorEventListener;

	/**
	 * Creates only the broadcast receiver and the compass listener, which need no views yet.
	 * Registration waits for onCreate and onResume.
	 */
	public NewTrackNavegacionOsm() {
		points3 = new double[3][3];
		contadorRow2 = 0;
		bearingPublic = 0;
		// Receives location updates and GPS status from the tracking service
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					running = extras.getBoolean("running");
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
						// Seconds already recorded for a continued track. createNewLocation moves
						// both clocks back by this amount when it starts them.
						long durationContinuaTrack = extras.getLong("durationContinuaTrack");
						createNewLocation(id_track, running, latitude,
								longitude, altura, distancia, speed, fecha,
								hora, max_altura, min_altura, idpoint, rumbo,
								durationContinuaTrack);
					} else {
						// Only the three known texts change gpsstatus; any other text keeps the
						// previous value. The battery handler shows the matching icon on its next
						// five-second message.
						gps_ok = extras.getString("gps_ok");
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
				// No inclination matrix is needed, so null is passed for it.
				SensorManager.getRotationMatrix(rotation, null, grav, mag);
				SensorManager.getOrientation(rotation, orientation);
				// Azimuth in radians, in -π..π, converted to degrees; -1.5708 becomes about -90.
				floatBearing = orientation[0];
				floatBearing = Math.toDegrees(floatBearing);
				if (gmf != null) {
					// East declination is positive, so adding it turns the magnetic heading into a
					// true heading.
					floatBearing += gmf.getDeclination();
				}
				// prf_portrait "1" is the setting that locks the screen to landscape in onCreate,
				// and the added 90 degrees offsets the turned screen axes.
				if (prf_portrait.equals("1")) {
					floatBearing = floatBearing + 90.0;
				}
				// Back into -180..180, e.g. 210 becomes -150: the label is taken before wrapping
				// to 0..360, because getDirectionFromDegrees expects the signed form.
				if (floatBearing > 180.0) {
					floatBearing -= 360.0;
				}
				if (tv_azimuth2 != null) {
					tv_azimuth2.setText(getDirectionFromDegrees(floatBearing));
				}
				// Wrapped into 0..360 for the numeric readout, so -150 becomes 210.
				if (floatBearing < 0.0) {
					floatBearing += 360.0;
				}
				if (tv_mkrumbodata != null) {
					tv_mkrumbodata.setText(String.valueOf((int) floatBearing + "o"));
				}
				// tvfolder's text names the layout variant loaded for the third page. The small
				// and normal-land variants use a 225-pixel dial, the xlarge variants 400, and all
				// others 300.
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
				// The dial turns opposite to the heading, so its north mark keeps pointing north.
				// A heading of 90 rotates the image by 270.
				floatBearing = 360.0 - floatBearing;
				if (iv_compassbase != null) {
					Matrix matrix = new Matrix();
					iv_compassbase.setScaleType(ImageView.ScaleType.MATRIX);
					// Scale relative to 400, so a 300-pixel dial gives 0.75. The rotation pivots
					// on the view's measured centre, which is 0,0 before the first layout pass.
					float scaleWidth = compassWidth / 400.0F;
					float scaleHeight = compassWidth / 400.0F;
					matrix.preScale(scaleWidth, scaleHeight);
					matrix.postRotate((float) floatBearing,
							iv_compassbase.getMeasuredWidth() / 2,
							iv_compassbase.getMeasuredHeight() / 2);
					iv_compassbase.setImageMatrix(matrix);
				}
			}

			// Maps a signed heading to one of eight 45° sectors, each centred on its direction: 30
			// gives NE, -170 gives S and 200 also gives S. NaN fails every test and yields null.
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

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();

		
		// Numeric settings are stored as strings and parsed with Integer.valueOf, so a stored
		// value that is not a number throws NumberFormatException here.
		configuracion = PreferenceManager.getDefaultSharedPreferences(this);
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
		// Parsed as base 16; the six-digit string carries no alpha byte.
		trackcolor = Integer.parseInt(prf_colortrack,16);
		trackcolorNormal = trackcolor;
		prf_sound = configuracion.getBoolean("prf_sound", false);
		prf_showvarioup=configuracion.getBoolean("prf_showvarioup", false);	
		prf_distancefollow=Integer.valueOf(configuracion.getString("prf_distancefollow", "10"));
		prf_barraestado = configuracion.getBoolean("prf_barraestado", false);
		// "1" requests landscape below and "0", the default, requests portrait.
		prf_portrait=configuracion.getString("prf_portrait", "0"); //Orientación por defecto: 0
		prf_degreesalert=Integer.valueOf(configuracion.getString("prf_degreesalert", "10"));
		
		// The title and status bar are hidden unless prf_barraestado is set. requestWindowFeature
		// must come before setContentView.
		if (!prf_barraestado) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		if (prf_portrait.equals("1")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.newtracknavegacion);
		
		appname = getResources().getString(R.string.app_name);
		
		test = getResources().getString(R.string.test);
		
		// Four typefaces are loaded from assets. font is then replaced by font_title, which most
		// readouts use.
		font2 = Typeface.createFromAsset(getAssets(), "Font_Square721BEBT.ttf");
		font = Typeface.createFromAsset(getAssets(), "Nakadai.ttf");
		font_title = Typeface.createFromAsset(getAssets(), "Montalban.ttf");
		font = font_title;
		fontsymbols = Typeface.createFromAsset(getAssets(), "symbols.ttf");
		// Dividing by 1.5 makes 1.5 the reference density for every icon size below.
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
		// Restores the coordinate format chosen the last time on the second page.
		contadorRow2 = configuracion.getInt("prf_showRow2", 0);
		ivcharging = (ImageView) findViewById(R.id.ivcharging);

		cxt = NewTrackNavegacionOsm.this;
		pagerAdapter = new vpAdapter();
		vp = (CustomViewPager) findViewById(R.id.vpnewtrack);
		vp.setAdapter(pagerAdapter);
		// An offscreen limit of 1 keeps the pages next to the current one alive, so the fields
		// they bound stay attached to live views.
		vp.setOffscreenPageLimit(1);
		
		savinggif = (ImageView) findViewById(R.id.ivsavinggif);
		savinggif.setBackgroundResource(R.drawable.savinggif);
		// The frame animation is taken from the background drawable. It stays hidden until a
		// running fix on a recorded track shows it, and the battery thread starts it.
		frameAnimationSaving = (AnimationDrawable) savinggif.getBackground();
		savinggif.setVisibility(View.GONE);
		
		// Each new screen starts with turnpoints hidden and the start button not pressed, whatever
		// the last session left.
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
		
		// Without extras, simulator stays 0 and the other launch values keep their field defaults,
		// for example competition -1.
		extras = getIntent().getExtras();
		if (extras!=null) {
			simulator = extras.getInt("simulator");
		}
		
		// getDefaultSensor returns null for a missing sensor, hence the checks. sersorrunning
		// records whether onDestroy must unregister the listener.
		sensorService = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorService.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetic  = sensorService.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer != null) {
        	sensorService.registerListener(mySensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (magnetic != null) {
        	sensorService.registerListener(mySensorEventListener, magnetic, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (accelerometer != null || magnetic != null) {
        	sersorrunning=true;
        } else sersorrunning = false;
		
		
		// A simulator run passes the starting latitude, longitude and altitude to
		// ServiceLocationSim and resets prf_incAltura to 0.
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
			
			editor=configuracion.edit();
			editor.putString("prf_incAltura", "0");
			editor.commit();
		} else {
			Log.e("NavegacionOSM", "Intent navegador");
			intent = new Intent(NewTrackNavegacionOsm.this, ServiceLocation.class);
		}

		// The launch settings are copied into fields and forwarded into the service intent, so
		// both sides use the same track options.
		if (extras!=null) { //Si existe extras...
			 actividad = extras.getInt("actividad");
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
		// prf_shadow and prf_rotate are indexed by actividad. A "1" in prf_shadow makes the
		// activity icon draw a shadow bitmap.
		actividad_shadow = getResources().getStringArray(R.array.prf_shadow);
		actividad_rotate = getResources().getStringArray(R.array.prf_rotate);
		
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
	        // When app_name equals the fixed edition name in this check, the query is capped at
	        // three turnpoints.
	        if (appname.equals("Braronix Lite")) {
	            cc = db.rawQuery(" SELECT * FROM Turnpoints WHERE activity = " + competition + " LIMIT 3 ", null);
	        } else {
	        	cc = db.rawQuery(" SELECT * FROM Turnpoints WHERE activity = " + competition , null);

	        }
			// numBalizasInicial keeps the one-lap count used for counting laps. It stays 0 when
			// the activity has no turnpoints.
			if (cc.moveToFirst()) {
				numBalizas =  cc.getCount();
				numBalizasInicial = numBalizas;
			}
				// Task columns are read by position: 1 name, 3 zone, 5 type, 6 to 9 the window and
				// goal times with spaces removed, 10 comments and 11 the goto-next flag.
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
					  // Type 2 repeats the turnpoint list 50 times so laps can be scored in
					  // sequence; 4 turnpoints give 200 entries. Types 1 and 3 to 6 use a single
					  // pass.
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
			
				// Each pass rewinds the same cursor. Columns are read by position: 0 id, 1 name, 3
				// type, 4 radius, 5 score, 7 in/out, 9 to 11 latitude, longitude and altitude, and
				// 12 description.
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
							array_balizaConseguida.add(0);
							array_balizaConseguidaTiempo.add((long) 0);
							j++;
						} while(cc.moveToNext());
					}
				}
				// j counts every entry added, so numBalizas covers all laps while
				// numBalizasInicial keeps one.
				numBalizas = j; //Total de balizas de todas las vueltas
		}
		 
		 String[] activity_name;
		 activity_name = getResources().getStringArray(R.array.entries_prf_activity);
		 activity_track = activity_name[actividad];
		 
		 // Started last, once the intent holds every extra it needs.
		 startService(intent);

	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// The receiver listens for Intent.ACTION_VIEW broadcasts, and only from here to onPause.
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_VIEW));
		
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();

		unregisterReceiver(receiver);
		
}

	@Override
	public void onDestroy() {
		// Stops the same service class that onCreate started, ends the battery loop and detaches
		// the compass listener.
		super.onDestroy();
		
		Intent intent;
		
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

	

	/**
	 * Handles one fix. It updates the extremes and readouts, draws the track and the position
	 * arrow, updates the goto and follow lines, checks the map centre and, in a competition,
	 * scores turnpoints. State carried between calls (previous point, altitude, time, overlay
	 * index, counters) makes the order of fixes matter. Each call writes views bound by the pager
	 * pages.
	 */
	public void createNewLocation(int id_track, boolean running, double latitude, double longitude, int altura,
			float distancia, float speed, String fecha, String hora, int max_altura2, int min_altura2, int idpoint,
			float bearing, long durationContinuaTrack) {

		
		// Once the service reports a running fix, the manual start button and its waiting note are
		// removed.
		if (running) {
			rlbuttonstart.setVisibility(View.GONE);
			tvnotifications.setText("");
		}

		// guardo coordenadas por si se sale el track y luego al conectarse con
		// gps poder continuar
		editor = configuracion.edit();
		editor.putString("prf_lastlatitude", String.valueOf(latitude));
		editor.putString("prf_lastlongitude", String.valueOf(longitude));
		editor.commit(); // guardo ultimos campos de coordenadas del track para
							// continuarlo despues;

		if (tv_mkbearingdata != null) {
			tv_mkbearingdata.setText(String.valueOf((int) bearing + "o"));
		}

		idtrack_actual = id_track;

		// The current track id and the followed track id go to preferences on each fix.
		editor = configuracion.edit();
		editor.putString("temp_idtrack", String.valueOf(id_track));
		editor.putString("temp_follow", String.valueOf(followtrack));
		editor.commit(); // guardo el track actual y el track seguido

		// This runs only on the very first fix of a continued track, since puntos is 0 and
		// continuaTrack holds a track id. It replays the stored points to rebuild altitude
		// extremes, max speed, altitude gain, max distance from start, and the home
		// point.
		if (puntos == 0 && continuaTrack >= 0) {

			TracksSQLite admin =
			    new TracksSQLite(getBaseContext(), "DBTracks", null, TracksSQLite.DATABASE_VERSION);
		    SQLiteDatabase db = admin.getReadableDatabase();
		    
		    // Every stored point of the continued track, in database order.
		    Cursor c = db.rawQuery(" SELECT * FROM Points WHERE id_track=" + continuaTrack, null);

			GeoPoint point_1CT = null;
			GeoPoint point_antCT = null;
			
			int j = 0;
			int altitude_antCT = 0;

			double latitudeCT = 0;
			double longitudeCT = 0;
			String timeCT = "";

			int max_alturaCT = 0;
			int min_alturaCT = 9999999;

			int latCT = 0;
			int lngCT = 0;
			int altitudeCT;
			double speedCT;
			int lat_maxCT = 0;
			int lat_minCT = 0;
			int lng_maxCT = 0;
			int lng_minCT = 0;

			int num = c.getCount();
			String[] hora_array;

			if (!c.isAfterLast()) {

				c.moveToFirst();
				float distancia_homeCT;
				
				// num bounds the loop to the row count taken before it starts.
				while (!c.isAfterLast() && j < num) {

					// lat long altura para obtener max_altura y min_altura;
					latitudeCT = c.getDouble(c.getColumnIndex("latitude"));
					longitudeCT = c.getDouble(c.getColumnIndex("longitude"));

					timeCT = c.getString(c.getColumnIndex("time"));
					altitudeCT = c.getInt(c.getColumnIndex("altitude"));

					// Microdegrees, so 40.4168 becomes 40416800.
					latCT = (int) (latitudeCT * 1E6);
					lngCT = (int) (longitudeCT * 1E6);

					if (latCT <= lat_minCT) {
						lat_minCT = latCT;
					}
					if (latCT >= lat_maxCT) {
						lat_maxCT = latCT;
					}

					if (lngCT <= lng_minCT) {
						lng_minCT = lngCT;
					}
					if (lngCT >= lng_maxCT) {
						lng_maxCT = lngCT;
					}

					GeoPoint pointCT = new GeoPoint(latCT, lngCT);

					// The altitude extremes of the stored points become the starting maximum and
					// minimum for the new fixes.
					if (altitudeCT > max_alturaCT) {
						max_alturaCT = altitudeCT;
					}
					if (altitudeCT < min_alturaCT) {
						min_alturaCT = altitudeCT;
					}

					speedCT = (float) c.getDouble(c.getColumnIndex("speed"));
					hora_array = timeCT.split(":");

					try {
						int horaint = Integer.valueOf(hora_array[0]);
						int minutoint = Integer.valueOf(hora_array[1]);
						int segundoint = Integer.valueOf(hora_array[2]);

						int segundosCT = (horaint * 3600) + (minutoint * 60) + segundoint;
						
					} catch (Exception e) {
					}

					// max_speed takes the stored maximum, so new fixes only raise it.
					if (speedCT > max_speed) {
						max_speed = (float) speedCT;
					}
					
					if (speedCT > max_speed) {
						max_speed = (float) speedCT;
					}

					// The first stored row is home: its altitude, its point and the origin for the
					// maximum distance.
					if (j == 0) {
						altitude_home = altitudeCT;
						point_1CT = pointCT;
						point_home = pointCT;
					}

					if (j > 0) {

						// Gain is the highest point above home so far.
						if ((altitudeCT - altitude_home) > altitudeganancia) {
							altitudeganancia = altitudeCT - altitude_home;
						}

						// distanceTo gives metres; dividing by 1000 gives kilometres, which
						// convertUnits type 0 turns into display units.
						distancia_homeCT = (float) Utilidades.convertUnits(this, 0, pointCT.distanceTo(point_1CT) / 1000.0F);

						if (distancia_homeCT > max_distancia) {
							max_distancia = distancia_homeCT;
						}

						float varioCT = (altitudeCT - altitude_antCT) / (totalseconds - totalseconds_ant);

						if (varioCT < MAXVARIO && varioCT > MINVARIO) {

							Utilidades.round(varioCT, 1);
							
						}

						// The stored speeds seed suma_speed, so the mean speed covers the whole
						// continued track.
						suma_speed = (float) (suma_speed + speedCT);

					}

					point_antCT = pointCT;
					altitude_antCT = altitudeCT;
					totalseconds_ant = totalseconds;

					j++;

					c.moveToNext();

				}

			}
			// After the replay puntos equals the row count. The first-fix branches (puntos 1)
			// therefore run only when the stored track was empty, and the mean values divide by
			// every point.
			puntos = puntos + j;
			max_altura = max_alturaCT;
			min_altura = min_alturaCT;

			c.close();
			db.close();

		}

		// Clamped before use, so out-of-range readings never reach the extremes or the vario.
		if (altura <= MIN_ALTITUDE) {
			altura = MIN_ALTITUDE;
		}

		if (altura >= MAX_ALTITUDE) {
			altura = MAX_ALTITUDE;
		}

		// Running extremes, updated before they are displayed.
		if (altura > max_altura) {
			max_altura = altura;
		}
		if (altura < min_altura) {
			min_altura = altura;
		}

		// Declination model for this place and time, read by the compass listener on its next
		// event.
		gmf = new GeomagneticField((float) latitude, (float) longitude, altura,
				System.currentTimeMillis());

		// Microdegrees for the bounding box and the GeoPoint, so 40.416775 becomes 40416775.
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

		point = new GeoPoint(lat, lng);

		// convertUnits type 1 converts altitude, and getUnits index 1 gives its unit. Type and
		// index 0 are distance, 2 speed and 3 vertical speed, paired the same way throughout.
		tvaltura.setText(String.valueOf("" + (int) Utilidades.convertUnits(this, 1, altura)));
		tvalturaRowb.setText(String.valueOf("" + (int) Utilidades.convertUnits(this, 1, altura)));
		tv_alturatransp.setText(String.valueOf("" + (int) Utilidades.convertUnits(this, 1, altura)));

		tvmaxalt.setText(String.valueOf("" + (int) Utilidades.convertUnits(this, 1, max_altura)));

		tvaltura2.setText(String.valueOf("" + (int) Utilidades.convertUnits(this, 1, altura)));
		tvmaxalt2.setText(String.valueOf("" + (int) Utilidades.convertUnits(this, 1, max_altura)));

		tvalturaunits.setText(Utilidades.getUnits(this)[1]);
		tvalturaunitsRowb.setText(Utilidades.getUnits(this)[1]);
		tvaltura2units.setText(Utilidades.getUnits(this)[1]);

		tv_alturatranspunits.setText(Utilidades.getUnits(this)[1]);

		tvlatitude.setText(String.valueOf("" + latitude));
		tvlongitude.setText(String.valueOf("" + longitude));

		String latitudeText = "";
		String longitudeText = "";
		String NS = "";
		String EW = "";
		// Hemisphere letters that prefix the coordinate text on the second page.
		if (latitude < 0) {
			NS = "S ";
		} else {
			NS = "N ";
		}
		if (longitude < 0) {
			EW = "W ";
		} else {
			EW = "E ";
		}
		
		// contadorRow2 selects the format: 1 raw decimal, 2 degrees and decimal minutes, 3
		// degrees, minutes and seconds. 0 leaves only the letter.
		switch (contadorRow2) {
		case 1:
			latitudeText = "" + latitude;
			longitudeText = "" + longitude;
			break;
		case 2:
			latitudeText = "" + Location.convert(latitude, Location.FORMAT_MINUTES);
			longitudeText = "" + Location.convert(longitude, Location.FORMAT_MINUTES);
			break;
		case 3:
			latitudeText = "" + Location.convert(latitude, Location.FORMAT_SECONDS);
			longitudeText = "" + Location.convert(longitude, Location.FORMAT_SECONDS);
			break;

		default:
			break;
		}

		tvlatitude2.setText(String.valueOf(NS + latitudeText));
		tvlongitude2.setText(String.valueOf(EW + longitudeText));

		tvidtrack.setText(String.valueOf("" + id_track));

		// The decimal text is cut to 10 characters, so 40.416775123 becomes 40.4167751, and N/S or
		// E/W is appended after it.
		String Lat = String.valueOf(latitude);

		if (Lat.length() > 10) {
			Lat = Lat.substring(0, 10);
		}

		String Lon = String.valueOf(longitude);

		if (Lon.length() > 10) {
			Lon = Lon.substring(0, 10);
		}

		String N_S = "";
		String W_E = "";
		if (latitude < 0) {
			N_S = "S";
		} else {
			N_S = "N";
		}
		if (longitude < 0) {
			W_E = "W";
		} else {
			W_E = "E";
		}
		tv_coorLat.setText(String.valueOf(Lat + N_S));
		tv_coorLon.setText(String.valueOf(Lon + W_E));

		tvdate.setText("" + fecha);
		tvtime.setText("" + hora);
		// Kept in whole degrees for the off-course check in the goto block.
		bearingPublic = (int) bearing;
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl_rumbo);
		tv_rumbo.setText(String.valueOf((int) bearing + "o"));

		iv_flecha = (ImageView) findViewById(R.id.iv_flecha);

		// Rotates the map only on real GPS runs. Setting 1 turns the map so the direction of
		// travel points up, and setting 2 uses the compass heading from the sensor listener.
		if (simulator != 1) {
			if (prf_maporientation == 1) {
				mapView.setMapOrientation(360 - bearing);
			} 
			if (prf_maporientation == 2) {
				mapView.setMapOrientation((float) floatBearing);
			} 

		}

		// Rotates the arrow on the second page by the GPS bearing about its measured centre.
		if (iv_flecha != null) {
			Matrix matrix = new Matrix();
			iv_flecha.setScaleType(ImageView.ScaleType.MATRIX); // required
			float scaleWidth = 1;
			float scaleHeight = 1;
			matrix.preScale(scaleWidth, scaleHeight);
			matrix.preScale(scaleWidth, scaleHeight);
			matrix.postRotate(bearing, iv_flecha.getMeasuredWidth() / 2, iv_flecha.getMeasuredHeight() / 2);
			iv_flecha.setImageMatrix(matrix);
		}

		// A minimum of exactly 10000, the altitude ceiling, is shown as 0.
		if (min_altura == 10000) {
			tvminalt.setText("" + String.valueOf("0"));
			tvminalt2.setText("" + String.valueOf("0"));
		} else {
			tvminalt.setText(String.valueOf("" + (int) Utilidades.convertUnits(this, 1, min_altura)));
			tvminalt2.setText(String.valueOf("" + (int) Utilidades.convertUnits(this, 1, min_altura)));
		}
		// Speed rounded to one decimal. The maximum is compared after rounding.
		public_speed = (float) Utilidades.round(speed, 1);
		
		if (public_speed > max_speed) {
			max_speed = public_speed;
		}

		tvmaxspeed.setText(
				"" + Utilidades.convertUnits(this, 2, max_speed));
		tvvelocidad.setText(
				"" + Utilidades.convertUnits(this, 2, public_speed));
		tvvelocidadRow2b.setText(
				"" + Utilidades.convertUnits(this, 2, public_speed));
		tvvelocidad2.setText(
				"" + Utilidades.convertUnits(this, 2, public_speed));
		tv_speedtransp.setText(
				"" + Utilidades.convertUnits(this, 2, public_speed));

		tvvelocidadunits.setText(Utilidades.getUnits(this)[2]);
		tvvelocidadunitsRow2b.setText(Utilidades.getUnits(this)[2]);
		tv_speedtranspunits.setText(Utilidades.getUnits(this)[2]);
		tvvelocidad2units.setText(Utilidades.getUnits(this)[2]);

		// The mean uses the running sum over puntos: a sum of 30 with puntos at 4 gives 7.5. The
		// first fix of a new track, with puntos 0, shows no mean.
		if (puntos >= 1) {
			suma_speed = suma_speed + public_speed;
			media_speed = (float) suma_speed / (puntos);
			media_speed = (float) Utilidades.round(media_speed, 1);
			
			tvmediaspeed.setText(
					"" + Utilidades.convertUnits(this, 2, media_speed));
		}

		// convertUnits type 0 takes kilometres, as the home distance below shows, and returns
		// display units.
		distancia = (float) Utilidades.convertUnits(this, 0, distancia);

		distancia_public = distancia;
		
		// Splits the distance for the large and small digits: 12.3456 gives "12" and ".346", and
		// 5.04 gives "5" and ".040" because of %03d.
		int parteEntera = (int) distancia;

		float parteDecimalfloat = distancia - parteEntera;

		parteDecimalfloat = (float) Utilidades.round(parteDecimalfloat, 3);

		String parteDecimal = String.format("%03d", (int) (parteDecimalfloat * 1000));

		tvdistancia.setText(String.valueOf("" + parteEntera));
		tvdistanciadecimal.setText("." + String.valueOf("" + parteDecimal));

		tvdistanciaRow3b.setText(String.valueOf("" + parteEntera));
		tvdistanciadecimalRow3b.setText("." + String.valueOf("" + parteDecimal));

		tv_distancetransp.setText(String.valueOf("" + parteEntera));
		tv_distancetranspdecimal.setText("." + String.valueOf("" + parteDecimal));

		tvdistancia2.setText(String.valueOf("" + parteEntera));
		tvdistancia2decimal.setText("." + String.valueOf("" + parteDecimal));

		tvdistanciaunits.setText(Utilidades.getUnits(this)[0]);
		tv_distancetranspdecimalunits.setText(Utilidades.getUnits(this)[0]);
		tvdistancia2units.setText(Utilidades.getUnits(this)[0]);

		tv_distancetranspdecimalunits.setText(Utilidades.getUnits(this)[0]);

		if (puntos >= 1) {

			float distancia_home = (float) 0.0;

			if (this.point != null && point_home != null) {
				// distanceTo gives metres; dividing by 1000 gives kilometres.
				distancia_home = this.point.distanceTo(point_home) / 1000.0F;
			}
			Log.e("NavegacionOSM", "distancia: " + distancia_home);
			
			distancia_home = (float) Utilidades.convertUnits(this, 0, distancia_home);

			distancia_home_public = distancia_home;
			
			int parteEnterahome = (int) distancia_home;

			float parteDecimalfloathome = distancia_home - parteEnterahome;

			parteDecimalfloathome = (float) Utilidades.round(parteDecimalfloathome, 3);

			String parteDecimalhome = String.format("%03d", (int) (parteDecimalfloathome * 1000));

			tvstart.setText(String.valueOf("" + parteEnterahome));
			tvdistancestarmeters.setText(String.valueOf("." + parteDecimalhome));

			tvdistancestarmeters2.setText(String.valueOf("." + parteDecimalhome));
			tvstart2.setText(String.valueOf("" + parteEnterahome));

			// The farthest distance from home only grows. In task type 3, once the task clock
			// runs, it becomes the score text with the elapsed time.
			if (distancia_home > max_distancia) {
				max_distancia = distancia_home;
				if (competition >= 0) {
					if (task_type == 3) {
						if (cronoStartTask) { // contando para distancia y
												// puntuaciones
							scoring = max_distancia + " "
									+ Utilidades.getUnits(this)[0] + " "
									+ (getResources().getString(R.string.in)) + " "
									+ Utilidades.getElapsedTimetohhmmss(
											(SystemClock.elapsedRealtime() - ChronometerTask.getBase()));
						}
					}
				}
			}

			int parteEnteraMax = (int) max_distancia;

			float parteDecimalfloatMax = max_distancia - parteEnteraMax;

			parteDecimalfloatMax = (float) Utilidades.round(parteDecimalfloatMax, 3);

			String parteDecimalMax = String.format("%03d", (int) (parteDecimalfloatMax * 1000));

			tvmaxdistancia.setText(String.valueOf("" + parteEnteraMax));
			tvdistancemaxmeters2.setText(String.valueOf("." + parteDecimalMax));

			// "hh:mm:ss" becomes seconds of the day, so 10:15:30 gives 36930.
			String[] hora_array = hora.split(":");

			int horaint = Integer.valueOf(hora_array[0]);
			int minutoint = Integer.valueOf(hora_array[1]);
			int segundoint = Integer.valueOf(hora_array[2]);

			totalseconds = (horaint * 3600) + (minutoint * 60) + segundoint;

			// Metres per second, so a 12 m climb over 4 s gives 3.0. A zero time step gives
			// infinity or NaN, which fails the range check below and is never shown.
			float vario = (altura - altura_ant) / (totalseconds - totalseconds_ant);

			vario = (float) Utilidades.convertUnits(this, 3, vario);

			if (vario < MAXVARIO && vario > MINVARIO) {
				tv_vario.setText("" + vario);

				tv_variounits.setText(Utilidades.getUnits(this)[3]);
			}

			if (point_ant != null) {

				double distancia_ant = this.point.distanceTo(point_ant);

				// The glide ratio is horizontal metres over height change, negated so descent
				// gives a positive value. For example, 500 m while losing 50 m gives 10. It has no
				// unit, is rounded to a whole number and clamped to ±100.
				fineza = distancia_ant / (altura - altura_ant);
				fineza = -Utilidades.roundDouble(fineza, 0);

				if (fineza >= MAXFINEZA) {
					fineza = MAXFINEZA;
				}
				if (fineza <= MINFINEZA) {
					fineza = MINFINEZA;
				}
				tv_fineza.setText(String.valueOf(fineza));
				tv_finezaunits.setText(Utilidades.getUnits(this)[1]);

				// Rise over run in percent, so 5 m up over 50 m gives 10. When the two points
				// coincide, a height change casts to Integer.MAX_VALUE and is clamped to 100,
				// while no change gives NaN, which casts to 0.
				pendienteActual = Integer.valueOf((int) ((altura - altura_ant ) * 100 / distancia_ant));

				if (pendienteActual > 100) {
					pendienteActual = 100;
				}
				if (pendienteActual < -100) {
					pendienteActual = -100;
				}

				tv_slope.setText(pendienteActual + "%");

				suma_pendiente += pendienteActual;

				// Integer division truncates toward zero, so a total of -7 over 2 points gives -3.
				pendienteMedia = Integer.valueOf(suma_pendiente / puntos);

				if (pendienteMedia > 100) {
					pendienteMedia = 100;
				}
				if (pendienteMedia < -100) {
					pendienteMedia = -100;
				}

				tv_slopemedia.setText(String.valueOf(pendienteMedia) + "%");

			}

			// The gain is measured from the home altitude set on the first fix or by the replay.
			if (altura - this.altitude_home > altitudeganancia) {
				altitudeganancia = altura - this.altitude_home;
			}

			tv_gananciaaltitude.setText(String.valueOf("" + (int) Utilidades.convertUnits(this, 1, altitudeganancia)));
			tv_gananciaaltitudeunits.setText(Utilidades.getUnits(this)[1]);

			// A climb faster than 3 in display units paints the next segment dark red when
			// prf_showvarioup is set; otherwise the chosen colour is restored.
			if (vario > 3) {
				if (prf_showvarioup) {
					trackcolorNormal = (Color.parseColor("#990000"));
				} else {
					trackcolorNormal = trackcolor;
				}
			} else {
				trackcolorNormal = trackcolor;
			}

		}

		// The previous values are kept for the next step's vario, glide ratio and slope.
		altura_ant = altura;
		totalseconds_ant = totalseconds;

		point_ant = this.point;

		ivgps.setImageResource(R.drawable.gps_ok);

		// Counted after the readouts, so the first fix still sees 0 and gets none of the per-step
		// values.
		puntos = puntos + 1;

		MapController mapController = mapView.getController();

		// Started once. For a continued track the base moves back by durationContinuaTrack
		// seconds, so 600 starts the clock at 10:00.
		if (running && cronoStart == false) {
			if (durationContinuaTrack > 0) {
				Chronometer.setBase(SystemClock.elapsedRealtime() - (1000 * durationContinuaTrack));
				cronoStart = true;
			} else {
				Chronometer.setBase(SystemClock.elapsedRealtime());
				cronoStart = true;
			}
			Chronometer.start();
		}

		// The saving animation is visible only while a recorded track is running.
		if (running && grabartrack != 0) {
			savinggif.setVisibility(View.VISIBLE);
					} else {
			savinggif.setVisibility(View.GONE);

		}

		// The first fix of the session centres and zooms the map on it.
		if (point != null && puntos == 1) {
			Utilidades.zoomToCenter(mapView, point);

		}

		List<GeoPoint> path = new ArrayList<GeoPoint>();
		if (grabartrack == 1) {
			// A gap in point ids, for example 41 followed by 45, or the page sentinel 33, triggers
			// a full redraw so the track is not joined across the gap.
			if ((idpoint_old != (idpoint - 1) && idpoint > 3) || pantalla == 33) { // si
																					// se
																					// pausa
																					// y
																					// se
																					// reanuda
																					// los
																					// puntos
																					// se
																					// juntan,
																					// esto
																					// los
																					// separa

					pantalla = 1;
					
					// reDrawTrack returns the position the next segments continue from.
					point = UtilsWaypoints.reDrawTrack(mapView, this, idtrack_actual, showwaypoint, followtrack, 0,
						competition, point);
												
				repaint = true;
				newpoint_old = point;

			} else {

				// After a redraw, the next segment starts from newpoint_old alone. Otherwise up to
				// three earlier points lead into the current one, so segments overlap.
				if (repaint) {
					path.add(newpoint_old);
				} else {
					if (point_old3 != null) {
						path.add(point_old3);
					}
					if (point_old2 != null) {
						path.add(point_old2);
					}
					if (point_old != null) {
						path.add(point_old);
					}
				}

				// Shifts the tail by one point for the next fix.
				point_old3 = point_old2;
				point_old2 = point_old;
				point_old = point;

				path.add(point);
				repaint = false;
			}

		}

		idpoint_old = idpoint;

		if (grabartrack == 1) {
			// One route overlay is appended per recorded fix, and none is removed here, so the
			// track builds up on the map.
			mapView.getOverlays().add(new RoutePathOverlayOsm(this, path, trackcolorNormal,true,0));
		}

		overlays = mapView.getOverlays();

		MyOverlaysArrow puntero = null;

		Bitmap arrowBitmapOriginal = null;
		Bitmap arrowBitmap = null;
		Bitmap arrowBitmapShadow = null;

		try {

			System.gc();

			// prf_icon 0 is a 45-unit circle, 1 a 45-unit small arrow, 2 a 65-unit arrow, and 3 an
			// image per activity.
			switch (prf_icon) {
			case 0: // arrow_circle

				String ruta_arrow = "drawable/arrow_circle";
				arrowBitmapOriginal = BitmapFactory.decodeResource(this.getResources(), this.getResources()
						.getIdentifier(ruta_arrow, null, this.getPackageName()));

				arrowBitmap = Utilidades.getResizedBitmap(arrowBitmapOriginal, (int) (45 * density),
						(int) (45 * density));

				break;
			case 1: // arrow_little

				ruta_arrow = "drawable/arrow_little";
				arrowBitmapOriginal = BitmapFactory.decodeResource(this.getResources(), this.getResources()
						.getIdentifier(ruta_arrow, null, this.getPackageName()));

				arrowBitmap = Utilidades.getResizedBitmap(arrowBitmapOriginal, (int) (45 * density),
						(int) (45 * density));

				break;

			case 2: // arrow_0

				ruta_arrow = "drawable/arrow_0";
				arrowBitmapOriginal = BitmapFactory.decodeResource(this.getResources(), this.getResources()
						.getIdentifier(ruta_arrow, null, this.getPackageName()));
				arrowBitmap = Utilidades.getResizedBitmap(arrowBitmapOriginal, (int) (65 * density),
						(int) (65 * density));

				break;

			case 3: // arrow por tipo de actividad y Aeronautica

				
				// Activity 0 uses 65. Other activities use the size left by the zoom check at the
				// end of the previous fix.
				if (actividad == 0) {
					resizeWidth = 65;
					resizeHeight = 65;
				}

				// With rotate "2", a bearing from 0 up to 180 picks the _r image and any other
				// bearing picks _l, so 200 gives _l. The bearing then becomes 0 so the image is
				// not turned.
				if (actividad_rotate[actividad].equals("2")) {

					if (bearing >= 0 && bearing < 180) {
						ruta_arrow = "drawable/" + ("arrow_" + String.valueOf(actividad) + "_r");
					} else {
						ruta_arrow = "drawable/" + ("arrow_" + String.valueOf(actividad) + "_l");

					}
					bearing = 0;

				} else {
					ruta_arrow = "drawable/" + ("arrow_" + String.valueOf(actividad));
				}

				arrowBitmapOriginal = BitmapFactory.decodeResource(this.getResources(), this.getResources()
						.getIdentifier(ruta_arrow, null, this.getPackageName()));
					arrowBitmap = Utilidades.getResizedBitmap(arrowBitmapOriginal, (int) (resizeWidth * density),
						(int) (resizeHeight * density));

				break;

			}

			// The original is no longer needed once the resized copy exists.
			if (arrowBitmapOriginal != null) {
				arrowBitmapOriginal.recycle();
			}

			// A transparent copy of the same size serves as the canvas, so the rotated arrow keeps
			// the icon's dimensions.
			Bitmap canvasBitmap = arrowBitmap.copy(Bitmap.Config.ARGB_8888, true);
			canvasBitmap.eraseColor(Color.TRANSPARENT);

			Bitmap canvasBitmapShadow = null;

			if (activityFly == true && prf_icon == 3) {

				String ruta_arrowShadow = "drawable/" + ("arrowshadow_" + String.valueOf(actividad));

				Bitmap arrowBitmapOriginalShadow = BitmapFactory.decodeResource(this.getResources(),
						this.getResources().getIdentifier(ruta_arrowShadow, null, this.getPackageName()));

				arrowBitmapShadow = Utilidades.getResizedBitmap(arrowBitmapOriginalShadow,
						(int) (resizeWidth * density), (int) (resizeHeight * density));

				arrowBitmapOriginalShadow.recycle();

				canvasBitmapShadow = arrowBitmapShadow.copy(Bitmap.Config.ARGB_8888, true);
				canvasBitmapShadow.eraseColor(Color.TRANSPARENT);

			}

			// The circle icon and non-rotating activities are always drawn at 0 degrees.
			if (prf_icon == 0 || (actividad_rotate[actividad].equals("0") && prf_icon == 3)) {
				bearing = 0;
			}

			Canvas canvas = new Canvas(canvasBitmap);

			if (activityFly == true && prf_icon == 3) {

				Canvas canvasShadow = new Canvas(canvasBitmapShadow);

				Matrix rotateMatrixShadow = new Matrix();
				// The shadow gets the same rotation as the arrow, about its own centre.
				rotateMatrixShadow.setRotate(bearing, canvasShadow.getWidth() / 2, canvasShadow.getHeight() / 2);

				canvasShadow.drawBitmap(arrowBitmapShadow, rotateMatrixShadow, null);

				arrowBitmapShadow.recycle();

			}

			Matrix rotateMatrix = new Matrix();
			rotateMatrix.setRotate(bearing, canvas.getWidth() / 2, canvas.getHeight() / 2);

			canvas.drawBitmap(arrowBitmap, rotateMatrix, null);

			// The overlay receives the arrow, the optional shadow, the activity and the altitude.
			puntero = new MyOverlaysArrow(this, point, canvasBitmap, canvasBitmapShadow, actividad, altura);

			// The source bitmap is recycled once it has been drawn onto the canvas copy.
			if (arrowBitmap != null)
				arrowBitmap.recycle();

		} catch (Exception e) {
			// Any failure, such as a missing drawable, leaves puntero null. No arrow is added on
			// this fix, but the removal below still runs.
			Log.e("NavegacionOSM", "" + e);

		}

		// Arrow size for the next fix: 125 below zoom 14, 150 from 14 up.
		if (zoom_level < 14) {
			resizeWidth = 125;
			resizeHeight = 125;
		} else {
			resizeWidth = 150;
			resizeHeight = 150;

		}

		// Pans to the fix only while following is on.
		if (ico_center) {
			if (point != null) {
				mapController.animateTo(point);
			}
		}

		// On the first fix of a new track this point becomes home; continued tracks keep the home
		// found by the replay. Waypoints are then drawn around home.
		if (puntos == 1) {
			if (continuaTrack < 0) {
				point_home = point;
				altitude_home = altura;
			}

			UtilsWaypoints.verWaypoints(mapView, this, point_home, null, competition, point);

		}
		// linea al punto en gotowpt
		if (gotowpt) {
			// A new goto line is inserted at index 0 on every fix. The removal block further down
			// drops the previous one.
			MyOverlaysOsmLine gotowptline = new MyOverlaysOsmLine(this, point, pointgoto,0);
			overlays.add(0, gotowptline);
			lineon = true;

			float distancia_goto = (float) 0.0;

			if (this.point != null && pointgoto != null) {
				// Metres to the edge of the radius, so 1500 m to a 400 m turnpoint gives 1100,
				// which is then converted and divided by 1000.
				distancia_goto = this.point.distanceTo(pointgoto) - radiopointgoto;

				distancia_goto = (float) Utilidades.convertUnits(this, 0, distancia_goto) / 1000;
			}

			parteEntera = (int) distancia_goto;

			parteDecimalfloat = distancia_goto - parteEntera;

			parteDecimalfloat = (float) Utilidades.round(parteDecimalfloat, 3);

			parteDecimal = String.format("%03d", (int) (parteDecimalfloat * 1000));

			tvgoal.setText(String.valueOf("" + parteEntera));
			tvdistancegoalmeters.setText(String.valueOf("." + parteDecimal));

			distancia_goto_public = distancia_goto;
			tv_wptdistancia.setText(String.valueOf("" + parteEntera));
			tvwptdistanciameters3.setText(String.valueOf("." + parteDecimal));

			tv_waypointtransp.setText(String.valueOf("" + parteEntera));
			tv_waypointtranspdecimal.setText(String.valueOf("." + parteDecimal));

			tv_waypointtranspdecimalunits.setText(Utilidades.getUnits(this)[0]);

			tv_gowaypoint.setText("" + gotoname);
			tv_waypointnametransp.setText("" + gotoname);
			tv_wptname.setText("" + gotoname);

			double wpt_rumbo = 0.0;
			// Bearing from the fix to the goto point in degrees.
			wpt_rumbo = this.point.bearingTo(pointgoto);
			wpt_rumbo_public = (int) wpt_rumbo;

			tv_wptrumbo.setText(String.valueOf((int) wpt_rumbo + "o"));

			if (tv_mkrumbodatawpt != null) {
				tv_mkrumbodatawpt.setText(String.valueOf((int) wpt_rumbo + "o"));
			}

			if (tv_mkrumbodatawpt2 != null) {
				tv_mkrumbodatawpt2.setText(String.valueOf((int) wpt_rumbo + "o"));
			}

			if (directionpoint != null) {

				// checkRumbo is heading minus bearing to the target, wrapped into -180..180. A
				// target of 10 with a heading of 350 gives -20. A target of 200 with a heading of
				// 10 gives 170.
				int checkRumbo = 0;

				if (wpt_rumbo_public <= 180) {

					if (bearingPublic > (wpt_rumbo_public + 180)) {
						checkRumbo = -(int) ((360 - bearingPublic) + wpt_rumbo_public);
					} else {
						if (bearingPublic < wpt_rumbo_public) { // rumbo volando
																// hacia la izda
																// del punto
																// respecto a
																// rumbo al punto
							checkRumbo = -(int) (wpt_rumbo_public - bearingPublic);
						} else { // rumbo volando hacia la dcha del punto
									// respecto a rumbo al punto
							checkRumbo = (int) (bearingPublic - wpt_rumbo_public);
						}
					}

				} else {
					if (bearingPublic < (wpt_rumbo_public - 180)) {
						checkRumbo = (int) (bearingPublic + (360 - wpt_rumbo_public));
					} else {

						if (bearingPublic > wpt_rumbo_public) { // rumbo volando
																// hacia la dcha
																// del punto
																// respecto a
																// rumbo al
																// punto
							checkRumbo = (int) (bearingPublic - wpt_rumbo_public);
						} else { // rumbo volando hacia la izda del punto
									// respecto a rumbo al punto
							checkRumbo = -(int) (wpt_rumbo_public - bearingPublic);
						}
					}

				}

				Log.e("NavegacionOSM", "" + checkRumbo);
				
				// Beyond the threshold the symbol turns red and, if the alarm is on, the tone
				// plays once. It re-arms when the heading comes back inside.
				if (Math.abs(checkRumbo) > prf_degreesalert) {

					if (alarmDirection && !alertToneOff) {
						alertTone.start();
						alertToneOff = true;
					}
					directionpoint.setTextColor(getResources().getColor(R.color.red));

				} else {
					alertToneOff = false;

					directionpoint.setTextColor(getResources().getColor(R.color.green));

				}

				// The left margin moves the symbol by checkRumbo pixels, so -20 shifts it 20
				// pixels left.
				lldirectionpoint = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lldirectionpoint.gravity = Gravity.CENTER_HORIZONTAL;
				lldirectionpoint.setMargins(checkRumbo, 0, 0, 0); // left,
																		// top,
																		// right,bottom
				directionpoint.setLayoutParams(lldirectionpoint);

			}

			// Time to the target at 45 distance units per hour: 9 km gives 720 s, shown as
			// "0:12:0" without zero padding.
			double metros = distancia_goto * 1000;

			double tiempo = 3600 * metros / (45 * 1000);

			int horas = (int) tiempo / 3600;
			int minutos = (int) (tiempo % 3600) / 60;
			int segundos = ((int) tiempo % 60);

			String timeString = horas + ":" + minutos + ":" + segundos;

			tv_wpttime.setText(String.valueOf("" + timeString));

			// Height needed to reach the target at the current glide ratio: 2 km at 10 adds 200 m
			// to the current altitude. It is shown only when strictly between 0 and 5000.
			if (fineza != 0) {
				int altura_req = (int) (1000 * distancia_goto / fineza) + altura;

				if (altura_req < 5000 && altura_req > 0) {
					tv_wptalturareq.setText(String.valueOf("" + Utilidades.convertUnits(this, 1, altura_req)));
				}
			}

		} else {
			// When goto ends, the line left at index 0 is removed once.
			if (lineon == true) {
				mapView.getOverlays().remove(0);
				lineon = false;
			}
		}

		// Following works only when there is no goto line and the threshold is positive. Every
		// point of the followed track is scanned on each fix.
		if (followtrack >= 0) {
			if (!lineon) {
				if (prf_distancefollow > 0) {

					TracksSQLite admin = new TracksSQLite(this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
				    SQLiteDatabase db = admin.getReadableDatabase();
					Cursor c = db.rawQuery(" SELECT * FROM Points WHERE id_track = " + followtrack, null);
					int positionOverlayFollow = 0;

					if (c.moveToFirst()) {
						min_followDistance = 10000000000f;
						do {
							// Passing values
							double latitudec = c.getDouble(2);
							double longitudec = c.getDouble(3);
							double altitudec = c.getInt(4);

							GeoPoint followPoint = new GeoPoint(latitudec, longitudec);

							float followDistance = point.distanceTo(followPoint);

							// Columns 2 to 4 hold latitude, longitude and altitude. With <=, the
							// last of several equally near points wins.
							if (followDistance <= min_followDistance) {
								min_followDistance = followDistance;
								min_followPoint = followPoint;
							}

						} while (c.moveToNext());
					}
					c.close();
					db.close();

					Log.e("NavegacionOSM", "distancia follow " + min_followDistance);
					// Beyond the threshold a line joins the fix to the nearest point and the
					// distance in kilometres is shown. Within it the note is cleared.
					if (min_followDistance > prf_distancefollow) {
						// Drops the follow line of the previous fix, if it is still on the map,
						// before adding the new one at index 0.
						mapView.getOverlays().remove(followline);
						tvnotifications.setText(
								getResources().getString(R.string.trackto) + " "
										+ Utilidades.convertUnits(this, 0, min_followDistance) / 1000.0 + " "
										+ Utilidades.getUnits(this)[0]);
						followline = new MyOverlaysOsmLine(this, point, min_followPoint,
								positionOverlayFollow);
						overlays.add(positionOverlayFollow, followline);
					} else {
						tvnotifications.setText("");
					}
				} else {
					tvnotifications.setText("");
				}
			} else {
				tvnotifications.setText("");
			}
		} else {
			tvnotifications.setText("");
		}

		// Removes the previous arrow. With a goto line, the inserted line has shifted that arrow
		// up by one, and index 1 holds the previous line. When recording, segments are appended
		// after the arrow, so its index still holds. Otherwise the arrow is the last overlay.
		if (!mapView.getOverlays().isEmpty() && overlays.size() >= positionPuntero) { // borro
																							// los
																							// dos
																							// ultimos
																							// puntos
																							// del
																							// array
																							// si
																							// se
																							// dibuja
																							// track
			if (gotowpt) {
				try {
					mapView.getOverlays().remove(positionPuntero + 1); // borro
																		// overlay
																		// de
																		// flecha
					mapView.getOverlays().remove(1); // borro overlay de linea

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (grabartrack == 1) { // borro overlay de punto en esa
										// posicion(last)
					try {
						if (positionPuntero > 0) {
							mapView.getOverlays().remove(positionPuntero);
						}

					} catch (Exception e) {
						Log.e("NavegacionOSM", String.valueOf(e));
					}
				} else { // si no se graba el track y tiene alguno cargado

					try {
						if (overlays.size() > 0) {
							mapView.getOverlays().remove(overlays.size() - 1);
						}

					} catch (Exception e) {
						Log.e("NavegacionOSM", String.valueOf(e));
					}

				}
			}
		}

		// The new arrow is appended last, and its index is saved for removal on the next fix.
		int num_overlays = overlays.size();

		if (puntero != null) {
			overlays.add(num_overlays, puntero); // flecha direccion
		}
		
		positionPuntero = num_overlays;
		
		GeoPoint currentCenter = (GeoPoint) mapView.getMapCenter();

		int radio_control = 50;
		// A fix drawn within 50 pixels of the map centre on both axes counts as centred. This
		// hides the recenter icon and resumes following; outside that box the icon shows and
		// following stops.
		MapView.Projection projection = mapView.getProjection();
		try {

			Point centro = null;
			centro = new Point();
			if (currentCenter != null && centro != null) {
				projection.toPixels(currentCenter, centro);
			}

			Point position_actual = null;
			position_actual = new Point();
			if (point != null && position_actual != null) {
				projection.toPixels(point, position_actual);
			}

			if (position_actual.y < (centro.y + radio_control) && position_actual.y > (centro.y - radio_control)
					&& position_actual.x < (centro.x + radio_control)
					&& position_actual.x > (centro.x - radio_control)) {

				ivpositionwpt.setAlpha(0);
				ico_center = true;
				delayoff_b = false;

				Log.d("NavegacionOSM",  "centrado" + String.valueOf(position_actual.y) + " : "
						+ String.valueOf(centro.y) + "        " + String.valueOf(position_actual.x) + " : "
						+ String.valueOf(centro.x));

			} else {
				ivpositionwpt.setAlpha(255);
				ico_center = false;

				Log.d("NavegacionOSM",  "moviendo centro " + String.valueOf(position_actual.y) + " : "
						+ String.valueOf(centro.y) + "        " + String.valueOf(position_actual.x) + " : "
						+ String.valueOf(centro.x));

			}
		} catch (Exception e) {
			Log.e("NavegacionOSM",  ""+e);
		}

		// Turnpoints are scored from the third fix on, comparing the previous position with this
		// one. With no turnpoints, task type 3 only starts the clock.
		if (competition >= 0) {

			if (puntos > 2) {

				if (point_anterior != null) {

					if (numBalizas != 0) {

					// The scan starts at the first uncounted entry. It stops when exit is set or
					// while the task clock is hidden, which is the case during the start
					// countdown.
					for (int i = numBalizasConseguidas + 0; i < numBalizas	&& !exit && ChronometerTask.getVisibility() == View.VISIBLE; i++) {

						// Entries with empty names and entries already captured are skipped.
						if (!array_nameturnpoint.get(i).equals("")
								&& array_balizaConseguida.get(i) != 1) {
							int latTurnpoint = (int) (array_latitudeturnpoint.get(i) * 1E6);
							int lngTurnpoint = (int) (array_longitudeturnpoint.get(i) * 1E6);

							int distanciaBaliza_ant = point_anterior.distanceTo(
									new GeoPoint(
											latTurnpoint,
											lngTurnpoint));
							float distanciaBaliza = this.point.distanceTo(new GeoPoint(
																										latTurnpoint, lngTurnpoint));

							// inOut 0 needs the previous fix outside the radius, so only a
							// crossing into it counts. inOut 1 accepts any fix inside.
							if ((array_inOutturnpoint.get(i) == 0
							&& distanciaBaliza_ant > array_radioturnpoint.get(i))
									||
									(array_inOutturnpoint.get(i) == 1 ))
							{
								
								if (distanciaBaliza <= array_radioturnpoint.get(i)) {
									
									// Task type 4 scores turnpoints in any order. Capturing index
									// 0 starts the task clock if it is not yet running.
									if (task_type == 4) {
										if (array_balizaConseguida.get(i) != 1) {

											if (i == 0 && !cronoStartTask) {

												if (durationContinuaTrack > 0) {
													ChronometerTask
															.setBase(SystemClock.elapsedRealtime() - (1000 * durationContinuaTrack));
													cronoStartTask = true;
												} else {
													ChronometerTask
															.setBase(SystemClock.elapsedRealtime());
													cronoStartTask = true;
												}
												ChronometerTask.start();
											}
											array_balizaConseguida.set(i, 1);
											turnpointPuntuation = turnpointPuntuation
													+ array_puntuationturnpoint.get(i);
											// The score text is the running sum of the captured
											// scores.
											scoring = String.valueOf(turnpointPuntuation);
											array_balizaConseguidaTiempo.set(i,
													SystemClock.elapsedRealtime() - ChronometerTask.getBase());
											numBalizasConseguidasIndependientes++;

											String time = Utilidades.getElapsedTimetohhmmss(SystemClock
													.elapsedRealtime() - ChronometerTask.getBase());

											if (listTurnpoints == null) {
												listTurnpoints = "";
											}

											listTurnpoints = listTurnpoints + time + ": " + array_nameturnpoint.get(i)
													+ " (" + String.valueOf(array_puntuationturnpoint.get(i))
													+ ")\n";

											Utilidades.notifications(tvnotifications,
													this,
													array_nameturnpoint.get(i) + " ("
															+ String.valueOf(array_puntuationturnpoint.get(i))
															+ ")");

											Log.e("NavegacionOSM",  "baliza " + i + " conseguida en "
													+ time);

											if (prf_sound == true) {
												soundTurnpoint.start();
											}
										}

									} else {

										// Ordered tasks accept index 0 at any time. A later index
										// is accepted only after the one before it was captured.
										if (i == 0) {
											balizaOk = true;
											Log.e("NavegacionOSM",  "baliza " + i + " conseguida en "
													+ ChronometerTask.getBase());

											if (task_type == 5) {
												Utilidades.notifications(tvnotifications, this,
														array_nameturnpoint.get(i)
														+ " ("
														+ String.valueOf(array_puntuationturnpoint.get(i))
														+ ")");

											} else {
												Utilidades.notifications(tvnotifications, this,
														array_nameturnpoint.get(i));
											}

											array_balizaConseguida.set(i, 1);
											array_balizaConseguidaTiempo.set(i,
													(SystemClock.elapsedRealtime() - ChronometerTask.getBase()));

											// Type 1 adds neither score nor count, so the scan
											// does not advance past it.
											if (array_typeturnpoint.get(i) != 1) {
												turnpointPuntuation = turnpointPuntuation
														+ array_puntuationturnpoint.get(i);
												numBalizasConseguidas++;
											}

											// A start turnpoint (type 2) starts the task clock
											// once, backdated for a continued track.
											if (array_typeturnpoint.get(i) == 2) {

												if (!cronoStartTask) {
													if (prf_sound == true) {
														soundBell.start();
													}
													if (durationContinuaTrack > 0) {
														ChronometerTask
																.setBase(SystemClock.elapsedRealtime() - (1000 * durationContinuaTrack));
														cronoStartTask = true;
													} else {
														ChronometerTask
																.setBase(SystemClock.elapsedRealtime());
														cronoStartTask = true;
													}
													ChronometerTask.start(); // inicia
																				// crono
																				// cronp
																				// si
																				// es
																				// antes
																				// saltara
																				// campana
												}

												String time = Utilidades.getElapsedTimetohhmmss(SystemClock
														.elapsedRealtime() - ChronometerTask.getBase());

												if (listTurnpoints == null) {
													listTurnpoints = "";
												}

												listTurnpoints = listTurnpoints + time + ": "
														+ array_nameturnpoint.get(i) + " ("
														+ String.valueOf(array_puntuationturnpoint.get(i))
														+ ")\n";

											} else {
												if (prf_sound == true) {
													soundTurnpoint.start();
												}
											}

											// With goto-next on, the goto line moves to the
											// following entry and takes its radius.
											if (task_gotonext == 1 && (i < (numBalizas - 1))) {
												gotowpt = true;
												gotoname = array_nameturnpoint.get(i + 1); // the goto readouts of each fix show gotoname

												tv_gowaypoint.setText("" + array_nameturnpoint.get(i + 1));
												tv_waypointnametransp.setText("" + array_nameturnpoint.get(i + 1));
												tv_wptname.setText("" + array_nameturnpoint.get(i + 1));

												int latTurnpointGoto = (int) (array_latitudeturnpoint.get(i + 1) * 1E6);
												int lngTurnpointGoto = (int) (array_longitudeturnpoint.get(i + 1) * 1E6);

												pointgoto = new GeoPoint(latTurnpointGoto, lngTurnpointGoto);
												radiopointgoto = array_radioturnpoint.get(i + 1);

											}

										} else {

											// In order only: the entry before must already be
											// captured.
											if (array_balizaConseguida.get(i - 1) == 1
													&& i > 0) {
												balizaOk = true;

												if (task_type == 5) {
													Utilidades.notifications(tvnotifications, this,
															array_nameturnpoint.get(i)
																	+ " ("
																	+ String.valueOf(array_puntuationturnpoint.get(i))
																	+ ")");

												} else {
													Utilidades.notifications(tvnotifications, this,
															array_nameturnpoint.get(i));
												}

												Log.e("NavegacionOSM",  "baliza " + i + " conseguida en "
														+ ChronometerTask.getBase());
												array_balizaConseguidaTiempo.set(i,
														(SystemClock.elapsedRealtime() - ChronometerTask.getBase()));
												array_balizaConseguida.set(i, 1);

												
												if (array_typeturnpoint.get(i) != 1) {
													turnpointPuntuation = turnpointPuntuation
															+ array_puntuationturnpoint.get(i);
													numBalizasConseguidas++;
												}

												if (array_typeturnpoint.get(i)==2) {
													if (prf_sound == true) {
														soundBell.start();
													}
													if (!cronoStartTask) {
														if (durationContinuaTrack > 0) {
															ChronometerTask
																	.setBase(SystemClock.elapsedRealtime() - (1000 * durationContinuaTrack));
															cronoStartTask = true;
														} else {
															ChronometerTask
																	.setBase(SystemClock.elapsedRealtime());
															cronoStartTask = true;
														}
														ChronometerTask.start(); // inicia
																					// crono
														// cronp si es antes
														// saltara campana
													}

												} else { // si es meta o
															// punto
													if (array_typeturnpoint.get(i) == 3) {
														if (cronoStartTask) {
															if (prf_sound == true) {
																soundGoal.start();
															}
															ChronometerTask.stop();
														}
													} else {

														if (prf_sound == true) {
															soundTurnpoint.start();
														}
													}

												}

												String time = Utilidades.getElapsedTimetohhmmss(SystemClock
														.elapsedRealtime() - ChronometerTask.getBase());

												if (listTurnpoints == null) {
													listTurnpoints = "";
												}

												listTurnpoints = listTurnpoints + time + ": "
														+ array_nameturnpoint.get(i) + " ("
														+ String.valueOf(array_puntuationturnpoint.get(i))
														+ ")\n";

												if (task_gotonext == 1 && (i < (numBalizas - 1))) {
													gotowpt = true;
													gotoname = array_nameturnpoint.get(i + 1); // the goto readouts of each fix show gotoname
													tv_gowaypoint.setText("" + array_nameturnpoint.get(i + 1));
													tv_waypointnametransp.setText("" + array_nameturnpoint.get(i + 1));
													tv_wptname.setText("" + array_nameturnpoint.get(i + 1));

													int latTurnpointGoto = (int) (array_latitudeturnpoint.get(i + 1) * 1E6);
													int lngTurnpointGoto = (int) (array_longitudeturnpoint.get(i + 1) * 1E6);

													pointgoto = new GeoPoint(latTurnpointGoto, lngTurnpointGoto);
													radiopointgoto = array_radioturnpoint.get(i + 1);
												}

											} else {

												balizaOk = false; // para que
																	// siga
																	// poniendo
																	// en false
																	// si no he
																	// conseguido
																	// la
																	// siguiente
																	// baliza

											}

										}

										// Task type 1 scores turnpoints in the elapsed task time.
										if (task_type == 1 && balizaOk == true) {

											scoring = numBalizasConseguidas
													+ " "
													+ getResources().getString(R.string.turnpointsin) + " "
													+ Utilidades.getElapsedTimetohhmmss(SystemClock
															.elapsedRealtime() - ChronometerTask.getBase());
										}

										// Task type 2 counts laps; capturing index 0 starts the
										// clock if it is not yet running.
										if (task_type == 2 && balizaOk == true) {

											if (!cronoStartTask && i == 0) {

												if (prf_sound == true) {
													soundBell.start();
												}
												if (durationContinuaTrack > 0) {
													ChronometerTask
															.setBase(SystemClock.elapsedRealtime() - (1000 * durationContinuaTrack));
													cronoStartTask = true;
												} else {
													ChronometerTask
															.setBase(SystemClock.elapsedRealtime());
													cronoStartTask = true;
												}
												ChronometerTask.start(); // inicia
																			// crono
																			// cronp
																			// si
																			// es
																			// antes
																			// saltara
																			// campana
											}

											int numBalizasInicialTotal = numBalizasInicial;

											if (vueltasCompletas == 0) {
												numBalizasInicialTotal = numBalizasInicial;
											} else {
												numBalizasInicialTotal = numBalizasInicial;
											}

											// Whole laps by integer division, so 9 captures of a
											// 4-turnpoint lap give 2.
											vueltasCompletas = (numBalizasConseguidas / numBalizasInicialTotal);

											// At the end of each lap the lap text is refreshed
											// with the elapsed time. It shows 0 time before the
											// first full lap.
											if (contadorVueltas == numBalizasInicial) {
												contadorVueltas = 0;

												if (vueltasCompletas > 0) {
													vueltasCompletasTime = SystemClock.elapsedRealtime()
															- ChronometerTask.getBase();
												} else {
													vueltasCompletasTime = 0;
												}
												scoring = vueltasCompletas
														+ " "
														+ getResources().getString(R.string.lapsin) + " "
														+ Utilidades.getElapsedTimetohhmmss(vueltasCompletasTime);

											}

											contadorVueltas = contadorVueltas + 1; // siempre
																					// se
																					// suma
																					// uno

										}

										// Task type 5 scores points in the elapsed task time.
										if (task_type == 5 && balizaOk == true) {

											scoring = turnpointPuntuation
													+ " "
													+ getResources().getString(R.string.pointsin) + " "
													+ Utilidades.getElapsedTimetohhmmss(SystemClock.elapsedRealtime()
															- ChronometerTask.getBase());
										}

									}
								}
							}
						}

					} // fin for

					} else {
						// With no turnpoints, task type 3 starts the clock on the third fix and
						// scores distance only.
						if (task_type == 3) {
							if (!cronoStartTask) {
							if (durationContinuaTrack > 0) {
								ChronometerTask
										.setBase(SystemClock.elapsedRealtime() - (1000 * durationContinuaTrack));
								cronoStartTask = true;
							} else {
								ChronometerTask.setBase(SystemClock.elapsedRealtime());
								cronoStartTask = true;
							}
							ChronometerTask.start(); // inicia crono
							}
						}

					}
				}
				// The previous position for the next crossing test.
				point_anterior = this.point;
				tvscoringNavegation.setText(scoring);

				// The score text is stored in Tracks.scoringtext for this track on every fix once
				// it exists.
				if (scoring != null) {

					TracksSQLite admin = new TracksSQLite(getBaseContext(), "DBTracks", null, TracksSQLite.DATABASE_VERSION);
					SQLiteDatabase db = admin.getWritableDatabase();

					ContentValues valores = new ContentValues();
					valores.put("scoringtext", scoring);

					db.update("Tracks", valores, "_id =" + idtrack_actual, null);

					db.close();

				}
			}

		}
	}

	


	@Override
	public boolean onKeyDown (int keyCode, android.view.KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			String advertencia=getResources().getString(R.string.advertencia);
			String stoptrack=getResources().getString(R.string.stoptrack);
			String no=getResources().getString(R.string.no);
			String si=getResources().getString(R.string.yes);

			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// Checked now so the upload checkbox reflects the network state at this moment.
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				internetOk=1;
			}
			else {
				internetOk=0;
			}
			View view = View.inflate(NewTrackNavegacionOsm.this, R.layout.checkboxupload_trackalia, null);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbuploadtrackalia);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				}
			});
			// Upload is offered only for real tracks with a network and at least 10 points.
			if (simulator==1 || internetOk==0 || puntos<10 ) {
				checkBox.setEnabled(false);
			}


			String nointernet="";
			if (internetOk==0) nointernet="(" + getResources().getString(R.string.internetnook) + ")";
			checkBox.setText(getResources().getString(R.string.sendtotrackalia) + " " + nointernet);
			checkBox.setText(getResources().getString(R.string.sendtotrackalia));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(stoptrack)
			.setTitle(advertencia)
			.setView(view)
			.setCancelable(false)
			.setNegativeButton(no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.setPositiveButton(si, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Stops the service that matches the run type before anything else, so no more
					// fixes arrive.
					Intent intent;
					if (simulator==1) intent=new Intent(NewTrackNavegacionOsm.this, ServiceLocationSim.class);
					else intent=new Intent(NewTrackNavegacionOsm.this, ServiceLocation.class);
					stopService(intent);
					if (activarlive==1) {
						final String user=String.valueOf(configuracion.getString("prf_user_trackalia", ""));
						final String pass=String.valueOf(configuracion.getString("prf_pw_trackalia", ""));
						final String llamada="http://live.routelog.example/utils/livetrack.php?" +
								"username="+user+"&" +
								"password="+pass+"&" +
								"id_track="+String.valueOf(idtrack_actual)+"&" +
								"points="+"-1"+"&" +
								"actividad="+String.valueOf(actividad);
						// The end message runs on its own thread, since Android does not allow
						// network calls on the UI thread.
						try{
							Thread thread = new Thread(new Runnable(){
								@Override
								public void run() {
									String response="";
									try {
										final HttpClient httpclient = new DefaultHttpClient();
										final HttpPost httppost = new HttpPost("https://live.routelog.example/utils/livetrack.php");

										// Añadimos nuestros parametros
										final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
										// Form fields for the live end message, sending -1 as the
										// points value.
										nameValuePairs.add(new BasicNameValuePair("username", user));
										nameValuePairs.add(new BasicNameValuePair("password", pass));
										nameValuePairs.add(new BasicNameValuePair("id_track",String.valueOf(idtrack_actual)));
										nameValuePairs.add(new BasicNameValuePair("points","-1"));
										nameValuePairs.add(new BasicNameValuePair("actividad",String.valueOf(actividad)));
										httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
										final ResponseHandler<String> responseHandler = new BasicResponseHandler();
										response = httpclient.execute(httppost, responseHandler);
										Log.e("NavegacionOSM", "Response:" + response);
										TextUtils.split(response, "\\|");

									}catch(Exception e){
										e.printStackTrace();
									}
								}
							});
							if(thread.isAlive()){thread.stop();}
							thread.start();

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Both clocks stop showing progress and the saving animation is hidden.
					Chronometer.stop();
					savinggif.setVisibility(View.GONE);
					// A ticked checkbox hands the track to TrackList's upload method. Otherwise
					// the app returns to the activity named below, with CLEAR_TOP.
					if (checkBox.isChecked()) {
						dialog.dismiss();
						TrackList.sendTrackalia(NewTrackNavegacionOsm.this,idtrack_actual,"NewTrackNavegacionOsm");
					}
					else {
						final Intent i = new Intent(NewTrackNavegacionOsm.this, BraronixActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}
				}
			});
			final AlertDialog alert = builder.create();
			alert.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera wrote the full-size image to the capture path. It is resized and rewritten in
		// place, and any failure is ignored.
		if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {

			try{
				String photoPath=appDirectory+"images/"+"photo"+captureTime+".jpg";
				int maxSize;
				// Same size mapping as the settings: 0 gives 480, 1 gives 640, 2 gives 1200 and
				// others 640.
				switch (photosize) {
				case 0:
					maxSize=480;
					break;
				case 1:
					maxSize=640;
					break;
				case 2:
					maxSize=1200;
					break;
				default:
					maxSize=640;
				}
				Bitmap bitmap_res=UtilsWaypoints.ResizeBitmap(photoPath, maxSize, maxSize);
				FileOutputStream out = new FileOutputStream(photoPath);
				bitmap_res.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();
			}catch (Exception e){ 
			}


		} 
		// A gallery pick takes its capture time from preferences and resets it to 0 so a later
		// pick does not reuse it.
		if (requestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK) { 

			SharedPreferences configuracion=PreferenceManager.getDefaultSharedPreferences(this);
			long captureTime = configuracion.getLong("prf_captureTime",0);
			SharedPreferences.Editor editor = configuracion.edit();
			editor.putLong("prf_captureTime", 0);
			editor.commit();	
			final String photoPath=appDirectory+"images/"+"photo"+captureTime+".jpg";

			Uri selectedImageUri = data.getData();
			// Resolves the content URI to a file path, then decodes the image from that path.
			String selectedImagePath = getPath(selectedImageUri);

			final Bitmap yourSelectedImage = BitmapFactory.decodeFile(selectedImagePath);

			final File file = new File(photoPath);
			// Any earlier file at the photo path is replaced.
			if(file.exists()){
				file.delete();
			}

			try{
				final FileOutputStream out = new FileOutputStream(file);
				yourSelectedImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();
			}catch (Exception e) {
				e.printStackTrace();
			}			

			int maxSize;
			switch (photosize) {
			case 0:
				maxSize=480;
				break;
			case 1:
				maxSize=640;
				break;
			case 2:
				maxSize=1200;
				break;
			default:
				maxSize=640;
			}
			// The copied image is then resized in place to the chosen longest side.
			Bitmap bitmap_res=UtilsWaypoints.ResizeBitmap(photoPath, maxSize, maxSize);

			try {
				final FileOutputStream out = new FileOutputStream(photoPath);
				bitmap_res.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads the MediaStore DATA column of the first row, a file path for the image URI.
	 * managedQuery ties the cursor to this activity's lifecycle.
	 */
	public String getPath(Uri uri) {
		final String[] projection = {MediaStore.Images.Media.DATA};
		final Cursor cursor = managedQuery(uri, projection, null, null, null);     
		final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);    
	} 

	/**
	 * Builds each of the four pages when the pager asks for it and binds the activity's view
	 * fields, listeners and timers. Page 0 also creates the battery thread and the map menu.
	 */
	private class vpAdapter extends PagerAdapter {
		private LinearLayout ly_boton_altura;
		private LinearLayout ly_boton_speed;
		private LinearLayout ly_boton_distance;
		private LinearLayout ly_boton_waypoint;
		private MapController mapController;
		
		private TextView tv_titleslope;
		private TextView tv_titlegananciaaltitude;
		private TextView tv_titlegananciaaltitude2;
		private TextView tv_titleslopemedia;
		private TextView tv_titleslopemedia2;
		private TextView tvcountdown;
		private int flagForButton=0;
		private int z,i;
		private double longitude,latitude;
		private int points;
		private int idtrack=0;
		private int id_track;

		@Override
		public int getCount() {
			return NUM_PANTALLAS;
		}
    	
		@Override
		public int getItemPosition(Object object) {
		    // POSITION_NONE makes the pager rebuild every page whenever the data set changes.
		    return POSITION_NONE;
		}
		
		@Override
		public Object instantiateItem(View collection, int position) {
			LayoutInflater inflater = (LayoutInflater) collection.getContext()
		            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View v = null;
	        switch (position) {
	        case 0:
	        {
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
	        	 // The start button shows only when prf_starTrack is set, nothing is running yet
	        	 // and this is not a simulator run.
	        	 boolean prf_starTrack = configuracion.getBoolean("prf_starTrack", false);
	        	 if (prf_starTrack && running == false && simulator == 0){ 
	        	     rlbuttonstart.setVisibility(View.VISIBLE);
	        	     tvnotifications.setText(getResources().getString(R.string.waitingmoving));
	        	 } else {
	        		if (running) {
	        			rlbuttonstart.setVisibility(View.GONE);
	        		}
	        	 	tvnotifications.setText("");
	        	 }
	        	 UtilsAdvertising.setAdmodView(NewTrackNavegacionOsm.this, v, "");
	        	 
	        	 // The button stores prf_buttonstartrunning true for the service, then hides
	        	 // itself.
	        	 ivbuttonstart.setOnClickListener(new View.OnClickListener() {
	        		 public void onClick(View v) {
	        			editor = configuracion.edit();					
	        			editor.putBoolean("prf_buttonstartrunning", true);
	        			editor.commit();
	        			if (prf_sound){
	        			    soundStart.start(); 
	        			}
	        			ivbuttonstart.setVisibility(View.GONE);
	        			tvnotifications.setText("");
	        		 }
	        	 });
	        	 
	        	 boolean prf_hidehelpsim = configuracion.getBoolean("prf_hidehelpsim", false);
	        	 // The simulator help shows on the first build unless prf_hidehelpsim is set.
	        	 if (firtstime && simulator == 1 && prf_hidehelpsim == false){
	        	     Utilidades.helpSimDialog(NewTrackNavegacionOsm.this);
	             }
	        	 
	        	 ImageView iv_activivty = (ImageView) v.findViewById(R.id.iv_activivty);
	        	 ImageView iv_activitytransp = (ImageView) v.findViewById(R.id.iv_activitytransp);
	        	 String ruta_ico_activity = "ico_"+actividad;
	        	 // The activity icon is looked up by name, ico_<actividad>, in the drawable
	        	 // resources.
	        	 int ruta_ico_act = getResources().getIdentifier(ruta_ico_activity, "drawable", getPackageName());
	        	 Drawable drawable = getResources().getDrawable(ruta_ico_act);
	        	 iv_activivty.setImageDrawable(drawable);
	        	 iv_activitytransp.setImageDrawable(drawable);
	        	
	        	 LinearLayout lllateralbuttons = (LinearLayout) v.findViewById(R.id.lllateralbuttons);
	        	 // With the setting off, the four scroll buttons are hidden and the strip is
	        	 // shown; with it on, the whole strip is hidden.
	        	 if (!prf_lateralbuttons){
		        	 	 Button btscrollup = (Button) v.findViewById(R.id.btscrollup);
			        	 btscrollup.setVisibility(View.GONE);
			        	 Button btscrolldown = (Button) v.findViewById(R.id.btscrolldown);
			        	 btscrolldown.setVisibility(View.GONE);
			        	 Button btscrollleft = (Button) v.findViewById(R.id.btscrollleft);
			        	 btscrollleft.setVisibility(View.GONE);
			        	 Button btscrollright = (Button) v.findViewById(R.id.btscrollright);
			        	 btscrollright.setVisibility(View.GONE);
			        	 lllateralbuttons.setVisibility(View.VISIBLE);
	        	 } else {
		        	 lllateralbuttons.setVisibility(View.GONE);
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
	        	
	        	 // In the transparent layout, the large readouts are refilled from the last stored
	        	 // values, since the view was just inflated.
	        	 if (iv_deco.getVisibility() != View.VISIBLE){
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
	        	 
	        	 // Each row shows either its normal or its alternate layout, as saved in
	        	 // preferences.
	        	 int prf_showRowScreen1 = configuracion.getInt("prf_showRowScreen1", 0);
	        	 if (prf_showRowScreen1 == 1){
	                 llrow1b.setVisibility(View.VISIBLE);
	                 llrow1.setVisibility(View.GONE);
	        	 }
	        	 
	        	 int prf_showRow2Screen1 = configuracion.getInt("prf_showRow2Screen1", 0);
	        	 if (prf_showRow2Screen1 == 1){
	                 llrow2b.setVisibility(View.VISIBLE);
	                 llrow2.setVisibility(View.GONE);
	        	 }
	        	 
	        	 int prf_showRow3Screen1 = configuracion.getInt("prf_showRow3Screen1", 0);
	        	 if (prf_showRow3Screen1 == 1){
	                 llrow3b.setVisibility(View.VISIBLE);
	                 llrow3.setVisibility(View.GONE);
	        	 }
	        	 
	        	 
	        	 // Tapping a row swaps it with its alternate and saves the choice for later
	        	 // sessions.
	        	 llrow1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						llrow1b.setVisibility(View.VISIBLE);
						llrow1.setVisibility(View.GONE);
						editor = configuracion.edit();	
						editor.putInt("prf_showRowScreen1", 1);
						editor.commit();
					}
				});
	        	 
	        	 llrow1b.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						llrow1.setVisibility(View.VISIBLE);
						llrow1b.setVisibility(View.GONE);
						editor = configuracion.edit();	
						editor.putInt("prf_showRowScreen1", 0);
						editor.commit();
					}
				});
	        	 
	        	 llrow2.setOnClickListener(new View.OnClickListener() {
						
 					@Override
 					public void onClick(View v) {
 						llrow2b.setVisibility(View.VISIBLE);
 		        		llrow2.setVisibility(View.GONE);
 		        		editor = configuracion.edit();	
						editor.putInt("prf_showRow2Screen1", 1);
						editor.commit();
 					}
 				});
	        	 
	             llrow2b.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						llrow2.setVisibility(View.VISIBLE);
		        		llrow2b.setVisibility(View.GONE);
		        		editor = configuracion.edit();	
						editor.putInt("prf_showRow2Screen1", 0);
						editor.commit();
					}
				});
	             
	             llrow3.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						llrow3b.setVisibility(View.VISIBLE);
		        		llrow3.setVisibility(View.GONE);
		        		editor = configuracion.edit();	
						editor.putInt("prf_showRow3Screen1", 1);
						editor.commit();
					}
				});
	             
	             llrow3b.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						llrow3.setVisibility(View.VISIBLE);
		        		llrow3b.setVisibility(View.GONE);
		        		editor = configuracion.edit();	
						editor.putInt("prf_showRow3Screen1", 0);
						editor.commit();
					}
				});
	             
	        	 // In a competition, the waypoint titles read turnpoint and the task clock panel
	        	 // is shown.
	        	 if (competition >= 0){
	        		 tv_title_waypoint.setText(String.valueOf(getString(R.string.turnpoint)));
	        		 tv_title_waypointtransp.setText(String.valueOf(getString(R.string.turnpoint)));
	        		 LinearLayout llchronotask = (LinearLayout) v.findViewById(R.id.llchronotask);
	        		 llchronotask.setVisibility(View.VISIBLE);
	        		 View backgroundimage = v.findViewById(R.id.llchronotask);
	        		 backgroundimage.getBackground().setAlpha(200);
	        		 ChronometerTask = (Chronometer) v.findViewById(R.id.chronotask);
	        		 ChronometerTask.setTypeface(font_title);
	        		 tvcountdown = (TextView) v.findViewById(R.id.tvcountdown);
	        		 tvcountdown.setTypeface(font_title);
	        		 // A start time hides the task clock and shows a countdown to that time today.
	        		 if (task_startime != null && !task_startime.equals("")){
	        			 ChronometerTask.setVisibility(View.GONE);
	        			 tvcountdown.setVisibility(View.VISIBLE);
	        			 final long starTimeMills, curMillis;
	        			 Date curDate = new Date();
	        			 curMillis = curDate.getTime();
	        			 String hoy = new SimpleDateFormat("yyyy-MM-dd").format(curDate);
	        			
	        			 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        			 try {
	        			     // Today's date plus the task start time, both as text, parsed to
	        			     // epoch milliseconds.
	        			     starTimeMills = sdf.parse(hoy+" "+task_startime).getTime();
	        			     CountDownTimer mCountDownTimer;
	        			     // Counts down to the start time with one tick per second. A start
	        			     // time already past gives a non-positive duration, and CountDownTimer
	        			     // then runs onFinish at once.
	        			     mCountDownTimer = new CountDownTimer(starTimeMills - curMillis,1000) {

	        			         @Override
	        			         public void onTick(long millisUntilFinished) {
	        			        	 // Text colour by time left: above 60 s red, 6 to 60 s yellow,
	        			        	 // 5 s or less green, with the chrono sound on each of the
	        			        	 // last three ticks.
	        			        	 long remainingSeconds = millisUntilFinished / 1000;
	        			        	 if (remainingSeconds > 60) tvcountdown.setTextColor(Color.RED);  
	        			        	 if (remainingSeconds > 5 && remainingSeconds <= 60) tvcountdown.setTextColor(Color.YELLOW);  
	        			        	 if (remainingSeconds <= 5) tvcountdown.setTextColor(Color.GREEN); 
	        			        	 if (remainingSeconds <= 3){ 
	        			        		 if (prf_sound){
		        			                 soundChrono.start(); 
		        		        		 }
	        			        	 } 
	        			             // Formats the remaining seconds, so 3725 shows as 01:02:05.
	        			             tvcountdown.setText(String.format("%02d:%02d:%02d", remainingSeconds / 3600, remainingSeconds % 3600 / 60, remainingSeconds % 60));
	        			         }

	        			         @Override
	        			         public void onFinish() {
	        			        	 // At the start time the clock appears, starts from zero and
	        			        	 // the start note shows.
	        			        	 ChronometerTask.setVisibility(View.VISIBLE);
	        			        	 tvcountdown.setVisibility(View.GONE);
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
	        			 // Without a start time the task clock is visible but waits for a start
	        			 // turnpoint.
	        			 ChronometerTask.setVisibility(View.VISIBLE);
	        			 tvcountdown.setVisibility(View.GONE);
	        			 cronoStartTask = false;
	        		 }
	        	 }
	        	
	        	 // Each pair of boxes swaps on tap, showing altitude or distance, and speed or
	        	 // waypoint.
	        	 ly_boton_altura.setOnClickListener(new View.OnClickListener() {
	        		 
	        		 public void onClick(View v) {
	        			 ly_boton_altura.setVisibility(View.GONE);
	        		     ly_boton_distance.setVisibility(View.VISIBLE);
	        		 }
	        	 });
	        	
	        	 ly_boton_distance.setOnClickListener(new View.OnClickListener() {
	        		 
	        		 public void onClick(View v) {
	        			 ly_boton_altura.setVisibility(View.VISIBLE);
	        		     ly_boton_distance.setVisibility(View.GONE);
	        		 }
	        	 });
	        	 
	        	 ly_boton_speed.setOnClickListener(new View.OnClickListener() {
	        		 
	        		 public void onClick(View v) {
	        			 ly_boton_waypoint.setVisibility(View.VISIBLE);
	        		     ly_boton_speed.setVisibility(View.GONE);
	        		 }
	        	 });
	        	 ly_boton_waypoint.setOnClickListener(new View.OnClickListener() {
	        		 
	        		 public void onClick(View v) {
	        			 ly_boton_waypoint.setVisibility(View.GONE);
	        		     ly_boton_speed.setVisibility(View.VISIBLE);
	        		 }
	        	 });
	        	
	        	 mapView = (MapView) v.findViewById(R.id.mapview);
	        	 mapView.setBuiltInZoomControls(false);
	        	 // The tile source is chosen once from type_map. After that the menu map buttons
	        	 // replace it.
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
	        	 // Before any fix, the map is placed at the last saved coordinates, which default
	        	 // to 0,0.
	        	 if (point == null && !firspoint){
	        		 firspoint = true;
	        		 point = new GeoPoint(Double.valueOf(configuracion.getString("prf_lastlatitude", "0")), Double.valueOf(configuracion.getString("prf_lastlongitude", "0")));
	         	}
	        	 
	        	 // A continued track, or tile code 8, is drawn in full when page 0 is built.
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
						// Page numbers are one-based. Returning to page 1 redraws the track and
						// reapplies the transparent layout.
						pantalla = arg0+1;
						if (pantalla == 1){
							UtilsWaypoints.reDrawTrack(mapView, NewTrackNavegacionOsm.this, idtrack_actual, showwaypoint, followtrack, 0, competition, point);
							if (pantallaTransp_ok == 1){
								iv_deco.setVisibility(View.GONE);
								markers.setVisibility(View.GONE);
								markerstransp.setVisibility(View.VISIBLE);
								pantallaTransp_ok = 1;
								iv_activivty.setVisibility(View.GONE);
								iv_activitytransp.setVisibility(View.VISIBLE);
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
	        	 
			     
			     batteryHandler = new Handler() {
			    	 private int timeUpdate;

					public void handleMessage(Message msg) {
			             // The battery level is the message's what value, -1 until a battery
			             // broadcast has arrived. With 0 or less neither the icon nor the
			             // percentage is touched, so the last shown value remains.
			             int levelint = msg.what;
						   // These checks run in order and later ones overwrite earlier ones, so
						   // the last threshold reached wins. For example, 60 sets battery05, then
						   // 04, then 03, then 02, and stops there. 0 or less sets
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
			             // With live tracking, the LIVE label is red while a network is connected
			             // or connecting and dark grey otherwise.
			             if (activarlive == 1 ) {
				             ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					     	 NetworkInfo netInfo = cm.getActiveNetworkInfo();
					     	 if (netInfo != null && netInfo.isConnectedOrConnecting()) {
					     		 tvlive.setTextColor(Color.RED); 
					       	 } else {
					       		 tvlive.setTextColor(Color.DKGRAY);  
					       	 }
			             }
			             
					     // Shows the icon for the last GPS status the receiver stored.
					     if (gpsstatus == 1){
						   ivgps.setImageResource(R.drawable.gps_nook);
						 }
					     if (gpsstatus == 2){
						   ivgps.setImageResource(R.drawable.gps_off);
						 }
					     if (gpsstatus == 3){
						   ivgps.setImageResource(R.drawable.gps_ok);
						 }
					     // The first time the battery handler sees page 3 it resets pantalla to 1.
					     if (pantalla == 3 && firtstime == true){
					    	 pantalla = 1;
					    	 firtstime = false;
					     }
					     
					     // Under the edition check, a counter counts battery messages on pages
					     // past the first (or on any page in the simulator). Every 36 messages,
					     // about three minutes, it opens the update dialog.
					     if ((appname.equals("Braronix Lite") && pantalla > 1) || (appname.equals("Braronix Lite") && pantalla > 0 && simulator == 1) ){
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
			             // The charging flag is the message's what value. Only 1 shows the
			             // charging icon; any other value hides it.
			             int charging = msg.what;
			            	 if (charging == 1){
							 	ivcharging.setVisibility(View.VISIBLE); 
							} else {
								ivcharging.setVisibility(View.GONE);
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

					// Called by batteryThread with the sticky battery broadcast. It only stores
					// values in fields; the UI is updated when batteryThread forwards them to the
					// handlers.
					public void onReceive(Context context, Intent intent) {
		   			    level = intent.getIntExtra("level", -1);
		   			    scale = intent.getIntExtra("scale", -1);
		   			    temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
		   			    voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
		   			 
		   			    // charging is 1 when the plugged extra names a power source (AC, USB or
		   			    // wireless); unplugged (0) or a missing extra (-1) gives 0.
		   			    if(intent.getIntExtra("plugged", -1) > 0) {
		   			    	charging = 1;
		   			    }else{
		   			    	charging = 0;
		   			    }
		   			    
		   			    
		   			     // internetOk is refreshed on each battery reading and decides later
		   			     // whether uploading is offered when the track ends.
		   			     ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		   			     NetworkInfo netInfo = cm.getActiveNetworkInfo();
		   			     if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		   			       internetOk = 1;
		   			     } else {
		   			     	internetOk = 0;
		   			     }
		   			     
		   			     // Copied so the battery thread can forward the current GPS status with
		   			     // the battery values.
		   			     gpsStatus = gpsstatus;
		   			}
		     	 }; //Fin - batteryReceiver
		     	
		        batteryThread =  new Thread(new Runnable(){
					
					@Override
					public void run() {
						// The saving animation starts from this thread when the track is recorded.
						if (grabartrack == 1){
							frameAnimationSaving.start();
						}
						do {
						   try {
							   IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
							   try {
								   // Reads the sticky broadcast without registering (a null receiver).
								   batteryReceiver.onReceive(NewTrackNavegacionOsm.this, registerReceiver(null, filter));
							   } catch (Exception e) {
								   Log.e("NavegacionOSM","error "+e);
							   }
							   level_battery = level;
							   // The level and the charging flag travel as the messages' what values.
							   batteryHandler.sendEmptyMessage(level_battery);
							   batteryChargingHandler.sendEmptyMessage(charging);
							   gpsstatusHandler.sendEmptyMessage(gpsStatus);
							   // Polls every five seconds until onDestroy clears the loop flag.
							   Thread.sleep(5000);
						   } catch (InterruptedException e) {}
						} while(batteryThread_activo);
					}
				});
      
		        // comienzo keeps a rebuilt page 0 from starting a second battery thread.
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
		    // The altitude buttons appear only in the simulator.
		    if (simulator == 1){
			    	bt_up.setVisibility(View.VISIBLE);
			    	bt_down.setVisibility(View.VISIBLE);
		    } else {
			    	bt_up.setVisibility(View.GONE);
			    	bt_down.setVisibility(View.GONE);
		    }
			   
		    final TextView tv_zoom = (TextView) v.findViewById(R.id.tv_zoom);
		    tv_zoom.setTypeface(font_title);
		    
		    ivpositionwpt = (ImageView) v.findViewById(R.id.ivpositionwpt);
		    // The recenter icon is hidden until a fix lands outside the centre box.
		    ivpositionwpt.setAlpha(0);
		    lymapview.setVisibility(View.GONE);
		    flagForButton = 0;
		    
		    ivgps.setOnClickListener(new View.OnClickListener() {
	   
	        	  public void onClick(View v) {
	        		 Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	  		         startActivity(settingsIntent);
	        	  }
	        });
		    
		    // A touch shows the map buttons, stops following and starts a thread that hides the
		    // buttons three seconds later. Returning false lets the map still handle the gesture.
		    mapView.setOnTouchListener(new View.OnTouchListener() {
		        
		    	public boolean onTouch(View v, MotionEvent event) {
		    		
		    				Thread delayoff = new Thread(new Runnable(){
		    					
		    					@Override
		    					public void run() {
		    					    try {
		    					    	// Only the first waiting thread hides the buttons; later
		    					    	// touches inside that window start no other timer.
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
		    					    	lymapview.setVisibility(View.GONE);
		    					    	delayoff_b = false;
		    					    }
		    					};
		    				});
		    				
		    				
		    				// Operation if ZoomControls's zoom level reaches its minimum  
		    		        if(zoom_level <= 2) {  
		    		        	// The zoom buttons are disabled at the limits of 2 and 22.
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
		    		        
		    		        ico_center = false;
		    				int action = event.getAction();
		    					    lymapview.setVisibility(View.VISIBLE);
		    					    if (iv_deco.getVisibility() != View.VISIBLE){
		    					        ly_spacetransp.setVisibility(View.VISIBLE);
		    					    } else {
		    					    	ly_spacetransp.setVisibility(View.GONE);
		    					    }
		    				if (delayoff_b == false && action == MotionEvent.ACTION_UP) {
		    					delayoff.start();
		    				} else {
		    					delayoff.start();
		    				}	
		        	return false; 

				}   
		    });
		    
		    btscrollup.setOnClickListener(new View.OnClickListener() {

	        	  public void onClick(View arg0) {
	        		  // Each scroll button moves the map by 20 pixels.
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
	        		  // Zoom changes within 2..22 and recentres only while following.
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
	        		  
	        		  // Zooms to the span of the bounding box in microdegrees, then centres on its
	        		  // middle.
	        		  mapView.getController().zoomToSpan(lat_max-lat_min, lng_max-lng_min);
	        		  zoom_level = mapView.getZoomLevel();
	        		  
	        		  if (point != null) {
				    	mapController.animateTo(new GeoPoint((lat_max+lat_min)/2, (lng_max+lng_min)/2));
					  }
	        		  delayoff_b = true;
	        		  
	        		  
			            tv_zoom.setText(String.valueOf(zoom_level));
	        		  
	        	  }
	        });
		    
		    btzoom.setOnClickListener(new View.OnClickListener() {

	        	  public void onClick(View arg0) {
	        		 // Recentres on the fix and resumes following.
	        		 if (point != null) {
					    	mapController.animateTo(point);
						  }
					ivpositionwpt.setAlpha(0);
		            ico_center = true;
	        	  }
	        });
		    
		    final Button ivlock_open = (Button) v.findViewById(R.id.ivlock_open);
		    final Button ivlock_close = (Button) v.findViewById(R.id.ivlock_close);
		    
		    // The lock stores prf_lockscreen and turns off page swiping. The open button undoes
		    // both.
		    ivlock_open.setOnClickListener(new View.OnClickListener() {
		    	
		    	public void onClick(View v) {
		    		editor = configuracion.edit();
		    		editor.putBoolean("prf_lockscreen", true);
					editor.commit();
					ivlock_open.setVisibility(View.GONE);
					ivlock_close.setVisibility(View.VISIBLE);
					vp.setPagingEnabled(false);
		    	}
		    });
		    
		    ivlock_close.setOnClickListener(new View.OnClickListener() {
		    	
		    	public void onClick(View v) {
		    		editor = configuracion.edit();
		    		editor.putBoolean("prf_lockscreen", false);
					editor.commit();
					ivlock_open.setVisibility(View.VISIBLE);
					ivlock_close.setVisibility(View.GONE);
					vp.setPagingEnabled(true);
		    	}
		    });
		    
		    if (simulator == 1){
		        
			    // The up button toggles modes 0 and 1 and the down button toggles 3 and 2, and
			    // each writes the mode to prf_incAltura.
			    bt_up.setOnClickListener(new View.OnClickListener() {
			    	
		        	public void onClick(View arg0) {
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

        	// The menu is a full-screen dialog. Competition runs get turnpoint options, other runs
        	// get waypoint options, and both get the share, SOS, follow, end-track and map
        	// buttons.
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
							svwaypoints.setVisibility(View.GONE);
							lllateralbuttons.setVisibility(View.GONE);
							lloptionwapoints.setVisibility(View.GONE);
							llcompetitionoptions.setVisibility(View.VISIBLE);
							
							Button btturnpoint_go = (Button) dialog.findViewById(R.id.btturnpoint_go);
							// Lists the task's turnpoints so one can be chosen as the goto target.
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
										if (appname.equals("Braronix Lite")) {
											c = db.rawQuery(" SELECT * FROM Turnpoints WHERE activity = "+competition+" LIMIT 3 ", null);
									    	Utilidades.mensaje(getResources().getString(R.string.limitturnpoints), NewTrackNavegacionOsm.this);
									    } else {
									    	c = db.rawQuery(" SELECT * FROM Turnpoints WHERE activity = "+competition, null);
									    }
										ArrayList<ItemTurnpoints> turnPointsList = new ArrayList<ItemTurnpoints>();
										double lat1, lng1, lat2, lng2;
										float[] distance_results = new float[1];
										double distance_total = 0;
										GeoPoint geopoint_ant = null;
										// The first row is a "no goto" placeholder, and index 0 of
										// array_idtp pairs with it.
										turnPointsList.add(new ItemTurnpoints(-1, getResources().getString(R.string.nogoto), 0, -1, 0, 0.0, 0.0, 0 , ""));
										int i = 1;
										array_idtp.add((long)0);
										if (c.moveToFirst()) {
											
									        do {
									        	
									        	long id = c.getInt(0);
									        	String name = "" + c.getString(1);
									             String description =  "" + c.getString(12);
									             int waypoint = c.getInt(2);
									             int type = c.getInt(3);
									             
									             double latitude = c.getDouble(9);
									             double longitude = c.getDouble(10);
									             GeoPoint geopoint = new GeoPoint(latitude, longitude);
									             // Each row shows the cumulative distance from the
									             // first turnpoint, so legs of 1200 m and 800 m give
									             // 2000 at the third row.
									             if (i > 1){
									            	 lat1 = geopoint.getLatitudeE6() / 1E6;
									            	 lng1 = geopoint.getLongitudeE6() / 1E6;
									            	 lat2 = geopoint_ant.getLatitudeE6() / 1E6;
									            	 lng2 = geopoint_ant.getLongitudeE6() / 1E6;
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
									        	
									        	// The placeholder clears goto and resets its
									        	// readouts.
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
											        // The list position maps to a turnpoint id through
											        // array_idtp.
											        Cursor c = db.rawQuery(" SELECT * FROM Turnpoints WHERE id_turnpoint = "+array_idtp.get(position), null);
											        if (c.moveToFirst()) {
											        	gotoname = c.getString(1);
											        	gotolatitude = c.getDouble(9);
											        	gotolongitude = c.getDouble(10);
											        	gotoaltitude = c.getInt(11);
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
									        }
									    });
										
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
							// Toggles turnpoint display and redraws the track with the new
							// setting.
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
							// Shows the task details, the captures so far, the score text and the
							// list of captured turnpoints.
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
						       		// Task type 4 reports independent captures; other types report
						       		// in-order captures.
						       		if (NewTrackNavegacionOsm.this.task_type == 4){
						       			tvtaskturnpointsnumber.setText(numBalizasConseguidasIndependientes+"");
									} else {
										tvtaskturnpointsnumber.setText(numBalizasConseguidas+"");
									}
						       		
						       		if (scoring != null){
						       			tvscoring.setText(""+scoring);
						       		} else {
						       			tvscoring.setVisibility(View.GONE);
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
							lloptionwapoints.setVisibility(View.VISIBLE);
							llcompetitionoptions.setVisibility(View.GONE);
							final Button bt01addwpt = (Button) dialog.findViewById(R.id.bt01addwpt);
							final Button bt_wptshow = (Button) dialog.findViewById(R.id.bt_wptshow);
					        if (!showwaypoint){
					        	bt_wptshow.setBackgroundResource(R.drawable.button_wptshow);
					        } else {
					        	bt_wptshow.setBackgroundResource(R.drawable.button_wptshowoff);
					        }
					        
							// Adds a type 0 waypoint at the map centre using the altitude text as
							// shown. If that text is not a number, no waypoint is added.
							bt01addwpt.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									
									try {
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
										// The capture time names both the waypoint photo and the
										// file the camera writes to; onActivityResult then resizes
										// it.
										captureTime = System.currentTimeMillis();
										UtilsWaypoints.addWaypointCenter(mapView, wpt_altitude, 1, wpt_date, wpt_time, captureTime, "", NewTrackNavegacionOsm.this);
										
										
										 String state = Environment.getExternalStorageState();
							             String photoPath;
							             if (Environment.MEDIA_MOUNTED.equals(state)) {
							                 photoPath = appDirectory+"images/photo"+captureTime+".jpg";
							                 try{
							                	 Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								        	     intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(photoPath)));
								        	     startActivityForResult(Intent.createChooser(intent,
								        	             "Capture Image"), REQUEST_CAMERA);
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
								        // The last Waypoints row is the comment waypoint just
								        // added, which is opened for editing.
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
										// Types 3 to 9 differ only in the type code passed to
										// addWaypointCenter.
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
										
										// Lists all waypoints, with a "no goto" first row, so one
										// can be chosen as the goto target.
										final Dialog dialoglist = new Dialog(NewTrackNavegacionOsm.this);
										dialoglist.setContentView(R.layout.waypointslist);
										dialoglist.setTitle(R.string.gotowaypoint);
										ListView lvwaypoints = (ListView) dialoglist.findViewById(R.id.lvwaypoints);
										TracksSQLite admin = new TracksSQLite(NewTrackNavegacionOsm.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
										SQLiteDatabase db = admin.getReadableDatabase();
										Cursor c = db.rawQuery(" SELECT * FROM Waypoints", null);
										ArrayList<ItemWaypoints> waypointList = new ArrayList<ItemWaypoints>();
										int i = 0;
										waypointList.add(new ItemWaypoints(-1, getResources().getString(R.string.nogoto), -1, "", "", "", "", ""));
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
									             
									             waypointList.add(new ItemWaypoints(c.getInt(0), wpt_name, type , comment, c.getString(7), duracion, uriPhoto, c.getString(11)));
									             i++;
									        
									        } while(c.moveToNext());
									    }
									    db.close();
										
										ItemWaypointsAdapter adapter = new ItemWaypointsAdapter(NewTrackNavegacionOsm.this, waypointList);
										lvwaypoints.setAdapter(adapter);
										adapter.notifyDataSetChanged();
										lvwaypoints.refreshDrawableState();
										lvwaypoints.invalidate();
										dialoglist.show();
									
										lvwaypoints.setOnItemClickListener(new AdapterView.OnItemClickListener() {
											private double gotolatitude;
											private double gotolongitude;

											public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									        	dialog.dismiss();
									        	// An id of -1 clears goto. Any other id loads the
									        	// waypoint, reading columns 2 name, 4 latitude, 5
									        	// longitude and 6 altitude.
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
							// Lists the waypoints and pans the map to the chosen one without
							// changing goto.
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
										ArrayList<ItemWaypoints> waypointList = new ArrayList<ItemWaypoints>();
										int i = 0;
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
									             
									             waypointList.add(new ItemWaypoints(c.getInt(0), wpt_name, type , comment, c.getString(7), duracion, uriPhoto, c.getString(11)));
									             i++;
									        
									        } while(c.moveToNext());
									    }
									    db.close();
										
										ItemWaypointsAdapter adapter = new ItemWaypointsAdapter(NewTrackNavegacionOsm.this, waypointList);
										lvwaypoints.setAdapter(adapter);
										adapter.notifyDataSetChanged();
										lvwaypoints.refreshDrawableState();
										lvwaypoints.invalidate();
										dialoglist.show();
										lvwaypoints.setOnItemClickListener(new AdapterView.OnItemClickListener() {
													
										        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long id) {
										        	dialog.dismiss();
										        	// An id of 0 pans nowhere and only closes the list.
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
						
						
						
						
						
						
						
						// The share and SOS texts are built when the menu opens, so they carry the
						// readouts shown at that moment.
						final Button bt_share = (Button) dialog.findViewById(R.id.bt05addwpt);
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
						// SOS stays disabled while the security phone number is the default "0".
						if ("0".equals(phonenumber_security)){
							bt_sos.setEnabled(false);
						}
						
						final Button bt_follow = (Button) dialog.findViewById(R.id.bt_follow);
						// Lists stored tracks, newest first, so one can be followed.
						bt_follow.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								try {
									
									final Dialog dialoglist = new Dialog(NewTrackNavegacionOsm.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

									dialoglist.setContentView(R.layout.tracklist_base);

									final ListView lvtrackslist = (ListView) dialoglist.findViewById(R.id.lvtrackslist);
									
									final TextView tv_title_followtrack = (TextView) dialoglist.findViewById(R.id.tv_title_followtrack);
									tv_title_followtrack.setTypeface(font_title);
									tv_title_followtrack.setVisibility(View.VISIBLE);
									tv_title_followtrack.setText(R.string.followtrack);
									
									Resources res = getResources();
									final String[] activity_name = res.getStringArray(R.array.entries_prf_activity);
									TracksSQLite admin = new TracksSQLite(NewTrackNavegacionOsm.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
									SQLiteDatabase db = admin.getReadableDatabase();
									Cursor c = db.rawQuery(" SELECT * FROM Tracks ORDER BY _id DESC", null);
									ArrayList<ItemTracks> trackList = new ArrayList<ItemTracks>();
									int i = 0;
									
								    final Button bt_noone = (Button) dialoglist.findViewById(R.id.bt_noone);
								    bt_noone.setVisibility(View.VISIBLE);
									bt_noone.setTypeface(font_title);
									bt_noone.setText(String.valueOf(res.getString(R.string.nogoto)));
									
									bt_noone.setOnClickListener(new View.OnClickListener() {
							    	  
										public void onClick(View v) {
											
											// This redraw passes 0 for the followed track, and following stops.
											followtrack = -1;
											UtilsWaypoints.reDrawTrack(mapView, NewTrackNavegacionOsm.this, idtrack_actual, showwaypoint, 0, 0, competition, point);
									    	dialog.dismiss();
											dialoglist.dismiss();
							    	      }
							    	});
									
									if (c.moveToFirst()) {
								        do {
								        	i++;
								        	// Track columns are read by position: 2 activity, 3
								        	// user, 4 name, 5 date, 8 duration, 9 zone, 13 origin,
								        	// 14 competition and 17 upload id.
								        	String ruta_ico = "drawable/ico_"+c.getString(2);
								        	String actividad = activity_name[c.getInt(2)];
								             String track_name = "" + c.getString(4);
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
								             
								             trackList.add(new ItemTracks(c.getInt(0), actividad, user_track, zone_track, track_name, date_track, "", duracion, origen_track, ruta_ico, competition_track, trackalia, i));
								             
								        
								        } while(c.moveToNext());
								    }
								    db.close();
								    
									ItemTracksAdapter adapter = new ItemTracksAdapter(NewTrackNavegacionOsm.this, trackList);
									lvtrackslist.setAdapter(adapter);
									adapter.notifyDataSetChanged();
									lvtrackslist.refreshDrawableState();
									lvtrackslist.invalidate();
									
									dialog.dismiss();
									
									dialoglist.show();
								
									lvtrackslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										
								        public void onItemClick(AdapterView parent, View view, int position, long id) {
								           
								        	// The first redraw returns a centre point for the
								        	// followed track, the map pans there, and the track is
								        	// drawn again.
								        	followtrack = (int) id;
									    	
									    	GeoPoint centerPoint = UtilsWaypoints.reDrawTrack(mapView, NewTrackNavegacionOsm.this, idtrack_actual, showwaypoint, followtrack, 0, competition, point);
		                 	        		if (centerPoint != null) mapController.animateTo(centerPoint);
		                 	        		UtilsWaypoints.reDrawTrack(mapView, NewTrackNavegacionOsm.this, idtrack_actual, showwaypoint, followtrack, 0, competition, point);
				        	            	
									    	
								        	dialoglist.dismiss();
								        }
								    });
								} catch (NumberFormatException e) {
					            }
								
							}
						});
						
						// A confirmation dialog precedes the SOS text message with the current
						// position.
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
						
						// Ending from the menu offers the same upload choice as the back key and
						// follows the same rules.
						final Button bt_endtrack = (Button) dialog.findViewById(R.id.bt07addwpt);
				       	View checkBoxView = View.inflate(NewTrackNavegacionOsm.this, R.layout.checkboxupload_trackalia, null);
						 CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.cbuploadtrackalia);
						 // Upload needs a real track, a network and at least 10 points.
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

								           // Sends the live end message if live is on, then stops
								           // the service and the clock before leaving.
								           public void onClick(DialogInterface dialog, int id) {
								        	   		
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
																Log.e("NavegacionOSM", "Response:"+response);
																String[] result_mid = TextUtils.split(response, "\\|");
																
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
								        	   if (simulator == 1){
								        		   intent = new Intent(NewTrackNavegacionOsm.this, ServiceLocationSim.class);
								        	   } else {
								        		   intent = new Intent(NewTrackNavegacionOsm.this, ServiceLocation.class);
								        	   }
								               stopService(intent);
								               
								        	   Chronometer.stop();
								        	   savinggif.setVisibility(View.GONE);
									        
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
						
						
						// Switches page 0 between the decorated layout and the transparent one
						// that shows more map.
						final Button bt_zoommap = (Button) dialog.findViewById(R.id.bt08zoom);
						bt_zoommap.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								
								if (iv_deco.getVisibility() == View.VISIBLE){
									iv_deco.setVisibility(View.GONE);
									markers.setVisibility(View.GONE);
									markerstransp.setVisibility(View.VISIBLE);
									pantallaTransp_ok = 1;
									iv_activivty.setVisibility(View.GONE);
									iv_activitytransp.setVisibility(View.VISIBLE);
								} else {
									iv_deco.setVisibility(View.VISIBLE);
									markers.setVisibility(View.VISIBLE);
									markerstransp.setVisibility(View.GONE);
									iv_activivty.setVisibility(View.VISIBLE);
									iv_activitytransp.setVisibility(View.GONE);
									pantallaTransp_ok = 0;
								}
								dialog.dismiss();
								
							}
						});
						
						// Each map button replaces the tile source for the rest of the session.
						final Button bt_map01 = (Button) dialog.findViewById(R.id.bt_map01);
						bt_map01.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								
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
        	 	// Page 0 sets pantalla to 1 after its build.
        	 	pantalla = 1;
                    break;
	        }
	        case 1:
	        {
	             // The second page holds the detailed readouts. It recentres the shared map if a
	             // position exists.
	             v = inflater.inflate(R.layout.newtrack_osm2, null);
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
       	 	
			     final LinearLayout llsecondrow = (LinearLayout) v.findViewById(R.id.llsecondrow);
			     final LinearLayout llsecondrow2 = (LinearLayout) v.findViewById(R.id.llsecondrow2);
			     // A saved format above 0 shows the formatted coordinate row instead of the plain
			     // one.
			     if (contadorRow2 > 0){
			    	 llsecondrow.setVisibility(View.GONE);
			    	 llsecondrow2.setVisibility(View.VISIBLE);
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
	        			 llsecondrow2.setVisibility(View.VISIBLE);
	        		     llsecondrow.setVisibility(View.GONE);
	        		     contadorRow2 = 1;
	        		     editor = configuracion.edit();	
	 	     			 editor.putInt("prf_showRow2", 1);
	 	     			 editor.commit();
	        		 }
	        	 });
	        	 // Each tap on the coordinate row saves the next format. 1 saves 2, 2 saves 3, and
	        	 // 3 shows the plain row, saves 0 and resets the counter to 0 after the increment.
	        	 llsecondrow2.setOnClickListener(new View.OnClickListener() {
	        		 
	        		 public void onClick(View v) {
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
	        				 llsecondrow.setVisibility(View.VISIBLE);
		        		     llsecondrow2.setVisibility(View.GONE);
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
	        	 
        	 	// The GPS icon shows off when the GPS provider is disabled in system settings.
        	 	LocationManager servicio = (LocationManager) getSystemService (Context.LOCATION_SERVICE);  

   		        Boolean alertaGPS = servicio.isProviderEnabled(LocationManager.GPS_PROVIDER);
   		       
   		        if (!alertaGPS){
   		        	ivgps.setImageResource(R.drawable.gps_off);
   		   	    }
				 pantalla = 2;
			     break;
	        }
	        case 2:
	        {
	             // The third page holds the compass dial and the numeric heading and goto bearing.
	             v = inflater.inflate(R.layout.newtrack_osm3, null);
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
				 
				 // The dial view and the folder label are read by the sensor listener on each
				 // event.
				 iv_compassbase = (ImageView) v.findViewById(R.id.iv_compassnumeracion);
				 tvfolder = (TextView) v.findViewById(R.id.tvfolder);
				 
				 if (competition >= 0){
	        		 tv_mkrumbowpt.setText(String.valueOf(getString(R.string.turnpoint)));
                 }
				 
				 pantalla = 3;
				 break;
	        }
	        case 3:
	        {
	        	// The fourth page holds the GPS bearing, the goto bearing and the off-course
	        	// symbol.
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
				 
				 // The direction symbol scale depends on the layout variant: 120 for small, 140
				 // for normal-land and 200 otherwise, each relative to 400.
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
				 // Tapping the alarm symbol switches the off-course tone on or off and changes its
				 // glyph.
				 tvalarm.setOnClickListener(new View.OnClickListener() {
		    	  
		    	      public void onClick(View v) {
		    	    	  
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
	        }
	        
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

		/**
		 * Nothing is saved, so the pager rebuilds the pages from the fields after a restore.
		 */
		@Override
		public Parcelable saveState() {
		    return null;
		}


		@Override
		public void finishUpdate(ViewGroup arg0) {
		}
		
		@Override
		public void finishUpdate(View arg0) {
		}
		
		/**
		 * Removes the page view from the pager when it leaves the offscreen window.
		 */
		@Override
        public void destroyItem(View container, int position, Object view) {
            // Remove the page from view of ViewPager
            ((ViewPager) container).removeView((LinearLayout) view);
            ((ViewGroup)container).removeView((View)view);
        }
		
		/**
		 * Each page's root must be a LinearLayout, or this cast throws.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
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


		    /**
		     * Stores the point data and sends it only when the thread runs.
		     */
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
            /**
             * Sends the stored point with the activity's current actividad value.
             */
            @Override
            public void run(){
            	BraronixLive.SendTrackalia(NewTrackNavegacionOsm.this, id_track, points, fecha, hora, latitude, longitude, altitude, zona, equipacion, comentarios, actividad);
            	Log.e("NavegacionOSM", "enviamos oltimo punto");
            } 
 
	}
}
