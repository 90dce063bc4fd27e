/*
 * Sends live-tracking packets to a LiveTrack24 server as HTTP GET requests, all through the static
 * sendPacket. Packet number 1 logs in: it reads the activity type and equipment name, calls
 * doLogin to get a session id and builds the login packet. -1 builds the logout packet, and any
 * other number builds a position update. State lives in static fields shared by every call, so the
 * login call must come first for later packets to carry its session id, client name and version.
 */
package com.braronix.trackalia.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class LiveLeonardo {
	private static String tag = "LiveLeonardo";
	// leonardo server url
	private static String serverURL;
	// LT24 server url
	private static String clientURL;
	// leonardo track url
	private static String trackURL;
	// Our user name
	private static String userName;
	// Our user password
	private static String password;
	/**
	 * Minimum seconds between sent updates; also sent as trk1 in the login packet.
	 */
	private static int expectedIntervalSecs = 10;
	// Last successful update time
	private static long lastUpdateTime;
	// Live session id
	private static int sessionId = new Random().nextInt(Integer.MAX_VALUE);
	// tracking url to send
	private static String urlstr;
	private static String phoneName = Build.MODEL;
	private static String gpsType = "Internal GPS";
	private static long now;
	// pref application name
    private static String appname;
    // pref version app
    private static String version;
    // name of vehicle
    private static String equipmentName;
    // type of vehicle
    private static int activityLeoLive;
    
	private static String SetServerString;

	private String ourVersion;
	private String vehicleName;
	private int vehicleType = 1;
	private int packetNum = 1;


	public LiveLeonardo() throws Exception {
	}

	// collect track data for update
	public static void sendPacket(final Context context, final int packetNum, final double latitude, final double longitude, final int altitude,
			final float speedIn, final float bearingIn, final long timestamp, final int typeActivity, final int equipment) throws IOException {
		
		// Credentials are read again on every call, so a changed preference takes effect on the
		// next packet; missing keys give empty strings.
		final SharedPreferences configuracion = PreferenceManager.getDefaultSharedPreferences(context);
		
		userName =  String.valueOf(configuracion.getString("prf_user_livetrack24", "")); 
		password =  String.valueOf(configuracion.getString("prf_pw_livetrack24", "")); 
		
		boolean prueba = false;
		
		serverURL = "https://t1.livetrack24.com";
		

		trackURL = new URL(serverURL + "/track.php").toString();

		clientURL = new URL(serverURL + "/client.php").toString();

		// Speed and bearing are truncated to whole numbers: 12.9 becomes 12.
		final int speedSend = (int)(speedIn);
		final int bearingSend = (int)(bearingIn);
		// Monotonic time since boot, used only for the send-interval check; nowGmt supplies the
		// wall-clock seconds sent as tm.
		now = SystemClock.elapsedRealtime();
		
		final int nowGmt = GetUnixTime();
		urlstr = null;
		if (packetNum == 1) {
			// Login operation

			// Collect data about client (our) version
			appname = context.getResources().getString(R.string.app_name);
			try {
				version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}

        	// The activity type indexes this string array, whose entries must parse as integers;
        	// an out-of-range type or a non-numeric entry throws out of sendPacket.
        	final String[] activityLeoLiveArray = context.getResources().getStringArray(R.array.prf_liveleonardo);
            activityLeoLive = Integer.valueOf(activityLeoLiveArray[typeActivity]);

        	final TracksSQLite admin = new TracksSQLite(context, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
    		final SQLiteDatabase db = admin.getReadableDatabase();
			// Only the first row's name is used; no row, or an empty name, falls back to a fixed
			// default name.
			final Cursor c = db.rawQuery( " SELECT name FROM Equipments WHERE id_equipment = " + equipment, null);
    		if ( c.moveToFirst()) {
    			equipmentName = c.getString(0);
    		} else {
    			equipmentName = "Braronix";
    		}
    		if (equipmentName.equals("") ) {
    			equipmentName = "Braronix";
    		}
    		db.close();
    		
			// A failed login is only printed; the login packet below is still built and sent with
			// the session id unchanged.
			try {
				doLogin();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Only the password is URL-encoded; spaces in the other values become underscores
			// later in normalizeURL.
			urlstr = trackURL + "?leolive=2&sid=" + sessionId + "&pid=1&client=" + appname + "&v=" + version + "&user="
					+ userName + "&pass=" + URLEncoder.encode(password, "UTF-8") + "&phone=" + phoneName + "&gps=" + gpsType + "&trk1="
					+ expectedIntervalSecs + "&vtype=" + activityLeoLive +"&vname=" + equipmentName;
		} else if (packetNum == -1) {
			// Logout operation
			urlstr = trackURL + "?leolive=3&sid=" + sessionId + "&pid=" + packetNum + "&prid=0";
		} else {
			// Update operation
			String opts = String.format(Locale.US, "&lat=%.4f&lon=%.4f&alt=%d&sog=%d&cog=%d&tm=%d", (float) latitude, (float) longitude,
					altitude, speedSend, bearingSend, nowGmt);
			urlstr = trackURL + "?leolive=4&sid=" + sessionId + "&pid=" + packetNum + opts;
		}


		// Send track every 10 seconds.
		if ((lastUpdateTime + expectedIntervalSecs * 1000) < now || (packetNum == 0) || (packetNum == -1))
		{
			if (prueba) {
				urlstr = "https://t2.livetrack24.com/track.php?leolive=1&client=Braronix&v=1&lat=" + latitude
						+ "&lon=" + longitude + "&alt=" + altitude + "&sog=" + speedSend + "&cog=" + bearingSend
						+ "&tm=" + nowGmt + "&user=" + userName + "&pass=" + URLEncoder.encode(password, "UTF-8");
			}

			final String packetURL = urlstr;
			// The request runs on a new thread so sendPacket returns at once; only opening and
			// closing the response matters. lastUpdateTime changes only on success, so after a
			// failed send the next call is not held back.
			final Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final URL url = new URL(normalizeURL(packetURL));
						clientURL = url.toString();
						url.openStream().close();
						// Save successfull datagram time
						lastUpdateTime = SystemClock.elapsedRealtime();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			if (thread.isAlive())
				thread.stop();
			thread.start();
		}
	}

	/**
	 * Requests op=login from clientURL and parses the first response line as a user id; 0 or
	 * non-numeric text ends in an exception, leaving sessionId untouched.
	 */
	private static void doLogin() throws Exception {
		final String urlstr = String.format("%s?op=login&user=%s&pass=%s", clientURL, userName, URLEncoder.encode(password, "UTF-8"));
		final URL url = new URL(normalizeURL(urlstr));
		final InputStream urlStream = url.openStream();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(urlStream));
		final String response = reader.readLine();

		try {
			final int userID = Integer.parseInt(response);

			if (userID == 0) {
				throw new Exception("Invalid username or password");
			}

			final Random random = new Random(System.currentTimeMillis());
			final int rnd = random.nextInt();
			// Bits 24 to 30 come from a random int, the low 24 bits from the user id, and the sign
			// bit is always set: userID 0x123 with rnd 0x12345678 gives 0x92000123.
			sessionId = (0x7f000000 & rnd) | (0x00ffffff & userID) | 0x80000000;
		} catch (NumberFormatException e) {
			throw new Exception("Unexpected server response");
		}
	}

	/**
	 * Replaces every space with an underscore, so "my glider" is sent as "my_glider".
	 */
	static String normalizeURL(String urlstr) {
		return urlstr.replace(' ', '_');
	}
	

	/**
	 * Whole seconds since the Unix epoch from the device clock, cast to int.
	 */
	public static int GetUnixTime()
	{
		final Calendar rightNow = Calendar.getInstance();

		return (int)(rightNow.getTimeInMillis()/1000);
	}
	
}
