/*
 * Shows one recorded track from the local SQLite database as a three-page swipe viewer. Page one
 * is an osmdroid map with the route, a position arrow, a seek bar and an altitude graph; page two
 * lists the track details and statistics; page three shows the waypoints found near the track.
 * onCreate reads preferences and the Tracks row into activity fields, and the inner pager adapter
 * builds each page on demand. Page one's single pass over the Points rows fills path, the bounds,
 * the extremes and wptOfTrack, which pages two and three read later. Menu dialogs add waypoints at
 * the map centre, switch the tile source and jump to turnpoints or waypoints, and onActivityResult
 * downscales waypoint photos.
 */
package com.braronix.trackalia.lite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Nearly all state lives in activity fields so that onCreate, the adapter, the listeners and
 * onActivityResult can share it; for example, the seek bar replaces point_actual, which the zoom
 * button and page changes then centre on.
 */
public class VisorTrackOsm extends Activity {


	/**
	 * onActivityResult's camera branch matches this code, and the photo-waypoint button starts the
	 * camera chooser with it.
	 */
	private static final int REQUEST_CODE = 1;
	private static final int REQUEST_CAMERA = 1;
	/**
	 * onActivityResult handles this code with a gallery branch that copies and downscales the
	 * picked image.
	 */
	private static final int SELECT_PICTURE = 3;
	protected static final int FRECUPDATE = 1;
	/**
	 * Base for the longest side of saved photos: photosize 0 gives 640*3/4 = 480, 1 gives 640, and
	 * 2 jumps to a fixed 1200.
	 */
	protected static final int WIDTHMAX = 640;
	protected static final int HEIGHTMAX = 640;
	public static final String tag = "VisorTrackOsm";
	/**
	 * The field is static and non-final, so when onCreate lowers it to 3 on a screen of at most
	 * 320x480, every later instance in the same process also sees 3.
	 */
	private static int NUM_LABELS_TIME = 5;
	/**
	 * getCount returns this value, and instantiateItem has layouts only for positions 0, 1 and 2.
	 */
	private static int NUM_PANTALLAS = 3;

	/**
	 * onCreate overwrites this from the "prf_maps_type" preference (default "5"); the page-one
	 * switch maps 5 to 8 to tile sources and sends any other value to the default source.
	 */
	public Integer type_map = 4;
	/**
	 * Photos are stored as appDirectory + "images/photo<timestamp>.jpg", and equipment pictures as
	 * "images/equipment<id>.jpg".
	 */
	public static String appDirectory = Environment.getExternalStorageDirectory()+"/Braronix/";

	/**
	 * Multiplied by density to size the type-3 arrow. Activity 0 forces 65; otherwise the seek-bar
	 * redraw first sets 125 below zoom 14 and 150 at or above it.
	 */
	private int resizeWidth;

	private int resizeHeight;
	/**
	 * num holds the Points row count for the track; the seek bar re-reads it on every change,
	 * before mapping progress to a row.
	 */
	public int idtrack_actual, num;
	/**
	 * The timestamp is both stored in the new photo waypoint and used in the file name, so the
	 * camera output and the waypoint share one key.
	 */
	public long captureTime;
	public TextView tvlatitude; 
	public TextView tvlongitude; 
	public TextView tvaltura;
	public TextView tvdate; 
	public TextView tvtime;

	/**
	 * Holds the route drawn by RoutePathOverlayOsm; row 0 is never added, so the line starts at
	 * row 1.
	 */
	public List<GeoPoint> path;
	private int paso;
	/**
	 * Altitude and seconds of the previous row, used by the vertical speed computed from row 2
	 * onward.
	 */
	private double altitude_ant;
	private float totalseconds_ant;
	/**
	 * Next free slot in data_time; it starts at 1 because slot 0 is filled from row 1.
	 */
	private int i_time = 1;
	private int i = 0;
	private int i_paso = 2;
	/**
	 * True while a 3-second hide timer is pending, so further touches in that window do not start
	 * another sleep.
	 */
	private boolean delayoff_b = false;
	private String zone_track;
	private String duration_track;
	private String distance_track;
	private String title_track;
	private String user_track;
	private String user_name;
	private String date_track;
	private String activity_track;
	private View ly_spacetransp;
	private String name_eq;
	private long photo_eq;
	private int equipment_track;
	private String comments_track;
	private int points_track;
	private String origen_track;
	private String ruta_ico;
	private String[] actividad_rotate;
	private Handler mHandler;
	private Thread updateThread;
	private ImageView iv_deco;
	private ImageView iv_flecha;
	private LinearLayout markers;
	private LinearLayout markerstransp;
	private RelativeLayout rlgraphaltitude;
	private TextView tv_alturatransp;
	private TextView tv_speedtransp;
	private TextView tv_distancetransp;
	private TextView tv_waypointnametransp;
	/**
	 * One entry per Points row, with the row index as x and the altitude as y, fed to the altitude
	 * graph.
	 */
	private GraphView.GraphViewData[] data_altitude;
	private GraphView.GraphViewData[] data_speed;
	private GraphView.GraphViewData[] data_distancia;
	private String scoringtext;
	private float distancia_public;
	private float public_speed;
	private float distancia_goto_public;
	private float distancia_home_public;
	private float distancia_home;
	private Typeface font_title;
	private TextView tv_title_alturatransp;
	private TextView tv_title_speedtransp;
	private TextView tv_title_distantetransp;
	private String appname;
	private int competition;
	private TextView tv_title_waypointtransp;
	private TextView tv_waypointtransp;
	private String gotoname;
	private double gotolatitude;
	private double gotolongitude;
	private int gotoaltitude;
	private List<Overlay> overlays ;
	/**
	 * Largest straight-line distance in km between point_1 and any later row.
	 */
	private float max_distancia_home;
	private GeoPoint wpt_point;
	private boolean showwaypoint = false;
	private int pantallaTransp_ok;
	private ImageView iv_activity;
	private ImageView iv_activitytransp;
	/**
	 * Each extreme starts at a value the first compared reading replaces; max_altitude starts at
	 * 0, so a track entirely below 0 keeps 0 as its maximum.
	 */
	private double max_altitude = 0;
	private double min_altitude = 999999;
	private double max_speed = 0;
	/**
	 * Starts at -999 and min_vario at 999, so the first vertical speed computed sets both.
	 */
	private float max_vario = -999;
	private float min_vario = 999;
	private ImageView ivscreennumber;
	/**
	 * Passed through unchanged to UtilsWaypoints.reDrawTrack and dialogEditWpt.
	 */
	private int followtrack;
	private double altitude;
	private double bearing;
	private int activity;
	private double speed;
	private String time;
	private vpAdapter pagerAdapter;
	private CustomViewPager vp;
	private double wpt_rumbo_public;
	/**
	 * Position of the marker. After loading it is point_1, and then it is the row chosen with the
	 * seek bar; btzoom and page changes centre on it.
	 */
	private GeoPoint point_actual;
	private boolean firsttime = true;
	/**
	 * 1-based number of the current page, set in onPageSelected as position + 1.
	 */
	private int pantalla = 1;
	/**
	 * Kept apart from the map's own zoom; the zoom buttons clamp it to the range 2 to 22 and push
	 * it to the map.
	 */
	int zoom_level = 14;
	/**
	 * While true, the zoom buttons and the seek bar recentre the map; any touch on the map clears
	 * it, and btzoom sets it again.
	 */
	private boolean ico_center = true;
	private Bitmap bitmap;
	private Integer interval;
	private boolean batteryThread_activo = true;
	/**
	 * The bounds are in microdegrees and start reversed (min high, max low), so for points within
	 * ±81° latitude the first point sets both ends of each range.
	 */
	private int lat_min = 81000000;
	private int lat_max = -81000000;
	private int lng_min = 181000000;
	private int lng_max = -181000000;
	/**
	 * Distance in metres under which a waypoint counts as lying on the track.
	 */
	private int distanceMaxWptTrack = 150;
	/**
	 * Preference value 0, 1 or 2 that selects the photo size limit in onActivityResult.
	 */
	private Integer photosize = 1;
	private Integer prf_icon;
	/**
	 * Parsed from hex text with radix 16, so the default "ff0000" becomes 0xFF0000 = 16711680.
	 */
	private int trackcolor;
	private boolean prf_barraestado;
	private String prf_portrait;
	/**
	 * Display density divided by 1.5, so a 1.5 screen gives 1.0 and a 3.0 screen gives 2.0; it
	 * scales the icon pixel sizes.
	 */
	private float density;
	private boolean prf_showvarioup;
	private SharedPreferences.Editor editor;
	/**
	 * True when the prf_shadow entry for the activity is "1"; together with prf_icon 3, it adds
	 * the shadow bitmap to the arrow overlay.
	 */
	private boolean activityFly;
	private int id_track;
	private Context cxt;
	private String selectedImagePath;
	private ITileSource type_map_osm;

	private TextView tv_titletrack;

	private boolean prf_lateralbuttons;
	/**
	 * Set by onDestroy and by the back key; each background loop checks it only after its 5-second
	 * sleep, so it can run up to 5 s longer.
	 */
	private boolean updateThread_stop = false;
	
