package com.braronix.trackalia.lite;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Live navigation screen on an osmdroid map. createNewLocation is called for every position fix.
 */
public class NewTrackNavegacionOsm extends Activity{
	
	private static GeomagneticField gmf = null;
	private List<Overlay> overlays;
	private boolean alertToneOff;

	private ArrayList<String> array_nameturnpoint;
	private ArrayList<Double> array_latitudeturnpoint;
	private ArrayList<Double> array_longitudeturnpoint;
	private ArrayList<Integer> array_radioturnpoint;
	private ArrayList<Double> array_puntuationturnpoint;
	private ArrayList<Integer> array_typeturnpoint;
	private ArrayList<Integer> array_inOutturnpoint;
	private ArrayList<Integer> array_balizaConseguida;
	private ArrayList<Long> array_balizaConseguidaTiempo;

	public MapView mapView;

	private GeoPoint newpoint_old;
	private GeoPoint point_old2;
	private GeoPoint point_old3;
	public GeoPoint point;
	private GeoPoint point_anterior = null;
	private GeoPoint point_home; // punto altura de salida
	
	private MediaPlayer soundGoal;
	private MediaPlayer soundTurnpoint;
	private MediaPlayer soundBell;

	public int idtrack_actual;

	private String gotoname;
	private GeoPoint pointgoto;
	private int radiopointgoto;
	private boolean balizaOk;
	private boolean cronoStartTask;
	private int task_type;

	private TextView tvstart;
	public TextView tvdate;
	private TextView tvgoal;
	public TextView tvdistancia;
	public TextView tvdistanciadecimal;
	public TextView tvdistanciaRow3b;
	public TextView tvdistanciadecimalRow3b;
	private TextView tvdistancia2;
	private TextView tvdistancia2decimal;

	private TextView tvdistancestarmeters;
	private TextView tvdistancestarmeters2;

	private TextView tvdistancegoalmeters;
	private TextView tvdistancemaxmeters2;

	private TextView tv_fineza;
	private TextView tv_finezaunits;
	private TextView tv_slope;
	private TextView tv_slopemedia;
	private TextView tv_gananciaaltitude;
	private TextView tv_gananciaaltitudeunits;
	private TextView tv_rumbo;
	public TextView tvlatitude;
	public TextView tvlongitude;
	private TextView tv_speedtransp;
	private TextView tv_speedtranspunits;
	private TextView tv_wptrumbo;
	private TextView tv_wptalturareq;
	private TextView tv_mkbearingdata;
	private TextView tv_mkrumbodatawpt;
	private TextView tv_mkrumbodatawpt2;
	private TextView directionpoint;
	private LinearLayout.LayoutParams lldirectionpoint;
	private TextView tv_alturatransp;
	private TextView tv_alturatranspunits;
	private TextView tv_waypointnametransp;
	private TextView tv_waypointtransp;
	private TextView tv_waypointtranspdecimal;
	private TextView tv_waypointtranspdecimalunits;
	private TextView tv_distancetransp;
	private TextView tv_distancetranspdecimal;
	private TextView tv_distancetranspdecimalunits;
	private TextView tv_coorLat;
	private TextView tv_coorLon;
	private TextView tv_gowaypoint;
	private TextView tvidtrack;
	private TextView tv_wptdistancia;
	private TextView tv_wpttime;
	private TextView tv_wptname;

	public ImageView ivgps;
	public ImageView ivpositionwpt;

	private int resizeWidth;
	private int resizeHeight;
	private ImageView savinggif;
	private float density;
	private int actividad;
	private ImageView iv_flecha;

	private String scoring = null;

	private double floatBearing;
	public Chronometer Chronometer;
	private Chronometer ChronometerTask;
	private float suma_speed;
	private float media_speed;
	private TextView tvalturaunits;
	private TextView tvalturaunitsRowb;
	private TextView tvaltura2units;
	private TextView tvdistanciaunits;
	private TextView tvdistancia2units;
	private String[] actividad_rotate;
	private boolean activityFly;
	private int altitude_home;
	private Integer prf_maporientation;
	TextView tvlatitude2;
	TextView tvlongitude2;
	private int pendienteMedia;
	private int simulator;
 	private MediaPlayer alertTone;

	private boolean alarmDirection;

	private Integer prf_distancefollow;
	private GeoPoint min_followPoint;
	private int positionPuntero;
	private int prf_degreesalert;
	private RelativeLayout rlbuttonstart;
	private int continuaTrack;
	private Integer prf_icon;
	private int numBalizasConseguidasIndependientes;
	private int numBalizasConseguidas;
	private int numBalizas;
	private int numBalizasInicial;
	private int task_gotonext;
	private int pendienteActual;
	private int suma_pendiente;
	private int trackcolor;
	private int trackcolorNormal;
	private int altitudeganancia;
	private TextView tv_vario;
	private TextView tv_variounits;
	private double fineza;
	private boolean prf_sound;
	private boolean prf_showvarioup;
	private SharedPreferences configuracion;
	private SharedPreferences.Editor editor;
	private float public_speed;
	private float max_speed;
	private float max_distancia;
	private float distancia_public;
	private float distancia_home_public;
	private float distancia_goto_public;
	private String listTurnpoints;
	

