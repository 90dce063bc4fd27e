/*
 * Shows three swipeable pages for one competition task per activity type: page one is a form whose
 * fields are loaded from and saved to the Task table, page two lists turnpoints, and page three
 * draws them on an osmdroid map. The shared field activity, read from the prf_activity preference
 * and changed by a spinner, picks which Task row and which Turnpoints rows every query reads or
 * writes. The pager adapter inflates each page and wires its listeners; page one assigns the
 * EditText fields that setDataTask, the date and time dialogs and the save buttons write into, so
 * those must run after page one exists. Date and time dialogs write formatted text back into those
 * fields, and saving reads the text as it stands. A background loop posts to the UI thread every
 * five seconds until onDestroy or the back key sets its stop flag.
 */
package com.braronix.trackalia.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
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
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.util.Calendar;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.MapView.Projection;

public class CompetitionActivity extends Activity {
	private String tag = "CompetitionActivity";

	/**
	 * Page count returned by getCount; the onPageSelected switch and the screen-number images
	 * cover positions 0 to 2 only.
	 */
	private static int NUM_PAGES = 3;
	SQLiteDatabase db;

	/**
	 * One-based index of the selected page, set in onPageSelected; it stays 0 until the first page
	 * change, and the update loop counts nothing while it is 0.
	 */
	private int pantalla;
	/**
	 * Base folder on external storage; the load button opens the file chooser in its competitions
	 * subfolder.
	 */
	public static String appDirectory = Environment.getExternalStorageDirectory() + "/Braronix/";

	private vpAdapter pagerAdapter; // Pager and adapter
	private ViewPager vp;

	Button btoktask;
	private Button btdeletetask;
	/**
	 * Assigned only when page 0 is inflated; setDataTask and the save handlers read and write
	 * these widgets.
	 */
	private EditText ettaskname, ettaskzone, ettaskdate, ettaskcomments, etwindowopen, etwindowclose, etstarpointtime, etgoalclose;
	private Spinner sptasktype;
	private CheckBox cbgotonext;

	Resources res;
	/**
	 * Started once, when page 0 is built; it runs until updateThread_stop is set.
	 */
	private Thread updateThread;
	private Context cxt;

	private SharedPreferences configuracion;
	private SharedPreferences.Editor editor;
	private Integer type_map;
	private MapView mapView;
	private Typeface font_title;
	private boolean prf_lateralbuttons, prf_barraestado;
	private String test, appname;
	private int activity, num_activities;
	private String curFileName;

	private ListView lvturnpoints;
	private ImageView ivscreennumber;
	/**
	 * Multiplied by 12 five-second ticks to get the prompt interval: with 1, the update dialog
	 * comes after 12 ticks, about 60 seconds.
	 */
	private double FRECUPDATE = 1;
	/**
	 * Tick counter bumped on the UI thread by the update loop and reset to 0 each time the dialog
	 * is shown.
	 */
	private int timeUpdate;
	/**
	 * Request code for the file chooser, matched in onActivityResult.
	 */
	private static final int REQUEST_PATH = 2;
	private boolean firtstime;
	// variables de fecha y hora
	static final int DATE_DIALOG_ID = 1;
	/**
	 * Ids passed to showDialogPicker; each time id maps to one EditText whose text seeds and
	 * receives the picker value.
	 */
	static final int TIME_WINDOWOPEN = 2;
	static final int TIME_WINDOWCLOSE = 3;
	static final int TIME_STARTIME = 4;
	static final int TIME_GOALTIME = 5;

	/**
	 * Date picked last; month is zero-based, as DatePicker uses it.
	 */
	private int year;
	private int month;
	private int day;

	/**
	 * Time picked last, shared by all four time fields; each dialog seeds them from its own field
	 * first.
	 */
	private int hours;
	private int minutes;

	// variables del competition
	private String task_name, task_zone, task_date, task_windowopen, task_windowclose, task_startime, task_goaltime, task_comments;
	/**
	 * task_type is the position in sptasktype and is updated by that spinner's listener;
	 * task_gotonext is 1 when the checkbox is ticked, otherwise 0.
	 */
	private int task_type,task_gotonext;

	// parametros para dibujar el mapa
	private int zoom_level = 14;
	/**
	 * Starting map point; point_actual begins as the same object and is replaced by what
	 * verWaypoints returns each time waypoints are redrawn.
	 */
	private GeoPoint point = new GeoPoint(51.506614, -0.163005);
	private GeoPoint point_actual = point;
	/**
	 * Polled by the update loop after each sleep; set by onDestroy and by the back key.
	 */
	private boolean updateThread_stop = false;