	/**
	 * Reads the preferences and the window options, inflates the layout, loads the Tracks row into
	 * fields and attaches the pager adapter, which builds the pages afterwards.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;

		SharedPreferences configuracion = PreferenceManager.getDefaultSharedPreferences(this);
		// Preferences store these numbers as text; Integer.valueOf throws NumberFormatException if
		// a stored value is not numeric.
		type_map = Integer.valueOf(configuracion.getString("prf_maps_type", "5"));
		photosize = Integer.valueOf(configuracion.getString("prf_photosize", "1"));	
		interval = Integer.valueOf(configuracion.getString("interval_gps", "2"));	
		prf_lateralbuttons = configuracion.getBoolean("prf_lateralbuttons",false);
		prf_icon = Integer.valueOf(configuracion.getString("prf_icon", "2"));	

		appname = getResources().getString(R.string.app_name);

		//trackcolor
		String prf_colortrack = configuracion.getString("prf_colortrack", "ff0000");
		trackcolor = Integer.parseInt(prf_colortrack,16);
		prf_barraestado = configuracion.getBoolean("prf_barraestado",false);
		
		prf_portrait = configuracion.getString("prf_portrait","0");
		prf_showvarioup = configuracion.getBoolean("prf_showvarioup",false);	
		//for get full screen
		if (!prf_barraestado){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		//screen orientation
		if (prf_portrait.equals("1"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.visortrack);
		font_title = Typeface.createFromAsset(getAssets(), "Montalban.ttf");  

		tv_titletrack = (TextView)findViewById(R.id.tv_titletrack);
		tv_titletrack.setTypeface(font_title);

		density = (float) (getResources().getDisplayMetrics().density/1.5);
		// Without extras, id_track stays 0 and the query below looks up _id = 0.
		Bundle extras = getIntent().getExtras();  
		if(extras !=null)  {
			id_track = extras.getInt("id_track");  
		}  

		TracksSQLite admin = new TracksSQLite(getBaseContext(), "DBTracks", null, TracksSQLite.DATABASE_VERSION);
		SQLiteDatabase db = admin.getReadableDatabase();
		// Columns are read by position: 2 activity, 3 user, 4 title, 5 date, 7 distance, 8
		// duration in seconds, 9 zone, 10 equipment id, 11 comments, 12 points, 13 origin, 14
		// competition and 20 scoring text.
		Cursor c_track = db.rawQuery(" SELECT * FROM Tracks WHERE _id="+id_track, null);
		c_track.moveToFirst();

		//Obtener registro
		title_track = ""+c_track.getString(4);
		if (title_track.length()>20){
			title_track = c_track.getString(4).substring(0, 20)+"...";
		}
		tv_titletrack.setText(String.valueOf(title_track));

		// The user name uses the same rule with a limit of 15 characters.
		user_track = ""+c_track.getString(3);
		if (user_track.length()>15){
			user_track = c_track.getString(3).substring(0, 15)+"...";
		}

		String[] activity_name = getResources().getStringArray(R.array.entries_prf_activity);
		// The activity code indexes entries_prf_activity, prf_shadow and prf_rotate, so it must
		// lie within all three arrays.
		activity = c_track.getInt(2);
		activity_track = activity_name[activity];

		date_track = c_track.getString(5);
		duration_track = String.valueOf(Utilidades.gettimefromseconds(c_track.getLong(8)));
		// Mode 0 of convertUnits pairs with getUnits index 0 for distance; the code uses 1 for
		// altitude, 2 for speed and 3 for vertical speed in the same way.
		distance_track = String.valueOf(Utilidades.convertUnits(this, 0,c_track.getFloat(7))+"");
		// Concatenation turns a null zone into "null "; the check on zone further down replaces
		// that with a single space.
		zone_track = c_track.getString(9) + " ";

		// A value of 0 or more switches the status bar background and the menu to the competition
		// options; a value above 0 with scoring text also shows the chrono panel.
		competition = c_track.getInt(14);
		scoringtext = c_track.getString(20);

		//arreglo para sombra
		String[] actividad_shadow = getResources().getStringArray(R.array.prf_shadow);
		actividad_rotate = getResources().getStringArray(R.array.prf_rotate);

		if (actividad_shadow[activity].equals("1")){activityFly = true;}

		if (c_track.getString(9)==null){zone_track =" ";}

		equipment_track = c_track.getInt(10);
		// -1 means no equipment photo; page two shows a photo only when photo_eq is above 0 and
		// the file exists.
		photo_eq = -1;
		if (equipment_track>0){
			Cursor c = db.rawQuery(" SELECT * FROM Equipments WHERE id_equipment = "+equipment_track, null);
			if (c.moveToFirst()){
				name_eq = c.getString(c.getColumnIndex("name"));
				photo_eq = c.getLong(c.getColumnIndex("photo"));
			}else{name_eq = "";}
		}else{name_eq = "";}

		comments_track = c_track.getString(11) +" ";
		if (c_track.getString(11)==null){comments_track =" ";}
		points_track = c_track.getInt(12);
		origen_track = c_track.getString(13) + " ";
		ruta_ico = "drawable/ico_"+c_track.getString(2);

		LinearLayout llbarstate = (LinearLayout)findViewById(R.id.llbarstate);
		if (competition>=0){llbarstate.setBackgroundResource(R.drawable.backgroundtube);}

		// The cursor and the connection are closed before the pages are built; each page and
		// listener opens its own connection.
		c_track.close();
		db.close();	

		//Tamaño de pantalla
		Display display = ((WindowManager) getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		int height =  display.getHeight();

		// Small screens get 3 time labels instead of 5, so the labels fit under the altitude
		// graph.
		if (width<=320 && height<=480){
			NUM_LABELS_TIME = 3;
		}

		cxt = this;
		pagerAdapter = new vpAdapter();
		vp = (CustomViewPager) findViewById(R.id.vpvisortrack);
		vp.setAdapter(pagerAdapter);
		// With the limit at 1, selecting the middle page keeps all three pages built; the pager
		// builds page one when it is first laid out.
		vp.setOffscreenPageLimit(1);
		
		// Each editor commits on its own: temp_idtrack is set to this track, and prf_showwaypoints
		// is reset to "false" every time the viewer opens.
		editor = configuracion.edit();
		editor.putString("temp_idtrack", String.valueOf(id_track));
		editor.commit();
		
		editor = configuracion.edit();
		editor.putString("prf_showwaypoints","false");
		editor.commit();
		
	}
	
	/**
	 * Downscales a photo after the camera returns or an image is picked, overwriting the stored
	 * JPEG at quality 90.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The camera was told to write to photo<captureTime>.jpg, so that file is decoded here,
		// resized and written back to the same path.
		if (requestCode == REQUEST_CODE) {

			if (resultCode == Activity.RESULT_OK) {
				try {
					String pathName =appDirectory+"images/photo"+captureTime+".jpg";

					// photosize 0 gives 480, 1 gives 640 and 2 gives 1200; any other value keeps
					// the default of 640.
					int maxRes = WIDTHMAX;
					switch (photosize) {
					case 0:
						maxRes = WIDTHMAX * 3/4;        		
						break;
					case 1:
						maxRes = WIDTHMAX;        		
						break;
					case 2:
						maxRes = 1200;        		
						break;
					default:
						break;
					}
					//resize
					Bitmap bitmap_res = UtilsWaypoints.ResizeBitmap(pathName, maxRes, maxRes);
					// The bitmap must be fully decoded before this stream opens, because opening
					// the stream truncates the file it was read from.
					FileOutputStream out = new FileOutputStream(pathName);
					bitmap_res.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.flush();
					out.close();

				} catch (Exception e) {			
				}
			}
		}
		if (requestCode == SELECT_PICTURE) {
			if (resultCode == Activity.RESULT_OK) {
				int maxRes = WIDTHMAX;
				switch (photosize) {
				case 0:
					maxRes = WIDTHMAX * 3/4;        		
					break;
				case 1:
					maxRes = WIDTHMAX;        		
					break;
				case 2:
					maxRes = 1200;        		
					break;
				default:
					break;
				}
				SharedPreferences configuracion = PreferenceManager.getDefaultSharedPreferences(this);
				// The target name comes from prf_captureTime, which is reset to 0 right away, so a
				// later pick without a new timestamp writes photo0.jpg.
				long captureTime = configuracion.getLong("prf_captureTime", 0);
				SharedPreferences.Editor editor = configuracion.edit();
				editor.putLong("prf_captureTime", 0);
				editor.commit();
				String pathName =appDirectory+"images/"+"photo"+captureTime+".jpg";
				Uri selectedImageUri = data.getData();
				// Resolves the content URI to a file path through the MediaStore DATA column, so
				// that ResizeBitmap can read the file directly.
				String selectedImagePath = getPath(selectedImageUri);
				
				Bitmap yourSelectedImage = UtilsWaypoints.ResizeBitmap(selectedImagePath, maxRes, maxRes);

				File file = new File(pathName);
				// Deletes any earlier file with the same name before the new image is written.
				if(file.exists()) {
					file.delete();
				}

				try {
					FileOutputStream out = new FileOutputStream(file);
					yourSelectedImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.flush();
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				//resize
				Bitmap bitmap_res = UtilsWaypoints.ResizeBitmap(pathName, maxRes, maxRes);
				try {
					FileOutputStream out_res = new FileOutputStream(pathName);
					bitmap_res.compress(Bitmap.CompressFormat.JPEG, 90, out_res);
					out_res.flush();
					out_res.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Queries only the DATA column and returns the first row's value; managedQuery ties the cursor
	 * to the activity lifecycle, so it is not closed here.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Flips pantallaTransp_ok between 0 and 1, swapping the decoration and the two activity icons;
	 * the altitude graph container is hidden in both branches.
	 */
	public void translateMarkers(){
		rlgraphaltitude.setVisibility(View.GONE);
		if (pantallaTransp_ok==0){
			pantallaTransp_ok = 1;
		    iv_deco.setVisibility(View.GONE);
		    iv_activitytransp.setVisibility(View.VISIBLE) ;
		    iv_activity.setVisibility(View.GONE);
		}else{
			pantallaTransp_ok = 0;
		    iv_deco.setVisibility(View.VISIBLE);
		    iv_activitytransp.setVisibility(View.GONE) ;
		    iv_activity.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Setting the flag lets every background loop end after its current sleep, once the activity
	 * is gone.
	 */
	public void onDestroy(){
		super.onDestroy();
		updateThread_stop = true;
	}
	/**
	 * The back key raises the stop flag early, and the super call still performs the normal back
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){ 
		if (keyCode == KeyEvent.KEYCODE_BACK){
			updateThread_stop = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	//Adaptador y Gestor de las pantallas
	private class vpAdapter extends PagerAdapter  {
		/**
		 * Largest altitude above altitude_home seen from row 2 on; it stays 0 if the track never
		 * climbs above its start.
		 */
		private double altitudeganancia = 0.0;
		private int flagForButton = 0;
		/**
		 * Average climbing slope in percent; it stays null when the track has fewer than three
		 * rows, and page two then prints "null".
		 */
		private Integer pendienteMediaMas;
		private int suma_pendienteMas = 0;
		private int suma_pendienteMenos = 0;
		private int pendienteMediaMenos;
		private TextView tv_commentstrack;
		private TextView tv_title_commentstrack;
		private TextView tv_slopemedia;
		private TextView tv_title_slopemedia;
		private TextView tv_vario_min;
		private TextView tv_title_vario_min;
		private TextView tv_vario_max;
		private TextView tv_title_vario_max;
		private TextView tv_distance_max;
		private TextView tv_title_distance_max;
		private TextView tv_speed_media;
		private TextView tv_title_speed_media;
		private TextView tv_speed_max;
		private TextView tv_title_speed_max;
		private TextView tv_altitudeganancia;
		private TextView tv_title_altitudeganancia;
		private TextView tv_title_altitudeganancia2;
		private TextView tv_altitude_min;
		private TextView tv_title_altitude_min;
		private TextView tv_altitude_max;
		private TextView tv_title_altitude_max;
		/**
		 * Ids of waypoints within 150 m of some track point, in the order they are first reached;
		 * wpt_near keeps each id to one entry. Only the page-one build creates this list, and page
		 * three reads it.
		 */
		private ArrayList<Integer> wptOfTrack;
		private int lastWaypoint;
		private TextView tv_title_statics;
		private TextView tv_pointstrack;
		private TextView tv_title_pointstrack;
		private TextView tv_distancetrack;
		private TextView tv_title_distancetrack;
		private TextView tv_title_usertrack;
		private TextView tv_title_datetrack;
		private TextView tv_timegoal;
		private TextView tv_title_timegoal;
		private TextView tv_timestart;
		private TextView tv_title_timestart;
		private TextView tv_timetrack;
		private TextView tv_title_timetrack;
		private TextView tv_equipmenttrack;
		private TextView tv_title_equipmenttrack;
		private TextView tv_activitytrack;
		private TextView tv_title_activitytrack;
		private TextView tv_zonetrack;
		private TextView tv_title_zonetrack;
		private TextView tv_datetrack;
		private TextView tv_usertrack;
		private TextView tv_infotrack;
		private boolean type_map_sat;
		private boolean type_map_traffic;
		private ImageView iv_activity;
		private double latitude;
		private double longitude;
		private GeoPoint point;
		private MapView mapView;
		private MapController mapController;
		private Thread rememberUpdateBraronix;
		private Handler rememberUpdateBraronixHandler;
		private String time_goal;
		private String time_home;
		/**
		 * Seconds since midnight parsed from the row's "HH:mm:ss" time; when parsing fails it
		 * keeps the previous row's value.
		 */
		private int totalseconds;
		private double media_speed;
		private int timeUpdate;
		private int points;
		private int i = 0;
		private GeoPoint point_ant;
		private GeoPoint point_1;
		private GeoPoint goalpoint;
		private TextView tvaltitude;
		private double distancia;
		private double distancia_ant;
		private Integer pendienteActual;
		private int trackcolorNormal;
		@Override
		public int getCount() {return NUM_PANTALLAS;}

		/**
		 * Inflates and fills the page for the position, adds it at index 0 of the pager, and
		 * returns the root view as the page key.
		 */
		@Override
		public Object instantiateItem(View collection, int position) {
			LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v=  null;
			// The first arrow overlay is inserted at this index, the front of the overlay list,
			// after reDrawTrack has added its overlays.
			int num_overlays = 0;
			
			switch (position) {
			case 0: {
				v = inflater.inflate(R.layout.visortrackosm01, null);

				// The chrono panel is shown only for competition above 0 with scoring text
				// present; alpha 200 of 255 lets the map show through.
				if (competition >0 && scoringtext!=null){
					View backgroundimage = (View)v.findViewById(R.id.llchronotask);
					Drawable background = backgroundimage.getBackground();
					background.setAlpha(200);
					TextView tvscoringNavegation = (TextView)v.findViewById(R.id.tvscoringNavegation);
					LinearLayout llchronotask = (LinearLayout)v.findViewById(R.id.llchronotask);
					llchronotask.setVisibility(View.VISIBLE);
					tvscoringNavegation.setText(String.valueOf("" +scoringtext));
				}

				tv_titletrack.setText(String.valueOf(title_track));
				iv_deco = (ImageView)v.findViewById(R.id.iv_deco);
				markers = (LinearLayout)v.findViewById(R.id.markers);
				rlgraphaltitude = (RelativeLayout)v.findViewById(R.id.rlgraphaltitude);
				ly_spacetransp = (LinearLayout)v.findViewById(R.id.ly_spacetransp);
				LinearLayout lllateralbuttons = (LinearLayout)v.findViewById(R.id.lllateralbuttons);

				// When the preference is off, the four scroll buttons are hidden but their
				// container stays visible; when it is on, the whole container is hidden.
				if (!prf_lateralbuttons){
					Button btscrollup = (Button)v.findViewById(R.id.btscrollup);
					btscrollup.setVisibility(View.GONE);
					Button btscrolldown = (Button)v.findViewById(R.id.btscrolldown);
					btscrolldown.setVisibility(View.GONE);
					Button btscrollleft = (Button)v.findViewById(R.id.btscrollleft);
					btscrollleft.setVisibility(View.GONE);
					Button btscrollright = (Button)v.findViewById(R.id.btscrollright);
					btscrollright.setVisibility(View.GONE);
					lllateralbuttons.setVisibility(View.VISIBLE);
				}else{
					lllateralbuttons.setVisibility(View.GONE);
				}

				//set Admob
				UtilsAdvertising.setAdmodView(VisorTrackOsm.this ,v,"");

				// This connection stays open through the Points loop, which runs one Waypoints
				// query per row, and is closed after the last row.
				SQLiteDatabase db = new TracksSQLite(getBaseContext(), "DBTracks", null, TracksSQLite.DATABASE_VERSION).getReadableDatabase();

				mHandler = new Handler();
				// Wakes every 5 s and posts to the main thread, where the only effect is turning
				// pantalla 3 back to 1 once while firsttime holds. Each build of page one starts
				// another such thread.
				updateThread = new Thread(new Runnable() {
					@Override
					public void run() {
						while(!updateThread_stop){
							try{
								Thread.sleep(5000);
								mHandler.post(new Runnable() {public void run() { 
									if (pantalla==3 && firsttime){
										pantalla = 1;
										firsttime = false;
									}

								}});
							}catch (Exception e) {}
						}
					}
				});
				updateThread.start();

				idtrack_actual = id_track;
				path = new ArrayList<GeoPoint>();
				// With zero rows, paso becomes 0 and data_altitude has length 0, so the graph
				// receives an empty series.
				Cursor c = db.rawQuery(" SELECT * FROM Points WHERE id_track="+id_track, null);
				num = c.getCount();
				wptOfTrack = new ArrayList<Integer>();
				// paso is how many track points lie between two time labels on the altitude graph.
				// num/NUM_LABELS_TIME is integer division done before rounding, so 103 points and
				// 5 labels give 20. A paso below 2 never equals i_paso, which starts at 2, so then
				// only data_time[0] gets a label.
				paso = (int) Utilidades.round((num/NUM_LABELS_TIME),0);
				data_altitude = new GraphView.GraphViewData[num];

				//Etiquetas de tiempo del grafico (NUM_LABELS_TIME, una cada paso puntos)
				String[] data_time = new String[NUM_LABELS_TIME];

				// Indexed directly by waypoint id to mark ids already linked to the track; an id
				// of 9999 or more would fall outside the array.
				Integer[] wpt_near = new Integer[9999];

				Double suma_speed = 0.0;
				double altitude_home = 0;
				i = 0;

				if (c.isAfterLast()==false){  
					c.moveToFirst(); 
					// One pass per Points row in query order; every statistic and label is
					// gathered in this single pass.
					while (c.isAfterLast() == false) {  
						latitude = c.getDouble(c.getColumnIndex("latitude"));
						longitude = c.getDouble(c.getColumnIndex("longitude"));
						time = c.getString(c.getColumnIndex("time")); 
						// The altitude is read as an int, so the graph and the statistics use
						// whole units, while the seek bar reads the same column as a double.
						altitude = c.getInt(c.getColumnIndex("altitude")); 
						data_altitude[i] = new GraphView.GraphViewData(i,altitude);

						// Converts degrees to microdegrees with truncation toward zero, e.g.
						// 40.4168 becomes 40416800 and -3.7038 becomes -3703800.
						int lat = (int) (latitude*1E6);
						int lng = (int) (longitude*1E6);

						//max min laititude and longitude
						if (lat <= lat_min){lat_min = lat;}
						if (lat >= lat_max){lat_max = lat;}
						if (lng <= lng_min){lng_min = lng;}
						if (lng >= lng_max){lng_max = lng;}

						point = new GeoPoint(lat,lng);

						// Row 0 is not added to path, so the drawn route starts at row 1, the same
						// row later taken as point_1 and time_home.
						if (i>0){
							data_altitude[i-1] = new GraphView.GraphViewData(i,altitude);
							path.add(point);
						}
						if (altitude>max_altitude){max_altitude=altitude;}
						if (altitude<min_altitude){min_altitude=altitude;}
						speed = c.getDouble(c.getColumnIndex("speed")); 

						// For "13:05:20" this gives 13*3600 + 5*60 + 20 = 47120; a malformed time
						// throws inside the try and leaves totalseconds unchanged.
						String[] hora_string = time.split(":");
						int hour = 0;
						int minutes=0;
						int seconds = 0;
						try {
							hour = Integer.valueOf(hora_string[0]);
							minutes=Integer.valueOf(hora_string[1]);
							seconds = Integer.valueOf(hora_string[2]);  
							totalseconds = (hour*3600)+(minutes*60)+seconds;
						} catch (Exception e) {}

						if (speed>max_speed){max_speed=speed;}
						suma_speed = suma_speed+speed;
						media_speed = suma_speed/i;

						// Starts at row 2 because row 1 supplies point_1 and altitude_home, which
						// these comparisons use.
						if (i>1){
							// osmdroid's distanceTo returns metres between this row and the
							// previous one.
							distancia = point.distanceTo(point_ant);

							if ((altitude-altitude_home)>altitudeganancia){altitudeganancia=altitude-altitude_home;}
							// Metres divided by 1000 give km, the unit of max_distancia_home.
							distancia_home = point.distanceTo(point_1)/1000f;
							if (distancia_home>max_distancia_home){max_distancia_home=distancia_home;}

							// Vertical speed is the altitude change per second; climbing 30 m in
							// 10 s gives 3.0. Two rows with the same time make the divisor 0, and
							// the double division then yields infinity or NaN.
							float vario = (float)((altitude-altitude_ant)/(totalseconds-totalseconds_ant));
							vario = Utilidades.round(vario,1);
							if  (vario>max_vario){max_vario=vario;}
							if  (vario<min_vario){min_vario=vario;}

							// The slope in percent is the rise over the horizontal distance; 5 m
							// over 50 m gives 10. A zero distance gives infinity, which the int
							// cast turns into Integer.MAX_VALUE before the clamp brings it to 100.
							pendienteActual =  (int) (((altitude-altitude_ant)*100)/distancia);
							
							if (pendienteActual>100){pendienteActual=100;}
							if (pendienteActual<-100){pendienteActual=-100;}

							// Climbs add to the positive sum and descents add their absolute value
							// to the negative sum, so both sums stay non-negative.
							if (pendienteActual>=0){suma_pendienteMas = suma_pendienteMas+pendienteActual;}
							if (pendienteActual<0){suma_pendienteMenos = suma_pendienteMenos-pendienteActual;}

							// Integer averages over i; a sum of 150 at i = 10 gives 15. Page two
							// prints the descent value with a leading "-".
							pendienteMediaMas = suma_pendienteMas/i;
							pendienteMediaMenos = suma_pendienteMenos/i;
							
							if (pendienteMediaMas>100){pendienteMediaMas=100;}
							if (pendienteMediaMenos<-100){pendienteMediaMenos=-100;}
						}

						// The previous-row values are stored only after the comparisons above have
						// used the old ones.
						altitude_ant = altitude;
						totalseconds_ant = totalseconds;
						point_ant = point;
						// Row 1, not row 0, serves as the start: it supplies time_home, the first
						// graph label, point_1 and altitude_home.
						if (i==1){
							time_home = time;
							data_time[0] = time;
							point_1 = point;
							altitude_home = altitude;
						}
						// i_paso counts up from 2 at row 0, so the first label after data_time[0]
						// falls on row paso-2. i_paso then restarts at 1, so later labels come paso-1
						// rows apart. With paso 20 they land on rows 18, 37, 56 and 75, filling
						// data_time[1..4]. Slots never reached stay null.
						if (i_paso==paso){
							if (i_time<NUM_LABELS_TIME){
								i_paso = 1;
								data_time[i_time] = time;
								i_time++;
							}
						}

						//Search Waypoint near track (distanceMaxWptTrack meters)
						Cursor c_wpt = db.rawQuery(" SELECT * FROM Waypoints ORDER BY id_waypoint", null);
						int j = 0;
						if (c_wpt.moveToFirst()) {
							Boolean wptFound = false;
							while (!c_wpt.isAfterLast() && !wptFound) {
								Double latitude = c_wpt.getDouble(c_wpt.getColumnIndex("latitude"));
								Double longitude = c_wpt.getDouble(c_wpt.getColumnIndex("longitude"));
								int latWpt = (int) (latitude*1E6);
								int lngWpt = (int) (longitude*1E6);
								GeoPoint pointWpt = new GeoPoint(latWpt,lngWpt);

								double distanceWptToTrack = point.distanceTo(pointWpt);

								// A slot that is null or not 1 means the waypoint is not yet
								// linked; setting it to 1 excludes it for later rows.
								if (distanceWptToTrack<distanceMaxWptTrack && (wpt_near[c_wpt.getInt(0)]==null || wpt_near[c_wpt.getInt(0)]!=1)){								
									wptFound = true;
									wptOfTrack.add(c_wpt.getInt(0));				
									lastWaypoint = c_wpt.getInt(0);
									wpt_near[c_wpt.getInt(0)]=1;
									Log.e(tag,"distance  wpt: "+lastWaypoint);
								}
								j++;
								c_wpt.moveToNext();
							}
						}
						c_wpt.close();

						i++;
						i_paso++;
						c.moveToNext();	
					}
				}
				//ultimo
				time_goal = time;
				goalpoint = point;

				db.close();

				mapView = (MapView) v.findViewById(R.id.mapview);

				//get type of map by position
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
				mapView.setBuiltInZoomControls(false);
				mapController = mapView.getController();
				mapController.setZoom(zoom_level);
				mapView.setMultiTouchControls(true);

				// Registered on the pager from inside the page-one build, so each rebuild of page
				// one replaces the previous listener.
				vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					public void onPageSelected(int position) {

						// Every page change recentres the map on the marker, when there is one.
						if (point_actual!=null){mapController.animateTo(point_actual);}

						pantalla = position+1;
						Log.e(tag,"pantalla "+pantalla);


						//reDraw waypoints
						if (pantalla==1){
							UtilsWaypoints.reDrawTrack(mapView,VisorTrackOsm.this,idtrack_actual, showwaypoint,followtrack,0,competition,point_actual);
						}
					}
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
					public void onPageScrollStateChanged(int state) {}
				});

				//Set zoom to center track
				Utilidades.zoomToCenter(mapView,new GeoPoint((lat_max+lat_min)/2,(lng_max+lng_min)/2));

				mapView.getOverlays();
				// The list returned here is live, so the arrow added to it later appears on the
				// map.
				List<Overlay> overlays2 = mapView.getOverlays();

				MyOverlaysArrow puntero = null;
				Bitmap arrowBitmapOriginal = null;
				Bitmap arrowBitmap=null;
				Bitmap arrowBitmapShadow = null;

				try {
					//liberar memoria
					Bitmap canvasBitmapShadow = null;
					System.gc();

					//Ver indicador personal
					String ruta_arrow="";
					// prf_icon 0 gives a circle at 45*density, 1 a small arrow at a fixed 45 px, 2
					// a plain arrow at a fixed 65 px, and 3 a picture per activity at
					// resizeWidth*density.
					switch (prf_icon) {
					case 0:
						ruta_arrow = "drawable/arrow_circle";
						arrowBitmapOriginal = BitmapFactory.decodeResource(getResources(),getResources().getIdentifier(ruta_arrow, null, getPackageName()));
						arrowBitmap = Utilidades.getResizedBitmap(arrowBitmapOriginal,(int)(45*density),(int)(45*density));
						break;
					case 1:
						ruta_arrow = "drawable/arrow_little";
						arrowBitmapOriginal = BitmapFactory.decodeResource(getResources(),getResources().getIdentifier(ruta_arrow, null, getPackageName()));
						arrowBitmap = Utilidades.getResizedBitmap(arrowBitmapOriginal,45,45);
						break;
					case 2:
						ruta_arrow = "drawable/arrow_0";
						arrowBitmapOriginal = BitmapFactory.decodeResource(getResources(),getResources().getIdentifier(ruta_arrow, null, getPackageName()));
						arrowBitmap = Utilidades.getResizedBitmap(arrowBitmapOriginal,65,65);
						break;
					case 3:
						if (activity==0){
							resizeWidth = 65;
							resizeHeight = 65;
							
						}
						// For activities whose rotate entry is "2", the picture faces right for
						// bearings 0 to 179 and left otherwise, e.g. 90 picks "_r" and 200 picks
						// "_l". Bearing is then zeroed, so the picture is not also rotated.
						if (actividad_rotate[activity].equals("2")){
							if (bearing>=0 && bearing<180){
								ruta_arrow = "drawable/arrow_"+String.valueOf(activity)+"_r";
							}else{
								ruta_arrow = "drawable/arrow_"+String.valueOf(activity)+"_l";
							}
							bearing = 0;
						}else{
							ruta_arrow = "drawable/arrow_"+String.valueOf(activity);	
						}
						
						arrowBitmapOriginal = BitmapFactory.decodeResource(getResources(),getResources().getIdentifier(ruta_arrow, null, getPackageName()));
						arrowBitmap = Utilidades.getResizedBitmap(arrowBitmapOriginal, (int)(resizeWidth*density), (int)(resizeHeight*density));
						break;
					// Any other prf_icon leaves the original bitmap null, so the recycle call
					// throws; the catch below logs it and no arrow overlay is added.
					default:
						break;
					}
					// The original is recycled once the resized copy exists.
					arrowBitmapOriginal.recycle(); 

					// A mutable ARGB copy of the same size, cleared to transparent, becomes the
					// canvas the arrow is drawn onto.
					Bitmap canvasBitmap = arrowBitmap.copy(Bitmap.Config.ARGB_8888, true);
					canvasBitmap.eraseColor(Color.TRANSPARENT);

					//Ver Mapa para planear
					if (activityFly && prf_icon==3){

						//cargar imagen de sombra
						String ruta_arrowShadow = "drawable/arrowshadow_"+String.valueOf(activity);
						Bitmap arrowBitmapOriginalShadow = BitmapFactory.decodeResource(getResources(),getResources().getIdentifier(ruta_arrowShadow, null, getPackageName()));
						arrowBitmapShadow = Utilidades.getResizedBitmap(arrowBitmapOriginalShadow, (int)(resizeWidth*density), (int)(resizeHeight*density));
						arrowBitmapOriginalShadow.recycle(); 
						canvasBitmapShadow = arrowBitmapShadow.copy(Bitmap.Config.ARGB_8888, true);
						canvasBitmapShadow.eraseColor(Color.TRANSPARENT);
					}

					//rotate icon
					if (prf_icon==0 || (actividad_rotate[activity].equals("0") && prf_icon==3)){bearing=0;}
					Canvas canvas = new Canvas(canvasBitmap);

					if (activityFly && prf_icon==3){
						//ShadowLayer
						Canvas canvasShadow = new Canvas(canvasBitmapShadow);
						Matrix rotateMatrixShadow = new Matrix();
						rotateMatrixShadow.setRotate(0,(canvasShadow.getWidth()/2),(canvasShadow.getHeight()/2));
						canvasShadow.drawBitmap(arrowBitmapShadow, rotateMatrixShadow, null);
						arrowBitmapShadow.recycle();  
					}

					//ICON					
					Matrix rotateMatrix = new Matrix();
					// The first build draws the icon at 0 degrees; only the seek-bar redraw
					// applies the row's bearing.
					rotateMatrix.setRotate(0,(canvas.getWidth()/2),(canvas.getHeight()/2));
					canvas.drawBitmap(arrowBitmap, rotateMatrix, null);

					// The overlay is placed at point, which after the loop holds the last track
					// row, while point_actual is set to the first.
					puntero = new MyOverlaysArrow(VisorTrackOsm.this, point, canvasBitmap,canvasBitmapShadow,activity,(int) altitude);
					if (arrowBitmap != null){arrowBitmap.recycle();}  

				} catch (Exception e1) {
					Log.e(tag,""+e1);
				}

				// Chooses the icon size used by later redraws: 125 below zoom 14 and 150 at or
				// above it.
				if (zoom_level<14){
					resizeWidth = 125;
					resizeHeight = 125;
				}else{
					resizeWidth = 150;
					resizeHeight = 150;
				}

				// If the map's zoom exceeds its maximum, it drops to one below that maximum; for
				// example, 19 with a maximum of 18 becomes 17.
				int zoomLevel =mapView.getZoomLevel();
				if (zoomLevel>mapView.getMaxZoomLevel()){
					zoomLevel =mapView.getMaxZoomLevel()-1;
				}
				mapController.setZoom(zoomLevel);

				mapController.animateTo(new GeoPoint((lat_max+lat_min)/2,(lng_max+lng_min)/2));
				point_actual = point_1;

				UtilsWaypoints.reDrawTrack(mapView,VisorTrackOsm.this,id_track,showwaypoint, -1,1,competition,point_actual);

				if(puntero != null){overlays2.add(num_overlays, puntero);}

				final LinearLayout lymapview = (LinearLayout)v.findViewById(R.id.lymapview);
				final Button btscrollup = (Button)v.findViewById(R.id.btscrollup);
				final Button btscrollright = (Button)v.findViewById(R.id.btscrollright);
				final Button btscrollleft = (Button)v.findViewById(R.id.btscrollleft);
				final Button btscrolldown = (Button)v.findViewById(R.id.btscrolldown);
				final Button btzoommas = (Button)v.findViewById(R.id.btzoommas);
				final Button btzoommenos = (Button)v.findViewById(R.id.btzoommenos);
				final Button btzoomall = (Button)v.findViewById(R.id.btzoomall);
				final Button btzoom = (Button)v.findViewById(R.id.btzoom);
				final ImageView ivpositionwpt = (ImageView)v.findViewById(R.id.ivpositionwpt);
				final ImageView ivvertical = (ImageView)v.findViewById(R.id.ivvertical);

				final TextView tv_zoom = (TextView)v.findViewById(R.id.tv_zoom);
				tv_zoom.setTypeface(font_title);

				//edit stats text
				tvlatitude = (TextView)v.findViewById(R.id.tv_latitude);
				tvlongitude = (TextView)v.findViewById(R.id.tv_longitude);
				tvaltitude = (TextView)v.findViewById(R.id.tv_altitude);
				tvdate = (TextView)v.findViewById(R.id.tvdate);
				tvtime = (TextView)v.findViewById(R.id.tvtime);

				ImageView iv_activity = (ImageView)v.findViewById(R.id.iv_activity);
				ImageView iv_activitytransp = (ImageView)v.findViewById(R.id.iv_activitytransp);		
				int ruta_ico_act;	
				ruta_ico_act = getResources().getIdentifier("ico_"+String.valueOf(activity), "drawable", getPackageName());
				Drawable drawable = getResources().getDrawable(ruta_ico_act);
				iv_activity.setImageDrawable(drawable);
				iv_activitytransp.setImageDrawable(drawable);

				// The position button starts visible, and the vertical graph marker stays hidden
				// until the seek bar first moves.
				ivpositionwpt.setAlpha(255);
				lymapview.setVisibility(View.GONE);
				flagForButton = 0;
				ivvertical.setAlpha(0);

				// Every touch shows the control layer, hides it again 3 s after the timer starts,
				// and hides the position button when the marker is near the map centre.
				mapView.setOnTouchListener(new OnTouchListener() {
					// Created on the main thread, so the hide message runs there, where views may
					// be changed; it also clears delayoff_b for the next timer.
					Handler progressHandler = new Handler() {
						public void handleMessage(Message msg) {
							lymapview.setVisibility(View.GONE);
							delayoff_b = false;
						}
					};
					@Override
					public boolean onTouch(View v, MotionEvent event) { 
						//Ocultar el boton de posicion si el punto está en el centro
						GeoPoint currentCenter = (GeoPoint) mapView.getMapCenter(); 
						int radio_control = 25;
						MapView.Projection projection = mapView.getProjection();

						Point centro = new Point();                    
						projection.toPixels(currentCenter, centro);
						Point position_actual = new Point();                     
						projection.toPixels(point_actual, position_actual);

						
						// The marker counts as centred when it lies within 25 px on both axes;
						// with the centre at (240,400), a marker at (250,390) hides the button.
						if ((position_actual.y<(centro.y+radio_control)) && (position_actual.y>(centro.y-radio_control))
								&& (position_actual.x<(centro.x+radio_control)) &&  (position_actual.x>(centro.x-radio_control))){
							ivpositionwpt.setAlpha(0);
						}else{
							ivpositionwpt.setAlpha(255);
						}

						Thread delayoff = new Thread(new Runnable() { 
							public void run() { 
								try { 
									// The flag is set before sleeping, so touches during the 3 s
									// return at once, and the layer hides 3 s after the first
									// touch, not the last.
									if (!delayoff_b){
										delayoff_b = true;
										Thread.sleep(3000); 
										progressHandler.sendMessage(progressHandler.obtainMessage()); 
									}
								}catch (InterruptedException e){}
							}
						}); 

						// The zoom buttons are enabled according to zoom_level: out is disabled at
						// 2 or less, in at 22 or more.
						if (zoom_level<=2){
							btzoommenos.setEnabled(false);
						}else{
							btzoommenos.setEnabled(true);}
						if (zoom_level>=22){btzoommas.setEnabled(false);}else{btzoommas.setEnabled(true);}

						ico_center = false;
						int action = event.getAction();
						lymapview.setVisibility(View.VISIBLE);

						if (delayoff_b || action != MotionEvent.ACTION_UP) {
							delayoff.start();
						}else {
							delayoff.start();
						}

						// Returning false leaves the event to MapView, so panning and pinch zoom
						// still work.
						return false;					
					}
				});
				btscrollup.setOnClickListener(new OnClickListener() {@Override
					public void onClick(View view) {mapController.scrollBy(0, -20);}});
				btscrollright.setOnClickListener(new OnClickListener() {@Override
					public void onClick(View view) {mapController.scrollBy(20, 0);}});
				btscrollleft.setOnClickListener(new OnClickListener() {@Override
					public void onClick(View view) {mapController.scrollBy(-20, 0);}});
				btscrolldown.setOnClickListener(new OnClickListener() {@Override
					public void onClick(View view) {mapController.scrollBy(0, 20);}});

				btzoommas.setOnClickListener(new OnClickListener() {@Override
					public void onClick(View view) {
						// Steps the zoom by one within 22 and recentres on point when centring is
						// on.
						if (zoom_level<22){zoom_level++;}
						mapController.setZoom(zoom_level);
						tv_zoom.setText(String.valueOf(zoom_level));
						if (ico_center){mapController.animateTo(point);}
					}});
				btzoommenos.setOnClickListener(new OnClickListener() {@Override
					public void onClick(View view) {
						if (zoom_level>2){zoom_level--;}
						mapController.setZoom(zoom_level);
						tv_zoom.setText(String.valueOf(zoom_level));
						if (ico_center){mapController.animateTo(point);}
					}});
				btzoomall.setOnClickListener(new OnClickListener() {@Override
					public void onClick(View view) {
						// Zooms to the bounds span in microdegrees and reads back the resulting
						// level, so the next +/- step starts from it.
						mapView.getController().zoomToSpan(lat_max-lat_min, lng_max-lng_min);
						zoom_level = mapView.getZoomLevel();
						mapController.animateTo(new GeoPoint((lat_max+lat_min)/2,(lng_max+lng_min)/2));
						tv_zoom.setText(String.valueOf(zoom_level));
					}});
				// Reapplies zoom_level, centres on the marker and turns automatic centring back
				// on.
				btzoom.setOnClickListener(new OnClickListener() {@Override
					public void onClick(View view) {
						mapController.setZoom(zoom_level);
						if (point_actual!=null){mapController.animateTo(point_actual);}
						tv_zoom.setText(String.valueOf(zoom_level));
						ico_center = true;
					}});
				final Button ivlock_open = (Button)v.findViewById(R.id.ivlock_open);
				final Button ivlock_close = (Button)v.findViewById(R.id.ivlock_close);
				ivlock_open.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						ivlock_open.setVisibility(View.GONE);
						ivlock_close.setVisibility(View.VISIBLE);
						// Turns off swiping in CustomViewPager, so horizontal drags pan the map
						// instead of changing pages.
						vp.setPagingEnabled(false);
					}
				});