	/**
	 * Refreshes every readout for one fix. It also saves the position, draws the track segment and
	 * direction arrow, maintains the goto and follow lines, and scores competition turnpoints.
	 * distancia arrives in km and is converted to display units.
	 */
	public void createNewLocation(int id_track, boolean running, double latitude, double longitude, int altura,
			float distancia, float speed, String fecha, String hora, int max_altura2, int min_altura2, int idpoint,
			float bearing, long durationContinuaTrack) {

		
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

		editor = configuracion.edit();
		editor.putString("temp_idtrack", String.valueOf(id_track));
		editor.putString("temp_follow", String.valueOf(followtrack));
		editor.commit(); // guardo el track actual y el track seguido

		// This runs only on the very first fix of a continued track, since puntos is 0 and
		// continuaTrack holds a track id. It replays the stored points to rebuild altitude
		// extremes, max speed, altitude gain, distance, max distance from start, and the home
		// point.
		if (puntos == 0 && continuaTrack >= 0) {

			TracksSQLite admin =
			    new TracksSQLite(getBaseContext(), "DBTracks", null, TracksSQLite.DATABASE_VERSION);
		    SQLiteDatabase db = admin.getReadableDatabase();
		    
		    Cursor c = db.rawQuery(" SELECT * FROM Points WHERE id_track=" + continuaTrack, null);

			GeoPoint point_1CT = null;
			GeoPoint point_antCT = null;
			
			int j = 0;
			int altitude_antCT = 0;
			// altura de salida del track continuado, solo para este recorrido
			double altitude_home = 0.0;

			double latitudeCT = 0;
			double longitudeCT = 0;
			String timeCT = "";
			Double distanciaCT = 0.0;

			int max_alturaCT = 0;
			// Starts high so the first altitude replaces it. If there are no stored points it
			// stays at 9999999, and the current altitude later replaces it.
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

			// A fresh cursor over an empty result reports isAfterLast, so an empty stored track
			// skips the loop.
			if (!c.isAfterLast()) {

				c.moveToFirst();
				float distancia_homeCT;
				
				while (!c.isAfterLast() && j < num) {

					// lat long altura para obtener max_altura y min_altura;
					latitudeCT = c.getDouble(c.getColumnIndex("latitude"));
					longitudeCT = c.getDouble(c.getColumnIndex("longitude"));

					timeCT = c.getString(c.getColumnIndex("time"));
					altitudeCT = c.getInt(c.getColumnIndex("altitude"));

					// GeoPoint takes microdegrees here. For example, 40.416800 becomes 40416800.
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

					if (altitudeCT > max_alturaCT) {
						max_alturaCT = altitudeCT;
					}
					if (altitudeCT < min_alturaCT) {
						min_alturaCT = altitudeCT;
					}

					speedCT = (float) c.getDouble(c.getColumnIndex("speed"));
					// Times are "h:m:s". For example, "10:05:30" gives 36000 + 300 + 30 = 36330 s.
					// Any malformed time is swallowed, and the point still counts.
					hora_array = timeCT.split(":");

					try {
						int horaint = Integer.valueOf(hora_array[0]);
						int minutoint = Integer.valueOf(hora_array[1]);
						int segundoint = Integer.valueOf(hora_array[2]);

						int segundosCT = (horaint * 3600) + (minutoint * 60) + segundoint;
						
					} catch (Exception e) {
					}

					if (speedCT > max_speed) {
						max_speed = (float) speedCT;
					}
					
					if (speedCT > max_speed) {
						max_speed = (float) speedCT;
					}

					// The first stored point becomes point_home, so distance from start refers to
					// the original start rather than the resumed position.
					if (j == 0) {
						altitude_home = altitudeCT;
						point_1CT = pointCT;
						point_home = pointCT;
					}

					if (j > 0) {

						if ((altitudeCT - altitude_home) > altitudeganancia) {
							altitudeganancia = (int) (altitudeCT - altitude_home);
						}

						distancia_homeCT = pointCT.distanceTo(point_1CT) / 1000.0F;

						if (pointCT != null && point_antCT != null) {
							distanciaCT = distanciaCT + (pointCT.distanceTo(point_antCT) / 1000.0F);
						}

						if (distancia_homeCT > max_distancia) {
							max_distancia = distancia_homeCT;
						}

						float varioCT = (altitudeCT - altitude_antCT) / (totalseconds - totalseconds_ant);

						if (varioCT < 30 && varioCT > -30) {

							Utilidades.round(varioCT, 1);
							
						}

						suma_speed = (float) (suma_speed + speedCT);

					}

					point_antCT = pointCT;
					altitude_antCT = altitudeCT;
					totalseconds_ant = totalseconds;

					j++;

					c.moveToNext();

				}

			}
			// Together with the increment at the end of every call, this makes the replay happen
			// only once.
			puntos = puntos + j;
			max_altura = max_alturaCT;
			min_altura = min_alturaCT;

			// The replayed distance, in km, is added on top of the distance passed in.
			distancia = (float) (distancia + distanciaCT);
			db.close();

		}

		// Altitude is clamped to 0..10000 before the extremes and the GeomagneticField use it.
		if (altura <= 0) {
			altura = 0;
		}

		if (altura >= 10000) {
			altura = 10000;
		}

		if (altura > max_altura) {
			max_altura = altura;
		}
		if (altura < min_altura) {
			min_altura = altura;
		}

		gmf = new GeomagneticField((float) latitude, (float) longitude, altura,
				System.currentTimeMillis());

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

		tvaltura.setText(String.valueOf("" + (int) Utilidades.convertUnits(this, 1, (int) altura)));
		tvalturaRowb.setText(String.valueOf("" + (int) Utilidades.convertUnits(this, 1, (int) altura)));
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
		
		// 1 shows decimal degrees, 2 degrees and minutes, 3 degrees, minutes and seconds. Any
		// other value leaves only the N/S or E/W prefix. Location.convert keeps the minus sign of
		// a negative coordinate, so that shows alongside the letter.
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

		String Lat = String.valueOf(latitude);

		// Cut to 10 characters. For example, "40.41677712" becomes "40.4167771".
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
		bearingPublic = (int) bearing;
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl_rumbo);
		tv_rumbo.setText(String.valueOf((int) bearing + "o"));

