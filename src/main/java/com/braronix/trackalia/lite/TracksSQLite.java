/*
 * Opens the app's SQLite database and defines its eight tables. SQLiteOpenHelper calls onCreate
 * for a new file and onUpgrade when the stored version is lower than DATABASE_VERSION. Both run
 * the same CREATE TABLE IF NOT EXISTS strings, so one list of schemas serves both new and upgraded
 * installs.
 */
package com.braronix.trackalia.lite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TracksSQLite extends SQLiteOpenHelper {
	private static String DATABASE_PATH = "/data/data/com.braronix.trackalia/databases/";
	private static String DATABASE_NAME = "DBTracks.db";
	/**
	 * Raising this number makes the helper call onUpgrade the next time an older file is opened.
	 */
	public static int DATABASE_VERSION = 17;
	private SQLiteDatabase db;
    /**
     * BraronixActivity reads Tracks by column index, so inserting or reordering columns here
     * changes what it reads at positions 0, 2, 13 and 14.
     */
    String sqlCreate_tracks = "CREATE TABLE IF NOT EXISTS Tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, position INTEGER, activity TEXT, user TEXT, " +
    		"title TEXT, date TEXT, time TEXT, " +
    		"distance REAL, duration LONG, zone TEXT, equipacion INTEGER, comments TEXT, " +
    		"points INTEGER, origen STRING, competition INTEGER, uploaded INTEGER, " +
    		"timehome LONG, trackalia LONG, multitrack INTEGER, scoring REAL, scoringtext TEXT)";
    String sqlCreate_points = "CREATE TABLE IF NOT EXISTS Points (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_track INTEGER, " +
    		"latitude REAL, longitude REAL, altitude INTEGER, speed REAL, distance REAL, distance_origen REAL, " +
    		"date TEXT, time TEXT, bearing REAL, temporal INTEGER, activity INTEGER)";
	/**
	 * Waypoints and Task have no primary key, so rows with the same id are all accepted.
	 */
	String sqlCreate_waypoints = "CREATE TABLE IF NOT EXISTS Waypoints (id_waypoint INTEGER, position LONG, name TEXT, type INTEGER, " +
			"latitude REAL, longitude REAL, altitude INTEGER, " +
			"date TEXT, time TEXT, comments TEXT, photo LONG, description STRING)";
	String sqlCreate_equipments = "CREATE TABLE IF NOT EXISTS Equipments (id_equipment INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, activity INTEGER, " +
			"date TEXT, comments TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, tracks INTEGER, photo LONG)";
	String sqlCreate_task = "CREATE TABLE IF NOT EXISTS Task (id_task INTEGER, name TEXT, activity INTEGER, " +
			"zone TEXT, date TEXT, type INT, windowopen TEXT, windowclose TEXT, startime TEXT, " +
			"goaltime TEXT, comments TEXT, gotonext INTEGER)";
	String sqlCreate_turnpoints = "CREATE TABLE IF NOT EXISTS Turnpoints (id_turnpoint INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, " +
			"idwaypoint INTEGER, type INTEGER, radio INTEGER, puntuation REAL, " +
			"color INTEGER, in_out INTEGER, activity INTEGER, " +
			"latitude REAL, longitude REAL, altitude INTEGER, description STRING)";
	String sqlCreate_user = "CREATE TABLE IF NOT EXISTS Users (id_user INTEGER PRIMARY KEY AUTOINCREMENT, nick TEXT, name TEXT, " +
			"surname TEXT, datebird TEXT, weight REAL, malefemale INTEGER, trackalia_user TEXT, " +
			"trackalia_pw TEXT, favoriteactivity INTEGER, phonenumber TEXT, location TEXT, country TEXT, comments TEXT, " +
			"email TEXT, web TEXT)";
	String sqlCreate_clubs = "CREATE TABLE IF NOT EXISTS Clubs (id_club INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, idtrackalia INTEGER, " +
			"activity INTEGER, location TEXT, country TEXT, comments TEXT, web TEXT, email TEXT)";
	
	/**
	 * Always opens DATABASE_NAME at DATABASE_VERSION, whatever name or version the caller passes,
	 * and the factory is passed on as null.
	 */
	public TracksSQLite(Context contexto, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
        super(contexto, DATABASE_NAME, null, DATABASE_VERSION);
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(sqlCreate_tracks);
        db.execSQL(sqlCreate_points);
        db.execSQL(sqlCreate_waypoints);
        db.execSQL(sqlCreate_equipments);
        db.execSQL(sqlCreate_task);
        db.execSQL(sqlCreate_turnpoints);
        db.execSQL(sqlCreate_user);
        db.execSQL(sqlCreate_clubs);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
		// Keeps the stored tables and their rows, and creates only the tables missing so far.
		db.execSQL(sqlCreate_tracks);
		db.execSQL(sqlCreate_points);
        db.execSQL(sqlCreate_waypoints);
        db.execSQL(sqlCreate_equipments);
        db.execSQL(sqlCreate_task);
        db.execSQL(sqlCreate_turnpoints);
        db.execSQL(sqlCreate_user);
        db.execSQL(sqlCreate_clubs);
	}
}
