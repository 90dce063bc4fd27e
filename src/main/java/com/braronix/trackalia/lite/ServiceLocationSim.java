/*
 * Simulates a moving GPS fix from the phone's tilt and records it as a track. The accelerometer
 * listener keeps the latest axes in x, y and z. Every 500 ms RepeatingThread turns x into a change
 * of heading and y into a step along that heading, adjusts altitude from a preference, and passes
 * the new position to GeoUpdateHandler. That method derives distance, bearing and speed, and once
 * speed has passed the start threshold it writes Tracks and Points rows to the DBTracks database
 * and broadcasts the state. onStart reads the start extras, may resume an existing track and
 * starts the tick; onDestroy stops the tick and titles a new track.
 */
package com.braronix.trackalia.lite;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

public class ServiceLocationSim extends Service  implements SensorEventListener{

    private static final String TAG = "ServicelocationSim";

    /**
     * Set to true on the first fix whose speed exceeds velocidad_minima + 20 and never reset in
     * this class; until then nothing is written or broadcast.
     */
    private boolean running = false;
    private static final Intent action_view = null;
    public static Context context = null;
    /**
     * Compared in km/h with a 20 km/h margin added, so the manual default of 1 needs more than 21
     * km/h before recording starts.
     */
    public static float velocidad_minima = 1f;
    public static final boolean type_map_sat = true;
    public Location location;
    public String fecha;
    public String nametracks;
    /**
     * Minimum number of seconds between stored points; onCreate overwrites it from the
     * interval_gps preference, whose default is 5.
     */
    public static long interval = 2;
    private SharedPreferences configuracion;
    public int actividad;
    public String name_user="Braronix";

    GeoPoint point_old = null;
    /**
     * Point counter. It stays 0 until recording starts, then grows by one per recorded fix and is
     * written as the track's points column. i == 0 forces a point to be stored, and i == 1 sets up
     * the track row; a resumed track reloads it from its row.
     */
    private int i = 0;
    Location location_anterior = null;
    Location location_origen = null;
    private static final int MAX_ALTITUDE = 1500;
    private static final int MIN_ALTITUDE = 0;
    private static final float MAX_SPEED = 350.0f;
    private int altura = 0;
    private int max_altura = 0;
    /**
     * Starts high so that the first clamped altitude, which is at most 1500, replaces it.
     */
    private int min_altura = 10000;
    private float distancia = 0;
    private int col_amarillo_track = Color.argb(255, 227, 199, 7);

    /**
     * Straight-line distance in km from the track's origin point, set once i reaches 1.
     */
    private float distancia_origen = 0;

    public String title_track = "";
    public String id_track_tex = "";
    public double latitude = 37.88;
    public double longitude = -1.35;
    public String zona = "";
    public String comentarios = "";
    /**
     * Tracks row id that points and updates go to: 0 until a new track is inserted, or the resumed
     * track's id.
     */
    private int id = 0;

    /**
     * Heading in radians. Its cosine moves longitude and its sine moves latitude, so the starting
     * value π/2 moves only latitude, upward.
     */
    private double grados = Math.PI/2;
    private float direccion_gps = 0;
    public int id_track;
    /**
     * Latest accelerometer axes written by onSensorChanged and read on every tick.
     */
    private double x, y, z;
    private int altitude;

    private int competition;
    private String prf_portrait;


    /* ---------------SENSOR------------------------ */
    private float speed = 0;
    private int alturaMas = 0;
    private int alturaSim = 0;
    private double zBase = 0;
    private SensorManager sensorManager;

    /**
     * Id of a track to resume; -1 means a new track is recorded.
     */
    private int continuaTrack = -1;
    private Bundle extras;
    private Thread tickThread;
    /**
     * Set in onDestroy so that the next tick does not post itself again.
     */
    private boolean stop;


    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate ServiceLocationSim");
        configuracion = PreferenceManager.getDefaultSharedPreferences(this);
        name_user = String.valueOf(configuracion.getString("prf_nameuser", "Braronix"));
        actividad = Integer.valueOf(configuracion.getString("prf_activity", "0"));
        // The preference is stored as a string and parsed here; a value that is not a number
        // throws NumberFormatException from onCreate.
        interval = Integer.valueOf(configuracion.getString("interval_gps", "5"));
        prf_portrait = configuracion.getString("prf_portrait", "0");
        boolean prf_starTrack = configuracion.getBoolean("prf_starTrack", false);
        String[] minspeed_actividad = getResources().getStringArray(R.array.minspeed);      // Velocidad minima de cada actividad
        // With automatic start, the minimum speed is the minspeed entry at the activity index, so
        // that array must line up with the activity list.
        if (prf_starTrack) velocidad_minima = Integer.valueOf(minspeed_actividad[actividad]);
        else velocidad_minima = 1f;                                                         // Grabacion Manual