		iv_flecha = (ImageView) findViewById(R.id.iv_flecha);

		// Orientation is only applied outside the simulator. Mode 1 turns the map against the
		// bearing so the heading points up, and mode 2 uses floatBearing.
		if (simulator != 1) {
			if (prf_maporientation == 1) {
				mapView.setMapOrientation(360 - bearing);
			} 
			if (prf_maporientation == 2) {
				mapView.setMapOrientation((float) floatBearing);
			} 

		}

		if (iv_flecha != null) {
			Matrix matrix = new Matrix();
			// Only the MATRIX scale type makes setImageMatrix take effect.
			iv_flecha.setScaleType(ImageView.ScaleType.MATRIX); // required
			float scaleWidth = 1;
			float scaleHeight = 1;
			matrix.preScale(scaleWidth, scaleHeight);
			matrix.preScale(scaleWidth, scaleHeight);
			// It rotates about the view centre. Before layout the measured size is 0, so the pivot
			// is the top-left corner.
			matrix.postRotate(bearing, iv_flecha.getMeasuredWidth() / 2, iv_flecha.getMeasuredHeight() / 2);
			iv_flecha.setImageMatrix(matrix);
		}

		// A min_altura still at 10000 is shown as 0.
		if (min_altura == 10000) {
			tvminalt.setText("" + String.valueOf("0"));
			tvminalt2.setText("" + String.valueOf("0"));
		} else {
			tvminalt.setText(String.valueOf("" + (int) Utilidades.convertUnits(this, 1, min_altura)));
			tvminalt2.setText(String.valueOf("" + (int) Utilidades.convertUnits(this, 1, min_altura)));
		}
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

		// Average speed is the running sum over the fix count. For example, a sum of 30 over 3
		// fixes gives 10.0.
		if (puntos >= 1) {
			suma_speed = suma_speed + public_speed;
			media_speed = (float) suma_speed / (puntos);
			media_speed = (float) Utilidades.round(media_speed, 1);
			
			tvmediaspeed.setText(
					"" + Utilidades.convertUnits(this, 2, media_speed));
		}

		distancia = (float) Utilidades.convertUnits(this, 0, distancia);

		distancia_public = distancia;
		
		// Split for display. For example, 12.346 shows as "12" and ".346".
		int parteEntera = (int) distancia;

		float parteDecimalfloat = distancia - parteEntera;

		parteDecimalfloat = (float) Utilidades.round(parteDecimalfloat, 3);