				ivlock_close.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						ivlock_open.setVisibility(View.VISIBLE);
						ivlock_close.setVisibility(View.GONE);
						vp.setPagingEnabled(true);
					}
				});

				Button btmenu = (Button)v.findViewById(R.id.btmenu);

				getString(R.string.addwaypointok);
				// Opens a full-screen translucent menu; its options depend on whether competition
				// is 0 or more.
				btmenu.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View view) {
						final Dialog dialog = new Dialog(VisorTrackOsm.this,android.R.style.Theme_NoTitleBar_Fullscreen);//sin titulo
						dialog.getWindow().setBackgroundDrawableResource(R.color.translucent_black);
						dialog.setContentView(R.layout.menuvisortrack);		
						final Button btcancelmenu = (Button)dialog.findViewById(R.id.dialogButtonCancel);

						HorizontalScrollView  svwaypoints = (HorizontalScrollView)dialog.findViewById(R.id.svwaypoints);
						LinearLayout  lloptionwapoints = (LinearLayout)dialog.findViewById(R.id.lloptionwapoints);
						LinearLayout  llcompetitionoptions = (LinearLayout)dialog.findViewById(R.id.llcompetitionoptions);
						LinearLayout  lllateralbuttons = (LinearLayout)dialog.findViewById(R.id.lllateralbuttons);

						if (competition>=0){
							svwaypoints.setVisibility(View.GONE);	
							lllateralbuttons.setVisibility(View.GONE);
							lloptionwapoints.setVisibility(View.GONE);
							llcompetitionoptions.setVisibility(View.VISIBLE);

							//bt_search_turnpoint
							Button btturnpoint_go = (Button)dialog.findViewById(R.id.btturnpoint_go);
							btturnpoint_go.setOnClickListener(new OnClickListener(){
								private ArrayList<Long> array_idtp;
								@Override
								public void onClick(View v) {
									try {					
										final Dialog dialoglist = new Dialog(VisorTrackOsm.this);
										dialoglist.setContentView(R.layout.turnpointslist);
										dialoglist.setTitle(R.string.gototurnpoint);
										final ListView lvturnpoints = (ListView)dialoglist.findViewById(R.id.lvturnpoints);

										array_idtp = new ArrayList<Long>();

										TracksSQLite admin = new TracksSQLite(VisorTrackOsm.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
										SQLiteDatabase db = admin.getReadableDatabase();
										Cursor c;

										// When the app name resource matches the lite name, the
										// turnpoint list is limited to three rows.
										if (appname.equals("Braronix Lite")){
											c = db.rawQuery(" SELECT * FROM Turnpoints WHERE activity = "+competition+" LIMIT 3 ", null);
										}else{
											c = db.rawQuery(" SELECT * FROM Turnpoints WHERE activity = "+competition, null);
										}

										//nombre
										String name;
										//waypoint
										int waypoint;
										//type
										int type;
										//latitude
										double latitude;
										//longitude
										double longitude;
										double puntuation;
										int inout;
										String description;
										int color;
										ArrayList<ItemTurnpoints> turnPointsList = new ArrayList<ItemTurnpoints>();
										int i = 0;
										long id;
										GeoPoint geopoint_ant=null;
										double distance=0;
										// Each list item carries the running distance from the
										// first turnpoint; three turnpoints 1 km apart get 0, 1000
										// and 2000 m.
										if (c.moveToFirst()) {
											do {
												id = Long.valueOf(c.getInt(0));
												name = ""+c.getString(1);
												waypoint = c.getInt(2);
												type = c.getInt(3);
												

												latitude = c.getDouble(9);
												longitude = c.getDouble(10);
												GeoPoint geopoint = new GeoPoint(latitude, longitude);

												//Acumulate distance
												if (i>0){
													// The points are converted back from microdegrees to
													// degrees for Location.distanceBetween, which writes
													// metres into dist[0].
													double lat1 = geopoint.getLatitudeE6()/1e6;
													double lng1 = geopoint.getLongitudeE6()/1e6;
													double lat2 = geopoint_ant.getLatitudeE6()/1e6;
													double lng2 = geopoint_ant.getLongitudeE6()/1e6;
													float[] dist = new float[1];
													Location.distanceBetween(lat1, lng1, lat2, lng2, dist);
													distance = distance+dist[0];
												}

												geopoint_ant = geopoint;
												
												puntuation = c.getDouble(5);
												color = c.getInt(6);
												inout =c.getInt(7);
												description = c.getString(12);
												turnPointsList.add(new ItemTurnpoints(i, name, waypoint,type, color, distance, puntuation, inout, description));			
												// Kept parallel to the list items, so a tapped
												// position maps back to its turnpoint id.
												array_idtp.add(id);
												Log.e(tag,"name "+name+" "+id);

												i++;
											} while(c.moveToNext());
										}
										db.close();

										ItemTurnpointsAdapter adapter = new ItemTurnpointsAdapter(VisorTrackOsm.this, turnPointsList);			
										lvturnpoints.setAdapter(adapter);
										lvturnpoints.setClickable(true);
										lvturnpoints.setOnItemClickListener(new OnItemClickListener(){
											@Override
											public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

												TracksSQLite admin = new TracksSQLite(VisorTrackOsm.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
												SQLiteDatabase db = admin.getReadableDatabase();

												// Looks up the tapped turnpoint by id, reads its
												// name and coordinates from columns 1, 9, 10 and 11,
												// and animates the map to it.
												Cursor c = db.rawQuery(" SELECT * FROM Turnpoints WHERE id_turnpoint = "+array_idtp.get(position), null);
												if (c.moveToFirst()) {
													gotoname = c.getString(1);
													gotolatitude = c.getDouble(9);
													gotolongitude = c.getDouble(10);																	
													gotoaltitude = c.getInt(11);	
												}

												int gotoLatE6 = (int)(gotolatitude * 1e6);
												int gotoLngE6 = (int)(gotolongitude * 1e6);

												mapController.animateTo(new GeoPoint(gotolatitude,gotolongitude));
												db.close();
												dialoglist.dismiss();
											}
											});
										adapter.notifyDataSetChanged();
										lvturnpoints.refreshDrawableState();
										lvturnpoints.invalidate();	
										dialoglist.show();

									} catch (NumberFormatException e) {}
									dialog.dismiss();

								}});

							//btturnpoint_show
							final Button btturnpoint_show = (Button)dialog.findViewById(R.id.btturnpoint_show);
							// The background reflects the current state: the "show" image appears
							// while waypoints are hidden.
							if (!showwaypoint){
								btturnpoint_show.setBackgroundResource(R.drawable.button_turnpoint_show);
							}else{
								btturnpoint_show.setBackgroundResource(R.drawable.button_turnpoint_showoff);}
							btturnpoint_show.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									try {
										if (showwaypoint){
											showwaypoint = false;
											btturnpoint_show.setBackgroundResource(R.drawable.button_turnpoint_show);
										}else{
											showwaypoint = true;
											btturnpoint_show.setBackgroundResource(R.drawable.button_turnpoint_showoff);
										}
										UtilsWaypoints.reDrawTrack(mapView,VisorTrackOsm.this,idtrack_actual, showwaypoint,followtrack,0,competition,point_actual);
									} catch (NumberFormatException e) {}
									dialog.dismiss();

								}});

							//btturnpoint_info
							Button btturnpoint_info = (Button)dialog.findViewById(R.id.btturnpoint_info);
							btturnpoint_info.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									final Dialog dialogInfo = new Dialog(VisorTrackOsm.this);
									dialogInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
									dialogInfo.setContentView(R.layout.competition_info);
									final TextView tvcompetitioninfotitle = (TextView)dialogInfo.findViewById(R.id.tvcompetitioninfotitle);
									tvcompetitioninfotitle.setTypeface(font_title);
									final TextView tvtaskactivity = (TextView)dialogInfo.findViewById(R.id.tvtaskactivity);
									final ImageView ivtaskactivity = (ImageView)dialogInfo.findViewById(R.id.ivtaskactivity);
									int imageResource = getResources().getIdentifier("drawable/ico_"+competition, null, getPackageName());
									ivtaskactivity.setImageDrawable(getResources().getDrawable(imageResource));
									final TextView tvtaskname = (TextView)dialogInfo.findViewById(R.id.tvtaskname);
									final TextView tvtaskzone = (TextView)dialogInfo.findViewById(R.id.tvtaskzone);
									final TextView tvtaskdate = (TextView)dialogInfo.findViewById(R.id.tvtaskdate);
									final TextView tvtasktype = (TextView)dialogInfo.findViewById(R.id.tvtasktype);
									String[] competition_type = getResources().getStringArray(R.array.select_type_competition);
									final TextView tvwindowopen = (TextView)dialogInfo.findViewById(R.id.tvwindowopen);
									final TextView tvwindowclose = (TextView)dialogInfo.findViewById(R.id.tvwindowclose);
									final TextView tvstarpointtime = (TextView)dialogInfo.findViewById(R.id.tvstarpointtime);
									final TextView tvgoalclose = (TextView)dialogInfo.findViewById(R.id.tvgoalclose);
									final EditText ettaskcomments = (EditText)dialogInfo.findViewById(R.id.ettaskcomments);
									ettaskcomments.setEnabled(false);
									final TextView tvscoring = (TextView)dialogInfo.findViewById(R.id.tvscoring);
									LinearLayout lltaskinfo = (LinearLayout)dialogInfo.findViewById(R.id.lltaskinfo);
									lltaskinfo.setVisibility(View.GONE);
									//Asignamos directamente el texto
									tvscoring.setText(scoringtext);

									final ListView lvturnpointsInfo = (ListView)dialogInfo.findViewById(R.id.lvturnpoints);

									//Obtener Datos task
									TracksSQLite admin = new TracksSQLite(VisorTrackOsm.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
									SQLiteDatabase db = admin.getReadableDatabase();
									// Reads the first Task row for the competition; replace strips
									// spaces from the date and the times, and a null in any of
									// those columns would throw here.
									Cursor c = db.rawQuery(" SELECT * FROM Task WHERE activity = "+competition, null);
									if (c.moveToFirst()) {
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
										if (task_name!=null){tvtaskname.setText(task_name);}
										tvtaskzone.setText(task_zone);
										tvtaskdate.setText(task_date);
										// The task type indexes the select_type_competition array.
										tvtasktype.setText(competition_type[task_type]);
										tvwindowopen.setText(task_windowopen);
										tvwindowclose.setText(task_windowclose);
										tvstarpointtime.setText(task_startime);
										tvgoalclose.setText(task_goaltime);
										if (task_comments!=null){ettaskcomments.setText(task_comments);}

									}
									db.close();
									Button bttaskcancel =  (Button)dialogInfo.findViewById(R.id.bttaskcancel);
									bttaskcancel.setTypeface(font_title);
									bttaskcancel.setOnClickListener(new OnClickListener(){
										@Override
										public void onClick(View v) {
											dialogInfo.dismiss();
										}});	
									dialogInfo.show();

								}});	

						}else{
							lloptionwapoints.setVisibility(View.VISIBLE);
							llcompetitionoptions.setVisibility(View.GONE);

							Button bt01addwpt = (Button)dialog.findViewById(R.id.bt01addwpt);
							Button bt_wptshow = (Button)dialog.findViewById(R.id.bt_wptshow);

							if (!showwaypoint){
								bt_wptshow.setBackgroundResource(R.drawable.button_wptshow);
							}else{
								bt_wptshow.setBackgroundResource(R.drawable.button_wptshowoff);}
							
							bt01addwpt.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									try {
										Integer wpt_altitude = Integer.valueOf(0);
										String wpt_date = Utilidades.date("yyyy-MM-dd");
										String wpt_time = Utilidades.time("HH:mm:ss");
										// Adds a type-0 waypoint at the map centre with altitude 0
										// and the current date and time, then redraws so it
										// appears.
										UtilsWaypoints.addWaypointCenter(mapView, wpt_altitude,0,wpt_date,wpt_time,0,"",VisorTrackOsm.this);
										//reDraw waypoints
										UtilsWaypoints.reDrawTrack(mapView,VisorTrackOsm.this,idtrack_actual, showwaypoint,followtrack,1,competition,point_actual);

									} catch (NumberFormatException e) {}
									dialog.dismiss();
								}});

							Button bt02addwpt = (Button)dialog.findViewById(R.id.bt02addwpt);
							bt02addwpt.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									try {
										Integer wpt_altitude = Integer.valueOf(0);
										String wpt_date = Utilidades.date("yyyy-MM-dd");
										String wpt_time = Utilidades.time("HH:mm:ss");									
										// One timestamp names both the waypoint's photo and the
										// camera output, which onActivityResult later resizes
										// under REQUEST_CODE.
										captureTime = System.currentTimeMillis();
										UtilsWaypoints.addWaypointCenter(mapView, wpt_altitude,1,wpt_date,wpt_time,captureTime,"",VisorTrackOsm.this);

										//Waypoint ready, open camera...
										String state = Environment.getExternalStorageState();
										// The camera is started only when external storage is
										// mounted; the waypoint is still added without a photo
										// otherwise.
										if( Environment.MEDIA_MOUNTED.equals(state)) {
											String photoPath = VisorTrackOsm.appDirectory + "images/photo" + captureTime + ".jpg";
											try {
												Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
												intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
												startActivityForResult(Intent.createChooser(intent, "Capture Image"), REQUEST_CODE);
											}
											catch(Exception e) {}
										}

										//reDraw waypoints
										UtilsWaypoints.reDrawTrack(mapView,VisorTrackOsm.this,idtrack_actual, showwaypoint,followtrack,1,competition,point_actual);

									} catch (NumberFormatException e) {}
									dialog.dismiss();
								}});

							Button bt03addwpt = (Button)dialog.findViewById(R.id.bt03addwpt);
							bt03addwpt.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									try {
										Integer wpt_altitude = Integer.valueOf(0);
										String wpt_date = Utilidades.date("yyyy-MM-dd");
										String wpt_time = Utilidades.time("HH:mm:ss");
										UtilsWaypoints.addWaypointCenter(mapView, wpt_altitude,2,wpt_date,wpt_time,0,"",VisorTrackOsm.this);

										//do dialog waypoint
										TracksSQLite admin = new TracksSQLite(VisorTrackOsm.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
										SQLiteDatabase db = admin.getReadableDatabase();
										// Takes the last row of an unordered query to be the
										// waypoint just added, and opens its edit dialog.
										Cursor c = db.rawQuery(" SELECT id_waypoint, name, description FROM Waypoints", null);
										c.moveToLast();
										if (c!=null) {
											long wpt_id = c.getLong(c.getColumnIndex("id_waypoint"));
											String wpt_name = c.getString(c.getColumnIndex("name"));
											String wpt_description = c.getString(c.getColumnIndex("description"));
											UtilsWaypoints.dialogEditWpt(VisorTrackOsm.this,"WAYPOINTSCOMMENTS", wpt_id, wpt_name, wpt_description, 2, 0d,0d, 0, null, 0, null,followtrack,id_track);
										}
										db.close();

										//reDraw waypoints
										UtilsWaypoints.reDrawTrack(mapView,VisorTrackOsm.this,idtrack_actual, showwaypoint,followtrack,1,competition,point_actual);

									} catch (NumberFormatException e) {}
									dialog.dismiss();
								}});

							Button btaddwpt_3 = (Button)dialog.findViewById(R.id.btaddwpt_3);
							btaddwpt_3.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									try {
										Integer wpt_altitude = Integer.valueOf(0);
										String wpt_date = Utilidades.date("yyyy-MM-dd");
										String wpt_time = Utilidades.time("HH:mm:ss");
										// The remaining buttons repeat the same steps, differing
										// only in the waypoint type they pass (3 to 9).
										UtilsWaypoints.addWaypointCenter(mapView, wpt_altitude,3,wpt_date,wpt_time,0,"",VisorTrackOsm.this);

										//reDraw waypoints
										UtilsWaypoints.reDrawTrack(mapView,VisorTrackOsm.this,idtrack_actual, showwaypoint,followtrack,1,competition,point_actual);

									} catch (NumberFormatException e) {}
									dialog.dismiss();
								}});

							Button btaddwpt_4 = (Button)dialog.findViewById(R.id.btaddwpt_4);
							btaddwpt_4.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									try {
										Integer wpt_altitude = Integer.valueOf(0);
										String wpt_date = Utilidades.date("yyyy-MM-dd");
										String wpt_time = Utilidades.time("HH:mm:ss");
										UtilsWaypoints.addWaypointCenter(mapView,wpt_altitude,4,wpt_date,wpt_time,0,"",VisorTrackOsm.this);

										//reDraw waypoints
										UtilsWaypoints.reDrawTrack(mapView,VisorTrackOsm.this,idtrack_actual, showwaypoint,followtrack,1,competition,point_actual);

									} catch (NumberFormatException e) {}
									dialog.dismiss();
								}});

							Button btaddwpt_5 = (Button)dialog.findViewById(R.id.btaddwpt_5);
							btaddwpt_5.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									try {
										Integer wpt_altitude = Integer.valueOf(0);
										String wpt_date = Utilidades.date("yyyy-MM-dd");
										String wpt_time = Utilidades.time("HH:mm:ss");
										UtilsWaypoints.addWaypointCenter(mapView, wpt_altitude,5,wpt_date,wpt_time,0,"",VisorTrackOsm.this);

										//reDraw waypoints
										UtilsWaypoints.reDrawTrack(mapView,VisorTrackOsm.this,idtrack_actual, showwaypoint,followtrack,1,competition,point_actual);

									} catch (NumberFormatException e) {}
									dialog.dismiss();
								}});

							Button btaddwpt_6 = (Button)dialog.findViewById(R.id.btaddwpt_6);
							btaddwpt_6.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									try {
										Integer wpt_altitude = Integer.valueOf(0);
										String wpt_date = Utilidades.date("yyyy-MM-dd");
										String wpt_time = Utilidades.time("HH:mm:ss");
										UtilsWaypoints.addWaypointCenter(mapView, wpt_altitude,6,wpt_date,wpt_time,0,"",VisorTrackOsm.this);

										//reDraw waypoints
										UtilsWaypoints.reDrawTrack(mapView,VisorTrackOsm.this,idtrack_actual, showwaypoint,followtrack,1,competition,point_actual);

									} catch (NumberFormatException e) {}
									dialog.dismiss();
								}});

							Button btaddwpt_7 = (Button)dialog.findViewById(R.id.btaddwpt_7);
							btaddwpt_7.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									try {
										Integer wpt_altitude = Integer.valueOf(0);
										String wpt_date = Utilidades.date("yyyy-MM-dd");
										String wpt_time = Utilidades.time("HH:mm:ss");
										UtilsWaypoints.addWaypointCenter(mapView, wpt_altitude,7,wpt_date,wpt_time,0,"",VisorTrackOsm.this);

										//reDraw waypoints
										UtilsWaypoints.reDrawTrack(mapView,VisorTrackOsm.this,idtrack_actual, showwaypoint,followtrack,1,competition,point_actual);

									} catch (NumberFormatException e) {}
									dialog.dismiss();
								}});

							Button btaddwpt_8 = (Button)dialog.findViewById(R.id.btaddwpt_8);
							// This button is explicitly made visible, unlike the other type
							// buttons.
							btaddwpt_8.setVisibility(View.VISIBLE);
							btaddwpt_8.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									try {
										Integer wpt_altitude = Integer.valueOf(0);
										String wpt_date = Utilidades.date("yyyy-MM-dd");
										String wpt_time = Utilidades.time("HH:mm:ss");
										UtilsWaypoints.addWaypointCenter(mapView, wpt_altitude,8,wpt_date,wpt_time,0,"",VisorTrackOsm.this);

										//reDraw waypoints
										UtilsWaypoints.reDrawTrack(mapView,VisorTrackOsm.this,idtrack_actual, showwaypoint,followtrack,1,competition,point_actual);

									} catch (NumberFormatException e) {}
									dialog.dismiss();
								}});

							Button btaddwpt_9 = (Button)dialog.findViewById(R.id.btaddwpt_9);
							btaddwpt_9.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									try {
										Integer wpt_altitude = Integer.valueOf(0);
										String wpt_date = Utilidades.date("yyyy-MM-dd");
										String wpt_time = Utilidades.time("HH:mm:ss");
										UtilsWaypoints.addWaypointCenter(mapView, wpt_altitude,9,wpt_date,wpt_time,0,"",VisorTrackOsm.this);

										//reDraw waypoints
										UtilsWaypoints.reDrawTrack(mapView,VisorTrackOsm.this,idtrack_actual, showwaypoint,followtrack,1,competition,point_actual);

									} catch (NumberFormatException e) {}
									dialog.dismiss();
								}});

							bt_wptshow.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									try {
										if (showwaypoint){
											showwaypoint = false;
											bt_wptshow.setBackgroundResource(R.drawable.button_wptshow);
										}else{
											showwaypoint = true;
											bt_wptshow.setBackgroundResource(R.drawable.button_wptshowoff);
										}
										UtilsWaypoints.reDrawTrack(mapView,VisorTrackOsm.this,idtrack_actual, showwaypoint,followtrack,1,competition,point_actual);

									} catch (NumberFormatException e) {}
									dialog.dismiss();
								}});

							Button bt_wptzoom = (Button)dialog.findViewById(R.id.bt_wptzoom);
							bt_wptzoom.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									try {
										final Dialog dialoglist = new Dialog(VisorTrackOsm.this);
										dialoglist.setContentView(R.layout.waypointslist);
										dialoglist.setTitle(R.string.zoomtowaypoint);
										final ListView lvwaypoints = (ListView)dialoglist.findViewById(R.id.lvwaypoints);

										TracksSQLite admin = new TracksSQLite(VisorTrackOsm.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
										SQLiteDatabase db = admin.getReadableDatabase();
										Cursor c = db.rawQuery(" SELECT * FROM Waypoints", null);

										String wpt_name;//name
										int wpt_type;
										String comment;//comments
										String duracion;
										ArrayList<ItemWaypoints> waypointList = new ArrayList<ItemWaypoints>();
										int i = 0;
										String photoPath = "";
										if (c.moveToFirst()) {
											do {
												wpt_name = ""+c.getString(2);
												if (wpt_name.length()>15){
													wpt_name = c.getString(2).substring(0, 15)+"...";
												}
												// The photo path is built from column 10 whether or
												// not the file exists; names are cut at 15
												// characters and comments at 20.
												photoPath =appDirectory+"images/"+"photo"+String.valueOf(c.getLong(10))+".jpg";
												wpt_type = c.getInt(3);
												comment = ""+c.getString(9);
												if(c.getString(9)==null){comment="";}
												if (comment.length()>20){
													comment = c.getString(9).substring(0, 20)+"...";
												}
												if (("" + c.getString(4)).length()>25){String desc = c.getString(4).substring(0, 25)+"...";}
												duracion = Utilidades.gettimefromseconds(c.getLong(8));
												waypointList.add(new ItemWaypoints(c.getInt(0),wpt_name, wpt_type, comment,c.getString(7),duracion,photoPath,c.getString(11)));
												i++;
											} while(c.moveToNext());
										}
										db.close();

										ItemWaypointsAdapter adapter = new ItemWaypointsAdapter(VisorTrackOsm.this, waypointList);
										lvwaypoints.setAdapter(adapter);	
										adapter.notifyDataSetChanged();
										lvwaypoints.refreshDrawableState();
										lvwaypoints.invalidate();
										dialoglist.show();
										lvwaypoints.setOnItemClickListener(new OnItemClickListener(){
											@Override
											public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
												// The menu dialog closes first; rows whose adapter
												// id is 0 only close the list.
												dialog.dismiss();
												if (id!=0){
													TracksSQLite admin = new TracksSQLite(VisorTrackOsm.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
													SQLiteDatabase db = admin.getReadableDatabase();
													long selectwpt=id;
													Cursor c = db.rawQuery(" SELECT * FROM Waypoints WHERE id_waypoint = "+selectwpt, null);
													if (c.moveToFirst()) {
														gotoname = c.getString(2);
														gotolatitude = c.getDouble(4);
														gotolongitude = c.getDouble(5);																
														gotoaltitude = c.getInt(6);	
													}
													mapController.animateTo(new GeoPoint(gotolatitude,gotolongitude));
													db.close();
												}
												dialoglist.dismiss();
											}
										});
									} catch (NumberFormatException e) {}
								}});
						}

						if (competition>=0){
							Button bt_zoommap = (Button)dialog.findViewById(R.id.bt08zoom2);
							bt_zoommap.setVisibility(View.VISIBLE);
							bt_zoommap.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									// Toggles the decoration and the markers together and records
									// the state in pantallaTransp_ok, as translateMarkers does.
									if (iv_deco.getVisibility()==View.VISIBLE){
										iv_deco.setVisibility(View.GONE);
										markers.setVisibility(View.GONE);
										pantallaTransp_ok = 1;
										iv_activitytransp.setVisibility(View.VISIBLE) ;
										iv_activity.setVisibility(View.GONE);
									}else{
										iv_deco.setVisibility(View.VISIBLE);
										markers.setVisibility(View.VISIBLE);	
										pantallaTransp_ok = 0;
										iv_activitytransp.setVisibility(View.GONE) ;
										iv_activity.setVisibility(View.VISIBLE);
									}
									dialog.dismiss();
								}});
						}else{
							Button bt_zoommap = (Button)dialog.findViewById(R.id.bt08zoom);
							bt_zoommap.setVisibility(View.VISIBLE);
							bt_zoommap.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									if (iv_deco.getVisibility()==View.VISIBLE){
										iv_deco.setVisibility(View.GONE);
										markers.setVisibility(View.GONE);
										pantallaTransp_ok = 1;
										iv_activitytransp.setVisibility(View.VISIBLE) ;
										iv_activity.setVisibility(View.GONE);
									}else{
										iv_deco.setVisibility(View.VISIBLE);
										markers.setVisibility(View.VISIBLE);
										pantallaTransp_ok = 0;
										iv_activitytransp.setVisibility(View.GONE) ;
										iv_activity.setVisibility(View.VISIBLE);
									}
									dialog.dismiss();
								}});
						}

						//detect type Map
						Button bt_map01 = (Button)dialog.findViewById(R.id.bt_map01);
						bt_map01.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								// The three buttons switch between the cycle map, MapQuest OSM and
								// Mapnik, taking effect at once on the shown map.
								type_map_osm = TileSourceFactory.CYCLEMAP;
								mapView.setTileSource(type_map_osm);
								dialog.dismiss();
							}});
						Button bt_map02 = (Button)dialog.findViewById(R.id.bt_map02);
						bt_map02.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								type_map_osm = TileSourceFactory.MAPQUESTOSM;
								mapView.setTileSource(type_map_osm);
								dialog.dismiss();
							}});
						Button bt_map03 = (Button)dialog.findViewById(R.id.bt_map03);
						bt_map03.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								type_map_osm = TileSourceFactory.MAPNIK;
								mapView.setTileSource(type_map_osm);
								dialog.dismiss();
							}});

						//end of detect type Map

						btcancelmenu.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View view) {
								dialog.dismiss();
							}});

						dialog.show();
					}});

				SeekBar sbvertical = (SeekBar)v.findViewById(R.id.sbvertical);
				// Every progress change reopens the database, re-queries all points of the track
				// and rebuilds every overlay around the chosen row.
				sbvertical.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					private int positionPuntero;
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						Display display = getWindowManager().getDefaultDisplay(); 
						int border = 30;
						int border2 = 6;
						ivvertical.setAlpha(255);

						SQLiteDatabase db = new TracksSQLite(getBaseContext(), "DBTracks", null, TracksSQLite.DATABASE_VERSION).getReadableDatabase();
						Cursor c = db.rawQuery(" SELECT * FROM Points WHERE id_track="+id_track, null);
						num = c.getCount();

						// Maps the percentage to a row; 200 points at 50 give 99 and at 100 give
						// 199. Progress 0 gives -1, which the guard rejects, so row 0 cannot be
						// chosen.
						int x_point = (num*progress/100)-1;

						if (x_point>0 && x_point<num){
							c.moveToPosition(x_point);
							latitude = c.getDouble(c.getColumnIndex("latitude"));
							longitude = c.getDouble(c.getColumnIndex("longitude"));
							time = c.getString(c.getColumnIndex("time")); 
							altitude = c.getDouble(c.getColumnIndex("altitude")); 
							bearing = c.getDouble(c.getColumnIndex("bearing")); 

							int lat = (int) (latitude*1E6);
							int lng = (int) (longitude*1E6);

							String tv_latitude_texto = "LAT:" +String.valueOf(Utilidades.round((float) latitude, 6));
							tvlatitude.setText(tv_latitude_texto); 

							String tv_longitude_texto = "LON:" + String.valueOf(Utilidades.round((float) longitude, 6));
							tvlongitude.setText(tv_longitude_texto);

							tvaltitude.setText(String.valueOf("Alt: " +(int) Utilidades.convertUnits(VisorTrackOsm.this, 1, altitude)+" "+Utilidades.getUnits(VisorTrackOsm.this)[1]));

							point_actual = new GeoPoint(lat,lng);

							// Every overlay is cleared, including the route and the waypoints;
							// they are re-added below in the order route, waypoints, arrow.
							List<Overlay> overlays = mapView.getOverlays();
							if (!mapView.getOverlays().isEmpty()) {
								mapView.getOverlays().remove(0);
							}
							mapView.getOverlays().clear();

							if (ico_center){mapController.animateTo(point_actual);}

							if (zoom_level<14){
								resizeWidth = 125;
								resizeHeight = 125;
							}else{
								resizeWidth = 150;
								resizeHeight = 150;
							}

							MyOverlaysArrow puntero = null;
							Bitmap arrowBitmapOriginal = null;
							Bitmap arrowBitmap=null;
							Bitmap arrowBitmapShadow = null;
							try {
								//liberar memoria
								Bitmap canvasBitmapShadow = null;
								System.gc();

								//Ver indicador personal
								String ruta_arrow="";
								switch (prf_icon) {
								case 0:
									ruta_arrow = "drawable/arrow_circle";
									arrowBitmapOriginal = BitmapFactory.decodeResource(getResources(),getResources().getIdentifier(ruta_arrow, null, getPackageName()));
									arrowBitmap = Utilidades.getResizedBitmap(arrowBitmapOriginal,(int)(45*density),(int)(45*density));
									break;
								case 1:
									ruta_arrow = "drawable/arrow_little";
									arrowBitmapOriginal = BitmapFactory.decodeResource(getResources(),getResources().getIdentifier(ruta_arrow, null, getPackageName()));
									arrowBitmap = Utilidades.getResizedBitmap(arrowBitmapOriginal,(int)(45*density),(int)(45*density));
									break;
								case 2:
									ruta_arrow = "drawable/arrow_0";
									arrowBitmapOriginal = BitmapFactory.decodeResource(getResources(),getResources().getIdentifier(ruta_arrow, null, getPackageName()));
									arrowBitmap = Utilidades.getResizedBitmap(arrowBitmapOriginal,(int)(65*density),(int)(65*density));
									break;
								case 3:
									// On this path, prf_icon 3 uses the plain per-activity picture
									// without the left/right variant, and icon 1 is scaled by
									// density.
									if (activity==0){
										resizeWidth = 65;
										resizeHeight = 65;
										
									}
									ruta_arrow = "drawable/arrow_"+String.valueOf(activity);
									arrowBitmapOriginal = BitmapFactory.decodeResource(getResources(),getResources().getIdentifier(ruta_arrow, null, getPackageName()));
									arrowBitmap = Utilidades.getResizedBitmap(arrowBitmapOriginal, (int)(resizeWidth*density), (int)(resizeHeight*density));
									break;
								default:
									break;
								}
								arrowBitmapOriginal.recycle(); 

								Bitmap canvasBitmap = arrowBitmap.copy(Bitmap.Config.ARGB_8888, true);
								canvasBitmap.eraseColor(Color.TRANSPARENT);

								//Ver Mapa para planear
								if (activityFly && prf_icon==3){

									//cargar imagen de sombra
									String ruta_arrowShadow = "drawable/arrowshadow_"+String.valueOf(activity);
									Bitmap arrowBitmapOriginalShadow = BitmapFactory.decodeResource(getResources(),getResources().getIdentifier(ruta_arrowShadow, null, getPackageName()));
									arrowBitmapShadow = Utilidades.getResizedBitmap(arrowBitmapOriginalShadow, (int)(resizeWidth*density), (int)(resizeHeight*density));
									arrowBitmapOriginalShadow.recycle(); 
									canvasBitmapShadow = arrowBitmapShadow.copy(Bitmap.Config.ARGB_8888, true);
									canvasBitmapShadow.eraseColor(Color.TRANSPARENT);
								}

								Canvas canvas = new Canvas(canvasBitmap);

								if (activityFly && prf_icon==3){
									Canvas canvasShadow = new Canvas(canvasBitmapShadow);
									Matrix rotateMatrixShadow = new Matrix();
									// Rotates about the bitmap centre by the row's bearing;
									// Android canvas angles turn clockwise, so 90 makes an upward
									// arrow point right.
									rotateMatrixShadow.setRotate((float)bearing,(canvasShadow.getWidth()/2),(canvasShadow.getHeight()/2));
									canvasShadow.drawBitmap(arrowBitmapShadow, rotateMatrixShadow, null);
									arrowBitmapShadow.recycle();  
								}
								//rotate icon
								if (prf_icon==0){bearing=0;}
								Matrix rotateMatrix = new Matrix();
								rotateMatrix.setRotate((float)bearing,(canvas.getWidth()/2),(canvas.getHeight()/2));
								if (prf_icon==0){bearing=0;}
								canvas.drawBitmap(arrowBitmap, rotateMatrix, null);

								puntero = new MyOverlaysArrow(VisorTrackOsm.this, point_actual, canvasBitmap,canvasBitmapShadow,activity,(int) altitude);
								if (arrowBitmap != null){arrowBitmap.recycle();}  

							} catch (Exception e1) {
								Log.e(tag,""+e1);
							}

							mapView.getOverlays().add(new RoutePathOverlayOsm(VisorTrackOsm.this,path, trackcolor,true,0));

							//Reagregar puntos VER Waypoits
							if (!showwaypoint){
								UtilsWaypoints.verWaypoints(mapView,VisorTrackOsm.this,point_1,goalpoint,competition,point_actual);
							}else{

								//start
								if (point_1!=null){UtilsWaypoints.setWaypoint(point_1, -2,0,mapView,VisorTrackOsm.this,"");}
								//turnpoint
								if (goalpoint!=null){UtilsWaypoints.setWaypoint(goalpoint, -3,0,mapView,VisorTrackOsm.this,"");}
							}

							overlays = mapView.getOverlays();
							int num_overlays = overlays.size(); //Obtener último overlays para agregar el puntero y luego no clicar en braronix
							// Appended last, so the arrow is drawn above the route and the
							// waypoints.
							if(puntero != null){overlays.add(num_overlays, puntero);}
							positionPuntero = num_overlays;

							// Positions the vertical marker proportionally across the width minus
							// 36 px, plus a 30 px offset; a width of 480 with row 99 of 200 gives
							// 444*99/200 = 219, so a padding of 249.
							int x = ((((display.getWidth()-border-border2 ) * x_point) / num));

							ivvertical.setPadding(x+(border), 0, 0, 0);
							mapView.invalidate();
						}
						// The cursor and the connection are closed on every change, including when
						// the guard rejected the position.
						c.close();
						db.close();
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				try {
					// The altitude series is drawn in rgb(90,250,0) with the time labels, and any
					// slot left null stays without a label. Any exception while building the graph
					// shows a message instead.
					GraphView.GraphViewSeries AltitudeSeries = new GraphView.GraphViewSeries(getString(R.string.altitude), Integer.valueOf(Color.rgb(90, 250, 0)),data_altitude);
					GraphView graphView = new LineGraphView(VisorTrackOsm.this, getString(R.string.altitude));
					graphView.addSeries(AltitudeSeries);

					LinearLayout layout_graph = (LinearLayout)v.findViewById(R.id.lygraphaltitude);
					graphView.setHorizontalLabels(data_time);
					layout_graph.addView(graphView);
				} catch (Exception e) {
					Utilidades.mensaje("sin datos",VisorTrackOsm.this);
				}
				break;
			}
			// Fills the details page from fields set in onCreate and by page one's loading pass;
			// values from that pass show their initial state if this page is built first.
			case 1: {
				v = inflater.inflate(R.layout.visortrack02, null);

				tv_infotrack = (TextView)v.findViewById(R.id.tv_infotrack);
				tv_infotrack.setTypeface(font_title);

				tv_usertrack = (TextView)v.findViewById(R.id.tv_usertrack);
				tv_usertrack.setTypeface(font_title);	
				tv_usertrack.setText(String.valueOf(user_track));
				tv_title_usertrack = (TextView)v.findViewById(R.id.tv_title_usertrack);
				tv_title_usertrack.setTypeface(font_title);	
				tv_datetrack = (TextView)v.findViewById(R.id.tv_trackdate);
				tv_datetrack.setTypeface(font_title);	
				tv_datetrack.setText(String.valueOf(date_track));
				tv_title_datetrack = (TextView)v.findViewById(R.id.tv_title_datetrack);
				tv_title_datetrack.setTypeface(font_title);	
				tv_zonetrack = (TextView)v.findViewById(R.id.tv_zonetrack);
				tv_zonetrack.setTypeface(font_title);	
				tv_zonetrack.setText(String.valueOf(zone_track));
				tv_title_zonetrack = (TextView)v.findViewById(R.id.tv_title_zonetrack);
				tv_title_zonetrack.setTypeface(font_title);	
				tv_activitytrack = (TextView)v.findViewById(R.id.tv_activitytrack);
				tv_activitytrack.setTypeface(font_title);	
				tv_activitytrack.setText(String.valueOf(activity_track));
				tv_title_activitytrack = (TextView)v.findViewById(R.id.tv_title_activitytrack);
				tv_title_activitytrack.setTypeface(font_title);	
				tv_equipmenttrack = (TextView)v.findViewById(R.id.tv_equipmenttrack);
				tv_equipmenttrack.setTypeface(font_title);	
				tv_equipmenttrack.setText(String.valueOf(name_eq));
				tv_title_equipmenttrack = (TextView)v.findViewById(R.id.tv_title_equipmenttrack);
				tv_title_equipmenttrack.setTypeface(font_title);

				tv_timetrack = (TextView)v.findViewById(R.id.tv_timetrack);
				tv_timetrack.setTypeface(font_title);	
				tv_timetrack.setText(String.valueOf(duration_track));
				tv_title_timetrack = (TextView)v.findViewById(R.id.tv_title_timetrack);
				tv_title_timetrack.setTypeface(font_title);	
				tv_timestart = (TextView)v.findViewById(R.id.tv_timestart);
				tv_timestart.setTypeface(font_title);	
				tv_timestart.setText(String.valueOf(time_home));
				tv_title_timestart = (TextView)v.findViewById(R.id.tv_title_timestart);
				tv_title_timestart.setTypeface(font_title);	
				tv_timegoal = (TextView)v.findViewById(R.id.tv_timegoal);
				tv_timegoal.setTypeface(font_title);	
				tv_timegoal.setText(String.valueOf(time_goal));
				tv_title_timegoal = (TextView)v.findViewById(R.id.tv_title_timegoal);
				tv_title_timegoal.setTypeface(font_title);
				tv_distancetrack = (TextView)v.findViewById(R.id.tv_distancetrack);
				tv_distancetrack.setTypeface(font_title);	
				tv_distancetrack.setText(String.valueOf(distance_track)+" "+Utilidades.getUnits(VisorTrackOsm.this)[0]);
				tv_title_distancetrack = (TextView)v.findViewById(R.id.tv_title_distancetrack);
				tv_title_distancetrack.setTypeface(font_title);

				tv_pointstrack = (TextView)v.findViewById(R.id.tv_pointstrack);
				tv_pointstrack.setTypeface(font_title);	
				tv_pointstrack.setText(String.valueOf(points_track));
				tv_title_pointstrack = (TextView)v.findViewById(R.id.tv_title_pointstrack);
				tv_title_pointstrack.setTypeface(font_title);

				//Statics flight
				tv_title_statics = (TextView)v.findViewById(R.id.tv_title_statics);
				tv_title_statics.setTypeface(font_title);

				tv_title_altitude_max = (TextView)v.findViewById(R.id.tv_title_altitude_max);
				tv_title_altitude_max.setTypeface(font_title);
				tv_altitude_max = (TextView)v.findViewById(R.id.tv_altitude_max);
				tv_altitude_max.setTypeface(font_title);	
				// Altitude values use conversion mode 1 and unit index 1, so the number and its
				// unit label follow the same user setting.
				tv_altitude_max.setText(String.valueOf(
						Utilidades.convertUnits(VisorTrackOsm.this, 1,max_altitude)+" "+Utilidades.getUnits(VisorTrackOsm.this)[1]));

				tv_title_altitude_min = (TextView)v.findViewById(R.id.tv_title_altitude_min);
				tv_title_altitude_min.setTypeface(font_title);
				tv_altitude_min = (TextView)v.findViewById(R.id.tv_altitude_min);
				tv_altitude_min.setTypeface(font_title);	
				tv_altitude_min.setText(String.valueOf(
						Utilidades.convertUnits(VisorTrackOsm.this, 1,min_altitude)+" "+Utilidades.getUnits(VisorTrackOsm.this)[1]));

				tv_title_altitudeganancia = (TextView)v.findViewById(R.id.tv_title_altitudeganancia);
				tv_title_altitudeganancia.setTypeface(font_title);
				tv_altitudeganancia = (TextView)v.findViewById(R.id.tv_altitudeganancia);
				tv_altitudeganancia.setTypeface(font_title);	
				tv_altitudeganancia.setText(String.valueOf(
						Utilidades.convertUnits(VisorTrackOsm.this, 1,altitudeganancia)+" "+Utilidades.getUnits(VisorTrackOsm.this)[1]));

				tv_title_speed_max = (TextView)v.findViewById(R.id.tv_title_speed_max);
				tv_title_speed_max.setTypeface(font_title);
				tv_speed_max = (TextView)v.findViewById(R.id.tv_speed_max);
				tv_speed_max.setTypeface(font_title);		
				tv_speed_max.setText(String.valueOf(Utilidades.convertUnits(VisorTrackOsm.this, 2,max_speed))+" "+Utilidades.getUnits(VisorTrackOsm.this)[2]);
				
				tv_title_speed_media = (TextView)v.findViewById(R.id.tv_title_speed_media);
				tv_title_speed_media.setTypeface(font_title);
				tv_speed_media = (TextView)v.findViewById(R.id.tv_speed_media);
				tv_speed_media.setTypeface(font_title);	
				tv_speed_media.setText(String.valueOf(Utilidades.convertUnits(VisorTrackOsm.this, 2,media_speed))+" "+Utilidades.getUnits(VisorTrackOsm.this)[2]);

				tv_title_distance_max = (TextView)v.findViewById(R.id.tv_title_distance_max);
				tv_title_distance_max.setTypeface(font_title);
				tv_distance_max = (TextView)v.findViewById(R.id.tv_distance_max);
				tv_distance_max.setTypeface(font_title);	
				tv_distance_max.setText(String.valueOf(Utilidades.convertUnits(VisorTrackOsm.this, 0,max_distancia_home))+" "+Utilidades.getUnits(VisorTrackOsm.this)[0]);

				tv_title_vario_max = (TextView)v.findViewById(R.id.tv_title_vario_max);
				tv_title_vario_max.setTypeface(font_title);
				tv_vario_max = (TextView)v.findViewById(R.id.tv_vario_max);
				tv_vario_max.setTypeface(font_title);	
				tv_vario_max.setText(Utilidades.convertUnits(VisorTrackOsm.this,3, max_vario)+" "+Utilidades.getUnits(VisorTrackOsm.this)[3]);

				tv_title_vario_min = (TextView)v.findViewById(R.id.tv_title_vario_min);
				tv_title_vario_min.setTypeface(font_title);
				tv_vario_min = (TextView)v.findViewById(R.id.tv_vario_min);
				tv_vario_min.setTypeface(font_title);	
				tv_vario_min.setText(Utilidades.convertUnits(VisorTrackOsm.this, 3,min_vario)+" "+Utilidades.getUnits(VisorTrackOsm.this)[3]);

				tv_title_slopemedia = (TextView)v.findViewById(R.id.tv_title_slopemedia);
				tv_title_slopemedia.setTypeface(font_title);
				tv_slopemedia = (TextView)v.findViewById(R.id.tv_slopemedia);
				tv_slopemedia.setTypeface(font_title);	
				// Prints descent then climb, e.g. "-15% +20%".
				tv_slopemedia.setText("-"+String.valueOf(pendienteMediaMenos+"%"+" "+"+"+pendienteMediaMas+"%"));

				tv_commentstrack = (TextView)v.findViewById(R.id.tv_commentstrack);	
				tv_commentstrack.setText(String.valueOf(comments_track));
				tv_title_commentstrack = (TextView)v.findViewById(R.id.tv_title_commentstrack);	
				tv_title_commentstrack.setTypeface(font_title);
				

				//Ver icono
				ImageView iv_ico_activity = (ImageView)v.findViewById(R.id.iv_ico_activity);					
				// ruta_ico was built from column 2 read as text, giving names like
				// "drawable/ico_3".
				int imageResource = getResources().getIdentifier(ruta_ico, null, getPackageName());
				iv_ico_activity.setImageDrawable(getResources().getDrawable(imageResource));

				UtilsAdvertising.setAdmodView(VisorTrackOsm.this,v,"2");
				
				if (equipment_track>0){
					final RelativeLayout rlequipment = (RelativeLayout)v.findViewById(R.id.rlequipment);
					final ImageView iv_equipment = (ImageView)v.findViewById(R.id.iv_equipment);
					final String photoPath =appDirectory+"images/"+"equipment"+photo_eq+".jpg";
					Log.e(tag,""+photoPath);
					// The thumbnail is shown only when photo_eq is above 0 and the file exists;
					// otherwise the activity icon takes its place.
					if (new File(photoPath).exists() && photo_eq>0){
						Log.e(tag,""+photoPath);
						ImageView ivborder = (ImageView)v.findViewById(R.id.ivborder);
						rlequipment.setVisibility(View.VISIBLE);
						ivborder.setVisibility(View.VISIBLE);
						Bitmap bmp = UtilsWaypoints.ResizeBitmap(photoPath, 100, 100);	
						iv_equipment.setImageBitmap(bmp);					

						iv_equipment.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								final Dialog dialogfull = new Dialog(VisorTrackOsm.this);
								Window window = dialogfull.getWindow();
								window.setGravity(Gravity.FILL);
								window.setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
								window.requestFeature(Window.FEATURE_NO_TITLE); 
								window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
								dialogfull.setContentView(R.layout.photofullsize);						
								ImageView ivphotofull = (ImageView)dialogfull.findViewById(R.id.ivphotofull);
								Matrix matrix = new Matrix();
								matrix.postRotate(90);
								Bitmap bitmap = BitmapFactory.decodeFile(photoPath);

								int width = bitmap.getWidth();
								int height = bitmap.getHeight();
								// A landscape photo (height below width) is rotated 90 degrees to
								// fill the portrait full-screen dialog.
								if(height<width){
									bitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(),  matrix, true);
								}												
								ivphotofull.setImageBitmap(bitmap);
								dialogfull.show();
								ivphotofull.setOnClickListener(new OnClickListener(){
									@Override
									public void onClick(View v) {
										dialogfull.dismiss();
									}});								


							}});
					}else{
						try {
							String ruta_ico = "drawable/ico_"+String.valueOf(activity);
							int im_activity = getResources().getIdentifier(ruta_ico, null, getPackageName());
							iv_equipment.setImageDrawable(getResources().getDrawable(im_activity));
						} catch (Exception e) {}								
					}
				}				
				break;
			}
			// Lists the waypoints that page one linked to the track, showing a notice when there
			// are none.
			case 2: {
				v = inflater.inflate(R.layout.visortrack03, null);
				final TextView tvwaypointsneartrack = (TextView)v.findViewById(R.id.tvwaypointsneartrack);
				tvwaypointsneartrack.setTypeface(font_title);

				TextView tvnowaypoints = (TextView)v.findViewById(R.id.tvnowaypoints);
				//Ad
				UtilsAdvertising.setAdmodView(VisorTrackOsm.this,v,"3");

				GridView gv_waypoints = (GridView)v.findViewById(R.id.gv_waypoints);
				ArrayList<ItemWaypoints> waypointList = new ArrayList<ItemWaypoints>();

				SQLiteDatabase db = new TracksSQLite(getBaseContext(), "DBTracks", null, TracksSQLite.DATABASE_VERSION).getReadableDatabase();
				
				if (wptOfTrack.size()>0){
					String wpt_name;
					int wpt_type;
					String comment;
					String duracion;
					for (int wptIndex = 0;wptIndex<wptOfTrack.size();wptIndex++){	
										
						Cursor c_wpt = db.rawQuery(" SELECT * FROM Waypoints WHERE id_waypoint = "+String.valueOf(wptOfTrack.get(wptIndex)), null);
						Log.e(tag,"wpt "+String.valueOf(wptOfTrack.get(wptIndex)));
						if (c_wpt.moveToFirst()) {
							String photoPath =appDirectory+"images/"+"photo"+String.valueOf(c_wpt.getLong(10))+".jpg";
							// The photo path is blanked when the file is missing or the stored
							// timestamp is 0, so the grid shows no picture.
							if (!new File(photoPath).exists() || c_wpt.getLong(10)==0){
								photoPath="";
							}
							wpt_type = c_wpt.getInt(3);
							wpt_name = ""+c_wpt.getString(2);
							if (wpt_name.length()>15){
								wpt_name = c_wpt.getString(2).substring(0, 15)+"...";
							}
							comment = ""+c_wpt.getString(9);
							if(c_wpt.getString(9)==null){comment="";}
							if (comment.length()>20){
								comment = c_wpt.getString(9).substring(0, 20)+"...";
							}
							if (("" + c_wpt.getString(4)).length()>25){
								String desc = c_wpt.getString(4).substring(0, 25)+"...";}
							duracion = Utilidades.gettimefromseconds(c_wpt.getLong(8));
							
							waypointList.add(new ItemWaypoints(c_wpt.getInt(0), wpt_name, wpt_type, comment,c_wpt.getString(7),duracion,photoPath,c_wpt.getString(11)));
							
							c_wpt.moveToNext();
						}
						Integer wptOfTrackItem = wptOfTrack.get(wptIndex);
					}
					
				}else{
					tvnowaypoints.setVisibility(View.VISIBLE);
				}
				db.close();
				ItemWaypointsGridViewAdapter adapter = new ItemWaypointsGridViewAdapter(VisorTrackOsm.this, waypointList);

				gv_waypoints.setAdapter(adapter);
				// Uses the grid item id as the waypoint id to load the waypoint and show it in a
				// detail dialog.
				gv_waypoints.setOnItemClickListener(new OnItemClickListener(){
					private String pathNameWptSelected;

					@Override
					public void onItemClick(AdapterView parent, View view, int position, long id) {	
						TracksSQLite admin = new TracksSQLite(VisorTrackOsm.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
						SQLiteDatabase db = admin.getReadableDatabase();
						Cursor c = db.rawQuery(" SELECT * FROM Waypoints WHERE id_waypoint = "+id, null);
						String wpt_name = null;
						String wpt_comments = null;
						int wpt_type = 0;
						long photo = 0;
						if (c.moveToFirst()) {
							long wptId = c.getInt(0);
							wpt_name = c.getString(2);
							wpt_type = c.getInt(3);
							double latitude = c.getDouble(4);
							double longitude = c.getDouble(5);
							int altitude = c.getInt(6);
							wpt_comments = c.getString(9);
							photo = c.getLong(10);
						}

						final Dialog dialog = new Dialog(VisorTrackOsm.this);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.waypointshow);

						final TextView tv_title_dialogwaypoints = (TextView)dialog.findViewById(R.id.tv_title_dialogwaypoints);
						tv_title_dialogwaypoints.setTypeface(font_title);	
						tv_title_dialogwaypoints.setText(R.string.waypoint);

						Button btedit = (Button)dialog.findViewById(R.id.btedit);
						btedit.setVisibility(View.GONE);

						Button btexit = (Button)dialog.findViewById(R.id.btexit);
						TextView tvwptname = (TextView)dialog.findViewById(R.id.tvwptname);
						tvwptname.setTypeface(font_title);	

						String ruta_ico = "drawable/wpt_"+String.valueOf(wpt_type);
						ImageView iv_ico_waypoint = (ImageView)dialog.findViewById(R.id.iv_ico_waypoint);					
						int imageResource = getResources().getIdentifier(ruta_ico, null, getPackageName());
						iv_ico_waypoint.setImageDrawable(getResources().getDrawable(imageResource));
						ImageView ivwptphoto = (ImageView)dialog.findViewById(R.id.ivwptphoto);							
						TextView ivwptcomments = (TextView)dialog.findViewById(R.id.ivwptcomments);

						tvwptname.setText(wpt_name+"");
						ivwptcomments.setText(wpt_comments+"");

						// The photo is scaled to the map width minus 80 px, in a square bound.
						if (photo>0){
							int width = mapView.getWidth()-80;			
							pathNameWptSelected =appDirectory+"images/"+"photo"+photo+".jpg";
							Bitmap bmp = UtilsWaypoints.ResizeBitmap(pathNameWptSelected, width, width);	
							ivwptphoto.setImageBitmap(bmp);		        	
						}
						ivwptphoto.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								final Dialog dialogfull = new Dialog(VisorTrackOsm.this);
								Window window = dialogfull.getWindow();
								window.setGravity(Gravity.FILL);
								window.setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
								window.requestFeature(Window.FEATURE_NO_TITLE); 
								window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
								dialogfull.setContentView(R.layout.photofullsize);						
								ImageView ivphotofull = (ImageView)dialogfull.findViewById(R.id.ivphotofull);
								Matrix matrix = new Matrix();
								matrix.postRotate(90);
								Bitmap bitmap = BitmapFactory.decodeFile(pathNameWptSelected);

								int width = bitmap.getWidth();
								int height = bitmap.getHeight();
								if(height<width){
									bitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(),  matrix, true);
								}
								// The detail dialog closes before the full-size view opens, which
								// uses the same rotation rule as the equipment photo.
								dialog.dismiss();									
								ivphotofull.setImageBitmap(bitmap);
								dialogfull.show();
								ivphotofull.setOnClickListener(new OnClickListener(){
									@Override
									public void onClick(View v) {
										dialogfull.dismiss();
									}});																					
							}});				

						btexit.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View view) {
								dialog.dismiss();
							}});	
						dialog.show();	
					}});	


				adapter.notifyDataSetChanged();
				gv_waypoints.refreshDrawableState();
				gv_waypoints.invalidate();

				break;
			}

			default:
				break;
			}

			((ViewPager) collection).addView(v, 0);
			return v;
		}


		/**
		 * Page keys are the root views themselves, so every page layout root must be a
		 * LinearLayout for this cast to work.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((LinearLayout) object);
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((LinearLayout) view);
		}

		@Override
		public void finishUpdate(View container) {}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}

		/**
		 * Returning null means the adapter keeps no state of its own across recreation; pages are
		 * rebuilt from the database each time.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {}

		@Override
		public void finishUpdate(ViewGroup container) {
		}

		/**
		 * Only this ViewGroup overload calls super; the View-based overloads above are empty.
		 */
		@Override
		public void startUpdate(ViewGroup container) {
			super.startUpdate(container);
		}
	}
}
