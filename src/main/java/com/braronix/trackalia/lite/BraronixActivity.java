/*
 * Builds the app's start screen. onCreate reads preferences, sets up the window, posts a status
 * notification, makes the storage folders and wires each menu button to start another screen by
 * intent action. The preference prf_personalbutton picks one optional button: help, GPS settings,
 * continue the last track, or a web link. The field activado holds whether the GPS provider is on.
 * onCreate and onActivityResult both refresh it and the GPS button pair, and the new-track button
 * reads it at click time. The exit button and the back key open the same confirm dialog, which
 * cancels notification 1971 and finishes the activity.
 */
package com.braronix.trackalia.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;

public class BraronixActivity extends Activity {
	
	private Button btGPS, btGPS2, button_conttrack, button_gotrackalia, button_help;
	/**
	 * Request code for the settings screen; onActivityResult treats it like any code other than
	 * CHECK_GPS and only refreshes the GPS buttons.
	 */
	private static final int ACTIVITY_PREFERENCES=3;
	public String tag="Inicio";
	private NotificationManager mgr;
	private Notification note;
	/**
	 * activado holds the GPS provider state from the last check; it is read again only in onCreate
	 * and onActivityResult, not while the user is away.
	 */
	private boolean prf_barraestado, activado;
	/**
	 * Request code used only by the new-track button; a result with this code restarts the
	 * activity.
	 */
	private static final int CHECK_GPS = 5;
	/**
	 * Parsed once in onCreate from a string preference; 1, 2 and 3 select an optional button, and
	 * any other number falls to the default branch.
	 */
	private Integer prf_personalbutton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences configuracion= PreferenceManager.getDefaultSharedPreferences(this);
		Boolean checkgpsbefore = configuracion.getBoolean("prf_checkgpsbefore", false);
		prf_barraestado = configuracion.getBoolean("prf_barraestado", false);
		// Integer.valueOf throws NumberFormatException if the stored string is not a number, and
		// this happens before the layout is set.
		prf_personalbutton = Integer.valueOf(configuracion.getString("prf_personalbutton", "0"));
		