	/**
	 * Preferences are read before setContentView because requestWindowFeature must be called
	 * before any content is set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		configuracion = PreferenceManager.getDefaultSharedPreferences(this);

		// The preference is stored as a string and parsed here; a non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		activity = Integer.valueOf(configuracion.getString("prf_activity", "0"));
		type_map = Integer.valueOf(configuracion.getString("prf_maps_type", "4"));
		prf_lateralbuttons = configuracion.getBoolean("prf_lateralbuttons", false);
		prf_barraestado = configuracion.getBoolean("prf_barraestado", false);

		configuracion.getString("prf_portrait", "0");

		// Title bar and status bar are hidden unless the prf_barraestado preference is on.
		if (!prf_barraestado) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.competition);
		cxt = this;
		res = getResources();
		String[] actividad_name = res.getStringArray(R.array.entries_prf_activity);
		// Highest valid activity index: an array of 5 names gives 4.
		num_activities = actividad_name.length - 1;

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		appname = res.getString(R.string.app_name);
		test = res.getString(R.string.test);
		SharedPreferences.Editor editor = configuracion.edit();
		// Stored as the string "false", not as a boolean preference.
		editor.putString("prf_showwaypoints", "false");
		editor.commit();
		font_title = Typeface.createFromAsset(getAssets(), "Montalban.ttf");

		TextView tv_title_competition = (TextView) findViewById(R.id.tv_title_competition);
		tv_title_competition.setTypeface(font_title);

		ivscreennumber = (ImageView) findViewById(R.id.ivscreennumber);

		pagerAdapter = new vpAdapter();
		vp = (ViewPager) findViewById(R.id.viewpager);
		vp.setAdapter(pagerAdapter);
		// A limit of 3 keeps all three pages alive, so the page 0 widgets and the page 2 mapView
		// stay bound while the user swipes between pages.
		vp.setOffscreenPageLimit(3);
		vp.setOnPageChangeListener(new OnPageChangeListener() {
			// This method will be invoked when the current page is scrolled
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			// Called when a new page becomes selected.
			@Override
			public void onPageSelected(int position) {
				// Converts the zero-based position to the one-based pantalla value the update loop
				// checks.
				pantalla = position + 1;
				switch (position) {

				case 0:
					ivscreennumber.setImageResource(R.drawable.screen1_3);
					break;

				case 1:
					// mapView is null until page 2 has been inflated, so this redraw is skipped
					// until then.
					if (mapView != null) {
						// Overlays are cleared before verWaypoints redraws them so markers do not
						// pile up; the point it returns is what zoomToCenter centers on and what
						// the center button later animates to.
						mapView.getOverlays().clear();
						point_actual = UtilsWaypoints.verWaypoints(mapView, CompetitionActivity.this, null, null, activity, null);
						Utilidades.zoomToCenter(mapView, point_actual);
					}
					ivscreennumber.setImageResource(R.drawable.screen2_3);

					break;

				case 2:
					ivscreennumber.setImageResource(R.drawable.screen3_3);
					if (mapView != null) {
						mapView.getOverlays().clear();
						point_actual = UtilsWaypoints.verWaypoints(mapView, CompetitionActivity.this, null, null, activity, null);
						Utilidades.zoomToCenter(mapView, point_actual);
					}
					break;
				}
			}

			// Called when the scroll state changes:
			// SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING
			@Override
			public void onPageScrollStateChanged(int state) {
			}

		});
	}

	/**
	 * Opens the dialog for the given id and always returns null; the date case builds its own
	 * dialog here, the time cases hand the field and its current text to setTimeOnView, and an
	 * unknown id does nothing.
	 */
	private Dialog showDialogPicker(int id) {
		switch (id) {

		case DATE_DIALOG_ID:
			final Dialog dialog = new Dialog(CompetitionActivity.this);
			dialog.setContentView(R.layout.dialogdate);
			dialog.setTitle(getString(R.string.select_date));
			// The dialog is shown before its child views are looked up; they exist as soon as
			// setContentView has run.
			dialog.show();
			Button btOk = (Button) dialog.findViewById(R.id.btOk);
			Button btdelete = (Button) dialog.findViewById(R.id.btdelete);
			final DatePicker dpResult = (DatePicker) dialog.findViewById(R.id.dpResult);
			// Seeds the picker from task_date, the value loaded by setDataTask, not from the text
			// now in ettaskdate.
			setCurrentDateOnView(dpResult);

			btOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					year = dpResult.getYear();
					month = dpResult.getMonth();
					day = dpResult.getDayOfMonth();
					// Writes day-month-year with the zero-based month turned one-based and a
					// trailing space: a month index of 2 is written as 3. setDataTask strips the
					// space when it reloads the saved row.
					ettaskdate.setText(new StringBuilder().append(day).append("-").append(month + 1).append("-").append(year).append(" "));
					dialog.dismiss();
				}
			});

			btdelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty field makes setCurrentDateOnView fall back to today, because
					// splitting an empty string yields a single element.
					ettaskdate.setText("");
					dialog.dismiss();
				}
			});

			break;

		case TIME_WINDOWOPEN:
			setTimeOnView(etwindowopen.getText().toString(), etwindowopen);
			break;

		case TIME_WINDOWCLOSE:
			setTimeOnView(etwindowclose.getText().toString(), etwindowclose);
			break;

		case TIME_STARTIME:
			setTimeOnView(etstarpointtime.getText().toString(), etstarpointtime);
			break;
		case TIME_GOALTIME:
			setTimeOnView(etgoalclose.getText().toString(), etgoalclose);
			break;
		}
		return null;
	}

	/**
	 * Parses task_date in the same day-month-year order the date OK button writes, and falls back
	 * to the current date when the value is null or does not split into exactly three parts; a
	 * non-numeric part throws NumberFormatException.
	 */
	public void setCurrentDateOnView(DatePicker datePicker) {
		if (task_date != null) {
			String[] fecha = task_date.split("-");
			if (fecha.length == 3) {
				year = Integer.valueOf(fecha[2]);
				// the stored month is 1-based, the picker expects 0-based
				month = Integer.valueOf(fecha[1]) - 1;
				day = Integer.valueOf(fecha[0]);
			} else {

				// Fallback used when the stored date does not have three parts.
				final Calendar c = Calendar.getInstance();
				year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH);
				day = c.get(Calendar.DAY_OF_MONTH);
			}
		} else {

			final Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		}
		datePicker.updateDate(year, month, day);

	}

	/**
	 * Seeds a time dialog from the field text: "08:30:00 " splits into 08, 30 and "00 ", so hours
	 * becomes 8 and minutes 30, and only the first two parts are parsed. Text with fewer than two
	 * parts, including an empty field, starts the picker at 12:00.
	 */
	public void setTimeOnView(String time, final EditText editText) {
		String[] timeString = time.split(":");

		if (timeString.length >= 2) {

			hours = Integer.valueOf(timeString[0]);
			minutes = Integer.valueOf(timeString[1]);
		} else {
			hours = 12;
			minutes = 0;
		}
		final Dialog dialog = new Dialog(CompetitionActivity.this);
		dialog.setContentView(R.layout.dialogtime);
		dialog.setTitle(getString(R.string.select_time));
		dialog.show();
		Button btOk = (Button) dialog.findViewById(R.id.btOk);
		Button btdelete = (Button) dialog.findViewById(R.id.btdelete);

		final TimePicker dpResult = (TimePicker) dialog.findViewById(R.id.dpResult);

		// setCurrentHour and setCurrentMinute take Integer; the int fields are boxed
		// automatically.
		dpResult.setCurrentHour(hours);
		dpResult.setCurrentMinute(minutes);

		btOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Get the current value on the hours picker
				hours = dpResult.getCurrentHour();
				String sHour;
				// Pads to two digits: hour 7 becomes "07".
				if (hours < 10) {
					sHour = "0" + hours;
				} else {
					sHour = String.valueOf(hours);
				}

				// Get the current value on the minutes picker
				minutes = dpResult.getCurrentMinute();
				String sMinute;
				if (minutes < 10) {
					sMinute = "0" + minutes;
				} else {
					sMinute = String.valueOf(minutes);
				}
				// Result is hours:minutes with seconds fixed at 00 and a trailing space, e.g.
				// "07:05:00 ".
				editText.setText(new StringBuilder().append(sHour).append(":").append(sMinute).append(":00").append(" "));
				dialog.dismiss();
			}
		});

		btdelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Clearing the field makes the next dialog for it start at 12:00.
				editText.setText("");
				dialog.dismiss();
			}
		});
	}

	/**
	 * Builds each page's view on demand and keeps the map controller, the center and hide-timer
	 * flags, and the turnpoint bounding box that the zoom-all button uses.
	 */
	private class vpAdapter extends PagerAdapter {

		/**
		 * Created in instantiateItem on the UI thread, so runnables the update loop posts to it
		 * run on the UI thread and may touch views.
		 */
		private Handler mHandler;
		private MapController mapController;
		/**
		 * ico_center is true after the center button and false after any map touch; delayoff_b is
		 * true while a hide timer is pending, so only one timer runs at a time.
		 */
		private boolean ico_center, delayoff_b = false;
		/**
		 * Bounds in microdegrees, started beyond the valid range so the first turnpoint replaces
		 * both min and max: a latitude of 40 gives 40000000, which is below 81000000 and above
		 * -81000000.
		 */
		private int lat_min = 81000000, lat_max = -81000000, lng_min = 181000000, lng_max = -181000000;

		// Return number of pages
		@Override
		public int getCount() {
			// Fixed at NUM_PAGES; the pager asks for no positions past 2.
			return NUM_PAGES;
		}

		// Initialize the pages with the view
		@Override
		public Object instantiateItem(View collection, final int position) {
			// Inflates the layout for the position, wires its listeners, adds it to the pager at
			// index 0 and returns the view itself as the page key that isViewFromObject compares.
			LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View v = null;

			switch (position) {
			// Select layout for activity
			case 0:
				v = inflater.inflate(R.layout.competition1, null);

				TextView tvtaskname = (TextView) v.findViewById(R.id.tvtaskname);
				tvtaskname.setTypeface(font_title);
				TextView tvtaskzone = (TextView) v.findViewById(R.id.tvtaskzone);
				tvtaskzone.setTypeface(font_title);
				TextView tvtaskdate = (TextView) v.findViewById(R.id.tvtaskdate);
				tvtaskdate.setTypeface(font_title);
				TextView tvtasktype = (TextView) v.findViewById(R.id.tvtasktype);
				tvtasktype.setTypeface(font_title);
				TextView tvwindowopen = (TextView) v.findViewById(R.id.tvwindowopen);
				tvwindowopen.setTypeface(font_title);
				TextView tvwindowclose = (TextView) v.findViewById(R.id.tvwindowclose);
				tvwindowclose.setTypeface(font_title);
				TextView tvstarpointtime = (TextView) v.findViewById(R.id.tvstarpointtime);
				tvstarpointtime.setTypeface(font_title);
				TextView tvgoalclose = (TextView) v.findViewById(R.id.tvgoalclose);
				tvgoalclose.setTypeface(font_title);
				TextView tvtaskcomments = (TextView) v.findViewById(R.id.tvtaskcomments);
				tvtaskcomments.setTypeface(font_title);

				// These fields must be assigned before setDataTask below, which writes straight
				// into them.
				btoktask = (Button) v.findViewById(R.id.btoktask);
				btdeletetask = (Button) v.findViewById(R.id.btdeletetask);
				btdeletetask.setTypeface(font_title);
				btoktask.setTypeface(font_title);

				ettaskname = (EditText) v.findViewById(R.id.ettaskname);
				ettaskzone = (EditText) v.findViewById(R.id.ettaskzone);
				ettaskdate = (EditText) v.findViewById(R.id.ettaskdate);
				etwindowopen = (EditText) v.findViewById(R.id.etwindowopen);
				etwindowclose = (EditText) v.findViewById(R.id.etwindowclose);
				etstarpointtime = (EditText) v.findViewById(R.id.etstarpointtime);
				etgoalclose = (EditText) v.findViewById(R.id.etgoalclose);
				ettaskcomments = (EditText) v.findViewById(R.id.ettaskcomments);
				sptasktype = (Spinner) v.findViewById(R.id.sptasktype);
				cbgotonext = (CheckBox) v.findViewById(R.id.cbgotonext);

				UtilsAdvertising.setAdmodView(CompetitionActivity.this, v, "");

				ivscreennumber.setImageResource(R.drawable.screen1_3);
				// Fills the form from the Task row of the current activity, or with blanks when
				// there is none.
				setDataTask(activity);

				// Icon is looked up by name, so activity 2 needs a drawable named ico_2; a missing
				// one gives id 0, and getDrawable then throws Resources.NotFoundException.
				int ruta_ico_act = res.getIdentifier("ico_" + String.valueOf(activity), "drawable", getPackageName());

				Drawable drawable = res.getDrawable(ruta_ico_act);
				final Spinner sp_activity = (Spinner) v.findViewById(R.id.sp_activity);

				ArrayAdapter<CharSequence> spinner_adapter = ArrayAdapter.createFromResource(CompetitionActivity.this, R.array.entries_prf_activity,
						android.R.layout.simple_spinner_item);
				spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sp_activity.setAdapter(spinner_adapter);
				sp_activity.setSelection(activity);
				sp_activity.setBackgroundDrawable(drawable);
				sp_activity.setOnItemSelectedListener(new OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

						// Switching activity redraws the spinner icon, reloads the turnpoint list
						// and the form for the new index, and stores the index so the next
						// onCreate starts on it.
						activity = sp_activity.getSelectedItemPosition();

						int ruta_ico_act = res.getIdentifier("ico_" + String.valueOf(activity), "drawable", getPackageName());
						Drawable drawable = res.getDrawable(ruta_ico_act);

						sp_activity.setBackgroundDrawable(drawable);

						UtilsCompetition.listaTurnpoints(CompetitionActivity.this, lvturnpoints, activity, 0);

						setDataTask(activity);
						// Reuses the editor field, and commit writes the preference before the
						// method returns.
						editor = configuracion.edit();
						editor.putString("prf_activity", String.valueOf(activity));
						editor.commit();

					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				mHandler = new Handler();
				// Each pass sleeps five seconds and then posts one check to the UI thread; any
				// exception, including an interruption, is swallowed and the loop goes on until
				// updateThread_stop is set.
				updateThread = new Thread(new Runnable() {
					public void run() {
						while (!updateThread_stop) {
							try {

								Thread.sleep(5000);
								mHandler.post(new Runnable() {
									public void run() {

										// When firtstime is set and the third page is current,
										// pantalla is forced back to 1 and the flag is cleared.
										if (pantalla == 3 && firtstime) {
											pantalla = 1;
											firtstime = false;
										}

										// Ticks are counted only when the app name string equals
										// this fixed name and a page has been selected, i.e.
										// pantalla is above 0.
										if (appname.equals("Braronix Lite")) {
											if (pantalla > 0) {
												timeUpdate++;

												if (timeUpdate >= FRECUPDATE * 12) {

													// The counter is reset to 0 after the dialog
													// whatever value it returns.
													int resetTime = UtilsAdvertising.dialogUpdateBraronix(CompetitionActivity.this);

													if (resetTime == 1) // actualizarla
														timeUpdate = 0;
													timeUpdate = 0;

												}
											}

										}

									}
								});
							} catch (Exception e) {
							}
						}
					}
				});
				updateThread.start();

				// Opens the file chooser in the competitions folder; the picked file comes back
				// through onActivityResult under REQUEST_PATH.
				Button btloadtask = (Button) v.findViewById(R.id.btloadtask);
				btloadtask.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent intent = new Intent(CompetitionActivity.this, FileChooser.class);
						intent.putExtra("currentDir", appDirectory + "competitions/");

						startActivityForResult(intent, REQUEST_PATH);
					}

				});

				// Asks for a file name pre-filled with the task name, then stores the task row and
				// exports it under that file name.
				Button btsavetask = (Button) v.findViewById(R.id.btsavetask);
				btsavetask.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// acciones si has pulsado boton dialogo

						final Dialog dialog = new Dialog(CompetitionActivity.this);
						dialog.setContentView(R.layout.savewpt);
						dialog.setTitle(getResources().getString(R.string.savefile));

						Button btcancelmenu = (Button) dialog.findViewById(R.id.btwptcancel);
						Button btwptsave = (Button) dialog.findViewById(R.id.btwptsave);
						final EditText etwptname = (EditText) dialog.findViewById(R.id.etwptname);

						// auto nombre
						etwptname.setText("" + ettaskname.getText().toString());

						// When external storage is not mounted only an error message is shown and
						// the file-name dialog never opens.
						Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);

						int gotonext;

						if (cbgotonext.isChecked()) {
							gotonext = 1;
						} else {
							gotonext = 0;
						}
						if (isSDPresent) {
							// The checkbox state is captured when the dialog opens, so ticking or
							// unticking it while the dialog is up does not change what is saved.
							final int gotonextOnOpen = gotonext;
							btwptsave.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									try {

										// An empty name is replaced by "Compe " plus the
										// activity's display name and written back to the field,
										// so the stored row and the field agree.
										String nametask = "" + ettaskname.getText().toString();
										String[] actividad_name = res.getStringArray(R.array.entries_prf_activity);
										if (nametask.equals("")) {
											nametask = "Compe " + actividad_name[activity];
											ettaskname.setText(nametask);
										}

										// Definimos los campos que tendra la
										// tabla
										ContentValues valores_task = new ContentValues();

										// id_task and activity both hold the activity index,
										// giving one Task row per activity.
										valores_task.put("id_task", activity);
										valores_task.put("name", "" + nametask);
										valores_task.put("zone", "" + ettaskzone.getText().toString());
										valores_task.put("activity", activity);
										valores_task.put("date", "" + ettaskdate.getText().toString());
										// task_type comes from the spinner listener's field, not
										// from a fresh read of the spinner.
										valores_task.put("type", task_type);
										valores_task.put("windowopen", "" + etwindowopen.getText().toString());
										valores_task.put("windowclose", "" + etwindowclose.getText().toString());
										valores_task.put("startime", "" + etstarpointtime.getText().toString());
										valores_task.put("goaltime", "" + etgoalclose.getText().toString());
										valores_task.put("comments", "" + ettaskcomments.getText().toString());
										valores_task.put("gotonext", gotonextOnOpen);

										TracksSQLite admin = new TracksSQLite(CompetitionActivity.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
										// update and insert below go through the handle from
										// getReadableDatabase, which SQLiteOpenHelper normally
										// opens writable.
										db = admin.getReadableDatabase();

										// Update-or-insert: an existing row for this activity is
										// overwritten; otherwise a new row is added.
										Cursor c = db.rawQuery(" SELECT * FROM Task WHERE activity = " + activity, null);
										if (c.moveToFirst()) {
											db.update("Task", valores_task, "activity =" + activity, null);
											Log.e(tag, "actualiza");
										} else {
											db.insert("Task", null, valores_task);
											Log.e(tag, "crea");

										}
										db.close();

										// The export file name is the dialog text, which may
										// differ from the stored task name; the final argument is
										// false here and true in the share handler.
										String filename = etwptname.getText().toString();
										Utilidades.ExportCompetititonToGPX(filename, activity, CompetitionActivity.this, false);

										// The dialog closes only when the whole block finishes; a
										// NumberFormatException is swallowed and leaves it open.
										dialog.dismiss();

									} catch (NumberFormatException e) {
									}
								}

							});

							// Boton CANCELAR
							btcancelmenu.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
							dialog.show();

						} else {
							Utilidades.mensaje(getResources().getString(R.string.errorsdcard), CompetitionActivity.this);
						}

					}
				});

				// Stores the task row as the save button does, then exports using the task name as
				// the file name and true as the final argument, with no name dialog.
				Button btsharetask = (Button) v.findViewById(R.id.btsharetask);
				btsharetask.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
						if (isSDPresent) {
							try {
								int gotonext;

								if (cbgotonext.isChecked()) {
									gotonext = 1;
								} else {
									gotonext = 0;
								}

								String nametask = "" + ettaskname.getText().toString();
								String[] actividad_name = res.getStringArray(R.array.entries_prf_activity);
								if (nametask.equals("")) {
									nametask = "Compe " + actividad_name[activity];
									ettaskname.setText(nametask);
								}

								// Definimos los campos que tendra la tabla
								ContentValues valores_task = new ContentValues();

								valores_task.put("id_task", activity);
								valores_task.put("name", "" + nametask);
								valores_task.put("zone", "" + ettaskzone.getText().toString());
								valores_task.put("activity", activity);
								valores_task.put("date", "" + ettaskdate.getText().toString());
								valores_task.put("type", task_type);
								valores_task.put("windowopen", "" + etwindowopen.getText().toString());
								valores_task.put("windowclose", "" + etwindowclose.getText().toString());
								valores_task.put("startime", "" + etstarpointtime.getText().toString());
								valores_task.put("goaltime", "" + etgoalclose.getText().toString());
								valores_task.put("comments", "" + ettaskcomments.getText().toString());
								valores_task.put("gotonext", gotonext);

								TracksSQLite admin = new TracksSQLite(CompetitionActivity.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
								db = admin.getReadableDatabase();

								Cursor c = db.rawQuery(" SELECT * FROM Task WHERE activity = " + activity, null);

								if (c.moveToFirst()) {
									db.update("Task", valores_task, "activity =" + activity, null);

									Log.e(tag, "actualiza");
								} else {
									db.insert("Task", null, valores_task);

									Log.e(tag, "crea");

								}
								db.close();

								Utilidades.ExportCompetititonToGPX(nametask, activity, CompetitionActivity.this, true);

							} catch (NumberFormatException e) {
							}

						} else {
							Utilidades.mensaje(getResources().getString(R.string.errorsdcard), CompetitionActivity.this);
						}
					}
				});

				// Tapping the date field opens the date dialog instead of relying on typed input.
				ettaskdate.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						showDialogPicker(DATE_DIALOG_ID);
					}
				});

				final ArrayAdapter<CharSequence> spinner_adapterType = ArrayAdapter.createFromResource(CompetitionActivity.this,
						R.array.select_type_competition, android.R.layout.simple_spinner_item);
				spinner_adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sptasktype.setAdapter(spinner_adapterType);
				// Starts on the type loaded by setDataTask; the listener below keeps task_type in
				// step with later picks.
				sptasktype.setSelection(task_type);
				sptasktype.setOnItemSelectedListener(new OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

						task_type = sptasktype.getSelectedItemPosition();

					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

				etwindowopen.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialogPicker(TIME_WINDOWOPEN);
					}
				});

				etwindowclose.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialogPicker(TIME_WINDOWCLOSE);

					}
				});

				etstarpointtime.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialogPicker(TIME_STARTIME);

					}
				});

				etgoalclose.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialogPicker(TIME_GOALTIME);

					}
				});

				// Stores the task row for the current activity without writing any file, then
				// confirms with a message.
				btoktask.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						String nametask = "" + ettaskname.getText().toString();
						String[] actividad_name = res.getStringArray(R.array.entries_prf_activity);
						if (nametask.equals("")) {
							nametask = "Compe " + actividad_name[activity];
							ettaskname.setText(nametask);
						}
						int gotonext;

						if (cbgotonext.isChecked()) {
							gotonext = 1;
						} else {
							gotonext = 0;
						}

						// Definimos los campos que tendra la tabla
						ContentValues valores_task = new ContentValues();

						valores_task.put("id_task", activity);
						valores_task.put("name", "" + nametask);
						valores_task.put("zone", "" + ettaskzone.getText().toString());
						valores_task.put("activity", activity);
						valores_task.put("date", "" + ettaskdate.getText().toString());
						valores_task.put("type", task_type);
						valores_task.put("windowopen", "" + etwindowopen.getText().toString());
						valores_task.put("windowclose", "" + etwindowclose.getText().toString());
						valores_task.put("startime", "" + etstarpointtime.getText().toString());
						valores_task.put("goaltime", "" + etgoalclose.getText().toString());
						valores_task.put("comments", "" + ettaskcomments.getText().toString());
						valores_task.put("gotonext", gotonext);

						TracksSQLite admin = new TracksSQLite(CompetitionActivity.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
						db = admin.getReadableDatabase();

						Cursor c = db.rawQuery(" SELECT * FROM Task WHERE activity = " + activity, null);
						if (c.moveToFirst()) {
							db.update("Task", valores_task, "activity =" + activity, null);
							Log.e(tag, "actualiza");
						} else {
							db.insert("Task", null, valores_task);
							Log.e(tag, "crea");

						}
						db.close();
						Utilidades.mensaje(getString(R.string.competitionok), CompetitionActivity.this);

					}
				});

				// After confirmation the row is not removed but overwritten with empty strings;
				// setDataTask then reloads it, so the form clears.
				btdeletetask.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						// borrados de BD
						final String advertencia = getResources().getString(R.string.advertencia);
						String message = getResources().getString(R.string.reallydeletecompetition);
						String no = getResources().getString(R.string.no);
						String si = getResources().getString(R.string.yes);
						AlertDialog.Builder builder = new AlertDialog.Builder(CompetitionActivity.this);
						builder.setMessage(message).setTitle(advertencia).setCancelable(false).setNegativeButton(no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).setPositiveButton(si, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								ContentValues valores_task = new ContentValues();

								valores_task.put("id_task", activity);
								valores_task.put("name", "");
								valores_task.put("zone", "");
								valores_task.put("activity", activity);
								valores_task.put("date", "");
								// SQLite reads an empty string as 0 through getInt, so the
								// reloaded type and checkbox go back to their first position and
								// unticked.
								valores_task.put("type","");
								valores_task.put("windowopen", "");
								valores_task.put("windowclose", "");
								valores_task.put("startime", "");
								valores_task.put("goaltime", "");
								valores_task.put("comments", "");
								valores_task.put("gotonext", "");

								TracksSQLite admin = new TracksSQLite(CompetitionActivity.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
								db = admin.getReadableDatabase();

								Cursor c = db.rawQuery(" SELECT * FROM Task WHERE activity = " + activity, null);
								if (c.moveToFirst()) {
									db.update("Task", valores_task, "activity =" + activity, null);
									Log.e(tag, "actualiza");
								} else {
									db.insert("Task", null, valores_task);
									Log.e(tag, "crea");

								}
								db.close();
								Utilidades.mensaje(getString(R.string.competitiondeletedok), CompetitionActivity.this);
								setDataTask(activity);
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});

				break;

			case 1:
				v = inflater.inflate(R.layout.competition2, null);

				TextView tvturnpointstitle = (TextView) v.findViewById(R.id.tvturnpointstitle);
				tvturnpointstitle.setTypeface(font_title);

				// Shared with the activity spinner and the turnpoint dialogs, which refresh this
				// list after changes.
				lvturnpoints = (ListView) v.findViewById(R.id.lvturnpoints);
				UtilsAdvertising.setAdmodView(CompetitionActivity.this, v, "2");
				Button btnewturnpoint = (Button) v.findViewById(R.id.btnewturnpoint);
				btnewturnpoint.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// The LIMIT 1 query only checks that at least one waypoint exists; with
						// none, a message is shown instead of the turnpoint dialog.
						TracksSQLite admin = new TracksSQLite(CompetitionActivity.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
						SQLiteDatabase db = admin.getWritableDatabase();
						Cursor c = db.rawQuery(" SELECT * FROM Waypoints LIMIT 1", null);
						if (c.moveToFirst()) {
							db.close();
							UtilsCompetition.dialogEditTurnpoint(CompetitionActivity.this, 0, 0, -1, -1, lvturnpoints, activity, null);
						} else {
							db.close();
							Utilidades.mensaje(res.getString(R.string.nowaypoints), CompetitionActivity.this);
						}

					}
				});

				Button btdeleteturnpoints = (Button) v.findViewById(R.id.btdeleteturnpoints);
				// After confirmation every turnpoint of the current activity is deleted and the
				// list is rebuilt from the table.
				btdeleteturnpoints.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {

						// borrados de BD
						final String advertencia = getResources().getString(R.string.advertencia);
						String message = getResources().getString(R.string.reallydeleteallturnpoints);
						String no = getResources().getString(R.string.no);
						String si = getResources().getString(R.string.yes);
						AlertDialog.Builder builder = new AlertDialog.Builder(CompetitionActivity.this);
						builder.setMessage(message).setTitle(advertencia).setCancelable(false).setNegativeButton(no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).setPositiveButton(si, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								TracksSQLite admin = new TracksSQLite(CompetitionActivity.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
								SQLiteDatabase db = admin.getWritableDatabase();
								db.execSQL("DELETE FROM Turnpoints" + " WHERE activity = " + activity);
								UtilsCompetition.listaTurnpoints(CompetitionActivity.this, lvturnpoints, activity, 0);
							}
						});
						AlertDialog alert = builder.create();
						alert.show();

					}
				});

				break;

			case 2:
				v = inflater.inflate(R.layout.competition3, null);
				UtilsAdvertising.setAdmodView(CompetitionActivity.this, v, "3");

				mapView = (MapView) v.findViewById(R.id.mapview);

				OnlineTileSourceBase type_map_osm;
				// Preference values 5 to 8 pick a named tile source; any other value, including
				// the default 4, uses the default source.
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
				}

				mapView.setTileSource(type_map_osm);

				// Built-in zoom controls are off because the zoom buttons below track zoom_level
				// themselves and clamp it to 2 through 22.
				mapView.setBuiltInZoomControls(false);
				mapController = mapView.getController();
				mapController.setZoom(zoom_level);
				mapView.setMultiTouchControls(true);

				final LinearLayout lymapview = (LinearLayout) v.findViewById(R.id.lymapview);
				Button btnewwaypoint = (Button) v.findViewById(R.id.btnewwaypoint);
				final Button btscrollup = (Button) v.findViewById(R.id.btscrollup);
				final Button btscrollright = (Button) v.findViewById(R.id.btscrollright);
				final Button btscrollleft = (Button) v.findViewById(R.id.btscrollleft);
				final Button btscrolldown = (Button) v.findViewById(R.id.btscrolldown);
				final Button btzoommas = (Button) v.findViewById(R.id.btzoommas);
				final Button btzoommenos = (Button) v.findViewById(R.id.btzoommenos);
				final Button btzoomall = (Button) v.findViewById(R.id.btzoomall);
				Button btzoom = (Button) v.findViewById(R.id.btzoom);
				final ImageView ivpositionwpt = (ImageView) v.findViewById(R.id.ivpositionwpt);

				LinearLayout lllateralbuttons = (LinearLayout) v.findViewById(R.id.lllateralbuttons);

				// The four scroll buttons and their container are hidden unless the
				// lateral-buttons preference is on.
				if (!prf_lateralbuttons) {
					btscrollup.setVisibility(View.GONE);
					btscrolldown.setVisibility(View.GONE);
					btscrollleft.setVisibility(View.GONE);
					btscrollright.setVisibility(View.GONE);
					lllateralbuttons.setVisibility(View.GONE);
				} else {
					lllateralbuttons.setVisibility(View.VISIBLE);
				}
				final TextView tv_zoom = (TextView) v.findViewById(R.id.tv_zoom);
				tv_zoom.setTypeface(font_title);
				// 255 is fully opaque; the touch listener switches the marker between 0 and 255.
				ivpositionwpt.setAlpha(255);
				// The map control overlay starts hidden and appears on the first touch.
				lymapview.setVisibility(View.GONE);

				point_actual = UtilsWaypoints.verWaypoints(mapView, CompetitionActivity.this, null, null, activity, null);
				Utilidades.zoomToCenter(mapView, point_actual);

				TracksSQLite admin = new TracksSQLite(CompetitionActivity.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
				SQLiteDatabase db = admin.getReadableDatabase();
				Cursor c;
				// When the app name matches the fixed name, only the first three turnpoints count
				// toward the zoom-all bounds.
				if (appname.equals("Braronix Lite")) {
					c = db.rawQuery(" SELECT * FROM Turnpoints WHERE activity = " + activity + " LIMIT 3 ", null);
				} else {
					c = db.rawQuery(" SELECT * FROM Turnpoints WHERE activity = " + activity, null);
				}
				if (c.moveToFirst()) {
					do {
						// Latitude and longitude are read by column position 9 and 10, so they
						// depend on the Turnpoints column order.
						double latitude = c.getDouble(9);
						double longitude = c.getDouble(10);

						// Degrees become truncated microdegrees: 40.1234567 becomes 40123456.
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
					} while (c.moveToNext());
				}
				db.close();

				// On each touch, hides the center marker when point_actual sits within 25 pixels
				// of the map center, refreshes the zoom button states, shows the control overlay
				// and, when the finger lifts, starts a three-second timer that hides it again.
				mapView.setOnTouchListener(new OnTouchListener() {
					// Created on the UI thread, so its message hides the overlay from there and
					// clears delayoff_b, letting the next lift start a new timer.
					final Handler progressHandler = new Handler() {

						public void handleMessage(Message msg) {
							Log.d(tag, "apagando botones");

							lymapview.setVisibility(View.GONE);
							delayoff_b = false;
						}

					};

					@Override
					public boolean onTouch(View v, final MotionEvent event) {
						final GeoPoint currentCenter = (GeoPoint) mapView.getMapCenter();
						int radio_control = 25;

						Projection projection = mapView.getProjection();
						Point centro = new Point();
						projection.toPixels(currentCenter, centro);

						Point position_actual = new Point();
						projection.toPixels(point_actual, position_actual);

						// Both axes must fall strictly inside the box: a center at (240, 400) and
						// a point at (250, 390) differ by 10 on each axis, so the marker is
						// hidden.
						if (position_actual.y < (centro.y + radio_control) && position_actual.y > (centro.y - radio_control)
								&& position_actual.x < (centro.x + radio_control) && position_actual.x > (centro.x - radio_control)) {
							ivpositionwpt.setAlpha(0);

						} else {
							ivpositionwpt.setAlpha(255);
						}

						// Thread lanzado para la espera de ocultamiento
						final Thread delayoff = new Thread(new Runnable() {

							public void run() {
								try {
									// Checked again inside the thread, so a second timer started
									// before the first sets the flag still waits only once.
									if (!delayoff_b) {
										delayoff_b = true;
										Thread.sleep(3000); // Waiting three
															// second
										progressHandler.sendMessage(progressHandler.obtainMessage());
									}
								} catch (final InterruptedException ex) {
								}
							}

						});

						// Disables the zoom buttons at the same limits, 2 and 22, that their click
						// handlers clamp to.
						if (zoom_level <= 2) {
							btzoommenos.setEnabled(false);
						} else {
							btzoommenos.setEnabled(true);
						}
						if (zoom_level >= 22) {
							btzoommas.setEnabled(false);
						} else {
							btzoommas.setEnabled(true);
						}

						// Any touch ends center mode, so the zoom buttons stop re-centering after
						// the map has been moved by hand.
						ico_center = false;
						final int action = event.getAction();
						lymapview.setVisibility(View.VISIBLE);

						if (!delayoff_b && action == android.view.MotionEvent.ACTION_UP)
							delayoff.start();

						// Returning false lets the MapView still handle the gesture for panning
						// and pinch zoom.
						return false;
					}
				});

				btscrollup.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Each scroll button moves the map by 20 pixels in its direction.
						mapController.scrollBy(0, -20);
					}
				});

				btscrollright.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						mapController.scrollBy(20, 0);
					}
				});

				btscrollleft.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						mapController.scrollBy(-20, 0);
					}
				});

				btscrolldown.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						mapController.scrollBy(0, 20);
					}
				});

				btzoommas.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {

						if (zoom_level < 22) {
							zoom_level++;
						}
						mapController.setZoom(zoom_level);
						tv_zoom.setText(String.valueOf(zoom_level));
						// After the center button is used, zooming re-centers on point_actual.
						if (ico_center)
							mapController.animateTo(point_actual);
					}
				});

				btzoommenos.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (zoom_level > 2) {
							zoom_level--;
						}
						mapController.setZoom(zoom_level);
						tv_zoom.setText(String.valueOf(zoom_level));
						if (ico_center)
							mapController.animateTo(point_actual);
					}
				});

				btzoomall.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {

						// The span and center are in microdegrees. Latitudes 40.0 and 40.5 give a
						// span of 500000 and a center of 40250000, using integer division. With no
						// turnpoints the bounds keep their start values and the map stays where it is.
						if (lat_min > lat_max)
							return;
						// zoomToSpan takes the latitude span first, then the longitude span;
						// zoom_level is read back afterwards so the plus and minus buttons
						// continue from the new level.
						mapView.getController().zoomToSpan(lat_max - lat_min, lng_max - lng_min);
						zoom_level = mapView.getZoomLevel();
						mapController.animateTo(new GeoPoint((lat_max + lat_min) / 2, (lng_max + lng_min) / 2));
						tv_zoom.setText(String.valueOf(zoom_level));

					}
				});

				btzoom.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Restores the tracked zoom level, re-centers on the last waypoint point
						// when there is one and turns on center mode for the zoom buttons.
						mapController.setZoom(zoom_level);
						if (point_actual != null) {
							mapController.animateTo(point_actual);

						}
						tv_zoom.setText(String.valueOf(zoom_level));
						ico_center = true;
					}
				});

				btnewwaypoint.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							// Opens the turnpoint dialog with the map attached, then redraws the
							// waypoints and keeps the returned point for centering.
							UtilsCompetition.dialogEditTurnpoint(CompetitionActivity.this, 0, 0, -1, -1, lvturnpoints, activity, mapView);

							Log.e(tag, "pintamos");
							point_actual = UtilsWaypoints.verWaypoints(mapView, CompetitionActivity.this, null, null, activity, null);

						} catch (NumberFormatException e) {
						}
					}
				});

				break;

			}

			((ViewPager) collection).addView(v, 0);

			return v;
		}

		// return true if objects are associated
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by their root view, so every inflated page layout must have a
			// LinearLayout root for these casts to hold.
			return view == ((LinearLayout) object);
		}

		// Removes the page when it leaves the screen
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((LinearLayout) view);
		}

		@Override
		public void finishUpdate(View container) {
		}

		// Called when the container gives you a chance to restore the state
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		// Called when the container gives you a chance to save the state
		@Override
		public Parcelable saveState() {
			// No pager state is saved, so the pages are rebuilt from the database after
			// recreation.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		// Called when the container completes changes
		@Override
		public void finishUpdate(ViewGroup container) {
		}

		// Called when the container starts changing the current displayed page
		@Override
		public void startUpdate(ViewGroup container) {
			super.startUpdate(container);
		}
	}

	/**
	 * Reads the Task row for the given activity by column position, strips every space from the
	 * date and time columns, and writes all values into the page 0 widgets, which must already be
	 * assigned. With no row, every field is blank, the type is 0 and the checkbox is unticked.
	 */
	public void setDataTask(int activity) {

		TracksSQLite admin = new TracksSQLite(CompetitionActivity.this, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
		db = admin.getReadableDatabase();

		Cursor c = db.rawQuery(" SELECT * FROM Task WHERE activity = " + activity, null);
		if (c.moveToFirst()) {
			task_name = c.getString(1);
			task_zone = c.getString(3);
			// Removing spaces drops the trailing space the pickers append: "08:30:00 " is loaded
			// as "08:30:00".
			task_date = c.getString(4).replace(" ", "");
			task_type = c.getInt(5);
			task_windowopen = c.getString(6).replace(" ", "");
			task_windowclose = c.getString(7).replace(" ", "");
			task_startime = c.getString(8).replace(" ", "");
			task_goaltime = c.getString(9).replace(" ", "");
			task_comments = c.getString(10);
			task_gotonext = c.getInt(11);
		} else {
			task_name = "";
			task_zone = "";
			task_date = "";
			task_type = 0;
			task_windowopen = "";
			task_windowclose = "";
			task_startime = "";
			task_goaltime = "";
			task_comments = "";
			task_gotonext = 0;
		}
		db.close();
		ettaskname.setText(task_name);
		ettaskzone.setText(task_zone);
		ettaskdate.setText(task_date);
		sptasktype.setSelection(task_type);
		etwindowopen.setText(task_windowopen);
		etwindowclose.setText(task_windowclose);
		etstarpointtime.setText(task_startime);
		etgoalclose.setText(task_goaltime);
		ettaskcomments.setText(task_comments);
		
		// Only a stored 1 ticks the box; any other value leaves it unticked.
		if (task_gotonext==1){
			cbgotonext.setChecked(true);
		}else{
			cbgotonext.setChecked(false);
		}
	}

	/**
	 * Joins the returned folder and file name, takes the text after the last dot in lower case,
	 * and imports the file into the current activity only when that text is gpx.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == REQUEST_PATH) && (resultCode == Activity.RESULT_OK)) {

			curFileName = data.getStringExtra("GetFileName");
			String curFolderName = data.getStringExtra("GetPath");

			if (curFolderName != null) {
				// Without a folder extra the file name is used on its own.
				curFileName = curFolderName + "/" + curFileName;
			}

			String fileselected = curFileName;

			String[] extension = fileselected.split("\\.");
			// "Task.GPX" gives "gpx"; a name with no dot gives the whole name in lower case, which
			// is rejected unless it is exactly gpx.
			String ext = extension[extension.length - 1].toLowerCase();
			new File(fileselected);

			Log.e(tag, "file: " + fileselected);

			if (ext.equals("gpx")) {

				Utilidades.importGpxCompetition(fileselected, this, activity);

			} else {
				Utilidades.mensaje(getResources().getString(R.string.onlygpxfiles), this);
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The update loop sees the flag after its current sleep, so it may run for up to about
		// five more seconds.
		updateThread_stop = true;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key sets the same stop flag before the default handling closes the
			// activity.
			updateThread_stop = true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