        getResources().getIdentifier("itemName", "array", getPackageName());
        // Activity names indexed by actividad, used to build track titles.
        actividad_name = getResources().getStringArray(R.array.entries_prf_activity);

        /*------------------------ Sensores------------------------------*/
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // SENSOR_DELAY_GAME reports more often than the 500 ms tick, so each tick sees only the
        // latest reading.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        /*------------------------------------------------------------------*/

    }

    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(this);
        Log.e(TAG, "Stop ServiceLocationSim");

        // Only a new track that this run recorded is renamed, under the id its insert took: not
        // a continued track, and no track when nothing was recorded.
        if (continuaTrack < 0 && id > 0) {
            TracksSQLite admin = new TracksSQLite(getBaseContext(), "DBTracks", null, TracksSQLite.DATABASE_VERSION);
            SQLiteDatabase db = admin.getWritableDatabase();

            fecha = Utilidades.hoy("dd-MM-yyyy");
            nametracks = Utilidades.nametrack(this, fecha, actividad_name[actividad], zona, 0);
            ContentValues args = new ContentValues();
            args.put("title", nametracks);
            db.update("Tracks", args, "_id =" + id, null);
            db.close();
        }
        // stop must be set so that the run posted on the handler's looper ends its chain;
        // interrupting tickThread does not reach those posted runs.
        stop = true;
        tickThread.interrupt();
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reads the start extras, each with a default when its key is absent. It then optionally loads
     * the equipment name and the state of a track to resume, and starts the tick. Any exception is
     * only printed, so an earlier failure leaves the tick unstarted.
     */
    public void onStart(Intent intent, int startId) {   //--------------------------- ON START------------------------------------------------------------------
        super.onStart(intent, startId);
        Log.e(TAG, "onStart ServiceLocationSim");
        try {
            extras = null;
            if (intent != null) extras = intent.getExtras();

            if (extras != null) {
                grabartrack = (extras.containsKey("grabartrack") == false ? 0 : extras.getInt("grabartrack"));
                activarlive = (extras.containsKey("activarlive") == false ? 0 : extras.getInt("activarlive"));
                zona = (extras.containsKey("zona") == false ? " " : extras.getString("zona"));
                equipacion = (extras.containsKey("equipacion") == false ? 0 : extras.getInt("equipacion"));
                // Missing coordinates keep the current field values, and a missing altitude takes
                // the altura field, which is 0 as initialised.
                latitude = (extras.containsKey("fromlatitude") == false ? latitude : extras.getDouble("fromlatitude"));
                longitude = (extras.containsKey("fromlongitude") == false ? longitude : extras.getDouble("fromlongitude"));
                altitude = (extras.containsKey("fromaltitude") == false ? altura : extras.getInt("fromaltitude"));
                competition = (extras.containsKey("competition") == false ? -1 : extras.getInt("competition"));
                continuaTrack = (extras.containsKey("continuaTrack") == false ? -1 : extras.getInt("continuaTrack"));

            }
            // equipmentName falls back to a fixed name when the id has no Equipments row.
            if(equipacion > 0) {
                TracksSQLite admin = new TracksSQLite(this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
                SQLiteDatabase db = admin.getReadableDatabase();
                Cursor c = db.rawQuery(" SELECT name FROM Equipments WHERE id_equipment = " + equipacion, null);
                if (c.moveToFirst()) {
                    equipmentName  = c.getString(0);
                } else  equipmentName = "Braronix";
                c.close();
                db.close();
            }

            if(continuaTrack>=0){
                TracksSQLite admin = new TracksSQLite(this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
                SQLiteDatabase db = admin.getReadableDatabase();
                // The highest _id is the last stored point, so the simulation resumes where the
                // track ended. Columns are read by position, so this depends on the Points column
                // order.
                Cursor c = db.rawQuery(" SELECT * FROM Points WHERE id_track = " + continuaTrack + " ORDER BY _id DESC LIMIT 1 ", null);
                if (c.moveToFirst()) {
                    latitude = c.getDouble(2);
                    longitude = c.getDouble(3);
                    altitude = c.getInt(4);
                }
                c.close();
                Cursor cc = db.rawQuery(" SELECT * FROM Tracks WHERE _id = " + continuaTrack, null);
                if (cc.moveToFirst()) {
                    // Restores duration, distance, the point counter and the start time by column
                    // position, so distance and points keep growing from the stored values.
                    durationContinuaTrack  = cc.getLong(8);
                    distancia  = cc.getFloat(7);
                    i  = cc.getInt(12);
                    horagps_inicial  = cc.getLong(16);
                }
                cc.close();
                db.close();
            }

            // An extra that is present but null would leave zona null, so it is turned into an
            // empty string before it is stored.
            if(zona == null)  zona="";
            if(comentarios == null)  comentarios="";

            // A repeated start keeps the running tick rather than adding a second one.
            if (tickThread == null) {
                tickThread = new Thread(new RepeatingThread());
                tickThread.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void starService() {
        Log.e(TAG, "starService ServiceLocationSim");
    }

    public int equipacion;
    private GeoPoint point_anterior;
    private IGeoPoint point_origen;
    private long horagps_inicial;
    private long hora_gps;
    private long seconds;
    private long seconds_anterior;
    private GeoPoint point;
    public int grabartrack;
    private long seconds_since_point;
    public String[] actividad_name;
    public String horagps;
    public int activarlive;
    private float speed_anterior;
    private int acabarTrackLive;
    private long durationContinuaTrack;
    private String gps_ok;
    private String equipmentName;


    /**
     * Processes one simulated fix. seconds_anterior is updated at the end of every call, running
     * or not, so each speed spans exactly one call.
     */
    private void GeoUpdateHandler(double latitude, double longitude, int altura) {
        String hora;
        SimpleDateFormat fecha_f = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat hora_f = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat horagps_f = new SimpleDateFormat("HH:mm:ss");

        // Clamped to 0..1500 before min and max are tracked; for example, 1600 is stored and
        // broadcast as 1500.
        if (altura <= MIN_ALTITUDE) altura = MIN_ALTITUDE;
        if (altura >= MAX_ALTITUDE) altura = MAX_ALTITUDE;
        if (altura > max_altura) max_altura = altura;
        if (altura < min_altura) min_altura = altura;

        Calendar cal = new GregorianCalendar();
        Date date = cal.getTime();
        //hago referencia al objeto date para que con el formato que le puse me cree la cadena
        fecha = fecha_f.format(date);
        hora = hora_f.format(date);
        String horagps = horagps_f.format(date);
        // Seconds of the day come from the wall clock, not from the tick count: 10:00:05 gives
        // 10*3600 + 0*60 + 5 = 36005.
        String[] time = horagps.split(":");

        point = new GeoPoint(latitude, longitude);
        if (point_anterior != null) {
            direccion_gps = (float) point_anterior.bearingTo(point);
            float distancia_aux = point.distanceTo(point_anterior);
            // distanceTo returns metres, so the step is divided by 1000 and rounded to three
            // places, and then the running total is rounded again.
            distancia += Utilidades.round((distancia_aux / 1000f), 3);
            distancia = Utilidades.round(distancia, 3);
            hora_gps = cal.getTime().getTime();
            seconds = Integer.valueOf(time[0]) * 3600
                    + Integer.valueOf(time[1]) * 60
                    + Integer.valueOf(time[2]);
            // Uses the seconds since the previous call: 20 m over 2 s gives 0.02 * 3600 / 2 = 36
            // km/h.
            speed = (distancia_aux / 1000f) * 3600 / (seconds - seconds_anterior);     // la pongo en Km/h
            // A value above MAX_SPEED (350) is discarded and the previous speed is kept.
            if (speed > MAX_SPEED) {
                speed = speed_anterior;
            }
            speed_anterior = speed;
            if (point_origen != null) {
                distancia_origen = point.distanceTo(point_origen);
                distancia_origen = Utilidades.round((distancia_origen / 1000f), 3);
            }
            point_anterior = null;
        }
        // The next call measures bearing, distance and speed from this point.
        point_anterior = point;

        // For example, with a minimum of 1, a speed of 21 km/h does not start recording, but 22
        // does.
        if (speed > (velocidad_minima + 20) && running == false) running = true;

        if (running) {

            TracksSQLite admin = new TracksSQLite(getBaseContext(), "DBTracks", null, TracksSQLite.DATABASE_VERSION);
            SQLiteDatabase db = admin.getWritableDatabase();
            if (db != null) {
                ContentValues valores = new ContentValues();
                int position = -1;
                Cursor c = db.rawQuery(" SELECT * FROM Tracks WHERE _id <> ?", new String[] {String.valueOf(id)});
                c.moveToLast();

                // The new position is one past the last other Tracks row's position, or -1 + 1 = 0
                // when there is none. A continued track uses its own id as position.
                if (c.moveToLast()) position = c.getInt(c.getColumnIndex("position"));
                c.close();
                position = position + 1;

                if(continuaTrack>=0) position = continuaTrack;
                valores.put("position", position);
                // For a resumed track, every point and track update goes to its id.
                if(continuaTrack>=0) id = continuaTrack;

                // The second recorded fix fixes the origin and start time and fills the
                // descriptive columns. The first fix's point went to the id held before, which is
                // 0 for a new track.
                if (i == 1) {
                    point_origen = point;
                    horagps_inicial = hora_gps;
                    valores.put("activity", actividad);
                    valores.put("user", name_user);
                    valores.put("date", fecha);
                    valores.put("time", hora);
                    valores.put("timehome", horagps_inicial);
                    valores.put("title", title_track);
                    valores.put("zone", zona);
                    valores.put("equipacion", equipacion);
                    valores.put("comments", comentarios);
                    valores.put("origen", "SIM");
                    valores.put("competition", competition);

                    if (grabartrack == 1) {

                        if(continuaTrack>=0) id = continuaTrack;
                        else {
                            // Inserts the new track and takes the largest _id as its id, which
                            // holds only if no other row was inserted in between.
                            db.insert("Tracks", null, valores);
                            // After the clear, the later update carries only title, distance,
                            // duration and points; the position put above is dropped.
                            valores.clear();
                            String query = "SELECT _id FROM Tracks ORDER BY _id DESC LIMIT 1";
                            Cursor cursor = db.rawQuery(query, null);
                            if (cursor.moveToFirst()) {
                                do {
                                    id = cursor.getInt(cursor.getColumnIndex("_id"));
                                } while (cursor.moveToNext());
                            }
                            cursor.close();
                            // Removes any points already stored under the new id, so the track
                            // starts empty.
                            db.execSQL("DELETE FROM Points WHERE id_track = " + id); //Elimino los puntos de ese id_track
                            nametracks = Utilidades.nametrack(this, Utilidades.hoy("dd-MM-yyyy"), actividad_name[actividad], zona, 0);
                        }
                    }
                }
                if (i >= 1) {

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

                // seconds_since_point sums elapsed seconds, so a point is stored only every interval
                // seconds or on the very first fix. The track row is still updated on every tick.
                if (grabartrack == 1) {
                    // Example with an interval of 5 and fixes two seconds apart: the sum goes 2,
                    // 4, 6, so the third fix stores a point and resets the sum to 0.
                    seconds_since_point = seconds_since_point + (seconds - seconds_anterior);
                    if (seconds_since_point >= interval || i == 0) {
                        db.insert("Points", null, valores_points);
                        seconds_since_point = 0;
                    }
                }
                // When not saving, only the first four recorded fixes (i from 0 to 3) insert a
                // placeholder point with id_track -1 and no coordinates.
                if (grabartrack == 0) {
                    if (i <= 3) {
                        ContentValues nograba = new ContentValues();
                        nograba.put("id_track", -1);
                        db.insert("Points", null, nograba);
                    }
                }
                if(continuaTrack<0) valores.put("title", nametracks);
                // Duration in seconds from millisecond times. Before i == 1 sets horagps_inicial,
                // it is measured from 0 or from the resumed track's stored start.
                long duracion = (hora_gps - horagps_inicial) / 1000;
                valores.put("distance", String.valueOf(distancia));
                valores.put("duration", duracion);
                // i is incremented before it is written, so points equals the number of recorded
                // fixes.
                i++;
                valores.put("points", i);
                db.update("Tracks", valores, "_id =" + id, null);
            }
            // Broadcast with the VIEW action carrying the current state; durationContinuaTrack is
            // added only for a resumed track.
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.putExtra("running", running);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            intent.putExtra("id_track", id);
            intent.putExtra("altura", altura);
            intent.putExtra("max_altura", max_altura);
            intent.putExtra("min_altura", min_altura);
            intent.putExtra("speed", speed);
            intent.putExtra("distancia", distancia);
            intent.putExtra("distancia_origen", distancia_origen);
            intent.putExtra("fecha", fecha);
            intent.putExtra("hora", hora);
            intent.putExtra("idpoint", i);
            intent.putExtra("gps_ok", "GPS ok");
            intent.putExtra("bearing", direccion_gps);
            if(continuaTrack>=0) intent.putExtra("durationContinuaTrack", durationContinuaTrack);

            sendBroadcast(intent);
            db.close();
        }
        seconds_anterior = seconds;
    }


    /**
     * Holds one point's values for a live upload. run passes them, together with the service's
     * current actividad, to BraronixLive.SendTrackalia on this thread.
     */
    class SendLiveThread extends Thread {

        private Context context;
        private long id_track, points;
        private String fecha, hora;
        private int altitude;
        private double latitude, longitude;
        private String zona, equipacion, comentarios;

        public SendLiveThread(long id_track, long points, String fecha, String hora, double latitude, double longitude, int altitude, String zona, String equipacion, String comentarios) {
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
        public void run() {
            BraronixLive.SendTrackalia(ServiceLocationSim.this, id_track, points, fecha, hora, latitude, longitude, altitude, zona, equipacion, comentarios, actividad);
        }
    }

    public class RepeatingThread implements Runnable {
        /**
         * The Handler is built when RepeatingThread is constructed in onStart, so it posts to that
         * thread's looper. Only the first run happens on tickThread; every later run is posted there
         * every 500 ms.
         */
        private final Handler mHandler = new Handler();

        /**
         * One simulation step. Tilt on x beyond ±1 turns the heading and tilt on y sets the step
         * length. The altitude follows prf_incAltura, and the result goes through GeoUpdateHandler
         * before the next run is posted.
         */
        public void run() {

            int max_speed = 90;
            int speed = 40;

            double giroX;
            double giroY;

            if(prf_portrait.equals("1")) {  }
            if (x > 1) {
                if (x > 8) x = 8;
                // x is capped at 8, so one tick turns at most 0.25 * 8 / 10 = 0.2 rad; x = 4 turns
                // 0.1 rad. Positive x raises the angle, and negative x lowers it.
                grados = grados + 0.25d * Math.abs(x)/10;
                // velocidad X= + 9 quiere decir que lo t_engo en posicion horizontal a la derecha
            }

            if (x < -1) {
                if (x < -8) x = -8;
                grados = grados - 0.25d * Math.abs(x)/10;
            }
            // Wraps the heading into 0..2π by jumping to the other end rather than by subtracting
            // a full turn.
            if (grados > 2 * Math.PI) grados = 0;
            if (grados < 0) grados = 2 * Math.PI;


            // The step is |y| * 90 / 25 * 40 / 40 = 3.6 * |y| hundred-thousandths of a degree. For
            // example, y = 5 at heading π/2 raises latitude by 0.00018 and leaves longitude almost
            // unchanged.
            giroX = (Math.abs(y * max_speed/25) * speed/40 * Math.cos(grados));
            giroY = (Math.abs(y * max_speed/25) * speed/40 * Math.sin(grados));
            longitude = longitude + (giroX / 100000);
            latitude = latitude + (giroY / 100000);

            // Read on every tick, so a change takes effect on the next run: 1 climbs one per tick,
            // 2 descends one, and any other number holds; a non-numeric value throws.
            int subeObaja = Integer.valueOf(configuracion.getString("prf_incAltura", "0"));
            switch  (subeObaja) {
                case 1: altitude = altitude + 1;  break;
                case 2: altitude = altitude - 1;  break;
            }
            if (altitude > MAX_ALTITUDE) altitude = MAX_ALTITUDE;
            if (altitude < MIN_ALTITUDE) altitude = MIN_ALTITUDE;
            GeoUpdateHandler(latitude, longitude, altitude);

            // Once stop is set, the chain ends after the current run.
            if(!stop) mHandler.postDelayed(this,500);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // When prf_portrait is "1", the axes are remapped: x is the negated Y axis and y is 11
            // minus the Z axis. A phone lying flat, with about 9.8 on Z, gives y near 1.2, and
            // tilting it up raises y.
            if (prf_portrait.equals("1")) {
                z = event.values[0];
                x = -event.values[1];
                y = 11 - event.values[2];
            }
            else {
                // Otherwise the raw axes are used, so y is the Y-axis reading.
                x = event.values[0];
                y = event.values[1];
                z = event.values[2];
            }
        }
    }
}
