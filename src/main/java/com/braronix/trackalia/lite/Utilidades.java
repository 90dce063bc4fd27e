/*
 * Static helpers for a GPS track recorder built around a TracksSQLite database. They cover
 * rounding and time formatting, default track titles, and writing tracks, waypoints and
 * competitions from the database to GPX, KML and IGC files in a folder on external storage. They
 * also read GPX and IGC tracks, and competition GPX files, back into the database. Each export
 * opens the database, reads the rows, writes the file through an OutputStreamWriter, reports the
 * result with a toast and closes the database; two of the GPX exporters can then hand the file to
 * sendBluetooth. Track imports run on a worker thread started by LoadFileTrack, which reports
 * progress through static fields and a handler and then opens the track list, while the
 * competition import runs inside one database transaction. The remaining methods convert
 * coordinates, bearings and units, build share and SMS intents, and drive a few small UI effects.
 */
package com.braronix.trackalia.lite;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

/**
 * Every member is static, so the class is used without instances; the static fields hold state
 * shared between calls, such as the import progress and the last file handed to sendBluetooth.
 */
public class Utilidades {
	
	// Coordinates
    private static final int FORMAT_DEGREES = 0;
    /**
     * FORMAT_DEGREES, FORMAT_MINUTES and FORMAT_SECONDS are the only output types convert accepts;
     * any other int makes it throw IllegalArgumentException.
     */
    private static final int FORMAT_MINUTES = 1;
    private static final int FORMAT_SECONDS = 2;
    
    /**
     * LEFT and RIGHT choose the side Padding fills with zeros; any value other than LEFT pads on
     * the right, and the exporters only pass RIGHT.
     */
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    		
    /**
     * Log tag used when an elevation fails to parse in the GPX importers.
     */
    private final static String tag = "Utilidades";
	private static Context context;
	/**
	 * Root folder for exported files, built once when the class loads from the external storage
	 * directory and ending in a slash. Exports append a tracks, waypoints or competitions
	 * subfolder. FileOutputStream does not create missing folders, so a missing subfolder raises
	 * FileNotFoundException, which the export's IOException handler turns into a "no OK" toast.
	 */
	public static String appDirectory = Environment.getExternalStorageDirectory()+"/"+"Braronix/"; 
	private static String intentbackPublic; // intent back
	/**
	 * Shared user name. ExportWptGPX and ExportCompetititonToGPX set it to a fixed default when it
	 * is still null. The track exporters use a local variable of the same name instead, read from
	 * the Tracks row.
	 */
	public static String name_user;
	
	
	// Dialog
	private static ProgressDialog dialog;
	
    // ProgressBar
    private static Handler progressBarHandler = new Handler();
    /**
     * Dialog shown by LoadFileTrack while an import runs. The handler above was created with the
     * no-argument constructor, so it posts to the looper of the thread that first initialised this
     * class, and the worker thread sends its progress updates through it.
     */
    private static ProgressDialog progressBar;
    /**
     * Set to 0 when an import starts and to the importer's return value afterwards; the worker
     * loop in LoadFileTrack keeps going until it reaches 100.
     */
    public static int progressBarStatus = 0;
    /**
     * Index of the last line read by the running importer; the worker posts it to the progress
     * dialog.
     */
    private static int linesRead = 0;
   
    private static int fileSize;
    private static int increment;
    
    // Saving animation
    private static AnimationDrawable frameAnimationSaving;

        
    // Bluetooth file
    private static File sharedFilepath;
    
	
	/**
	 * Returns the speed rounded to two decimals as Java float text. For example, 3.14159f becomes
	 * "3.14", and a whole number such as 5f keeps its trailing ".0".
	 */
	public static String formatSpeed(float speed) {
		return ""+round(speed, 2);
	}
	 
	/**
	 * Rounds by scaling. With places 2, 12.3456f becomes 1234.56, Math.round gives 1235, and
	 * dividing by 100 returns 12.35. Math.round sends halves toward positive infinity, so -0.125
	 * scales to -12.5, rounds to -12 and returns -0.12. The result is a float and only as exact as
	 * a float can be.
	 */
	public static float round(float val, int places) {
	    long factor = (long) Math.pow(10, places);
	 
	    // Shift the decimal the correct number of places
	    // to the right.
	    val = val * factor;
	 
	    // Round to the nearest integer.
	    long tmp = Math.round(val);
	 
	    // Shift the decimal the correct number of places
	    // back to the left.
	    return (float) tmp / factor;
	}
	
	/**
	 * Same scaling as round but in double precision; convertUnits uses it. For example,
	 * roundDouble(6.21371, 3) scales to 6213.71, rounds to 6214 and returns 6.214.
	 */
	public static double roundDouble(double valor, int places) {
		long factor = (long) Math.pow(10, places);
		 
	    // Shift the decimal the correct number of places
	    // to the right.
	    valor *= factor;
	 
	    // Round to the nearest integer.
	    long tmp = Math.round(valor);
	 
	    // Shift the decimal the correct number of places
	    // back to the left.
	    return (double) tmp / factor;
	}
	    
	/**
	 * Rounds through text. format is a DecimalFormat pattern such as "#.##", so 2.3456 is
	 * formatted as "2.35" and parsed back; DecimalFormat rounds half-even by default. The pattern
	 * must yield plain digits with an optional '.', or Double.valueOf throws
	 * NumberFormatException.
	 */
	public static double roundDecimals(double d, String format)
	{
		DecimalFormat decimalFormat = new DecimalFormat(format, new DecimalFormatSymbols(Locale.US));
		// Double.valueOf accepts only '.' as the decimal separator, so the DecimalFormat uses the US
		// symbols whatever the default locale.
		return Double.valueOf(decimalFormat.format(d));
	}

	/**
	 * Shows msg as a long toast. The exporters and importGpxCompetition report progress and
	 * results through it, so it has to be called on a thread with a Looper, normally the UI
	 * thread.
	 */
	public static void mensaje(String msg, Context context) {  
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();  
    }  
	 
	/**
	 * Formats the current moment with a SimpleDateFormat pattern in the default locale. The
	 * importers call it with "yyyy-MM-dd" as the track date when a file carries none.
	 */
	public static String hoy(String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(new Date());
    }

	/**
	 * Returns the same text as hoy for the same pattern: a GregorianCalendar created now yields
	 * the current Date.
	 */
	public static String date(String format) {
		Calendar cal = new GregorianCalendar();
		Date date = cal.getTime();
		SimpleDateFormat fecha_f = new SimpleDateFormat(format);
		return fecha_f.format(date);
	}
	
	/**
	 * Identical to date; only the pattern decides whether a date or a time comes out.
	 */
	public static String time(String format) {
		Calendar cal = new GregorianCalendar();
		Date date = cal.getTime();
		SimpleDateFormat hora_f = new SimpleDateFormat(format);
		return hora_f.format(date);
	}
	
	/**
	 * The format string becomes "%02d", so each part is zero-padded to two digits. 3725 seconds
	 * gives 3725 % 60 = 5, (3725 % 3600) / 60 = 2 and 3725 / 3600 = 1, which is 01:02:05. Hours
	 * are not wrapped, so 360000 gives 100:00:00, and a null argument throws on unboxing.
	 */
	public static String gettimefromseconds(Long elapsedTime) {
		String format = String.format("%%0%dd", 2);
		String seconds = String.format(format, elapsedTime % 60);
		String minutes = String.format(format, (elapsedTime % 3600) / 60);
		String hours = String.format(format, elapsedTime / 3600);
		return hours + ":" + minutes + ":" + seconds;
	}
	
	/**
	 * Builds the default title for a new track as Track plus a number. The number is the highest
	 * _id in Tracks plus next. The prf_nametracks preference picks the pattern: 0 gives Track8, 1
	 * appends _ and fecha, 2 gives Track_actividad_8, 3 also appends _fecha, 4 appends _zona or
	 * nothing when zona is null, and any other value falls back to Track8 (numbers shown for a
	 * highest _id of 7 and next 1).
	 */
	public static String nametrack(Context context, String fecha, String actividad, String zona, int next) {
		
		String title_track;
		String id_track_tex;
		int id_track = 0;
		
		SharedPreferences configuracion = PreferenceManager.getDefaultSharedPreferences(context);
    	// The preference is stored as text; Integer.valueOf throws NumberFormatException if it is
    	// not a number, and the default "0" selects the plain TrackN form.
    	Integer nametracks = Integer.valueOf(configuracion.getString("prf_nametracks", "0"));

		//Database
		TracksSQLite admin = new TracksSQLite(context, "DBTracks", null, TracksSQLite.DATABASE_VERSION); 
		SQLiteDatabase db = admin.getWritableDatabase();
	    String query="SELECT _id FROM Tracks ORDER BY _id ASC"; 
	    Cursor cursor=db.rawQuery(query,null);
	    // Rows come in ascending _id order, so after the loop id_track holds the last, highest
	    // _id; on an empty table it stays 0 and the number is just next.
	    if (cursor.moveToFirst()) {
	    	do {
	    		id_track = cursor.getInt(cursor.getColumnIndex("_id"));
	    	} while(cursor.moveToNext());
	    }
	    
	    id_track = id_track + next;
	    id_track_tex = String.valueOf(id_track);
	    
	    if (nametracks==0) {
	    	title_track = "Track" + id_track_tex;
	    }
	    else {
	    
	    	String z = "";
	    	if (zona==null) {
	    		z = "";
	    	}
	    	else {
	    		z = "_" + zona;
	    	}
	    	
		    
			switch (nametracks) {
		    
		    case 1:
		    	title_track = "Track" + id_track_tex + "_" + fecha;
		    	break;
		    case 2:
		    	title_track = "Track"  + "_" + actividad + "_" + id_track_tex;
		    	break;
		    case 3:
		    	title_track = "Track"  + "_" + actividad + "_" + id_track_tex + "_" + fecha;
		    	break;
		    case 4:
		    	title_track = "Track" + id_track_tex + z;
		    	break;
		    default:
		    	title_track = "Track" + id_track_tex;
		    	break;
		    }
	    }
	    
	    // Closed only after the title is built; nothing after this line uses the database.
	    db.close();
	    return title_track;
	}