		int parteDecimal = Integer.valueOf((int) (parteDecimalfloat * 1000));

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
				distancia_home = this.point.distanceTo(point_home) / 1000.0F;
			}
			Log.e("NavegacionOSM", "distancia: " + distancia_home);
			
			distancia_home = (float) Utilidades.convertUnits(this, 0, distancia_home);

			distancia_home_public = distancia_home;
			
			int parteEnterahome = (int) distancia_home;

			float parteDecimalfloathome = distancia_home - parteEnterahome;

			parteDecimalfloathome = (float) Utilidades.round(parteDecimalfloathome, 3);

			int parteDecimalhome = Integer.valueOf((int) (parteDecimalfloathome * 1000));

			tvstart.setText(String.valueOf("" + parteEnterahome));
			tvdistancestarmeters.setText(String.valueOf("." + parteDecimalhome));

			tvdistancestarmeters2.setText(String.valueOf("." + parteDecimalhome));
			tvstart2.setText(String.valueOf("" + parteEnterahome));

			// In task type 3 with the task chronometer running, each new maximum distance from
			// start updates the scoring text with that distance and the elapsed task time.
			if (distancia_home > max_distancia) {
				max_distancia = distancia_home;
				if (competition >= 0) {
					if (task_type == 3) {
						if (cronoStartTask) { // contando para distancia y
												// puntuaciones
							scoring = (float) Utilidades.convertUnits(this, 0, max_distancia) + " "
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

			int parteDecimalMax = Integer.valueOf((int) (parteDecimalfloatMax * 1000));

			tvmaxdistancia.setText(String.valueOf("" + parteEnteraMax));
			tvdistancemaxmeters2.setText(String.valueOf("." + parteDecimalMax));

			// hora must be "h:m:s" with integer fields. Unlike the replay loop, no exception is
			// caught here.
			String[] hora_array = hora.split(":");

			int horaint = Integer.valueOf(hora_array[0]);
			int minutoint = Integer.valueOf(hora_array[1]);
			int segundoint = Integer.valueOf(hora_array[2]);

			totalseconds = (horaint * 3600) + (minutoint * 60) + segundoint;

			float vario = (altura - altura_ant) / (totalseconds - totalseconds_ant);

			vario = (float) Utilidades.convertUnits(this, 3, vario);

			if (vario < 30 && vario > -30) {
				tv_vario.setText("" + vario);

				tv_variounits.setText(Utilidades.getUnits(this)[3]);
			}

			if (point_ant != null) {

				double distancia_ant = this.point.distanceTo(point_ant);

				// The glide ratio is horizontal metres over height change, negated so descent
				// gives a positive value. For example, 500 m while losing 50 m gives 10. It is
				// clamped to ±100.
				fineza = distancia_ant / (altura - altura_ant);
				fineza = -Utilidades.convertUnits(this, 1, fineza);

				if (fineza >= 100) {
					fineza = 100;
				}
				if (fineza <= -100) {
					fineza = -100;
				}
				tv_fineza.setText(String.valueOf(fineza));
				tv_finezaunits.setText(Utilidades.getUnits(this)[1]);

				// The slope in percent is climb*100/horizontal. For example, a 10 m climb over 200
				// m gives 5. A zero horizontal step yields infinity, which the cast and clamp turn
				// into ±100; 0/0 casts to 0.
				pendienteActual = Integer.valueOf((int) ((altura - altura_ant ) * 100 / distancia_ant));

				if (pendienteActual > 100) {
					pendienteActual = 100;
				}
				if (pendienteActual < -100) {
					pendienteActual = -100;
				}

				tv_slope.setText(pendienteActual + "%");

				suma_pendiente += pendienteActual;

				// Integer average over the fixes counted so far.
				pendienteMedia = Integer.valueOf(suma_pendiente / puntos);

				if (pendienteMedia > 100) {
					pendienteMedia = 100;
				}
				if (pendienteMedia < -100) {
					pendienteMedia = -100;
				}

				tv_slopemedia.setText(String.valueOf(pendienteMedia) + "%");

			}

			if (altura - this.altitude_home > altitudeganancia) {
				altitudeganancia = (int) (altura - this.altitude_home);
			}

			altitudeganancia = (int) Utilidades.convertUnits(this, 1, altitudeganancia);

			tv_gananciaaltitude.setText(String.valueOf("" + altitudeganancia));
			tv_gananciaaltitudeunits.setText(Utilidades.getUnits(this)[1]);

			// When prf_showvarioup is set, a climb faster than 3 colours the next segment dark
			// red.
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

		// The previous-fix values are only overwritten after vario, glide ratio and slope have
		// used them.
		altura_ant = altura;
		totalseconds_ant = totalseconds;

		point_ant = this.point;

		ivgps.setImageResource(R.drawable.gps_ok);

		// puntos is incremented here, so everything above sees the count without this fix.
		puntos = puntos + 1;

		MapController mapController = mapView.getController();

		// The chronometer starts once. When continuing, its base is backdated by
		// durationContinuaTrack seconds. For example, 600 makes the base now minus 600000 ms, so
		// it shows 10:00.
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

		if (running && grabartrack != 0) {
			savinggif.setVisibility(View.VISIBLE);
					} else {
			savinggif.setVisibility(View.GONE);

		}

		if (point != null && puntos == 1) {
			Utilidades.zoomToCenter(mapView, point);

		}

		List<GeoPoint> path = new ArrayList<GeoPoint>();
		if (grabartrack == 1) {
			// A gap in idpoint after the fourth point, or pantalla 33, redraws the whole track
			// from the database. pantalla is reset so this happens once. repaint makes the next
			// segment start from the point returned by the redraw.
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
					
					point = UtilsWaypoints.reDrawTrack(mapView, this, idtrack_actual, showwaypoint, followtrack, 0,
						competition, point);
												
				repaint = true;
				newpoint_old = point;

			} else {

				// Normally each new path overlay holds up to the last three points plus this one.
				// Consecutive segments overlap, so the drawn track has no gaps.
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

				point_old3 = point_old2;
				point_old2 = point_old;
				point_old = point;

				path.add(point);
				repaint = false;
			}

		}

		idpoint_old = idpoint;

		if (grabartrack == 1) {
			// One new overlay is appended per fix while recording, so the overlay list keeps
			// growing.
			mapView.getOverlays().add(new RoutePathOverlayOsm(this, path, trackcolorNormal,true,0));
		}

		overlays = mapView.getOverlays();

		MyOverlaysArrow puntero = null;

		Bitmap arrowBitmapOriginal = null;
		Bitmap arrowBitmap = null;
		Bitmap arrowBitmapShadow = null;

		try {

			System.gc();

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

				
				// For other activities the icon size was set at the end of the previous call, 125
				// or 150 depending on zoom.
				if (actividad == 0) {
					resizeWidth = 65;
					resizeHeight = 65;
				}

				// A rotate flag of "2" means left and right facing images, "_r" below 180° and
				// "_l" otherwise. bearing is then zeroed so the image is not rotated. For example,
				// actividad 4 at bearing 200 uses "drawable/arrow_4_l".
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

			if (arrowBitmapOriginal != null) {
				arrowBitmapOriginal.recycle();
			}

			// A mutable ARGB_8888 copy, cleared to transparent, of the same size serves as the
			// canvas. The arrow is then drawn rotated about its centre.
			Bitmap canvasBitmap = arrowBitmap.copy(Bitmap.Config.ARGB_8888, true);
			canvasBitmap.eraseColor(0x00000000);

			Bitmap canvasBitmapShadow = null;

			if (activityFly == true && prf_icon == 3) {

				String ruta_arrowShadow = "drawable/" + ("arrowshadow_" + String.valueOf(actividad));

				Bitmap arrowBitmapOriginalShadow = BitmapFactory.decodeResource(this.getResources(),
						this.getResources().getIdentifier(ruta_arrowShadow, null, this.getPackageName()));

				arrowBitmapShadow = Utilidades.getResizedBitmap(arrowBitmapOriginalShadow,
						(int) (resizeWidth * density), (int) (resizeHeight * density));

				arrowBitmapOriginalShadow.recycle();

				canvasBitmapShadow = arrowBitmapShadow.copy(Bitmap.Config.ARGB_8888, true);
				canvasBitmapShadow.eraseColor(0x00000000);

			}

			// The circle icon, and activities with a rotate flag of "0", are always drawn
			// unrotated.
			if (prf_icon == 0 || (actividad_rotate[actividad].equals("0") && prf_icon == 3)) {
				bearing = 0;
			}

			Canvas canvas = new Canvas(canvasBitmap);

			if (activityFly == true && prf_icon == 3) {

				Canvas canvasShadow = new Canvas(canvasBitmapShadow);

				Matrix rotateMatrixShadow = new Matrix();
				rotateMatrixShadow.setRotate(bearing, canvasShadow.getWidth() / 2, canvasShadow.getHeight() / 2);

				canvasShadow.drawBitmap(arrowBitmapShadow, rotateMatrixShadow, null);

				arrowBitmapShadow.recycle();

			}

			Matrix rotateMatrix = new Matrix();
			rotateMatrix.setRotate(bearing, canvas.getWidth() / 2, canvas.getHeight() / 2);

			canvas.drawBitmap(arrowBitmap, rotateMatrix, null);

			puntero = new MyOverlaysArrow(this, point, canvasBitmap, canvasBitmapShadow, actividad, altura);

			if (arrowBitmap != null)
				arrowBitmap.recycle();

		} catch (Exception e) {
			// Any failure here leaves puntero null, so no arrow is added on this fix.
			Log.e("NavegacionOSM", "" + e);

		}

		if (zoom_level < 14) {
			resizeWidth = 125;
			resizeHeight = 125;
		} else {
			resizeWidth = 150;
			resizeHeight = 150;

		}

		// ico_center comes from the previous fix's check of whether the position was within 50 px
		// of the map centre. Only then does the map keep following the position.
		if (ico_center) {
			if (point != null) {
				mapController.animateTo(point);
			}
		}

		// Home point and altitude are set on the first fix only for new tracks. A continued track
		// keeps the home from the replay. Waypoints are drawn once, here.
		if (puntos == 1) {
			if (continuaTrack < 0) {
				point_home = point;
				altitude_home = (int) altura;
			}

			UtilsWaypoints.verWaypoints(mapView, this, point_home, null, competition, point);

		}
		// linea al punto en gotowpt
		if (gotowpt) {
			MyOverlaysOsmLine gotowptline = new MyOverlaysOsmLine(this, point, pointgoto,0);
			overlays.add(0, gotowptline);
			lineon = true;

			float distancia_goto = (float) 0.0;

			if (this.point != null && pointgoto != null) {
				// This is the distance to the cylinder edge, not the centre. For example, 2500 m
				// to a waypoint with radius 400 gives 2100 m, or 2.1 km. It goes negative inside
				// the cylinder.
				distancia_goto = this.point.distanceTo(pointgoto) - radiopointgoto;

				distancia_goto = (float) Utilidades.convertUnits(this, 0, distancia_goto) / 1000;
			}

			parteEntera = (int) distancia_goto;

			parteDecimalfloat = distancia_goto - parteEntera;

			parteDecimalfloat = (float) Utilidades.round(parteDecimalfloat, 3);

			parteDecimal = Integer.valueOf((int) (parteDecimalfloat * 1000));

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

				// checkRumbo is the signed turn from the current heading to the waypoint bearing,
				// wrapped into about -180..180. It is positive when the heading is right of the
				// target and negative when left. For example, heading 20 with the target at 300
				// gives 20 + (360 - 300) = 80, and heading 350 with the target at 10 gives -((360
				// - 350) + 10) = -20.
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
																// hacia la izda
																// del punto
																// respecto a
																// rumbo al
																// punto
							checkRumbo = (int) (wpt_rumbo_public - bearingPublic);
						} else { // rumbo volando hacia la dcha del punto
									// respecto a rumbo al punto
							checkRumbo = -(int) (bearingPublic - wpt_rumbo_public);
						}
					}

				}

				Log.e("NavegacionOSM", "" + checkRumbo);
				
				// The tone plays once each time the heading leaves the prf_degreesalert window.
				// alertToneOff latches it until the heading comes back inside, which clears the
				// latch.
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

				lldirectionpoint = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lldirectionpoint.gravity = Gravity.CENTER_HORIZONTAL;
				// The same signed degrees are used as a left margin in pixels, so the marker
				// slides right by checkRumbo pixels. A negative value shifts it left.
				lldirectionpoint.setMargins((int) checkRumbo, 0, 0, 0); // left,
																		// top,
																		// right,bottom
				directionpoint.setLayoutParams(lldirectionpoint);

			}

			double metros = distancia_goto * 1000;

			// The time to the waypoint assumes a fixed 45 per hour. For example, 9 km gives 720 s,
			// shown as "0:12:0".
			double tiempo = 3600 * metros / (45 * 1000);

			int horas = (int) tiempo / 3600;
			int minutos = (int) (tiempo % 3600) / 60;
			int segundos = ((int) tiempo % 60);

			String timeString = horas + ":" + minutos + ":" + segundos;

			tv_wpttime.setText(String.valueOf("" + timeString));

			if (fineza != 0) {
				// The altitude needed is distance over glide ratio plus the current altitude. For
				// example, 5 km at a ratio of 10 adds 500. It is shown only between 0 and 5000.
				int altura_req = (int) (1000 * distancia_goto / fineza) + altura;

				if (altura_req < 5000 && altura_req > 0) {
					tv_wptalturareq.setText(String.valueOf("" + Utilidades.convertUnits(this, 1, altura_req)));
				}
			}

		} else {
			if (lineon == true) {
				// Relies on the goto line still being at index 0.
				mapView.getOverlays().remove(0);
				lineon = false;
			}
		}

		// The follow line is only drawn when no goto line is shown. The whole followed track is
		// read every fix to find the nearest point, using columns 2, 3 and 4 by position, so those
		// indices depend on the Points table layout. With <=, the last of several equally near
		// points wins.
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

							if (followDistance <= min_followDistance) {
								min_followDistance = followDistance;
								min_followPoint = followPoint;
							}

						} while (c.moveToNext());
					}
					db.close();

					Log.e("NavegacionOSM", "distancia follow " + min_followDistance);
					// prf_distancefollow is compared with the raw distanceTo value, in metres. The
					// notification then shows it converted to display units.
					if (min_followDistance > prf_distancefollow) {
						// Drops the overlay at index 0, where the follow line of the previous fix
						// was inserted, before adding the new one at the same index.
						mapView.getOverlays().remove(positionOverlayFollow);
						tvnotifications.setText(
								getResources().getString(R.string.trackto) + " "
										+ Utilidades.convertUnits(this, 0, min_followDistance) / 1000.0 + " "
										+ Utilidades.getUnits(this)[0]);
						MyOverlaysOsmLine followline = new MyOverlaysOsmLine(this, point, min_followPoint,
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

		// Overlay positions are tracked by index. positionPuntero holds where the arrow was
		// appended on the previous fix, and each branch below removes that old arrow before the
		// new one is appended.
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
					// The goto line was just inserted at index 0, so the old arrow has shifted to
					// positionPuntero + 1. The previous fix's line has shifted to index 1.
					mapView.getOverlays().remove(positionPuntero + 1); // borro
																		// overlay
																		// de
																		// flecha
					mapView.getOverlays().remove(1); // borro overlay de linea

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// When recording, the new path overlay was appended after the old arrow, so the
				// arrow is still at positionPuntero.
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
							// Without recording, nothing is appended after the arrow, so the last
							// overlay is the previous arrow.
							mapView.getOverlays().remove(overlays.size() - 1);
						}

					} catch (Exception e) {
						Log.e("NavegacionOSM", String.valueOf(e));
					}

				}
			}
		}

		int num_overlays = overlays.size();

		if (puntero != null) {
			overlays.add(num_overlays, puntero); // flecha direccion
		}
		
		// Recorded even when no arrow was built this fix, so the next call removes whatever sits
		// at this index.
		positionPuntero = num_overlays;
		
		GeoPoint currentCenter = (GeoPoint) mapView.getMapCenter();

		int radio_control = 50;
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

			// Inside the 100 px square around the centre, the recentre icon is hidden and
			// following stays on. Outside it, the icon shows and following stops.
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

		if (competition >= 0) {

			if (puntos > 2) {

				if (point_anterior != null) {

					if (numBalizas != 0) {

					// Turnpoints are checked from numBalizasConseguidas on. The loop stops as soon
					// as exit is set or the task chronometer is hidden.
					for (int i = numBalizasConseguidas + 0; i < numBalizas	&& !exit && ChronometerTask.getVisibility() == View.VISIBLE; i++) {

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

							// An inOut value of 0 counts only an entry: the previous fix outside
							// the radius and this fix inside it. A value of 1 counts any fix
							// inside. Radii are in metres, as returned by distanceTo.
							if ((array_inOutturnpoint.get(i) == 0
							&& distanciaBaliza_ant > array_radioturnpoint.get(i))
									||
									(array_inOutturnpoint.get(i) == 1 ))
							{
								
								if (distanciaBaliza <= array_radioturnpoint.get(i)) {
									
									// In task type 4, turnpoints may be taken in any order and
									// each scores once. Only numBalizasConseguidasIndependientes
									// grows, so the loop start does not move and every turnpoint
									// stays checked. Taking index 0 starts the task chronometer if
									// it has not started.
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
											scoring = String.valueOf(turnpointPuntuation);
											array_balizaConseguidaTiempo.set(i,
													SystemClock.elapsedRealtime() - ChronometerTask.getBase());
											numBalizasConseguidasIndependientes++;

											String time = Utilidades.getElapsedTimetohhmmss(SystemClock
													.elapsedRealtime() - ChronometerTask.getBase());

											if (listTurnpoints == null) {
												listTurnpoints = "";
											}

											listTurnpoints = listTurnpoints + time + ": " + (String) array_nameturnpoint.get(i)
													+ " (" + String.valueOf(array_puntuationturnpoint.get(i))
													+ ")\n";

											Utilidades.notifications(tvnotifications,
													this,
													(String) array_nameturnpoint.get(i) + " ("
															+ String.valueOf(array_puntuationturnpoint.get(i))
															+ ")");

											Log.e("NavegacionOSM",  "baliza " + i + " conseguida en "
													+ time);

											if (prf_sound == true) {
												soundTurnpoint.start();
											}
										}

									} else {

										// In the other task types, turnpoints must be taken in
										// order. Index 0 is always accepted. Type 1 turnpoints
										// score nothing, type 2 starts the task chronometer, and
										// type 3 stops it as the goal.
										if (i == 0) {
											balizaOk = true;
											Log.e("NavegacionOSM",  "baliza " + i + " conseguida en "
													+ ChronometerTask.getBase());

											if (task_type == 5) {
												Utilidades.notifications(tvnotifications, this,
														(String) array_nameturnpoint.get(i)
														+ " ("
														+ String.valueOf(array_puntuationturnpoint.get(i))
														+ ")");

											} else {
												Utilidades.notifications(tvnotifications, this,
														(String) array_nameturnpoint.get(i));
											}

											array_balizaConseguida.set(i, 1);
											array_balizaConseguidaTiempo.set(i,
													(SystemClock.elapsedRealtime() - ChronometerTask.getBase()));

											if (array_typeturnpoint.get(i) != 1) {
												turnpointPuntuation = turnpointPuntuation
														+ array_puntuationturnpoint.get(i);
												numBalizasConseguidas++;
											}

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
														+ (String) array_nameturnpoint.get(i) + " ("
														+ String.valueOf(array_puntuationturnpoint.get(i))
														+ ")\n";

											} else {
												if (prf_sound == true) {
													soundTurnpoint.start();
												}
											}

											if (task_gotonext == 1 && (i < (numBalizas - 1))) {
												gotowpt = true;

												tv_gowaypoint.setText("" + (String) array_nameturnpoint.get(i + 1));
												tv_waypointnametransp.setText("" + (String) array_nameturnpoint.get(i + 1));
												tv_wptname.setText("" + (String) array_nameturnpoint.get(i + 1));

												int latTurnpointGoto = (int) (array_latitudeturnpoint.get(i + 1) * 1E6);
												int lngTurnpointGoto = (int) (array_longitudeturnpoint.get(i + 1) * 1E6);

												pointgoto = new GeoPoint(latTurnpointGoto, lngTurnpointGoto);
												radiopointgoto = ((Integer) array_radioturnpoint.get(i + 1));

											}

										} else {

											// Here i is at least 1, so get(i - 1) is in range. A
											// turnpoint only counts once its predecessor has been
											// taken.
											if (array_balizaConseguida.get(i - 1) == 1
													&& i > 0) {
												balizaOk = true;

												if (task_type == 5) {
													Utilidades.notifications(tvnotifications, this,
															(String) array_nameturnpoint.get(i)
																	+ " ("
																	+ String.valueOf(array_puntuationturnpoint.get(i))
																	+ ")");

												} else {
													Utilidades.notifications(tvnotifications, this,
															(String) array_nameturnpoint.get(i));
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
														+ (String) array_nameturnpoint.get(i) + " ("
														+ String.valueOf(array_puntuationturnpoint.get(i))
														+ ")\n";

												if (task_gotonext == 1 && (i < (numBalizas - 1))) {
													gotowpt = true;
													tv_gowaypoint.setText("" + array_nameturnpoint.get(i + 1));
													tv_waypointnametransp.setText("" + array_nameturnpoint.get(i + 1));
													tv_wptname.setText("" + array_nameturnpoint.get(i + 1));

													int latTurnpointGoto = (int) (array_latitudeturnpoint.get(i + 1) * 1E6);
													int lngTurnpointGoto = (int) (array_longitudeturnpoint.get(i + 1) * 1E6);

													pointgoto = new GeoPoint(latTurnpointGoto, lngTurnpointGoto);
													radiopointgoto = ((Integer) array_radioturnpoint.get(i + 1));
												}

											} else {

												// balizaOk stays false until the next turnpoint in
												// order is reached, so no scoring text is rebuilt
												// for an out-of-order cylinder.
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

										if (task_type == 1 && balizaOk == true) {

											scoring = numBalizasConseguidas
													+ " "
													+ ((String) getResources().getString(R.string.turnpointsin)) + " "
													+ Utilidades.getElapsedTimetohhmmss(SystemClock
															.elapsedRealtime() - ChronometerTask.getBase());
										}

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

											// Laps are completed turnpoints divided by the
											// turnpoints per lap, using integer division. For
											// example, 7 turnpoints on a 3-turnpoint course is 2
											// laps. The divisor must not be zero.
											vueltasCompletas = (numBalizasConseguidas / numBalizasInicialTotal);

											// contadorVueltas counts turnpoints within the current
											// lap. When it reaches the lap size it resets, and the
											// lap score and time are refreshed.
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
														+ (String) getResources().getString(R.string.lapsin) + " "
														+ Utilidades.getElapsedTimetohhmmss(vueltasCompletasTime);

											}

											contadorVueltas = contadorVueltas + 1; // siempre
																					// se
																					// suma
																					// uno

										}

										if (task_type == 5 && balizaOk == true) {

											// Task type 5 reports accumulated turnpoint points
											// plus elapsed task time.
											scoring = turnpointPuntuation
													+ " "
													+ ((String) getResources().getString(R.string.pointsin)) + " "
													+ Utilidades.getElapsedTimetohhmmss(SystemClock.elapsedRealtime()
															- ChronometerTask.getBase());
										}

									}
								}
							}
						}

					} // fin for

					} else {
						// With no turnpoints, task type 3 is open distance. The task chronometer
						// starts on the third fix, and scoring comes from the maximum distance
						// from start.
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
				point_anterior = this.point;
				tvscoringNavegation.setText(scoring);

				// The latest scoring text is written to the current Tracks row on every fix once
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

	

}
