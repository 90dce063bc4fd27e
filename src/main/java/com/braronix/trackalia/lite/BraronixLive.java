/*
 * Sends one track point to the tracking server as a form post. SendTrackalia reads the
 * credentials, the GPS interval and the app name into static fields, builds the name-value list
 * and hands it to BraronixLiveHttpClient.executeHttpPost. The reply is only logged, as one of
 * several fixed codes or a point number. Nothing is returned, so the caller can't learn the
 * outcome. Every call overwrites the statics, which all callers share.
 */
package com.braronix.trackalia.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BraronixLive {
	static String user;
	static String pass;
	private static Integer interval;
	private static final String TAG = "Enviamos a Tracklive";
	private static String userNameLivetrack24;
	private static String passwordLivetrack24;
	private static String appname;
	private static String zona="";
	private static int equipacion=0;
	private static int intentos=0;
	
    public static void SendTrackalia(Context context, long id_track, long points, String fecha, String hora, 
    		double latitude, double longitude, int altitude,
    		String zona, String equipacion, String comentarios, int activity) {
    	SharedPreferences configuracion= PreferenceManager.getDefaultSharedPreferences(context);
    	user=String.valueOf(configuracion.getString("prf_user_trackalia", ""));
    	pass=String.valueOf(configuracion.getString("prf_pw_trackalia", ""));
		// The interval defaults to 2 when the preference is absent; a non-numeric string throws
		// NumberFormatException here, outside the try, so the exception reaches the caller.
		interval = Integer.valueOf(configuracion.getString("interval_gps", "2"));
		appname=context.getResources().getString(R.string.app_name);

		// This equipacion is the String parameter, which hides the static int of the same name,
		// and a null value is sent as "Braronix"; zona is likewise the parameter.
		if (equipacion == null)
			equipacion = "Braronix";

		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd, HH:mm:ss");
       	formatter.setLenient(false);
       	Date curDate = new Date();
       	// lasttime is the device clock in milliseconds at send time, kept apart from the fecha and
       	// hora that the caller passes.
       	long curMillis = curDate.getTime();
       	formatter.format(curDate);
       	
       	final ArrayList<NameValuePair> postParameters= new ArrayList<NameValuePair>();			   
		postParameters.add(new BasicNameValuePair("username", user));
		postParameters.add(new BasicNameValuePair("password", pass));
		postParameters.add(new BasicNameValuePair("interval", String.valueOf(interval)));
		postParameters.add(new BasicNameValuePair("id_track", String.valueOf(id_track)));
		postParameters.add(new BasicNameValuePair("zona", zona));
		postParameters.add(new BasicNameValuePair("actividad", String.valueOf(activity)));
		postParameters.add(new BasicNameValuePair("appname", appname));
		postParameters.add(new BasicNameValuePair("equipacion", String.valueOf(equipacion)));
		postParameters.add(new BasicNameValuePair("points", String.valueOf(points)));
		postParameters.add(new BasicNameValuePair("fecha", fecha));
		postParameters.add(new BasicNameValuePair("hora", hora));
		postParameters.add(new BasicNameValuePair("lasttime", String.valueOf(curMillis)));
		postParameters.add(new BasicNameValuePair("latitude", String.valueOf(latitude)));
		postParameters.add(new BasicNameValuePair("longitude", String.valueOf(longitude)));
		postParameters.add(new BasicNameValuePair("altitude", String.valueOf(altitude)));

		Log.e(TAG, "hora: " +hora);
	    String res ="";
	 		try {
	     		
	     		// Any exception from the post or from reading the reply is logged here and not
	     		// rethrown.
	     		res=BraronixLiveHttpClient.executeHttpPost("https://www.tracker-site.example/utils/livetrackator.php", postParameters);
     			// "errorlogin", "noconexion" and "0" are failure replies; any other reply is
     			// logged as the updated point.
     			if (res.equals("errorlogin")) {
     				Log.e(TAG, "Error Login Trackalia");
     			} else if (res.equals("noconexion")) {
     				Log.e(TAG, "Error conexion con base de datos");
     			} else if (res.equals("0")) {
     				Log.e(TAG, "No Actualiza");
     			} else {
     				Log.e(TAG, "Actualiza Ok: punto " +res);
     			}
             }
     		catch(Exception e){
     			Log.e(TAG, "Error conexion Trackalia " +e);
     		}
    }
}