	// Exportar track GPX 
	public static void ExportGPX(long id_track, Context context, boolean shareOk) {
		
		// Writes one track as a GPX 1.0 file named after the track's title in the tracks folder,
		// replacing any file of that name. It reads the Tracks row for id_track, then the track's
		// Points rows, writing one trkpt per point with latitude, longitude, integer elevation and
		// a date-T-time-Z timestamp. With shareOk set, the finished file goes to sendBluetooth
		// together with a subject and an HTML message built from the track row. id_track must
		// match an existing _id, since the first getString on c needs a current row.
		String appname = context.getResources().getString(R.string.app_name);
		
		TracksSQLite admin = new TracksSQLite(context, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
		SQLiteDatabase db = admin.getReadableDatabase(); 
    	
    	Cursor c = db.rawQuery(" SELECT * FROM Tracks WHERE _id="+id_track, null);
    	c.moveToFirst();
    	
    	// A null user column is replaced below by a fixed default name before it goes into the
    	// file.
    	String name_user = c.getString(c.getColumnIndex("user"));
    	// activity is an index into the entries_prf_activity string array read below, so it must
    	// lie within that array's length.
    	int actividad = c.getInt(c.getColumnIndex("activity"));
    	String fecha = c.getString(c.getColumnIndex("date"));
    	String time = c.getString(c.getColumnIndex("time"));
    	String zona = c.getString(c.getColumnIndex("zone"));
    	context.getResources().getIdentifier("itemName", "array", context.getPackageName());
    	Resources r = context.getResources();
		String[] actividad_name = r.getStringArray(R.array.entries_prf_activity);
		// The title is used as the file name without changes; the importers produce titles through
		// deleteSpecialsChar, which removes path separators and dots.
		String namefile = c.getString(c.getColumnIndex("title"));
		String f = appDirectory + "tracks/" +namefile +".gpx";
		
		File file;
		FileOutputStream fOut;
		OutputStreamWriter osw;

		try
		{
			// check eol to Windows and Unix
			String eol = System.getProperty("line.separator");
			
			file = new File(f);
			if (file.exists()) {
				file.delete();
			}
				
			fOut = new FileOutputStream(f);
			osw = new OutputStreamWriter(fOut);
			
			if (name_user == null) {
				name_user = "Braronix";
			}
			
			if (db != null) {
				// Writes the header, the metadata and the opening trk and trkseg tags. The track
				// start is written as the stored date + 'T' + time + 'Z', and the trk name carries
				// the user rather than the title.
				osw.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(eol)
				.append("<gpx version=\"1.0\"")
				.append(" creator=\""+ appname + "\"")
				.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
				.append(" xmlns=\"http://www.topografix.com/GPX/1/0\"")
				.append(" xmlns:topografix=\"http://www.topografix.com/GPX/Private/TopoGrafix/0/1\"")
				.append(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd http://www.topografix.com/GPX/Private/TopoGrafix/0/1 http://www.topografix.com/GPX/Private/TopoGrafix/0/1/topografix.xsd\">").append(eol)
				.append("<metadata>").append(eol)
				.append("<link href=\"http://www.routes.example\"><text>Braronix</text>").append(eol)
				.append("</link>").append(eol)
				.append("</metadata>").append(eol)
				.append("<time>" + fecha + "T" + time + "Z" +"</time>").append(eol)
				.append("<trk>").append(eol)
				.append("<name>Track: "+ name_user + "</name>").append(eol)
				.append("<desc>"+ actividad_name[actividad]+"</desc>").append(eol)
				.append("<trkseg>").append(eol);
				 
				// Points are selected by id_track with no ORDER BY, so they are written in the
				// order SQLite returns them.
				Cursor cc = db.rawQuery(" SELECT * FROM Points WHERE id_track="+id_track, null);
				cc.moveToFirst();
				
				// The toast differs for sharing and for plain export; either one appears before
				// any point is written.
				if (shareOk==true) {
					mensaje(context.getString(R.string.readinggpxfile) + "...", context);
				}
				else {
					mensaje(context.getString(R.string.exportingto)+" GPX track: " + id_track + "...", context);
				}
				
				// The inner loop leaves the cursor past the last row, so the outer loop body runs
				// once for a track with points, and the closing trkseg, trk and gpx tags follow
				// the last point.
				while(!cc.isAfterLast()) {
					cc.moveToFirst();
					
					while(!cc.isAfterLast()) {
						// Latitude and longitude are read as float, so the file gets Java float
						// text with about seven significant digits; elevation is read as an int.
						osw.append("<trkpt lat=\"" + cc.getFloat(cc.getColumnIndex("latitude")) + "\" lon=\""+  
								cc.getFloat(cc.getColumnIndex("longitude")) +"\">").append(eol)
						.append("<ele>" +  cc.getInt(cc.getColumnIndex("altitude")) + "</ele>").append(eol)
						.append("<time>" +  cc.getString(cc.getColumnIndex("date")) + "T" + cc.getString(cc.getColumnIndex("time")) +"Z"+ "</time>").append(eol)
						.append("</trkpt>").append(eol);
						cc.moveToNext();
					}
					osw.append("\t\t</trkseg>").append(eol)
					.append("\t</trk>").append(eol)
					.append("</gpx>").append(eol);

				}
				osw.flush();
				osw.close();
			
			}

			mensaje("GPX file OK", context);
			
			// The subject and message reuse cursor c, still on the track row, for the title, and
			// reuse the zone, date, user and activity values read above.
			if (shareOk==true) {
				String subject = c.getString(c.getColumnIndex("title"))+".gpx " + context.getString(R.string.fromtrackator);
				String message = context.getString(R.string.trackfilefromtrackator) + "<br>" + context.getString(R.string.tv_usuario) + ": " + 
							name_user + "<br>" + context.getString(R.string.tv_zona)+ ": "+zona +" (" + fecha + ")" + "<br>" + 
							context.getString(R.string.tv_actividad) + ": "+ actividad_name[actividad] + "<br>" ;
				// sendBluetooth only opens a chooser when the device reports a Bluetooth adapter;
				// otherwise the export ends without sharing.
				sendBluetooth(context, file, subject, message);	
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
			mensaje("GPX file no OK", context);
		}	
		db.close();
	}
	
	// Exportar track KML 
	public static void ExportKML(long id_track, Context context) {
		
		// Writes one track as a KML document in the tracks folder. Every point goes into a single
		// LineString placemark, followed by a start placemark named after the track's zone and a
		// GOAL placemark at the last point. Points are written as longitude,latitude,altitude, one
		// per line, in the order the Points query returns them; there is no sharing option here.
		String appname = context.getResources().getString(R.string.app_name);
		
		TracksSQLite admin = new TracksSQLite(context, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
		SQLiteDatabase db = admin.getReadableDatabase(); 
    	
    	Cursor c = db.rawQuery(" SELECT * FROM Tracks WHERE _id="+id_track, null);
    	c.moveToFirst();
    	
    	String name_user = c.getString(c.getColumnIndex("user"));
    	int actividad = c.getInt(c.getColumnIndex("activity"));
    	String fecha = c.getString(c.getColumnIndex("date"));
    	c.getString(c.getColumnIndex("time"));
    	String title = c.getString(c.getColumnIndex("title"));
    	String zone = c.getString(c.getColumnIndex("zone"));
    	context.getResources().getIdentifier("itemName", "array", context.getPackageName());
    	Resources r = context.getResources();
		String[] actividad_name = r.getStringArray(R.array.entries_prf_activity);
		String f = appDirectory+"/tracks/"+ title +".kml";
		// Filled by the point loop: the _salida pair comes from the first point, and the _llegada
		// pair is overwritten by every point, so it ends at the last one. The y variables hold
		// latitude and the x variables longitude.
		float y_salida = 0, x_salida = 0, y_llegada = 0, x_llegada = 0;
		
		File file;
		FileOutputStream fOut;
		OutputStreamWriter osw;

		try
		{
			// check eol to Windows and Unix
			String eol = System.getProperty("line.separator");
			
			file = new File(f);
			if (file.exists()) {
				file.delete();
			}
				
			fOut = new FileOutputStream(f);
			osw = new OutputStreamWriter(fOut);
			
			if (name_user == null) {
				name_user = "Braronix";
			}
			
			if (db != null) {
				osw.append("<?xml version='1.0' encoding='iso-8859-1'?>").append(eol)
				.append("<kml xmlns='http://earth.google.com/kml/2.1'>").append(eol)
				.append("<Document>").append(eol)
				.append("<name>" + appname + " - " + title + "</name>").append(eol)
				.append("<trackatorfrom>" + appname + "</trackatorfrom>").append(eol)
				.append("<open>1</open>").append(eol)
				.append("<description><![CDATA[DATE: " + fecha + "<BR> USER: " + name_user 
						+ "<BR> CATEGORY: " + actividad_name[actividad] + "]]></description>").append(eol)
				.append("<Style id='line'>").append(eol)
				.append("<LineStyle>").append(eol)
				.append("<color>FFFFFF00</color>").append(eol)
				.append("<width>2</width>").append(eol)
				.append("</LineStyle>").append(eol)
				.append("</Style>").append(eol)
				.append("<Placemark>").append(eol)
				.append("<name>Track</name>").append(eol)
				.append("<LineString>").append(eol)
				.append("<extrude>0</extrude>").append(eol)
				.append("<tessellate>1</tessellate>").append(eol)
				.append("<altitudeMode>absolute</altitudeMode>").append(eol)
				.append("<coordinates>").append(eol);

				 
				Cursor cc = db.rawQuery(" SELECT * FROM Points WHERE id_track="+id_track, null);
				cc.moveToFirst();
				mensaje(context.getString(R.string.exportingto)+" KML track: " + id_track + "...", context);
				
				int i = 1;
				while(!cc.isAfterLast()) {
					cc.moveToFirst();
					while(!cc.isAfterLast()) {
						
						// i is 1 only on the first row, so the start position is captured once.
						if (i==1){
							y_salida = cc.getFloat(cc.getColumnIndex("latitude"));
							x_salida = cc.getFloat(cc.getColumnIndex("longitude"));
						}
						
						y_llegada = cc.getFloat(cc.getColumnIndex("latitude"));
						x_llegada = cc.getFloat(cc.getColumnIndex("longitude"));
						
						// KML coordinates are longitude,latitude,altitude
						osw.append(cc.getFloat(cc.getColumnIndex("longitude")) + "," +   
								cc.getFloat(cc.getColumnIndex("latitude")) + "," +   
								cc.getInt(cc.getColumnIndex("altitude"))+" " + eol);
						
						
						cc.moveToNext();
						i++;
					}
					// The closing tags and both marker placemarks come after the last point, still
					// inside the outer loop, which runs once, so they appear a single time.
					osw.append("\t</coordinates>").append(eol)
					.append("\t\t</LineString>").append(eol)
					.append("\t\t</Placemark>").append(eol)
					.append("\t\t<Placemark>").append(eol)
					.append("\t\t\t<name>" + zone +"</name>").append(eol)
					.append("\t \t\t <Style>").append(eol)
					.append("\t\t\t\t<IconStyle>").append(eol)
					.append("   \t\t\t\t<Icon>").append(eol)
					.append("\t\t\t\t\t<href>http://www.routes.example/images/ico_google_salida.png</href>").append(eol)
					.append("\t\t\t\t\t<x>0</x>").append(eol)
					.append("\t\t\t\t\t<y>0</y>").append(eol)
					.append("\t\t\t\t\t<w>30</w>").append(eol)
					.append("\t\t\t\t\t<h>30</h>").append(eol)
					.append("\t\t\t\t\t</Icon>").append(eol)
					.append("\t\t\t\t</IconStyle>").append(eol)
					.append("\t\t\t</Style>").append(eol)
					.append("\t\t\t<description>STARPOINT</description>").append(eol)
					.append("\t\t\t<Point>").append(eol)
					.append("\t\t\t\t<tessellate>1</tessellate>").append(eol)
					.append("\t\t\t<coordinates>" + x_salida + "," + y_salida + "</coordinates>").append(eol)
					.append("\t\t\t</Point>").append(eol)
					.append("\t\t</Placemark>").append(eol)
					.append("\t<Placemark>").append(eol)
					.append("\t\t<name>GOAL</name>").append(eol)
					.append("\t  \t\t<Style>").append(eol)
					.append("\t\t\t<IconStyle>").append(eol)
					.append("\t\t\t<Icon>").append(eol)
					.append("\t\t\t<href>http://www.routes.example/images/ico_google_llegada.png</href>").append(eol)
					.append("\t\t\t<x>0</x>").append(eol)
					.append("\t\t\t<y>0</y>").append(eol)
					.append("\t\t\t<w>30</w>").append(eol)
					.append("\t\t\t<h>30</h>").append(eol)
					.append("\t\t\t</Icon>").append(eol)
					.append("\t\t\t</IconStyle>").append(eol)
					.append("\t\t</Style>").append(eol)
					.append("\t\t<Point>").append(eol)
					.append("\t\t\t<tessellate>1</tessellate>").append(eol)
					.append("\t\t\t<altitudeMode>absolute</altitudeMode>").append(eol)
					.append("\t\t\t<coordinates>" + x_llegada + "," + y_llegada + "</coordinates>").append(eol)
					.append("\t\t</Point>").append(eol)
					.append("\t</Placemark>").append(eol)
					.append("</Document>").append(eol)
					.append("</kml>").append(eol);
				}
				osw.flush();
				osw.close();
			
			}

			mensaje("KML file OK", context);
			
		} 
		catch (IOException e) {
			e.printStackTrace();
			mensaje("KML file no OK", context);
		}	
		db.close();
	}
	
	// Exportar track IGC
	public static void ExportIGC(long id_track, Context context) {
		
		// Writes one track as an IGC text file in the tracks folder: a block of header records
		// built from the Tracks row and activity name, then one B record per point. The stored
		// date must be yyyy-MM-dd, because it is rewritten as DDMMYY for the HFDTE record. Each
		// point's coordinates are turned into the fixed-width latitude and longitude fields by
		// convertGrados2DDMMmmm and Padding, and the pressure altitude field is always zeros.
		String appname = context.getResources().getString(R.string.app_name);
		TracksSQLite admin = new TracksSQLite(context, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
		SQLiteDatabase db = admin.getReadableDatabase(); 
    	Cursor c = db.rawQuery(" SELECT * FROM Tracks WHERE _id="+id_track, null);
    	c.moveToFirst();
    	
    	String name_user = c.getString(c.getColumnIndex("user")); // user
    	String name_user_copilot = ""; // user
    	int actividad = c.getInt(c.getColumnIndex("activity"));
    	String fecha = c.getString(c.getColumnIndex("date"));
    	// Splitting yyyy-MM-dd on '-' gives year, month and day, and substring(2,4) keeps the last
    	// two digits of the year. A date without two hyphens, or with a year shorter than four
    	// characters, throws here before the file is opened.
    	String[] fecha_partes = fecha.split("-");
    	String year = fecha_partes[0].substring(2,4);
    	c.getString(c.getColumnIndex("time"));
    	context.getResources().getIdentifier("itemName", "array", context.getPackageName());
    	Resources r = context.getResources();
		String[] actividad_name = r.getStringArray(R.array.entries_prf_activity);
		String f = appDirectory + "/tracks/"+ c.getString(c.getColumnIndex("title")) +".igc";
		// Rebuilt as day + month + two-digit year, the DDMMYY order written after HFDTE; the path
		// f was already computed from the title above.
		fecha = fecha_partes[2] + fecha_partes[1] + year;
		
		File file;
		FileOutputStream fOut;
		OutputStreamWriter osw;

		try
		{
			// check eol to Windows and Unix
			String eol = System.getProperty("line.separator");
			
			file = new File(f);
			if (file.exists()) {
				file.delete();
			}
				
			fOut = new FileOutputStream(f);
			osw = new OutputStreamWriter(fOut);
			
			if (name_user == null) {
				name_user = "Braronix";
			}

			if (db != null) {
				// The first line is an A record; each line after it is an H record with a
				// three-letter code. The co-pilot, competition id and competition class fields are
				// written with empty values.
				osw.append("AXXXFLIGHT:1").append(eol)
				.append("HFDTE" + fecha ).append(eol)
				.append("HOPLTPILOT: "  + name_user).append(eol)
				.append("HFCM2:" + name_user_copilot).append(eol)
				.append("HFGTYGLIDERTYPE: "  + actividad_name[actividad]).append(eol)
				.append("HODTM100GPSDATUM: WGS-84").append(eol)
				.append("HFFTYFRTYPE: "  + appname).append(eol)
				.append("HOCIDCOMPETITIONID:").append(eol)
				.append("HFCCLCOMPETITIONCLASS:").append(eol)
				.append("HOSITSite: http://www.routes.example").append(eol);

				Cursor cc = db.rawQuery(" SELECT * FROM Points WHERE id_track="+id_track, null);
				cc.moveToFirst();
				mensaje(context.getString(R.string.exportingto)+" IGC track: " + id_track + "...", context);
				
				while(!cc.isAfterLast()) {
					cc.moveToFirst();
					while(!cc.isAfterLast()) {
						// The sign only chooses N or S; the digits below are written without it.
						Float latitude =  cc.getFloat(cc.getColumnIndex("latitude"));
						String latitude_char = "N";
						if (latitude<0) {
							latitude_char = "S";
						}
						
						// Example: 40.5 converts to "40300", which Padding extends on the right to
						// the seven DDMMmmm characters "4030000", meaning 40 degrees and 30.000
						// minutes.
						String latitude_minutos = convertGrados2DDMMmmm(latitude, 0);
						latitude_minutos = latitude_minutos.replace("-", "");
						latitude_minutos = Padding(latitude_minutos,7,RIGHT);
						
						Float longitude = cc.getFloat(cc.getColumnIndex("longitude"));
						String lontitude_char = "E";
						if (longitude<0) {
							lontitude_char = "W";
						}
						
						// Longitude has three degree digits and eight characters. -3.25 gives 3
						// degrees and 15.0 minutes, "003150" without the sign, padded to
						// "00315000".
						String longitude_minutos = convertGrados2DDMMmmm(longitude, 1);
						longitude_minutos = longitude_minutos.replace("-", "");
						longitude_minutos = Padding(longitude_minutos,8,RIGHT);
						
						// The stored HH:mm:ss time loses its colons to fill the six-character
						// HHMMSS field, so 08:00:10 becomes 080010.
						String time =  cc.getString(cc.getColumnIndex("time"));
						time = time.replace(":", "");
						
						// Adding 100000 and dropping the first digit zero-pads the altitude to
						// five digits: 660 becomes 100660 and then 00660. This holds for altitudes
						// from 0 to 99999.
						String altitude = String.valueOf(cc.getInt(cc.getColumnIndex("altitude")) + 100000);
						
						altitude = altitude.substring(1, 6);
					
						// No barometric altitude is stored, so that field is five zeros and the
						// GPS altitude follows it.
						String altura_barometrica = "00000";
						
						// Record layout: B, time (6), latitude (7) and N/S, longitude (8) and E/W,
						// the fix flag A, pressure altitude (5), GPS altitude (5). importigc reads
						// fixes back from the same character positions.
						osw.append("B" + time + latitude_minutos  + latitude_char + longitude_minutos + lontitude_char 
								+ "A" + altura_barometrica + altitude + eol);
						
						cc.moveToNext();
					}
				}
				osw.flush();
				osw.close();
			
			}

			mensaje("IGC file OK", context);
			
		} 
		catch (IOException e) {
			mensaje("IGC file no OK", context);
		}	
		db.close();
	}
	
	
	// Export Waypoints GPX
	public static void ExportWptGPX(String filename, Context context) {
		// Writes every row of the Waypoints table into one GPX file in the waypoints folder. The
		// file is named from filename after deleteSpecialsChar. Each wpt carries elevation,
		// timestamp, name, description, comment, and the app's own photoid and type elements.
		TracksSQLite admin = new TracksSQLite(context, "DBTracks", null, TracksSQLite.DATABASE_VERSION); 
		SQLiteDatabase db = admin.getReadableDatabase();
		String appname ="Braronix";
		
		// A null filename falls back to "waypoints"; any other value, even an empty one, is kept.
		if (filename == null || filename==null) {
			filename = "waypoints";
		}
		
		// For example, "My route 2.1" becomes "My_route_2_1", so the only dot left in the path is
		// the one before the extension.
		String filenameok = deleteSpecialsChar(filename);
		String f = appDirectory + "/waypoints/" + filenameok + ".gpx";
		
		File file;
		FileOutputStream fOut;
		OutputStreamWriter osw;
		
		try
		{
			// check eol for Windows and Unix
			String eol = System.getProperty("line.separator");
			
			file = new File(f);
			if (file.exists()) {
				file.delete();
			}
			fOut = new FileOutputStream(f);
			osw = new OutputStreamWriter(fOut);
			
			if (name_user == null) {
				name_user = "Braronix";
			}
			
			if (db != null) {
				osw.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(eol)
				.append("<gpx version=\"1.0\"")
				.append(" creator=\"" + appname + "\"")
				.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
				.append(" xmlns=\"http://www.topografix.com/GPX/1/0\"")
				.append(" xmlns:topografix=\"http://www.topografix.com/GPX/Private/TopoGrafix/0/1\"")
				.append(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd http://www.topografix.com/GPX/Private/TopoGrafix/0/1 http://www.topografix.com/GPX/Private/TopoGrafix/0/1/topografix.xsd\">").append(eol)
				.append("<metadata>").append(eol)
				.append("<link href=\"http://www.routes.example\"><text>Waypoints Braronix</text>").append(eol)
				.append("</link>").append(eol)
				.append("</metadata>").append(eol);
				
				//Database
				Cursor c = db.rawQuery(" SELECT * FROM Waypoints", null);
				c.moveToFirst();
				
				while(!c.isAfterLast()) {
					c.moveToFirst();
					while(!c.isAfterLast()) {
						String name = c.getString(c.getColumnIndex("name"));
						String description = c.getString(c.getColumnIndex("description"));
						String type = String.valueOf(c.getInt(c.getColumnIndex("type")));
						Double latitude = c.getDouble(c.getColumnIndex("latitude"));
						Double longitude = c.getDouble(c.getColumnIndex("longitude"));
						int altitude = c.getInt(c.getColumnIndex("altitude"));
						// Zero or negative altitudes are written as 0.
						if (altitude<=0) {
							altitude = 0;
						}
						String date = c.getString(c.getColumnIndex("date"));
						String time = c.getString(c.getColumnIndex("time"));
						String comments = c.getString(c.getColumnIndex("comments"));
						// The photo column is exported as a number in the non-standard photoid
						// element, and the type code as text in type.
						Long photoid = c.getLong(c.getColumnIndex("photo"));
						
						// A null comment becomes an empty cmt element; other null text columns are
						// concatenated as the text "null".
						if (comments==null) {
							comments = "";
						}
						
						osw.append("<wpt lat=\"" + latitude + "\" lon=\""+  
								longitude +"\">").append(eol)
						.append("<ele>" + altitude  + "</ele>").append(eol)
						.append("<time>" + date + "T" + time +"Z"+ "</time>").append(eol)
						.append("<name>" + name  + "</name>").append(eol)
						.append("<desc>" + description  + "</desc>").append(eol)
						.append("<cmt>" + comments + "</cmt>").append(eol)
						.append("<photoid>" + photoid + "</photoid>").append(eol)
						.append("<type>" + type  + "</type>").append(eol)
						.append("</wpt>").append(eol);
						c.moveToNext();
					}
					osw.append("</gpx>").append(eol);

				}
				osw.flush();
				osw.close();
			} 
			mensaje("GPX waypoints file OK", context);
		} 
		catch (IOException e) {
			e.printStackTrace();
			mensaje("GPX waypoints file no OK", context);
		}
		db.close();
	}
	
	// Export Competition to GPX
	public static void ExportCompetititonToGPX(String filename, int activity, Context context, boolean shareOk) {
		// Exports the competition set up for one activity as GPX in the competitions folder. The
		// first Task row of that activity goes into a compe block inside metadata, and each
		// Turnpoints row of the activity becomes a wpt with its score, radius, colour and in/out
		// flag. importGpxCompetition reads this layout back line by line, so each element has to
		// stay on one line together with its closing tag. With shareOk set, the file is offered
		// through sendBluetooth.
		TracksSQLite admin = new TracksSQLite(context, "DBTracks", null, TracksSQLite.DATABASE_VERSION); 
		SQLiteDatabase db = admin.getReadableDatabase();
		String appname ="Braronix";
		String task_date = null;
		String task_name = null;
		Resources r = context.getResources();
		String[] activity_name = r.getStringArray(R.array.entries_prf_activity);
		
		if (filename == null || filename==null) {
			// Without a filename, the name is competition_ followed by the activity's label,
			// cleaned afterwards by deleteSpecialsChar.
			filename = "competition_" + activity_name[activity];
		}
		
		String filenameok = deleteSpecialsChar(filename);
		String f = appDirectory + "/competitions/" + filenameok + ".gpx";
		
		File file;
		FileOutputStream fOut;
		OutputStreamWriter osw;
		
		try
		{
			// check eol for Windows and Unix
			String eol = System.getProperty("line.separator");
			
			file = new File(f);
			if (file.exists()) {
				file.delete();
			}
			fOut = new FileOutputStream(f);
			osw = new OutputStreamWriter(fOut);
			
			if (name_user == null) {
				name_user = "Braronix";
			}
			
			if (db != null) {
				osw.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(eol)
				.append("<gpx version=\"1.0\"")
				.append(" creator=\"" + appname + "\"")
				.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
				.append(" xmlns=\"http://www.topografix.com/GPX/1/0\"")
				.append(" xmlns:topografix=\"http://www.topografix.com/GPX/Private/TopoGrafix/0/1\"")
				.append(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd http://www.topografix.com/GPX/Private/TopoGrafix/0/1 http://www.topografix.com/GPX/Private/TopoGrafix/0/1/topografix.xsd\">").append(eol)
				.append("<metadata>").append(eol)
				.append("<link href=\"http://www.routes.example\"><text>Competition Braronix</text>").append(eol)
				.append("</link>").append(eol);
				
				//Task
				Cursor c = db.rawQuery(" SELECT * FROM Task WHERE activity = " + activity, null);
				// Columns are read by position, so the code depends on the Task table's column
				// order: 1 name, 3 zone, 4 date, 5 type, 6 and 7 the window open and close, 8
				// start time, 9 goal time, 10 comments, 11 gotonext. Only the first matching row
				// is exported.
				if (c.moveToFirst()) {
					task_name = c.getString(1);
					String task_zone = c.getString(3);
					task_date = c.getString(4);
					// Spaces are stripped from the date and the four time fields before they are
					// written.
					task_date = task_date.replace(" ", "");
					int task_type = c.getInt(5);
					
					String task_windowopen = c.getString(6);
					task_windowopen = task_windowopen.replace(" ", "");
					
					String task_windowclose = c.getString(7);
					task_windowclose = task_windowclose.replace(" ", "");
					
					String task_startime = c.getString(8);
					task_startime = task_startime.replace(" ", "");
					
					String task_goaltime = c.getString(9);
					task_goaltime = task_goaltime.replace(" ", "");
					
					String task_comments = c.getString(10);
					int gotonext = c.getInt(11);
					
					osw.append("<compe name=\"" + task_name + "\">").append(eol)
					.append("<activity>" + activity  + "</activity>").append(eol)
					.append("<zone>" + task_zone  + "</zone>").append(eol)
					.append("<date>" + task_date  + "</date>").append(eol)
					.append("<type>" + task_type  + "</type>").append(eol)
					.append("<windowopen>" + task_windowopen  + "</windowopen>").append(eol)
					.append("<windowclose>" + task_windowclose  + "</windowclose>").append(eol)
					.append("<starttime>" + task_startime  + "</starttime>").append(eol)
					.append("<goaltime>" + task_goaltime  + "</goaltime>").append(eol)
					.append("<comments>" + task_comments+ "</comments>").append(eol)
					.append("<gotonext>" + gotonext  + "</gotonext>").append(eol)
					.append("</compe>").append(eol);
					
				}
				
				// metadata is closed after the optional compe block, so the file has the same
				// structure whether or not a Task row exists.
				osw.append("</metadata>").append(eol);
				
				if (shareOk==true) {
					mensaje(context.getString(R.string.readinggpxfile) + "...", context);
				}
				else {
					mensaje(context.getString(R.string.exportingto) + " GPX competition...", context);
				}
				
				//Turnpoints
				c = db.rawQuery(" SELECT * FROM Turnpoints WHERE activity = " + activity, null);
				c.moveToFirst();
				
				while(!c.isAfterLast()) {
					c.moveToFirst();
					while(!c.isAfterLast()) {
						String name = "" + c.getString(1);
						String description = "" + c.getString(12); 
						int type = c.getInt(3);
						double latitude = c.getDouble(9);
						double longitude = c.getDouble(10);
						int radio = c.getInt(4);
						int altitude = c.getInt(11);
						double puntuation = c.getDouble(5);
						int color = c.getInt(6);
						Integer inout = c.getInt(7);
						
						if (altitude<=0) {
							altitude = 0;
						}
						
						osw.append("<wpt lat=\"" + latitude + "\" lon=\""+  
								longitude +"\">").append(eol)
						.append("<ele>" + altitude  + "</ele>").append(eol)
						.append("<name>" + name  + "</name>").append(eol)
						.append("<desc>" + description  + "</desc>").append(eol)
						.append("<type>" + type  + "</type>").append(eol)
						.append("<puntuation>" + puntuation  + "</puntuation>").append(eol)
						.append("<radio>" + radio + "</radio>").append(eol)
						.append("<color>" + color + "</color>").append(eol)
						.append("<inout>" + inout + "</inout>").append(eol)
						.append("</wpt>").append(eol);
						c.moveToNext();
					}
				}
				// The closing gpx tag is written after the turnpoint loop, so it is present even
				// when the activity has no turnpoints.
				osw.append("</gpx>").append(eol);
				osw.flush();
				osw.close();
				
				if (shareOk==true) {
					// get User
					SharedPreferences configuracion = PreferenceManager.getDefaultSharedPreferences(context);
					// The user name in the message comes from the prf_nameuser preference, not
					// from the name_user field.
					String userBraronix = String.valueOf(configuracion.getString("prf_nameuser", "Braronix"));
					// send
					String subject = filenameok+".gpx " + context.getString(R.string.fromtrackator);
					// task_name and task_date stay null when the activity has no Task row, and
					// then appear as "null" in the message.
					String message = context.getString(R.string.competitionfilefromtrackator) + "<br>" + context.getString(R.string.tv_usuario) + ": " + 
								userBraronix + "<br>" + context.getString(R.string.competition) + ": "+ task_name +" (" + task_date + ")" + "<br>" + 
								context.getString(R.string.tv_actividad) + ": "+ activity_name[activity] + "<br>" ;
					sendBluetooth(context, file, subject, message);	
				}
			} 
			mensaje("GPX competition file OK", context);
		} 
		catch (IOException e) {
			e.printStackTrace();
			mensaje("GPX competition file no OK", context);
		}
		db.close();
	}
	
	// Load track file
	public static void LoadFileTrack(final File fileselected, final String format, final Context context, final int activitySelected) {
		// Imports a GPX or IGC file as a new track on a worker thread while a ProgressDialog is
		// shown, then opens the track list. format is compared case-sensitively with "gpx" and
		// "igc". Each importer returns 100 whether it succeeds or fails, which ends the loop after
		// one pass. The anonymous Runnable's fields carry running distance, time and the previous
		// point from one point to the next; they start at zero for each call because each call
		// creates a new Runnable.
		progressBar = ProgressDialog.show(context, context.getResources().getString(R.string.importing)+" "+ format + "...", 
				context.getResources().getString(R.string.waitplease));
		progressBarStatus = 0;
		fileSize = 0;
			new Thread(new Runnable() {
			// Track state shared between imported points
			private float distancia;
			private float distancia_track;
			private GeoPoint point;
			private GeoPoint point_ant;
			private long secondstrack;
			private double speed;
			private long totalseconds;
			private long totalseconds_ant;

			public void run() {
		      while (progressBarStatus < 100) {
			     // Extract file
				  if (format.equals("gpx")) {
					  progressBarStatus = importgpx(fileselected);
				  } 
				  if (format.equals("igc")) {
				      progressBarStatus =importigc(fileselected);
				  }
			      // Update file loaded
			      progressBarHandler.post(new Runnable() {
			      public void run() {
			          // Runs on the handler's thread and shows the index of the last line read.
			          progressBar.setProgress(linesRead);
			          }
			      });
			     }
		      
		      if (progressBarStatus >= 100){ 
		    	  progressBar.dismiss();
		    	  
		    	  // The track list is started through an implicit action; FLAG_ACTIVITY_CLEAR_TOP
		    	  // reuses an existing instance by clearing the activities above it.
		    	  Intent intent = new Intent("android.intent.action.TRACKLIST");
		    	  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	  context.startActivity(intent);
		      }
		   }
		// Reads an IGC file line by line and creates one Tracks row with the next free _id. It
		// inserts one Points row per B record. From the second fix on, it updates that Tracks
		// row's duration, point count and distance after every fix. Any exception stops the
		// import, keeps the rows already inserted, and still returns 100.
		public int importigc(File fileselected) {
			try {
				
				String date_track = "";
	    		long position = 0;
	    		
	    		context.getResources().getString(R.string.points);
	    		
	    		// Database
	    		TracksSQLite admin = new TracksSQLite(context, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
	    		SQLiteDatabase db = admin.getWritableDatabase();  
	    		
	    		// Obtener id track
	    		String query="SELECT _id, position FROM Tracks ORDER BY _id ASC"; 
	    		Cursor cursor=db.rawQuery(query,null);
	    		int id;
	    		// Rows come in ascending _id order, so the last one sets id to the highest _id
	    		// plus 1; an empty table starts at 1.
	    		if (cursor.moveToFirst()) {
	    			do {
	    				position = position + 1;
	    				id = cursor.getInt(cursor.getColumnIndex("_id"))+1;	
	    			} while(cursor.moveToNext());
	        	}
	    		else {
	    			id = 1;
	    		}
	    		//Delete points from trackid
				try {
					// Clears any Points already stored under the new id, so leftover rows cannot
					// join the imported track.
					db.delete("Points", "id_track=" + id, null);
				} catch (Exception e) {}
	    		
	    		FileInputStream fIn = new FileInputStream(fileselected);
	    		BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
	    		String aDataRow = "";
	    		
	    		int i = 0;
	    		int points = 0;
	    		String user = "";
	    		double bearing = 0;
	    		
	    		while ((aDataRow = myReader.readLine()) != null) {
		    		
	    			// Date
	    			if (aDataRow.indexOf("FDTE") > 0 && i<30) {
	    				String dia = aDataRow.substring(5,7);
	    				String mes = aDataRow.substring(7,9);
	    				String ano = aDataRow.substring(9,11);
	    				date_track = "20" + ano + "-" + mes + "-" + dia;
	    			}
	    			
	    			// Pilot
					if (aDataRow.indexOf("FPLTPILOT") > 0 && i<30) {
						// Keeps the text between the first and second colon of the HFPLTPILOT
						// line, including any leading space.
						user = aDataRow.split(":")[1];
	    			}
					
	    			// A B record is recognised by position: B at index 0, the first N or S at 14,
	    			// and the first E or W at 23. Other lines only advance the progress counter.
	    			int buscaB = aDataRow.indexOf("B");
	    			int buscaN = aDataRow.indexOf("N");
	    			int buscaS = aDataRow.indexOf("S");
	    			int buscaW = aDataRow.indexOf("W");
	    			int buscaE = aDataRow.indexOf("E");
	    			
	    			// B record (fix)
					if ((buscaN==14 || buscaS==14) && (buscaW==23 || buscaE==23) && buscaB==0) {
			    		
						// The time is HHMMSS at characters 1 to 6; it is stored as HH:mm:ss and
						// converted to seconds since midnight.
						String hora = aDataRow.substring(1,3);
			    		String minutos = aDataRow.substring(3,5);
			    		String segundos = aDataRow.substring(5,7);
			    		String time_track = hora + ":" + minutos + ":" + segundos;
			    		hora.split(":");
			    		
			    		try{
			    			int hour = Integer.valueOf(hora);
				    		int minutes = Integer.valueOf(minutos);
				    		int seconds = Integer.valueOf(segundos);
				    		totalseconds = hour*3600 + minutes*60 + seconds;
				    		// A time before the previous fix's is on the next day (UTC midnight).
				    		while (totalseconds < totalseconds_ant) totalseconds += 86400;
			    		} catch (Exception e) {}
			    		
						// points counts fixes already inserted, so this branch and the distance
						// and speed branch below run from the second fix on. point_ant is still
						// updated for every fix.
						if (points>0) {
			    			secondstrack = secondstrack + (totalseconds - totalseconds_ant);
			    		}
						
						// New track
		    			if (points==0) {
		    				// The Tracks row is inserted on the first fix. Its title is the file
		    				// name without its extension, cleaned by deleteSpecialsChar. The date
		    				// falls back to today and the pilot to a fixed name.
		    				String time_inicio = time_track;
		    				
		    				// == compares references; when no header set date_track it is still
		    				// the "" literal assigned above, so the fallback applies in that case.
		    				if (date_track=="") {
		    					date_track = Utilidades.hoy("yyyy-MM-dd");
		    				}
		    				
		    				if (user=="") {
		    					user = "Braronix";
		    				}
		    				
		    				ContentValues valores = new ContentValues();
				    		valores.put("_id", id);
				    		valores.put("activity", activitySelected);
							valores.put("user", user);
							valores.put("zone", "");
							valores.put("equipacion", "");
							valores.put("title", deleteSpecialsChar(fileselected.getName().replaceFirst(".igc", "")));
							valores.put("date", date_track);
							valores.put("time", time_inicio);
							valores.put("comments", "");
							valores.put("origen", "igc-SD");
							valores.put("competition", -1);
							
							db.insert("Tracks", null, valores);
							valores.clear();
		    			}
		    			
			    		
			    		// Latitud
			    		int DD = Integer.valueOf(aDataRow.substring(7,9));
			    		String MM = aDataRow.substring(9,11);
						String mmm = aDataRow.substring(11,14);
						float MMmmm = ( Float.valueOf(MM + "." + mmm) / 60);
						String NS = aDataRow.substring(14, 15);
						float latitude = MMmmm + DD;
						if (NS.equalsIgnoreCase("S")) {
							latitude = -latitude;
						}
						
						// Longitud
						int DDD = Integer.valueOf(aDataRow.substring(15,18));
						MM = aDataRow.substring(18,20);
						mmm = aDataRow.substring(20,23);
						MMmmm = ( Float.valueOf(MM + "." + mmm) / 60);
						String EW = aDataRow.substring(23, 24);
						float longitude = MMmmm + DDD;
						if (EW.equalsIgnoreCase("W")) {
							longitude = -longitude;
						}
						
						// Speed
			    		point = new GeoPoint(latitude,longitude);
			    		if (points>0) {
			    			distancia = point.distanceTo(point_ant); //meters
			    			distancia_track = distancia_track + distancia;	
			    			// Metres over elapsed seconds gives m/s, and multiplying by 3.6 gives
			    			// km/h: 50 m in 10 s is 5 m/s, or 18 km/h.
			    			speed = distancia / (totalseconds - totalseconds_ant) * 3.6; 
			    			bearing = point_ant.bearingTo(point); // bearing
			    			// Negative bearings are shifted by 360 so the stored value is not
			    			// negative; for example, -90 becomes 270.
			    			if (bearing<0) {
			    				bearing += 360; // bearing
			    			}
			    		}
			    		
			    		// The previous time and point are updated on every fix, including the
			    		// first, so the second fix measures from it.
			    		totalseconds_ant = totalseconds;
			    		point_ant = point;

						// Altitud	
			    		int altitude_bar = Integer.valueOf(aDataRow.substring(25,30));
			    		int altitude_gps = Integer.valueOf(aDataRow.substring(30,35));
			    		Integer altitude;
			    		
			    		if (altitude_gps ==0) {
			    			altitude = altitude_bar;
			    		} else {
			    			altitude = altitude_gps;
			    		}
			    		
			    		// Insert valors to database
						ContentValues valoresT = new ContentValues();
						// points is incremented before the track update, so the stored count
						// includes this fix, and the update runs from the second fix on.
						points++;
						valoresT.put("id_track", id);
		    			valoresT.put("latitude", latitude);
		    			valoresT.put("longitude", longitude);
		    			valoresT.put("altitude", altitude);
		    			// speed, bearing and distance belong to the segment ending at this fix; on
		    			// the first fix they are still 0 from the new Runnable.
		    			valoresT.put("speed", round((float)speed, 2));
		    			valoresT.put("bearing", bearing);
		    			// Stored in km to three decimals, so 250 m becomes 0.25.
		    			valoresT.put("distance", round(distancia/1000, 3));
		    			valoresT.put("date", date_track);
		    			valoresT.put("time", time_track);
		    			
		    			// Insert distance and time to track 
		    			if (points>1) {
		    				ContentValues valoresTime = new ContentValues();
		    				valoresTime.put("duration", secondstrack);
		    				valoresTime.put("points", points);
		    				valoresTime.put("distance", round(distancia_track/1000, 3));
		    				db.update("Tracks",valoresTime , "_id = "+ id, null);
		    				valoresTime.clear();
		    			}

						try {
							db.insert("Points", null, valoresT);
						} catch (Exception e) {}
						valoresT.clear();
						
					}
	    			// progress
	    			linesRead = i;
	    			i=i+1;
	    		}
	    			
	    		myReader.close();
	    		db.close();

				return 100;
	    		
			} catch (Exception e) {
				e.printStackTrace();

			}
	    		
			return 100;
			 
		}
		// Reads a GPX file line by line with string matching instead of an XML parser, so each
		// element it uses must open and close on one line. Fields are only taken after the first
		// <trk> line, and name, desc and cmt are taken from their first occurrence only. Each
		// </trkpt> inserts one Points row. The Tracks row is inserted when the second point closes
		// and is updated from then on. Failures end the import without a message and still return
		// 100.
		public int importgpx(File fileselected) {
			
			try {
	    		Boolean nameok = false;
	    		Boolean categoriaok = false;
	    		Boolean commentsok = false;
	    		boolean wptok = false;
	    		String name_track = "";
	    		Double latitude = Double.valueOf(0);
	    		Double longitude = Double.valueOf(0);
	    		Integer altitude = 0;
	    		String date_trk = "", time_trk = "";
	    		String date_track = "", time_track = "";
	    		String categoria = "";
	    		String comments = "";
	    		boolean trkok = false;

	    		context.getResources().getString(R.string.points);
	    		
	    		// Database
	    		TracksSQLite admin = new TracksSQLite(context, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
	    		SQLiteDatabase db = admin.getWritableDatabase();  
	    		
	    		// Obtener id track
	    		String query="SELECT _id FROM Tracks ORDER BY _id DESC LIMIT 1"; 
	    		// Only the highest _id is selected; the new track gets that value plus 1, or 1 on
	    		// an empty table.
	    		Cursor cursor=db.rawQuery(query,null);
	    		long id;
	    		if (cursor.moveToFirst()) {
	    			do {
	    				id = cursor.getInt(cursor.getColumnIndex("_id"))+1;	
	    			} while(cursor.moveToNext());
	        	}
	    		else {
	    			id = 1;
	    		}
	    		
	    		//Delete points from trackid
				try {
					db.delete("Points", "id_track =" + id, null);
				} catch (Exception e) {}
	    		
	    		FileInputStream fIn = new FileInputStream(fileselected);
	    		BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
	    		String aDataRow = "";
	    		boolean primerpunto = false;
	    		int i = 0;
	    		int points = 0;
	    		double bearing = 0;
	    		
	    		while ((aDataRow = myReader.readLine()) != null) {
		    		
	    			// Find tag Points
	    			if (aDataRow.contains("<trk>")) {
	    				if (!trkok) {
		    				trkok = true;
		    			}
	    			}
					
		    		// Get time
    				if (aDataRow.contains("<time>") && aDataRow.contains("</time>")) {
    					String out = aDataRow.trim();
    					String[] line = out.split("T");
    					String[] line2 = line[0].split("<time>");
    					String[] line3 = line[1].split("Z</time>");
    					date_trk = line2[1];
    					// Fractional seconds ("08:00:10.000") are dropped.
    					time_trk = line3[0].split("\\.")[0];
    					
    					if (!primerpunto) {
    						date_track = date_trk;
    						time_track = time_trk;
    						primerpunto = true;
    					}
    				}
    					
    				// New route
			    	if (aDataRow.contains("<name>") && aDataRow.contains("</name>") && !nameok && trkok) {
			    		String out = aDataRow.trim();
			    		String[] line = out.split("<name>");
 					    String[] line2 = line[1].split("</name>");
 					    // line[1] still ends with the 7-character closing tag, so a length above 7
 					    // means the element has content. Every element read this way uses the same
 					    // test, with the length of its own closing tag as the threshold, both here
 					    // and in importGpxCompetition.
 					    if (line[1].length()>7){
 					    	name_track = line2[0];
 					    } else {
 					    	name_track = "";
 					    }
				    	nameok = true;
 					}
 					    
    				// Description
 					if (aDataRow.contains("<desc>") && aDataRow.contains("</desc>") && !categoriaok && trkok) {
    					String out = aDataRow.trim();
    					String[] line = out.split("<desc>");
    					String[] line2 = line[1].split("</desc>");
    					if (line[1].length()>7){
    						categoria = line2[0];
    					} else {
    						categoria = "";
    					}
    					categoriaok = true;
    				}

 					// Comments
 					if (aDataRow.contains("<cmt>") && aDataRow.contains("</cmt>") && !commentsok && trkok) {
    					String out = aDataRow.trim();
    					String[] line = out.split("<cmt>");
    					String[] line2 = line[1].split("</cmt>");
    					if (line[1].length()>6){
    						comments = line2[0];
    					} else {
    						comments = "";
    					}
    					commentsok = true;
    				}

 					// Points Track
    				if (aDataRow.contains("<trkpt") && aDataRow.contains("lat=") && aDataRow.contains("lon=") && trkok) {
    			    	// Spaces become underscores and the line is split on double quotes. With
    			    	// lat before lon, index 1 is the latitude and index 3 the longitude:
    			    	// <trkpt lat="40.1" lon="-3.2"> gives 40.1 and -3.2.
    			    	String out = aDataRow.replace(" ", "_");
    			    	String[] line = out.split("\"");
    			    	wptok =  true;
    					latitude = Double.valueOf(line[1]);
    					longitude = Double.valueOf(line[3]);
    					
    				}

    				
    				// Altitude
		    		if (aDataRow.contains("<ele>") && aDataRow.contains("</ele>") && trkok) {
		    			String out = aDataRow.trim();
	    				String[] line = out.split("<ele>");
	    				// Only the part before a decimal point is kept, so 650.7 becomes 650 and
	    				// -5.7 becomes -5; text that does not parse is logged and stored as 0.
	    				String[] line3 = line[1].split("</ele>")[0].split("\\.");
	    				
	    				if (line[1].length()>6){
	    					try {
	    						altitude = Integer.valueOf(line3[0]);
	    					} catch (Exception e) {
	    						Log.e(tag, "Exception " + e);
	    						altitude = 0;
	    					}
		    				
	    				} else {
	    					altitude = 0;
    					}
	    			}

					if (aDataRow.contains("</trkpt>") && wptok) {
	
						// New track
		    			if (points==1) {
		    				if (date_track=="") {
		    					date_track = Utilidades.hoy("yyyy-MM-dd");
		    				}
		    				
		    				ContentValues valores = new ContentValues();
		    				valores.put("_id", id);
    						valores.put("activity", activitySelected);
    						valores.put("user", "Braronix");
    						valores.put("zone", name_track);
    						valores.put("equipacion", "");
    						valores.put("title", Utilidades.deleteSpecialsChar(fileselected.getName().replaceFirst(".gpx", "")));
    						valores.put("date", date_track);
    						valores.put("time", time_track);
    						valores.put("comments", categoria+": "+comments);
    						valores.put("origen", "gpx-SD");
    						valores.put("competition", -1);
							
							db.insert("Tracks", null, valores);
							valores.clear();
		    			}
						
						// Seconds since midnight from the point's time; a point without a time
						// leaves this at 0.
						totalseconds = 0;
			    		
			    		String[] time_trk_array = time_trk.split(":");
			    		
			    		if (time_trk_array.length >1){	
				    		int hour = Integer.valueOf(time_trk_array[0]);
				    		int minutes = Integer.valueOf(time_trk_array[1]);
				    		int seconds = Integer.valueOf(time_trk_array[2]);
				    		totalseconds = hour*3600 + minutes*60 + seconds;
				    		// A time before the previous point's is on the next day (UTC midnight).
				    		while (totalseconds < totalseconds_ant) totalseconds += 86400;
			    		}
			    		
			    		// Speed
			    		point = new GeoPoint(latitude,longitude);
			    		if (points>0) {
			    			secondstrack = secondstrack + (totalseconds - totalseconds_ant);
			    			distancia = point.distanceTo(point_ant); //meters
			    			distancia_track = distancia_track + distancia;	
			    			// When two points share a time, the previous speed is kept instead of
			    			// dividing by zero.
			    			if (totalseconds != totalseconds_ant) {
			    				speed = distancia / (totalseconds - totalseconds_ant) * 3.6; 
			    			}
			    			
			    			// Update track time and distance
			    			ContentValues valoresTime = new ContentValues();
			    			valoresTime.put("duration", secondstrack);
			    			// points+1 counts the point being inserted in this pass.
			    			valoresTime.put("points", points+1);
			    			valoresTime.put("distance", round(distancia_track/1000, 3));
			    			db.update("Tracks",valoresTime , "_id = "+ id, null);
			    			valoresTime.clear();
			    			
			    			bearing = point_ant.bearingTo(point); // bearing
			    			if (bearing<0) {
			    				bearing += 360; // bearing
			    			}
			    		}
			    		
			    		point_ant = point;
			    		totalseconds_ant = totalseconds;
		    			
			    		// Insert valors to database
						ContentValues valoresT = new ContentValues();
						valoresT.put("id_track", id);
		    			valoresT.put("latitude", latitude);
		    			valoresT.put("longitude", longitude);
		    			valoresT.put("altitude", altitude);
		    			valoresT.put("speed", round((float)speed, 2));
		    			valoresT.put("distance", round(distancia/1000, 3));
		    			valoresT.put("bearing", bearing);
		    			valoresT.put("date", date_trk);
		    			valoresT.put("time", time_trk);
						
						try {
		    				db.insert("Points", null, valoresT);
						} catch (Exception e) {}
						// The per-point fields are reset after each insert so the next point
						// cannot inherit them.
						wptok = false;
						
						// reload vars
						date_trk = "";
						time_trk = "";
						latitude = 0.0;
						longitude = 0.0;
						altitude = 0;
						valoresT.clear();
						points++;
						
					}
	    			
	    			// progress
	    			linesRead = i;
	    			i=i+1;
	    			
				}
	    			
	    		myReader.close();
	    		db.close();

				return 100;
	    		
			} catch (Exception e) {
			}
	    		
			return 100;
			 
		}
	   }).start();
	}
	
	/**
	 * Replaces the competition of one activity with the contents of a GPX file in
	 * ExportCompetititonToGPX's layout. The compe block becomes a Task row and each wpt a
	 * Turnpoints row. Parsing is line based, like the track importers, and runs on the calling
	 * thread. On success it commits, shows a toast and opens the competition screen; on any
	 * exception it rolls back and shows an error toast.
	 */
	public static void importGpxCompetition(String fileselected, Context context, int activity) {
		
		String load = "";
		String taskname = "";
		String taskzone = "";
		String taskdate = "";
		Integer tasktype = 0;
		String taskwindowopen = "";
		String taskwindowclose = "";
		String taskstartime = "";
		String taskgoaltime = "";
		String taskcomments = "";
		Integer gotonext = 0;
		
		Double puntuation = 0.0;
		int radio = 0;
		int color = 0;
		int inout = 0;

		boolean wptok = false;
		boolean compe = false;
		String name_wpt = "";
		String description_wpt = "";
		Double latitude = Double.valueOf(0);
		Double longitude = Double.valueOf(0);
		Integer altitude = 0;
		Integer type = 0;
		SQLiteDatabase db = null;

	   
	    try
	    {
	    	//Database
		    TracksSQLite admin;
			admin = new TracksSQLite(context, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
			db = admin.getWritableDatabase();
			// The old task and turnpoints are removed only if the whole file loads.
			db.beginTransaction();
			
			// Delete tasks of this activity
			db.execSQL("DELETE FROM Task WHERE activity = "+ activity);
			// Delete turnpoints of this activity
			db.execSQL("DELETE FROM Turnpoints WHERE activity = "+ activity);

		    //Read GPX racetrack file
	    	File myFile = new File(fileselected);
	    	FileInputStream fIn = new FileInputStream(myFile);
	    	BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
	    	String aDataRow = "";
	    	String aBuffer = "";
	    	int i = 1;
	    	
	    	while ((aDataRow = myReader.readLine()) != null) {
	    		aBuffer += aDataRow + "\n";
	    		
				// Find tag Compe
			    if (aDataRow.contains("<compe ") && aDataRow.contains(" name=")) {
			    	String out = aDataRow.replace(" ", "_");
			    	String[] line = out.split("\"");
					compe = true;
					taskname =  line[1];
				}
			    
				// Zone
		    	if (aDataRow.contains("<zone>") && aDataRow.contains("</zone>") && compe) {
		    		String out = aDataRow.trim();
		    		String[] line = out.split("<zone>");
		    		String[] line2 = line[1].split("</zone>");
		    		if (line[1].length()>7){
		    			taskzone = line2[0];
				    } else {
				    	taskzone = "";
				    }
			   	}
				    
		    	// Date
			   	if (aDataRow.contains("<date>") && aDataRow.contains("</date>") && compe) {
	    			String out = aDataRow.trim();
	    			String[] line = out.split("<date>");
			    	String[] line2 = line[1].split("</date>");
			    	if (line[1].length()>7){
			    		taskdate = line2[0];
			    	} else {
			    		taskdate = "";
			    	}
				}
			    
			   	// Type
			   	if (aDataRow.contains("<type>") && aDataRow.contains("</type>") && compe) {
	    			String out = aDataRow.trim();
	    			String[] line = out.split("<type>");
			    	String[] line2 = line[1].split("</type>");
			    	if (line[1].length()>7){
			    		tasktype = Integer.valueOf(line2[0]);
			    	} else {
			    		tasktype = 0;
			    	}
				}
				
			    // Window open
			    if (aDataRow.contains("<windowopen>") && aDataRow.contains("</windowopen>") && compe) {
	    			String out = aDataRow.trim();
	    			String[] line = out.split("<windowopen>");
			    	String[] line2 = line[1].split("</windowopen>");
			    	if (line[1].length()>13){
			    		taskwindowopen = line2[0];
			    	} else {
			    		taskwindowopen = "";
			    	}
				}
			    
			    // Window close
			    if (aDataRow.contains("<windowclose>") && aDataRow.contains("</windowclose>") && compe) {
	    			String out = aDataRow.trim();
	    			String[] line = out.split("<windowclose>");
			    	String[] line2 = line[1].split("</windowclose>");
			    	if (line[1].length()>14){
			    		taskwindowclose = line2[0];
			    	} else {
			    		taskwindowclose = "";
			    	}
				}
			    
			    // Start Time
			    if (aDataRow.contains("<starttime>") && aDataRow.contains("</starttime>") && compe) {
	    			String out = aDataRow.trim();
	    			String[] line = out.split("<starttime>");
			    	String[] line2 = line[1].split("</starttime>");
			    	if (line[1].length()>12){
			    		taskstartime = line2[0];
			    	} else {
			    		taskstartime = "";
			    	}
				}
			    
			    // Goal Time
			    if (aDataRow.contains("<goaltime>") && aDataRow.contains("</goaltime>") && compe) {
	    			String out = aDataRow.trim();
	    			String[] line = out.split("<goaltime>");
			    	String[] line2 = line[1].split("</goaltime>");
			    	if (line[1].length()>11){
			    		taskgoaltime = line2[0];
			    	} else {
			    		taskgoaltime = "";
			    	}
				}
			    
			    // Comments
			    if (aDataRow.contains("<comments>") && aDataRow.contains("</comments>") && compe) {
	    			String out = aDataRow.trim();
	    			String[] line = out.split("<comments>");
			    	String[] line2 = line[1].split("</comments>");
			    	if (line[1].length()>11){
			    		taskcomments = line2[0];
			    	} else {
			    		taskcomments = "";
			    	}
				}
			    
			    // Go to next
			    if (aDataRow.contains("<gotonext>") && aDataRow.contains("</gotonext>") && compe) {
	    			String out = aDataRow.trim();
	    			String[] line = out.split("<gotonext>");
			    	String[] line2 = line[1].split("</gotonext>");
			    	if (line[1].length()>11){
			    		gotonext = Integer.valueOf(line2[0]);
			    	} else {
			    		gotonext = 0;
			    	}
				}
			    
				// Add task to DB
			    if (aDataRow.contains("</compe>") && compe) {
			    	compe = false;
			    	
			    	ContentValues valores = new ContentValues();
			    	valores.put("name", taskname);
			    	valores.put("activity", activity);
			    	valores.put("zone", taskzone);
			    	valores.put("date", taskdate);
			    	valores.put("type", tasktype);
			    	valores.put("windowopen", taskwindowopen);
			    	valores.put("windowclose", taskwindowclose);
			    	valores.put("startime", taskstartime);
			    	valores.put("goaltime", taskgoaltime);
			    	valores.put("comments", taskcomments);
			    	valores.put("gotonext", gotonext);
			    	
			    	db.insert("Task", null, valores);
			    	
	    			// update or insert new activity
			    	Cursor c;
					c = db.rawQuery(" SELECT * FROM Task WHERE activity = " + activity, null);
					if (c.moveToFirst()) {
						db.update("Task",valores , "activity =" + activity, null);
					} else {
						db.insert("Task", null, valores);
					}
				}
			    
			    // wpt ok
			    if (aDataRow.contains("<wpt ") && aDataRow.contains(" lat=") && aDataRow.contains(" lon=")) {
			    	String out = aDataRow.replace(" ", "_");
			    	String[] line = out.split("\"");
					wptok =  true;
					latitude = Double.valueOf(line[1]);
					longitude = Double.valueOf(line[3]);
				}
			    
			    // wpt name
	    		if (aDataRow.contains("<name>") && aDataRow.contains("</name>")) {
	    			String out = aDataRow.trim();
	    			String[] line = out.split("<name>");
			    	String[] line2 = line[1].split("</name>");
			    	if (line[1].length()>7){
			    		name_wpt = line2[0];
			    	} else {
			    		// An empty name falls back to wpt_ plus the count of waypoints stored so
			    		// far plus one, so the third waypoint becomes wpt_3.
			    		name_wpt = "wpt_" + i;
			    	}
	    		}
	    					    
			    // Description
	    		if (aDataRow.contains("<desc>") && aDataRow.contains("</desc>")) {
	    			String out = aDataRow.trim();
	    			String[] line = out.split("<desc>");
	    			String[] line2 = line[1].split("</desc>");
	    			if (line[1].length()>7){
	    				description_wpt = line2[0];
	    			} else {
	    				description_wpt = "";
	    			}
	    		}

				// Altitude
	    		if (aDataRow.contains("<ele>") && aDataRow.contains("</ele>")) {
	    			String out = aDataRow.trim();
	    			String[] line = out.split("<ele>");
    				String[] line3 = line[1].split("</ele>")[0].split("\\.");	    			
	    			
	    			if (line[1].length()>6){
	    				try {
	    					altitude = Integer.valueOf(line3[0]);
	    				} catch (Exception e) {
    						Log.e(tag, "Exception " + e);
    						altitude = 0;
    					}
	    			} else {
	    				altitude = 0;
	    			}
	    		}
	    		
	    		// Type
	    		if (aDataRow.contains("<type>") && aDataRow.contains("</type>"))  {
	    			String out = aDataRow.trim();
	    			String[] line = out.split("<type>");
	    			String[] line2 = line[1].split("</type>");
	    			if (line[1].length()>7){
	    				type = Integer.valueOf(line2[0]);
	    			} else {
	    				type = 0;
	    			}
	    		}
	    		    		
	    		// puntuation
	    		if (aDataRow.contains("<puntuation>") && aDataRow.contains("</puntuation>")) {
	    			String out = aDataRow.trim();
	    			String[] line = out.split("<puntuation>");
	    			String[] line2 = line[1].split("</puntuation>");
	    			if (line[1].length()>13){
	    				puntuation = Double.valueOf(line2[0]);
	    			} else {
	    				puntuation = 0.0;
	    			}
	    		}
	    		
	    		// radio
	    		if (aDataRow.contains("<radio>") && aDataRow.contains("</radio>")) {
	    			String out = aDataRow.trim();
	    			String[] line = out.split("<radio>");
	    			String[] line2 = line[1].split("</radio>");
	    			if (line[1].length()>8){
	    				radio = Integer.valueOf(line2[0]);
	    			} else {
	    				radio = 0;
	    			}
	    		}
	    		
	    		// color
	    		if (aDataRow.contains("<color>") && aDataRow.contains("</color>")) {
	    			String out = aDataRow.trim();
	    			String[] line = out.split("<color>");
	    			String[] line2 = line[1].split("</color>");
	    			if (line[1].length()>8){
	    				color = Integer.valueOf(line2[0]);
	    			} else {
	    				color = 0;
	    			}
	    		}
	    		
	    		// in out
	    		if (aDataRow.contains("<inout>") && aDataRow.contains("</inout>")) {
	    			String out = aDataRow.trim();
	    			String[] line = out.split("<inout>");
	    			String[] line2 = line[1].split("</inout>");
	    			if (line[1].length()>8){
	    				inout = Integer.valueOf(line2[0]);
	    			} else {
	    				inout = 0;
	    			}
	    		}
	    		
	    		// Add wpt
	    		if (aDataRow.contains("</wpt>") && wptok) {
	    			ContentValues valores = new ContentValues();
	    			valores.put("name", name_wpt);
	    			valores.put("description", description_wpt);
	    			valores.put("type", type);
	    			valores.put("activity", activity);
	    			valores.put("latitude", latitude);
	    			valores.put("longitude", longitude);
	    			valores.put("altitude", altitude);
	    			valores.put("puntuation", puntuation);
	    			valores.put("radio", radio);
	    			valores.put("color", color);
	    			// The file's inout element is stored in the in_out column.
	    			valores.put("in_out", inout);
	    			db.insert("Turnpoints", null, valores);
					valores.clear();
					
					wptok = false;
					name_wpt = "";
					type = 0;
					latitude = 0.0;
					longitude = 0.0;
					altitude = 0;
					puntuation = 0.0;
					radio = 0;
					color = 0;
					inout = 0;
					i++;
	    		}
	    		
	    	}	    	
	    	// Marking success before endTransaction commits the deletes and all inserts together.
	    	db.setTransactionSuccessful();
	    	db.endTransaction();
	    	// load is empty, so the toast reads " file " followed by the path and " Ok".
	    	mensaje(load + " file " + fileselected + " Ok", context);
	    	myReader.close();
	    	db.close();
	    	
	    	// Go to Competition activity
	    	Intent intent = new Intent("android.intent.action.COMPETITIONACTIVITY");
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	context.startActivity(intent);
	    	
	    } catch (Exception e) {
	    	// endTransaction without setTransactionSuccessful rolls back, so the deleted task and
	    	// turnpoints come back.
	    	if (db != null && db.inTransaction()) {
	    		db.endTransaction();
	    	}
	    	mensaje("Error loading file ", context);	
	    }
	}
	
	
	/**
	 * Makes a name usable as a file name. Spaces become underscores, several two-character
	 * sequences become single plain letters, and each of / \ ; , : . ( ! ) ? becomes an
	 * underscore. For example, "My track: 1.2" becomes "My_track__1_2". Other characters,
	 * including hyphens, pass through unchanged.
	 */
	public static String deleteSpecialsChar(String name) {
		String namefile = name.replace(" ", "_");
		namefile = namefile.replace("\u00c3\u00a1", "a");
		namefile = namefile.replace("\u00c3\u00a9", "e");
		namefile = namefile.replace("\u00c3\u00ad", "i");
		namefile = namefile.replace("\u00c3\u00b3", "o");
		namefile = namefile.replace("\u00c3\u00ba", "u");
		namefile = namefile.replace("\u00c3o", "A");
		namefile = namefile.replace("\u00c3\u2030", "E");
		namefile = namefile.replace("\u00c3o", "I");
		namefile = namefile.replace("\u00c3\u201c", "O");
		namefile = namefile.replace("\u00c3\u0161", "U");
		namefile = namefile.replace("/", "_");
		namefile = namefile.replace("\\", "_");
		namefile = namefile.replace(";", "_");
		namefile = namefile.replace(",", "_");
		namefile = namefile.replace(":", "_");
		namefile = namefile.replace(".", "_");
		namefile = namefile.replace("(", "_");
		namefile = namefile.replace("!", "_");
		namefile = namefile.replace(")", "_");
		namefile = namefile.replace("?", "_");
		return namefile;
	}
	
	/**
     * Convert a decimal degree value into the specified format
     *
     * @param coordinate coordinate value to convert
     * @param outputType one of FORMAT_DEGREES, FORMAT_MINUTES, or FORMAT_SECONDS
     * @return the converted coordinate value
     */
    public static String convert(double coordinate, int outputType) {
        // For example, -3.2575 with FORMAT_MINUTES writes '-', then 3 and ':', and leaves 0.2575 ×
        // 60 = 15.45 minutes, returning -3:15.45. With FORMAT_SECONDS, 40.20575 gives 40:12:20.7.
        // The last field has at most five decimals, with the default locale's decimal separator.
        if (coordinate < -180.0 || coordinate > 180.0
                || Double.isNaN(coordinate)) {
            throw new IllegalArgumentException("coordinate=" + coordinate);
        }
        if ((outputType != FORMAT_DEGREES) && (outputType != FORMAT_MINUTES) && (outputType != FORMAT_SECONDS)) {
            throw new IllegalArgumentException("outputType=" + outputType);
        }

        StringBuilder sb = new StringBuilder();

        // Handle negative values
        if (coordinate < 0) {
            sb.append('-');
            coordinate = -coordinate;
        }

        DecimalFormat df = new DecimalFormat("###.#####");

        if (outputType == FORMAT_MINUTES || outputType == FORMAT_SECONDS) {
            int degrees = (int) Math.floor(coordinate);
            sb.append(degrees);
            sb.append(':');
            coordinate -= degrees;
            coordinate *= 60.0;
            if (outputType == FORMAT_SECONDS) {
                int minutes = (int) Math.floor(coordinate);
                sb.append(minutes);
                sb.append(':');
                coordinate -= minutes;
                coordinate *= 60.0;
            }
        }

        sb.append(df.format(coordinate));
        return sb.toString();
    }
	
	/**
     * Convert a decimal degree value into DDMMmmm (DDDMMmmm for longitude)
     * latlon to 0 = lat and 1 = lon
     */
    public static String convertGrados2DDMMmmm(double coordinate, int latlon) {
    	// Works on the number's text. String.valueOf splits into whole degrees and decimal digits.
    	// The fraction times 60 gives minutes, whose own text is split again into whole minutes
    	// and decimal digits. For example, 40.5 gives 40 and 30.0, joined as 40300; callers then
    	// pad the result with Padding. The sign is dropped. Degrees and whole minutes are
    	// zero-padded, but the minutes' decimals are used as printed.
    	String[] grados_partes = String.valueOf(coordinate).replace("-", "").split("\\.");
    	String DD = grados_partes[0];
    	double minutos = Double.valueOf("0." + grados_partes[1]) * 60;
    	String[] MM_ = String.valueOf(minutos).split("\\.");
    	String DDMMmmm;

    	// Lat: two-digit degrees
    	if (latlon ==0 && DD.length() == 1) {
    		DD = "0"+DD;
    	}
    	// Lon: three-digit degrees
    	if (latlon ==1) {
    		if (DD.length() == 1) {
        		DD = "00"+DD;
    		}
    		if (DD.length() == 2) {
        		DD = "0"+DD;
    		}
    	}
    	
    	// Two-digit minutes
    	if (MM_[0].length() == 1) {
    		MM_[0] = "0"+MM_[0];
    	}
    	
    	DDMMmmm = DD+MM_[0]+MM_[1];
    	return DDMMmmm;
    }
    
    /**
     * Reads the comma-separated list of allowed location providers from Settings.System and
     * returns true when it contains the GPS provider's name; a null list counts as empty, giving
     * false.
     */
    public static boolean getGPSStatus(Activity act){
    	String allowedLocationProviders = 
    	        Settings.System.getString(act.getContentResolver(), 
    	                Settings.System.LOCATION_PROVIDERS_ALLOWED); 

    	    if (allowedLocationProviders == null) {
    	    	allowedLocationProviders = "";            
    	    }

    	    return allowedLocationProviders.contains(LocationManager.GPS_PROVIDER);
      }

     
    /**
     * Returns one of two fixed strings, "GPS ok" or "GPS no ok", from
     * LocationManager.isProviderEnabled, so callers must compare against that exact text.
     */
    public static String GPSEnabled(Context context){
        LocationManager locationManager;
        String gps_ok;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled (LocationManager.GPS_PROVIDER)){
            gps_ok = "GPS ok";
            } else {
            gps_ok = "GPS no ok";
        }
        return gps_ok;
    }

    /**
     * Initial great-circle bearing from point1 to point2 in degrees, clockwise from north, from 0
     * up to but excluding 360. The microdegree integers are turned back into degrees, so the
     * precision is 1e-6 degree. For example, from 0,0 to 0,1 the first atan2 term is sin(1°) and
     * the second is 0, giving 90 (east); toward 0,-1 it gives -90, shifted to 270.
     */
    public static Double Bearing2points(GeoPoint point1, GeoPoint point2){
    	 
    	    double lat1 = point1.getLatitudeE6() / 1E6;
    	    double long1 = point1.getLongitudeE6() / 1E6;
    	    double lat2 = point2.getLatitudeE6() / 1E6;
    	    double long2 = point2.getLongitudeE6() / 1E6;
    	    lat1 = Math.toRadians(lat1);
    	    long1 = Math.toRadians(long1);
    	    lat2 = Math.toRadians(lat2);
    	    long2 = Math.toRadians(long2);

    	 
    	    //° = atan2(sin(Δlong).cos(lat2),
    	    //          cos(lat1).sin(lat2)-sin(lat1).cos(lat2).cos(Δlong))
    	    
    	    double bearingradians = Math.atan2(
            		Math.sin(long2 - long1) * Math.cos(lat2),
                    Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                            * Math.cos(lat2) * Math.cos(long2 - long1));
    	    double bearingdegrees = Math.toDegrees(bearingradians);
    	 
    	    if (bearingdegrees < 0) {
    	    	bearingdegrees = bearingdegrees + 360;
    	    }
    	    
    	   return bearingdegrees;
    } 
    
	
	// Share location
	public static void sharePosition(Context context, String message, String message_sms, String subject) {
		// Opens the system chooser for plain-text sharing. EXTRA_TEXT passes through
		// Html.fromHtml, so tags such as <br> become line breaks. sms_body gives SMS apps the
		// separate short text, and the chooser title is the message itself.
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		String shareBody = message;
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("" + shareBody));
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		sharingIntent.putExtra("sms_body", message_sms);
		context.startActivity(Intent.createChooser(sharingIntent, shareBody));
	}
	
	public static void shareLinkTrackalia(Context context, String message, String message_sms, String subject) {
		// Shares a fixed drawable, addressed by its android.resource URI, as a PNG stream, with
		// the message as text and as the chooser title.
		Uri imageUri = Uri.parse("android.resource://com.braronix.trackalia/drawable/arrow_circle");
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		String shareBody = message;

		sharingIntent.setType("image/png");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
		context.startActivity(Intent.createChooser(sharingIntent, shareBody));	
	}
	
	  //---sends an SMS message to another device---
    public static void sendSMS(Context context, String phoneNumber, String message)
    {       
        // Sends one text message. The sent PendingIntent wraps an empty broadcast Intent, and no
        // delivery intent is given. The app needs the SEND_SMS permission.
        PendingIntent SendPI = PendingIntent.getBroadcast(context, 0, new Intent(), 0);        
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(phoneNumber, null, message, SendPI, null);    
    }
    
    // Paddings left or right to str
    public static String Padding(String str, int columns, int lefright) {
    	// Returns exactly columns characters. A longer str is cut to its first columns characters.
    	// A shorter one is joined with a run of columns zeros and the result is cut back to
    	// columns. With RIGHT, "40300" and 7 give "4030000", and "123456789" and 7 give "1234567".
    	String ceros, Number;
    	int tam = columns;
    	
    	if ( str.length() >= tam ){
			Number = str.substring(0, tam);
		} else {
			ceros = "0";
			for (int i = 1; i <= tam-1; i++) {
				ceros = "0" + ceros;
			}
			// Padding first
		    if (lefright == LEFT){
		    	Number = ceros + str;
		    } else { 
		    	Number = str + ceros;
		    }
			Number = Number.substring(0, tam);
		}
		return Number;
    }
	
	// Resize bitmap
	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {

		// Takes height before width. It scales by newWidth/width and newHeight/height through a
		// Matrix, so a 200×100 bitmap with newWidth 100 and newHeight 50 is halved. The filter
		// flag false skips bilinear filtering, and bm itself is not modified.
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		return Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);
	}

	
	public static void zoomToCenter(final MapView mapView, final GeoPoint pointCenter){
		// A background thread posts the same centring Runnable to the MapView six times: once
		// straight away and once after each of five one-second sleeps.
		Thread zoomtopoint = new Thread(new Runnable() {
		    public void run(){
		    	// The controller is fetched on the worker thread but only used inside the Runnable
		    	// posted to the view.
		    	final MapController mapController = mapView.getController();
		    	// The map is moved on its own (UI) thread; this thread only waits.
		    	Runnable center = new Runnable() {
		    		public void run() {
		    			mapController.animateTo(pointCenter);
		    		}
		    	};
		    	mapView.post(center);
    	       	
    	       	// Centres the map again once per second for about five seconds, posted from a
    	       	// background thread. An interrupt ends the loop early.
    	       	for (int i = 0; i < 5; ++i) {
    	       		try {
    	       			Thread.sleep(1000);
    	       			mapView.post(center);
    	       			} catch (InterruptedException e) {
    	       				e.printStackTrace();
    	       				break;
    	       			}
    	       		}
		    	
		    }
		});
		zoomtopoint.start();
	}
	
	/**
	 * Offers filepath as a file URI through a generic ACTION_SEND chooser, with the subject and an
	 * HTML message converted by Html.fromHtml; the message also serves as the chooser title.
	 * Nothing happens on a device without Bluetooth, since getDefaultAdapter then returns null.
	 * The chooser itself is not limited to Bluetooth targets.
	 */
	public static void sendBluetooth(Context context, File filepath, String subject, String message) {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    	if (btAdapter != null) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(""+message));
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filepath));
            context.startActivity(Intent.createChooser(sharingIntent, message));
            
            // The last file offered is kept in sharedFilepath.
            sharedFilepath = filepath;
        }
	}
    
    /**
     * Returns four unit labels for the prf_units preference: distance, height, speed and climb.
     * The preference is stored as text: "1" gives metric labels, "2" imperial and "3" nautical.
     * Any other number returns null, and non-numeric text throws NumberFormatException.
     */
    public static String[] getUnits(Context context) {
        String[] units = new String[4];
        Integer prf_units;

		SharedPreferences configuracion = PreferenceManager.getDefaultSharedPreferences(context);
		prf_units = Integer.valueOf(configuracion.getString("prf_units", "1"));
		switch(prf_units){
		case 1:
			// 0 = distance, 1 = height, 2 = speed, 3 = climb
			units[0] = new String("kms");
			units[1] = new String("mts");
			units[2] = new String("kms/hr");
			units[3] = new String("m/s");
			break;
		case 2:
			units[0] = new String("mi");
			units[1] = new String("ft");
			units[2] = new String("mph");
			units[3] = new String("ft/sec");
			break;
		case 3:
			units[0] = new String("nm");
			units[1] = new String("mts");
			units[2] = new String("kn");
			units[3] = new String("m/s");
			break;
		default:
			units = null;
			break;
		}
		return units;
	} 
    
    /**
     * Converts a value kept in km, m, km/h or m/s into the unit chosen by prf_units and rounds it.
     * Type 0 is distance (3 decimals), 1 height (whole units), 2 speed and 3 climb (1 decimal
     * each). The labels from getUnits match these conversions.
     */
    public static  double convertUnits(Context context, int type, double number) {
      	Integer prf_units;
      	Double units = null;

		SharedPreferences configuracion = PreferenceManager.getDefaultSharedPreferences(context);
		prf_units = Integer.valueOf(configuracion.getString("prf_units", "1"));
		switch(prf_units){
		case 1:
	    	// 0 = distance, 1 = height, 2 = speed, 3 = climb
	    	switch (type) {
	        	// Metric values are only rounded; for example, distance 12.34567 km gives 12.346
	        	// and height 652.6 m gives 653.0.
	        	case 0 : return roundDouble(number, 3);
	        	case 1 : return roundDouble(number, 0);
	        	case 2 : return roundDouble(number, 1);
	        	case 3 : return roundDouble(number, 1);
	    	}
	    	break;
		case 2:
			switch (type) {
	    		// Imperial distance: km / 1.6093 gives miles, so 16.093 km is 10.0 mi, and km/h / 1.6093
	    		// gives mph. Height: m / 0.3048 gives feet.
	    		case 0 : return roundDouble((number/1.6093), 3);
	    		case 1 : return roundDouble((number/0.3048), 0);
	    		case 2 : return roundDouble((number/1.6093), 1);
	    		case 3 : return roundDouble((number/0.3048), 1);
			}
			break;
		case 3:
			switch (type) {
	    		// Nautical: km / 1.852 gives nautical miles and km/h / 1.852 gives knots, so 18.52
	    		// km/h returns 10.0; height and climb stay metric.
	    		case 0 : return roundDouble((number/1.852), 3);
	    		case 1 : return roundDouble(number, 0);
	    		case 2 : return roundDouble((number/1.852), 1);
	    		case 3 : return roundDouble(number, 1);
			}
			break;
		}
    	return units;
    }
    
    /**
     * Sets the text and slides the view from 250 px right of its place to 180 px left of it over
     * six seconds; setFillAfter keeps it at the end position once the animation stops.
     */
    public static void notifications (final TextView tvnotifications, final Context context, String text){
    	
		tvnotifications.setText(text);
		TranslateAnimation moveRightToLeft;
		moveRightToLeft = new TranslateAnimation(250f, -180, 0f, 0f);
		moveRightToLeft.setDuration(6000);
		moveRightToLeft.setFillAfter(true);

		tvnotifications.startAnimation(moveRightToLeft);
		moveRightToLeft.setRepeatCount(1);
    }
    
    // elapsedTime in msec convert in HH:MM:SS
    public static String getElapsedTimetohhmmss(Long elapsedTime) {
		// Same as gettimefromseconds after integer division of the milliseconds by 1000, which
		// drops the remainder: 3725999 ms gives 01:02:05.
		String format = String.format("%%0%dd", 2);
		elapsedTime = elapsedTime / 1000;
		String seconds = String.format(format, elapsedTime % 60);
		String minutes = String.format(format, (elapsedTime % 3600) / 60);
		String hours = String.format(format, elapsedTime / 3600);
		return hours + ":" + minutes + ":" + seconds;
	}
    
    /**
     * Shows the simhelp layout in a Dialog without a title. The cancel button always dismisses it.
     * If the checkbox is ticked, it first stores prf_hidehelpsim = true with commit, which writes
     * synchronously. Nothing here sets that preference back to false.
     */
    public static void helpSimDialog(final Context context) {
    	
    	final SharedPreferences configuracion;
		configuracion = PreferenceManager.getDefaultSharedPreferences(context);

		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.simhelp);
		final CheckBox cbnoshowsimhelp = (CheckBox) dialog.findViewById(R.id.cbnoshowsimhelp);
		Button btcancelmenu = (Button) dialog.findViewById(R.id.btcancel);
		
		btcancelmenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cbnoshowsimhelp.isChecked()) {
					SharedPreferences.Editor editor;
					editor = configuracion.edit();
					editor.putBoolean("prf_hidehelpsim", true);
			        editor.commit();  
				}
				dialog.dismiss();
			}
		});
		dialog.show();
    }
}
