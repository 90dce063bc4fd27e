/*
 * Charts one stored track as three line graphs: altitude, speed, and straight-line distance from
 * the first point, each plotted against the point's position in the track. onCreate reads the
 * track's title and competition value from Tracks. It then walks that track's Points rows once,
 * filling three data arrays in point order and picking a few time strings to serve as horizontal
 * labels. The same label array is given to all three graphs, which go into three layout
 * containers. All of this runs only when the starting intent carries extras; without them the
 * layout shows no graphs.
 */
package com.braronix.trackalia.lite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braronix.trackalia.lite.GraphView.GraphViewData;
import com.braronix.trackalia.lite.GraphView.GraphViewSeries;

import org.osmdroid.util.GeoPoint;

public class ChartGraphics extends Activity{
  private String tag = "ChartGraphics";
  /**
   * Each of the three arrays holds one entry per point with the point's index as x, so the three
   * graphs share the same horizontal scale.
   */
  GraphViewData[] data_altitude;
  GraphViewData[] data_distancia;
  GraphViewData[] data_speed;
  private int id_track, competition;
  private double longitude, latitude, altitude, speed;
  /**
   * i counts points; i_time is the next free label slot and starts at 1 because slot 0 takes the
   * first point's time; i_paso counts points since the last sampled label.
   */
  private int i_time = 1, i = 0, paso, i_paso = 2;
  private String  title_track, time;
  private GeoPoint point, point1, point_ant;
  /**
   * This field is static, so once a small screen sets it to 3 it stays 3 for later instances in
   * the same process.
   */
  private static int NUM_LABELS_TIME = 5;
  private double distancia_origen = 0.0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    SharedPreferences configuracion = PreferenceManager.getDefaultSharedPreferences(this);
    