		// The title must be hidden before setContentView, because Android throws if a window
		// feature is requested after content is added.
		if (!prf_barraestado) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
            		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.main);
		
		String appname = this.getResources().getString(R.string.app_name);
		
		mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// mgr must be assigned first because notificationIcon posts through it.
		notificationIcon();

		//Creamos una estructura de directorios en el sistema.
		File dir = new File(Utilidades.appDirectory);
		// mkdir makes one level only, so the root is created before its subfolders; a failed mkdir
		// just returns false, which is not checked.
		if (!dir.exists()){dir.mkdir();}
		File dir_wpt = new File(Utilidades.appDirectory + "/waypoints/");
		if (!dir_wpt.exists()){dir_wpt.mkdir();}
		File dir_img = new File(Utilidades.appDirectory + "/images/");
		if (!dir_img.exists()){dir_img.mkdir();}
		File dir_trk = new File(Utilidades.appDirectory + "/tracks/");
		if (!dir_trk.exists()){dir_trk.mkdir();}
		File dir_cpt = new File(Utilidades.appDirectory + "/competitions/");
		if (!dir_cpt.exists()){dir_cpt.mkdir();}

		Typeface font_title = Typeface.createFromAsset(getAssets(), "Montalban.ttf");
		
		SharedPreferences.Editor editor = configuracion.edit();
		// This runs on every launch, so prf_showwaypoints starts each session as the string
		// "false"; commit writes it synchronously before the buttons are built.
		editor.putString("prf_showwaypoints", "false");
	    editor.commit();
	    
	    Button btnewtrack = (Button) findViewById(R.id.btnewtrack);
		btnewtrack.setTypeface(font_title);
		Button btcompetition = (Button) findViewById(R.id.btcompetition);
		btcompetition.setTypeface(font_title);
		Button btwaypoints = (Button) findViewById(R.id.btwaypoints);
		btwaypoints.setTypeface(font_title);
		Button btoff = (Button) findViewById(R.id.btoff);
		Button btequipments = (Button) findViewById(R.id.btequipments);
		btequipments.setTypeface(font_title);
		btGPS = (Button) findViewById(R.id.btGPS);
		btGPS2 = (Button) findViewById(R.id.btGPS2);
		button_conttrack = (Button) findViewById(R.id.button_continuatrack);
		button_gotrackalia = (Button) findViewById(R.id.button_gotrackalia);
		button_help = (Button) findViewById(R.id.button_help);

		// Only a build whose app_name string is exactly "Braronix Lite" gets the store link on the
		// image.
		if (appname.equals("Braronix Lite")) {
			// En la version Lite, la imagen abre la version completa en el market
			ImageView iv_deco = (ImageView) findViewById(R.id.iv_deco);
			iv_deco.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
	               // If no app handles the market scheme, the ActivityNotFoundException branch
	               // opens the same store listing in a browser.
	               try {
	            	   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.braronix.trackalia")));
	               } catch (android.content.ActivityNotFoundException anfe) {
	       			startActivity(new Intent(Intent.ACTION_VIEW, 
	       					Uri.parse("http://play.google.com/store/apps/details?id=com.braronix.trackalia")));
	               }
	            }
	        });
		}

		// Comprobamos si deben salir botones optativos
		switch (prf_personalbutton) {
			// default is written first but still handles only values that match no case, such as
			// the stored 0, and it shows only the help button.
			default:
				button_help.setVisibility(View.VISIBLE);
	    		button_conttrack.setVisibility(View.GONE);
	    		btGPS.setVisibility(View.GONE);
	    		btGPS2.setVisibility(View.GONE);
	    		button_gotrackalia.setVisibility(View.GONE);
	    		
	    		button_help.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						HelpDialog.dialogHelp(BraronixActivity.this, "BraronixActivity");
					}
				});
				break;
			// Both GPS buttons stay untouched here; the code after the switch picks which one
			// shows from the provider state.
			case 1:
				button_gotrackalia.setVisibility(View.GONE);
				button_help.setVisibility(View.GONE);
				button_conttrack.setVisibility(View.GONE);
				
				btGPS.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Request code 0 is not CHECK_GPS, so coming back only refreshes the GPS
						// buttons and does not restart the activity.
						startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
					}
				});
				btGPS2.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
					}
				});
				break;
			case 2:
				button_conttrack.setVisibility(View.VISIBLE);
				btGPS.setVisibility(View.GONE);
	    		btGPS2.setVisibility(View.GONE);
	    		button_gotrackalia.setVisibility(View.GONE);
	    		button_help.setVisibility(View.GONE);
	    		
	    		button_conttrack.setOnClickListener(new OnClickListener() {
	    			public void onClick(View v) {
	    				// A helper is opened on each click, and the cursor and database are closed
	    				// at the end; TracksSQLite always opens its own file name and version,
	    				// whatever is passed.
	    				TracksSQLite admin = new TracksSQLite(BraronixActivity.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
	    		    	SQLiteDatabase bd = admin.getReadableDatabase();

	    				// The highest _id is the newest track, since ids come from AUTOINCREMENT;
	    				// an empty table goes to the notrack message.
	    				Cursor c = bd.rawQuery(" SELECT * FROM Tracks ORDER BY _id DESC LIMIT 1", null);
	    				if (c.moveToFirst()) {
	    					// Columns are read by position in the Tracks create order: 0 is _id, 2
	    					// activity, 13 origen and 14 competition.
	    					int idtrack = c.getInt(0);
	    					Integer competition_track = c.getInt(14);
	    					// Concatenation turns a null origen into the text "null", so the
	    					// equals check below can't throw.
	    					String origen_track = ""+c.getString(13);
	    					int index_actividad = c.getInt(2);

	    					Intent i = new Intent("android.intent.action.NEWTRACKNAVEGACIONOSM");
	    		    		i.putExtra("continuatrack",idtrack);
	    		    		i.putExtra("grabartrack",1);
	    		    		i.putExtra("activarlive",0);
	    		    		// Example: a stored competition of 0 sends the activity index as the
	    		    		// competition extra, and a stored -1 sends -1.
	    		    		if (competition_track >=0)
	    		    			i.putExtra("competition",index_actividad);
	    		    		else
	    		    			i.putExtra("competition",-1);
	    		    		// Only an origen of exactly "SIM" sets simulator to 1.
	    		    		if (origen_track.equals("SIM"))
	    		    			i.putExtra("simulator",1);
	    		    		else
	    		    			i.putExtra("simulator",0);
	    		    		
	    		    		i.putExtra("actividad",index_actividad);
	    		    		startActivity(i);
	    				} else {
	    					Utilidades.mensaje(getResources().getString(R.string.notrack), BraronixActivity.this);
	    				}
	    				c.close();
	    				bd.close();
	    			}
	    		});
				break;
			case 3:
				button_gotrackalia.setVisibility(View.VISIBLE);
				button_conttrack.setVisibility(View.GONE);
	    		btGPS.setVisibility(View.GONE);
	    		btGPS2.setVisibility(View.GONE);
	    		button_help.setVisibility(View.GONE);
	    		
	    		button_gotrackalia.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
	            		intent.setAction(Intent.ACTION_VIEW);
	            		intent.addCategory(Intent.CATEGORY_BROWSABLE);
	            		intent.setData(Uri.parse("http://www.tracker-site.example"));
	            		startActivity(intent);
					}
				});
				break;
		}

		LocationManager servicioGPS=(LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		activado=servicioGPS.isProviderEnabled(LocationManager.GPS_PROVIDER);	
		// With no braces, the else binds to the inner if, so in modes other than 1 neither GPS
		// button is touched here and both keep what the switch set.
		if (prf_personalbutton == 1)
		if (activado == false) {
			btGPS2.setVisibility(View.VISIBLE);
			btGPS.setVisibility(View.GONE);
		} else {
			btGPS.setVisibility(View.VISIBLE);
			btGPS2.setVisibility(View.GONE);
		}

		btnewtrack.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// checkgpsbefore is fixed when onCreate runs, but activado is read at click time.
				// Example: with the check on and GPS off, a click opens location settings under
				// CHECK_GPS instead of the new-track screen.
				if (checkgpsbefore == true) {
					if (activado == false) {
						Intent actividad=
								new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(actividad, CHECK_GPS);
					} else {
						Intent i = new Intent("android.intent.action.NEWTRACKOPTIONS"); // New Track
			    		startActivity(i);
					}
				} else {
					Intent i = new Intent("android.intent.action.NEWTRACKOPTIONS"); // New Track
		    		startActivity(i);
				}
			}
		});

		btcompetition.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent("android.intent.action.COMPETITIONACTIVITY"); 
	    		startActivity(i);
			}
		});

		btwaypoints.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent("android.intent.action.WAYPOINTS"); 
	    		startActivity(i);
			}
		});

		btequipments.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent("android.intent.action.EQUIPMENTS"); 
	    		startActivity(i);
			}
		});

		Button bttracklist = (Button) findViewById(R.id.bttracklist);
		bttracklist.setTypeface(font_title);
		
		bttracklist.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent i = new Intent("android.intent.action.TRACKLIST");
	    		startActivity(i);
			}
		});

		Button btconfig=(Button) findViewById(R.id.btconfig);
		btconfig.setTypeface(font_title);
		
		btconfig.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent("android.intent.action.CONFIGURACION");
	    		// On return, onActivityResult only refreshes the GPS buttons; the other
	    		// preferences are read again only when onCreate runs.
	    		startActivityForResult(i, ACTIVITY_PREFERENCES);
			}
		});

		// One builder serves every click: each click sets the message, title and buttons again and
		// then creates a new dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        btoff.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				String advertencia=getResources().getString(R.string.advertencia);
		    	String exittrackator=getResources().getString(R.string.exittrackator);
		    	final String no=getResources().getString(R.string.no);
		    	String si=getResources().getString(R.string.yes);
				// setCancelable(false) stops the back key or an outside touch from dismissing the
				// dialog, so only the two buttons close it.
				builder.setMessage(exittrackator)
				.setTitle(advertencia).setCancelable(false)
             	.setNegativeButton(no, new DialogInterface.OnClickListener() {
             		public void onClick(DialogInterface dialog, int id) {
             			dialog.cancel();
             		}
             	})
             	.setPositiveButton(si, new DialogInterface.OnClickListener() {
             		public void onClick(DialogInterface dialog, int id) {
             			// Removes the notification that notificationIcon posted under the same id
             			// before the activity ends.
             			mgr.cancel(1971);
             			BraronixActivity.this.finish();
             		}
             	});
             	AlertDialog alert = builder.create();
             	alert.show(); 
	        }
      	});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the same confirm dialog as btoff instead of finishing at once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	String advertencia=getResources().getString(R.string.advertencia);
	    	String exittrackator=getResources().getString(R.string.exittrackator);
	    	final String no=getResources().getString(R.string.no);
	    	String si=getResources().getString(R.string.yes);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(exittrackator)
			.setTitle(advertencia).setCancelable(false)
         	.setNegativeButton(no, new DialogInterface.OnClickListener() { 
         		public void onClick(DialogInterface dialog, int id) { 
         			dialog.cancel(); 
         		} 
         	})
         	.setPositiveButton(si, new DialogInterface.OnClickListener() {
         		public void onClick(DialogInterface dialog, int id) {
         			mgr.cancel(1971); 
         			BraronixActivity.this.finish(); 
         		} 
         	});
         	AlertDialog alert = builder.create();
         	alert.show();
         	// El cierre lo decide el dialogo, no la tecla atras
         	return true;
		}
	    // Other keys keep their default handling.
	    return super.onKeyDown(keyCode, event); 
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This runs for every request code, so any return from settings or preferences refreshes
		// activado and, in mode 1, shows btGPS when GPS is on and btGPS2 when it is off.
		LocationManager servicioGPS=(LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		activado=servicioGPS.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (prf_personalbutton == 1)
		if (activado == false) {
			btGPS2.setVisibility(View.VISIBLE);
			btGPS.setVisibility(View.GONE);
		} else {
			btGPS.setVisibility(View.VISIBLE);
			btGPS2.setVisibility(View.GONE);
		}
		
		if (requestCode == CHECK_GPS) {
			Intent i = new Intent(this, BraronixActivity.class);
			// With a standard launch mode and no FLAG_ACTIVITY_SINGLE_TOP, CLEAR_TOP finishes the
			// current instance and creates a new one, so onCreate rebuilds the screen and posts
			// the notification again.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			startActivity(i);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Builds the older kind of Notification with no content intent, and FLAG_AUTO_CANCEL clears it
	 * when tapped. Any exception is swallowed, so startup goes on without the notification.
	 */
	private void notificationIcon() {
		try {
			note = new Notification(R.drawable.iconnotify,"Braronix", System.currentTimeMillis());
			note.setLatestEventInfo(this,"Braronix", getResources().getString(R.string.trackyouractivity),null);
			note.flags=Notification.FLAG_AUTO_CANCEL;
			mgr.notify(1971, note);
		} catch (Exception e) {}		
	}
}