    Boolean prf_barraestado = configuracion.getBoolean("prf_barraestado", false);
    // requestWindowFeature has to run before setContentView below, because Android refuses window
    // features once content has been added.
    if (!prf_barraestado){
    	// Removemos barra titulo y estado (fullscreen)
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    			WindowManager.LayoutParams.FLAG_FULLSCREEN); 
    }
    
    setContentView(R.layout.graphs);
    
	// obtener dimension de pantalla; en pantallas pequenas menos etiquetas de tiempo
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
		int width = display.getWidth();
		int height = display.getHeight();
		// A screen of 320x480 or smaller in both dimensions gets 3 time labels instead of 5.
		if (width <= 320 && height <= 480) {
			NUM_LABELS_TIME = 3;
		}
    Typeface font_title = Typeface.createFromAsset(getAssets(), "Montalban.ttf");
    TextView tv_titletrack = (TextView) findViewById(R.id.tv_titletrack);
    tv_titletrack.setTypeface(font_title);

    TracksSQLite admin = new TracksSQLite(this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
    SQLiteDatabase db = admin.getReadableDatabase(); 
    Bundle extras = getIntent().getExtras();
    if (extras != null){
    	id_track = extras.getInt("id_track");
      Cursor c = db.rawQuery(" SELECT * FROM Tracks WHERE _id = " + id_track, null);
      if (c.moveToFirst()){
        // The title is read from the fifth column by position, so this depends on the column order
        // of Tracks.
        title_track = "" + c.getString(4);
        competition = c.getInt(c.getColumnIndex("competition"));
      }
      c.close();
      c =   db.rawQuery(" SELECT * FROM Points WHERE id_track=" + id_track, null);
      c.moveToFirst();
      int num = c.getCount();
      // num/NUM_LABELS_TIME is integer division done before the rounding call, so 23 points with 5
      // labels give paso 4, and 9 points give 1.
      paso = (int)Utilidades.round((num/NUM_LABELS_TIME), 0);
      data_altitude = new GraphViewData[num];
      data_speed = new GraphViewData[num];
      data_distancia = new GraphViewData[num];
      // Slot 0 gets the first point's time, middle slots get sampled times, and the last slot gets
      // the final time. With paso below 2 the middle slots stay null, because i_paso is always at
      // least 2 when it is compared.
      String[] data_time = new String [NUM_LABELS_TIME]; 
      if (!c.isAfterLast()) {
        c.moveToFirst();
        while (!c.isAfterLast()) {
          latitude = c.getDouble(c.getColumnIndex("latitude"));
          longitude = c.getDouble(c.getColumnIndex("longitude"));
          // GeoPoint's int constructor takes microdegrees, so degrees are scaled by 1E6 and
          // truncated.
          int lat = (int) (latitude * 1E6);
          int lng = (int) (longitude * 1E6);
          point = new GeoPoint(lat, lng);
          time = c.getString(c.getColumnIndex("time"));
          // convertUnits gets type 1 for altitude, 2 for speed and 0 for distance; Utilidades does
          // the conversion.
          altitude = Utilidades.convertUnits(this, 1, c.getDouble(c.getColumnIndex("altitude")));
          data_altitude[i] = new GraphViewData(i, altitude);
          speed =  Utilidades.convertUnits(this, 2, c.getDouble(c.getColumnIndex("speed")));
          data_speed[i] = new GraphViewData(i, speed);
          if (i>0) {
            // distancia en linea recta al primer punto
            distancia_origen = point.distanceTo(point1)/1000.0;
            distancia_origen = Utilidades.convertUnits(this, 0, distancia_origen);
          }
          data_distancia[i] = new GraphViewData(i,distancia_origen);
          // point1 is set only after the distance step, so later points measure against the first
          // point and the first point measures against nothing.
          if (i==0) {
            point1 = point; 
            data_time[0]= time;
          }
          // For paso 4 this labels points 2, 5, 8, 11..., then resets i_paso to 1, which the increment
          // below makes 2.
          if (i_paso == paso && i_time < NUM_LABELS_TIME) {
            i_paso = 1;
            data_time[i_time]= time;
            i_time++;
          }
          point_ant = point;
          i++;
          i_paso++;
          c.moveToNext();
        }
        // The last slot always takes the final point's time, overwriting any sampled time already
        // placed there.
        data_time[NUM_LABELS_TIME-1] = time;
      }
      c.close();
      db.close();

      tv_titletrack.setText(String.valueOf(title_track));
      LinearLayout llbarstate = (LinearLayout)findViewById(R.id.llbarstate); 
      // A competition value of 0 or more switches the top bar to the alternate background.
      if (competition >= 0 ) {
        llbarstate.setBackgroundResource(R.drawable.backgroundtube);     
      }
      // If building any graph throws, a "sin datos" message is shown; graphs already added stay on
      // screen.
      try{
	      // altitude graph
	      Log.e(tag, String.valueOf(paso));
		  GraphViewSeries AltitudeSeries = new GraphViewSeries(getString(R.string.altitude), Color.rgb(90, 250,  0), data_altitude);
		  GraphView graphView = new LineGraphView(
			      this // context
			      , getString(R.string.altitude) // heading
			);
			graphView.addSeries(AltitudeSeries); // data
			LinearLayout layout = (LinearLayout) findViewById(R.id.graph1);
			graphView.setHorizontalLabels(data_time);
			layout.addView(graphView);
					
		  // speed graph
		  graphView = new LineGraphView(
				      this // context
				      , getString(R.string.speed) // heading
		  );
		  ((LineGraphView) graphView).setDrawBackground(true);
		  graphView.setHorizontalLabels(data_time);
		  GraphViewSeries SpeedSeries = new GraphViewSeries(getString(R.string.speed), Color.rgb(90, 250,  0), data_speed);  
		  graphView.addSeries(SpeedSeries); // data	
		  layout = (LinearLayout) findViewById(R.id.graph2);
		  layout.addView(graphView);

		  // distance from origin graph
		  graphView = new LineGraphView(
			      this // context
			      , getString(R.string.distance_origen) // heading
		  );
		  ((LineGraphView) graphView).setDrawBackground(true);
		  graphView.setHorizontalLabels(data_time);
		  GraphViewSeries distanciaSeries = new GraphViewSeries(getString(R.string.distance_origen), Color.rgb(90, 250,  0), data_distancia);  
		  graphView.addSeries(distanciaSeries); // data	
		  layout = (LinearLayout) findViewById(R.id.graph3);
		  layout.addView(graphView);
      }catch (Exception e){
    	  Utilidades.mensaje("sin datos", this);
      }
    }
  }
}
