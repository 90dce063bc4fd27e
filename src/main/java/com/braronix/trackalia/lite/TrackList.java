/*
 * Lists the recorded tracks stored in the local SQLite database "DBTracks", filtered by activity,
 * and offers per-track actions through option dialogs: view, charts, resume recording, edit,
 * export, delete, and upload to a remote server. listatracks fills the list together with parallel
 * lists (origin, competition, activity, remote id) indexed by list position. A tap copies that
 * row's entries into the selectId_* fields, which the dialogs built in onCreateDialog read when an
 * action is clicked. The static dialogEditTrack and sendTrackalia can be opened from other
 * contexts, and they share static state (actividad, equipacion, array_ideq, equipmentList,
 * name_eq, result) with their spinner listeners. An upload runs on a worker thread that builds
 * point and waypoint text, posts it, and passes the split response to a Handler that updates the
 * dialog on the UI thread.
 */
package com.braronix.trackalia.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.osmdroid.util.GeoPoint;

/**
 * Much of the state is static so the static dialog methods and their anonymous listeners can read
 * and write it; an edit dialog and an upload dialog therefore overwrite the same actividad,
 * equipacion and equipment lists, and the values outlive a single instance of this activity.
 */
public class TrackList extends Activity {
	/**
	 * Index n holds the activity index of the nth row read by listatracks, in the same order as
	 * the adapter rows, so the position passed to onItemClick indexes it directly.
	 */
	private ArrayList<Integer> actividadTrack; // Array lista para gestionar actividades de los tracks
	/**
	 * Holds the track's origin column, or "" when the column is null; the value "SIM" routes a tap
	 * to the shorter simulator menu and sets the simulator extra when recording resumes.
	 */
	private ArrayList<String> origenTrack; // Array lista para gestionar origen de los tracks (SIM / TKT)
	/**
	 * Maps an equipment spinner position to its id_equipment; it is rebuilt every time the
	 * equipment spinner is refilled and holds a single 0 when the activity has no equipment.
	 */
	private static ArrayList<Integer> array_ideq;
	/**
	 * Rows shown by the equipment spinner; it is always rebuilt together with array_ideq so both
	 * lists stay the same length and in the same order.
	 */
	public static ArrayList<ItemEquipments> equipmentList;
    /**
     * Static, so the save listener reads the checkbox of the edit dialog that was opened most
     * recently.
     */
    private static CheckBox cbcompetition;
    /**
     * Remote track id per list row, from the Tracks table; a value of 0 or less is treated as "not
     * uploaded yet" by the option menu.
     */
    private ArrayList<Long> trackaliaId; // Array lista para gestionar track ID de trackalia
    /**
     * Competition column per list row; -1 means not a competition track, and any value of 0 or
     * more makes "continue recording" pass the activity index as the competition extra.
     */
    private ArrayList<Integer> competitionTrack; // Array lista para gestionar competition de los tracks
    private String curFileName;
    private int arrayOptionTracks;

	/**
	 * Root folder on external storage; FileChooser opens in its tracks/ subfolder, and equipment
	 * photos are read from images/equipmentN.jpg below it.
	 */
	public static String appDirectory = Environment.getExternalStorageDirectory() + "/Braronix/";
	private static final String tag = "TrackList";

	/**
	 * Accumulated text body of the point lines sent in an upload; senddata clears it before each
	 * build, so it never carries points from a previous track.
	 */
	private static String points = "";
	/**
	 * Shown by the send button on the UI thread and dismissed by the upload worker thread once
	 * senddata has returned.
	 */
	private static ProgressDialog progressBar;
	/**
	 * Created with no Looper argument, so it binds to the Looper of the thread that first
	 * initialises this class; the upload thread posts progress updates through it.
	 */
	private static Handler progressBarHandler = new Handler();
	/**
	 * The upload worker loops while this is below 100; the send button resets it to 0, and
	 * senddata always returns 100, so each send makes exactly one pass.
	 */
	public static int progressBarStatus = 0;
	/**
	 * Value pushed into the progress dialog after each senddata pass.
	 */
	private static int progressBarStatus2 = 0;
	private static Boolean vali1 = false;
	/**
	 * True when the zone field is non-empty; an upload starts only when this holds at the time the
	 * send button is clicked.
	 */
	private static Boolean vali2 = false;
	public static int upload = 0;
	/**
	 * Distance in metres: a waypoint closer than 150 m to any sent track point is attached to the
	 * upload.
	 */
	private static int distanceMaxWptTrack = 150;
	/**
	 * Request code for the FileChooser launched in onCreate; onActivityResult acts only on results
	 * carrying this code.
	 */
	private static final int REQUEST_PATH = 2;

	// --------------------------------------------------------------
	// Menus
	// --------------------------------------------------------------
	private static final int DIALOG_OPCIONESTRACK = 0;
	
	/**
	 * Dialog ids for showDialog; the _SIM menu is used for tracks whose origin is "SIM" and has
	 * only five actions, so its item indices differ from those of the full menu.
	 */
	private static final int DIALOG_OPCIONESTRACK_SIM = 1;

	// Linkamos layouts
	ListView lvtrackslist;

	/**
	 * Remote id of the tapped track, copied from trackaliaId in onItemClick.
	 */
	private long selectId_trackalia;
	private TextView tvnotracks;
	private int selectId_actividad;
	/**
	 * -1 means no track has been tapped; both menus ignore clicks unless it is 0 or more, and
	 * borrartrack resets it after a delete.
	 */
	public long selectId = -1;
	private String selectId_origen;
	/**
	 * Competition value of the tapped track; listatracks reads it with getInt, so it is never null
	 * once a row has been tapped.
	 */
	private Integer selectId_competition;

	/**
	 * Index in equipmentList whose id equals equipacion, used to preselect the equipment spinner;
	 * if no row matches, it keeps its previous value.
	 */
	public static int position_eq;
	/**
	 * Set in onCreate before listatracks and the activity spinner listener look up drawables
	 * through it; the static dialogs use their own local Resources instead.
	 */
	public static Resources r;
	private List<String> item = null;
	public static String name_eq;
	/**
	 * Activity index shared by the list filter spinner and both track dialogs; the dialogs
	 * overwrite it with the track's activity, so a later onCreate starts the filter spinner at
	 * that index.
	 */
	public static int actividad;
	/**
	 * id_equipment of the equipment chosen in the edit or upload dialog; it is saved to the
	 * equipacion column and used to preselect the spinner.
	 */
	public static int equipacion;
	/**
	 * Upload response split on "|": [0] is the status code, [1] the remote track id, and [2]..[7]
	 * up to three pairs of competition id and name; the catch blocks set it to a single "".
	 */
	public static String[] result;
	private static String uploadResponse;
	/**
	 * Position chosen in the competition spinner; it indexes myCompeIDArray when a competition is
	 * added.
	 */
	private static int selectedCompePosition;
	/**
	 * Stays -1 until the activity spinner reports a selection; it is reused as the list filter
	 * after a delete or an import, and as the activity of imported files.
	 */
	private int activitySelected = -1;
    /**
     * Read from the prf_maps_type preference; values of 4 or more open the track in VisorTrackOsm.
     */
    public Integer type_map = 4; // OSM

	// --------------------------------------------------------------
	// Al arrancar la activity...
	// --------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads the display preferences before any layout is set, because the window flags below
		// depend on them.
		super.onCreate(savedInstanceState);

		// Cargamos la configuración
		SharedPreferences configuracion = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Mapa utilizado
        type_map = Integer.valueOf(configuracion.getString("prf_maps_type", "4"));
		// Barra de estado
		boolean prf_barraestado = configuracion.getBoolean("prf_barraestado",
				false);
		// requestWindowFeature must run before setContentView, since Android refuses window
		// features once content is set; that is why the title removal and full-screen flags come
		// first.
		if (!prf_barraestado) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.tracklist);

		// Typefaces are loaded from the APK assets each time the activity is created; only the
		// title font is applied below.
		Typeface font = Typeface.createFromAsset(getAssets(), "Nakadai.ttf");
		Typeface font_title = Typeface.createFromAsset(getAssets(),
				"Montalban.ttf");
		TextView tvgestiontracks = (TextView) findViewById(R.id.tvgestiontracks);
		tvnotracks = (TextView) findViewById(R.id.tvnotracks);
		Button btloadtrack = (Button) findViewById(R.id.btloadtrack);
		Button btdeletetracks = (Button) findViewById(R.id.btdeletetracks);
		lvtrackslist = (ListView) findViewById(R.id.lvtrackslist);

		tvgestiontracks.setTypeface(font_title);
		btloadtrack.setTypeface(font_title);
		btdeletetracks.setTypeface(font_title);

		// Must be assigned before listatracks runs and before the spinner listener looks up icons
		// through r.
		r = getResources();

        // List tracks...
		listatracks(-1);

		// AdMob
		UtilsAdvertising.setAdmodView(TrackList.this, null, "");

		// Botón para cargar un track desde fichero
		btloadtrack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // Opens the file picker in the app's tracks folder; the chosen path comes back
                // through onActivityResult under REQUEST_PATH.
                Intent intent = new Intent(TrackList.this, FileChooser.class);
                intent.putExtra("currentDir", appDirectory + "tracks/");
                startActivityForResult(intent, REQUEST_PATH);
			}
		});

		// The spinner background starts as the drawable named ico_all and is later replaced by
		// ico_<position>, so a drawable must exist for every activity index.
		int ruta_ico_act = r.getIdentifier("ico_" + "all" + "", "drawable",
				getPackageName());
		Drawable drawable;
		drawable = r.getDrawable(ruta_ico_act);

		final Spinner sp_activity = (Spinner) findViewById(R.id.sp_activity);
		// Creamos un adapter a partir de los datos de nuestro array de recursos
		final ArrayAdapter<CharSequence> spinner_adapter = ArrayAdapter
				.createFromResource(this, R.array.entries_prf_activity,
						android.R.layout.simple_spinner_item);
		// Determinamos el tipo de letra de la lista desplegable
		spinner_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Cargamos el adapter
		sp_activity.setAdapter(spinner_adapter);
		// The spinner reports this initial selection once it is laid out, so the listener runs
		// listatracks again with that position and replaces the -1 listing built earlier in
		// onCreate.
		sp_activity.setSelection(actividad);
		sp_activity.setBackgroundDrawable(drawable);
		sp_activity.setOnItemSelectedListener(new OnItemSelectedListener() {
			@SuppressWarnings("deprecation")
			public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
				// Position 0 of entries_prf_activity lists every track, because listatracks drops
				// the WHERE clause for 0; any other position filters on that activity value.
				actividad = sp_activity.getSelectedItemPosition();
				int ruta_ico_act = r.getIdentifier("ico_" + actividad + "",
						"drawable", getPackageName());
				Drawable drawable;
				drawable = r.getDrawable(ruta_ico_act);
				sp_activity.setBackgroundDrawable(drawable);
                // Remembered so that a delete or an import relists with the same filter; for
                // example, choosing position 3 lists only rows with activity = 3.
                activitySelected = position;
				listatracks(activitySelected);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Borrar tracks
		btdeletetracks.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// -----------------------------------------------
				// Menu de preguntas para borrar todos los tracks
				// -----------------------------------------------
				// Recogemos los textos del menu desde la carpeta layout
				String advertencia = getResources().getString(
						R.string.advertencia);
				String stoptrack = getResources().getString(
						R.string.deletetracksok);
				String no = getResources().getString(R.string.no);
				String si = getResources().getString(R.string.yes);
				// Creamos el cuadro de dialogo
				AlertDialog.Builder builder = new AlertDialog.Builder(
						TrackList.this);
				// Rellenamos el cuadro de preguntas
				builder.setMessage(stoptrack)
						.setTitle(advertencia)
						.setCancelable(false)
						.setNegativeButton(no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								})

						.setPositiveButton(si,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
                                        // Any exception while clearing the tables is caught and
                                        // reported with the failure message, so the list is not
                                        // relaunched in that case.
                                        try {
                                            // Seleccionamos la base de datos
                                            TracksSQLite admin = new TracksSQLite(
                                                    TrackList.this, "DBTracks", null,
                                                    TracksSQLite.DATABASE_VERSION);
                                            SQLiteDatabase db = admin
                                                    .getWritableDatabase();

                                            // Borramos todos los track grabados
                                            db.execSQL("DELETE FROM Tracks");
                                            db.execSQL("DELETE FROM Points");
                                            Utilidades.mensaje(getString(R.string.tracksdeleteddok), TrackList.this);
                                            db.close();
                                            // Relaunches the list through its intent action with
                                            // CLEAR_TOP, so the list is rebuilt from the now empty
                                            // tables.
                                            Intent i = new Intent(
                                                    "android.intent.action.TRACKLIST");
                                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(i);
                                        } catch (Exception e) {
                                            Utilidades.mensaje(getString(R.string.tracksdeleteddnook), TrackList.this);
                                        }
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
        
    }

	/**
	 * showDialog builds each id once per activity instance and then reuses it, so the click
	 * listeners read the selectId_* fields at click time instead of capturing them; that is why
	 * one dialog serves every track.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_OPCIONESTRACK:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.select_action)
					.setItems(R.array.select_route_actions,
                            new DialogInterface.OnClickListener() {
                                private Intent intent;
                                private String type_maps_class;
                                // cm and netInfo are set when this listener object is built, which
                                // happens when the dialog is first created; later clicks reuse
                                // that network snapshot.
                                ConnectivityManager cm = (ConnectivityManager) getSystemService(
                                        Context.CONNECTIVITY_SERVICE);
                                NetworkInfo netInfo = cm.getActiveNetworkInfo();

                                // which is the row index in the select_route_actions array: 0
                                // view, 1 charts, 2 continue, 3 edit, 4 upload or open online, 5
                                // share, 6 and 7 GPX, 8 KML, 9 IGC, 10 delete. The array's order
                                // must match these tests.
                                public void onClick(DialogInterface arg0, int which) {

                                    // Si se ha pulsado alguna pista, recogemos su ID ...
                                    if (selectId >= 0) {

                                        // "Visualizar el track"
                                        if (which == 0) {

                                            // Map types of 4 or more open the osmdroid viewer; the
                                            // track id is passed as an int extra.
                                            if (type_map >= 4) {
                                                intent = new Intent(TrackList.this, VisorTrackOsm.class);
                                            }

                                            intent.putExtra("id_track", (int) selectId);
                                            startActivity(intent);
                                        }

                                        // "Gráficas del track"
                                        if (which == 1) {
                                            Intent intent = new Intent(TrackList.this, ChartGraphics.class);
                                            intent.putExtra("id_track", (int) selectId);
                                            startActivity(intent);
                                        }

                                        // "Continuar grabando el track"

                                            if (which == 2) {
                                                // The list finishes before the recorder starts, so
                                                // leaving the recorder does not return here; the
                                                // extras ask it to continue track selectId with
                                                // recording on and live mode off.
                                                finish();
                                                Intent i = new Intent(
                                                        "android.intent.action.NEWTRACKNAVEGACIONOSM");
                                                i.putExtra("continuatrack",
                                                        (int) selectId);
                                                i.putExtra("grabartrack",
                                                        1);
                                                i.putExtra("activarlive", 0);
                                                // The competition extra carries the activity index,
                                                // not the stored competition value: a track with
                                                // competition 2 and activity 5 sends 5, and one with
                                                // competition -1 sends -1.
                                                if (selectId_competition >= 0) {
                                                    i.putExtra("competition",
                                                            selectId_actividad);
                                                } else {
                                                    i.putExtra("competition", -1);
                                                }
                                                // Comprobamos si se va a realizar una simulación.
                                                if (selectId_origen.equals("SIM")) {
                                                    i.putExtra("simulator", 1);
                                                } else {
                                                    i.putExtra("simulator", 0);
                                                }
                                                i.putExtra("actividad",
                                                        selectId_actividad);
                                                startActivity(i);
                                            }

                                        // "Editar datos del track"
                                        if (which == 3){
                                            dialogEditTrack(TrackList.this,
                                                    (int) selectId);
                                        }
                                        // "Compartir track en Trackalia"
                                        if (which == 4) {
                                            // A remote id of 0 or less means the track has never
                                            // been uploaded, so the upload dialog opens with an
                                            // empty origin; otherwise the track's page on the
                                            // server opens in a browser, provided a network was
                                            // active.
                                            if (selectId_trackalia <= 0) {
                                                sendTrackalia(
                                                        TrackList.this,
                                                        (int) selectId, "");
                                            } else {
                                                // Le mostramos su track en Trackalia
                                                if (netInfo != null) {
                                                    String url = "http://www.routeshare.example/lanza.php?lanzadera=visor/visor.php&numerovuelo="
                                                            + selectId_trackalia
                                                            + "#visoruser";
                                                    Intent i = new Intent(
                                                            Intent.ACTION_VIEW);
                                                    i.setData(Uri.parse(url));
                                                    startActivity(i);

                                                } else {
                                                    Utilidades
                                                            .mensaje(
                                                                    r.getString(R.string.internetnook),
                                                                    TrackList.this);
                                                }
                                            }
                                        }

                                        // "Compartir track con los usuarios de Braronix"
                                        if (which == 5) {
                                            // Sharing needs a remote id, so a track that was never
                                            // uploaded only gets the message asking to upload it
                                            // first.
                                            if (selectId_trackalia > 0) {
                                                // Si estamos conectados a internet
                                                if (netInfo != null) {
                                                    // Compartimos el track de Braronix
                                                    final Dialog dialogShare = new Dialog(TrackList.this);
                                                    // The title feature must be requested before
                                                    // setContentView on this Dialog, as with activities.
                                                    dialogShare.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                    dialogShare.setContentView(R.layout.sharetrack);
                                                    Button bttrackcancel = (Button) dialogShare
                                                            .findViewById(R.id.bttrackcancel);

                                                    // Cargamos la web de Trackalia
                                                    WebView webView = (WebView) dialogShare
                                                            .findViewById(R.id.wvshare);

                                                    // establecemos los
                                                    // parametros
                                                    webView.getSettings().setJavaScriptEnabled(true);
                                                    webView.getSettings().setAppCacheEnabled(true);
                                                    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

                                                    // Asignamos WebView
                                                    webView.setWebViewClient(new WebViewClient() {
                                                        // Returning false keeps every followed link inside
                                                        // this WebView instead of handing it to another app.
                                                        public boolean shouldOverrideUrlLoading(
                                                                WebView view, String url) {
                                                            return false;
                                                        }
                                                    });

                                                    // Cargamos la web para compartir el track
                                                    webView.loadUrl("http://www.routeshare.example/sharetrack.php?numerovuelo="
                                                                    + selectId_trackalia);

                                                    bttrackcancel
                                                            .setOnClickListener(new OnClickListener() {
                                                                public void onClick(View v) {
                                                                    dialogShare.dismiss();
                                                                }
                                                            });

                                                    dialogShare.show();
                                                } else {
                                                    Utilidades
                                                            .mensaje(
                                                                    r.getString(R.string.internetnook),
                                                                    TrackList.this);
                                                }
                                            } else {
                                                Utilidades
                                                        .mensaje(
                                                                r.getString(R.string.uploadtracktotrackalia),
                                                                TrackList.this);
                                            }
                                        }

                                        // "Exportar track a .GPX"
                                        if (which == 6) {
                                            // Items 6 and 7 both export GPX and differ only in the
                                            // boolean passed to Utilidades.ExportGPX.
                                            Utilidades.ExportGPX((int) selectId,
                                                    TrackList.this, true);
                                        }

                                        if (which == 7) {
                                            Utilidades.ExportGPX((int) selectId,
                                                    TrackList.this, false);
                                        }

                                        // "Exportar track a .KML"
                                        if (which == 8) {
                                            Utilidades.ExportKML((int) selectId,
                                                    TrackList.this);
                                        }

                                        // "Exportar track a .IGC"
                                        if (which == 9) {
                                            Utilidades.ExportIGC((int) selectId,
                                                    TrackList.this);
                                        }

                                        // "Borrar track"
                                        if (which == 10) {
                                            // Opens a confirmation first; nothing is deleted until
                                            // the user accepts it.
                                            borrartrack();
                                        }
                                    }
                                }
                            }).create();
			break;
        case DIALOG_OPCIONESTRACK_SIM:
            // The simulator menu uses select_route_actions_sim, whose five rows map to 0 view, 1
            // charts, 2 continue, 3 edit and 4 delete.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.select_action)
                    .setItems(R.array.select_route_actions_sim,
                            new DialogInterface.OnClickListener() {
                                private Intent intent;
                                private String type_maps_class;

                                public void onClick(DialogInterface arg0, int which) {

                                    // Si se ha pulsado alguna pista, recogemos su ID ...
                                    if (selectId >= 0) {

                                        // "Visualizar el track"
                                        if (which == 0) {

                                            if (type_map >= 4) {
                                                intent = new Intent(TrackList.this, VisorTrackOsm.class);
                                            }
                                            intent.putExtra("id_track", (int) selectId);
                                            startActivity(intent);
                                        }

                                        // "Gráficas del track"
                                        if (which == 1) {
                                            Intent intent = new Intent(TrackList.this, ChartGraphics.class);
                                            intent.putExtra("id_track", (int) selectId);
                                            startActivity(intent);
                                        }

                                        // "Continuar grabando el track"
                                        if (which == 2) {
                                            finish();
                                            Intent i = new Intent(
                                                    "android.intent.action.NEWTRACKNAVEGACIONOSM");
                                            i.putExtra("continuatrack",
                                                    (int) selectId);
                                            i.putExtra("grabartrack",
                                                    1);
                                            i.putExtra("activarlive", 0);
                                            // Same rule as the full menu: the competition extra is
                                            // the activity index when the competition flag is 0 or
                                            // more, otherwise -1.
                                            if (selectId_competition >= 0)
                                                i.putExtra("competition",
                                                        selectId_actividad);
                                            else
                                                i.putExtra("competition", -1);
                                            // Comprobamos si se va a realizar una simulación.
                                            if (selectId_origen.equals("SIM")){
                                                i.putExtra("simulator", 1);
                                            }
                                            else{
                                                i.putExtra("simulator", 0);
                                            }
                                            i.putExtra("actividad",
                                                    selectId_actividad);
                                            startActivity(i);
                                        }

                                        // "Editar datos del track"
                                        if (which == 3)
                                            dialogEditTrack(TrackList.this,
                                                    (int) selectId);

                                        // "Borrar track"
                                        if (which == 4) {
                                            borrartrack();
                                        }
                                    }
                                }
                            }).create();
            break;
		}
		// Returns null for ids other than the two menu ids.
		return dialog;
	}

	// --------------------------------------------------------------
	// Diálogo de edición de los datos del track
	// --------------------------------------------------------------
	public static void dialogEditTrack(final Context context,
			final long id_track) {
		// Cargamos las variables
		final Dialog dialog = new Dialog(context);
		// The title feature is requested before setContentView, because a Dialog refuses window
		// features once content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.tracksedit);

		// ----------------------------------------------------------------
		// Tipografías
		// ----------------------------------------------------------------
		Typeface font_title = Typeface.createFromAsset(context.getAssets(),
				"Montalban.ttf");
		TextView tv_title_dialogeditracks = (TextView) dialog
				.findViewById(R.id.tv_title_dialogeditracks);
		TextView tvtitle = (TextView) dialog.findViewById(R.id.tvtitle);
		TextView tvtrackuser = (TextView) dialog.findViewById(R.id.tvtrackuser);
		TextView tvtracktype = (TextView) dialog.findViewById(R.id.tvtracktype);
		TextView tvtrackzone = (TextView) dialog.findViewById(R.id.tvtrackzone);
		TextView tvtrackequipacion = (TextView) dialog
				.findViewById(R.id.tvtrackequipacion);
		TextView tvtrackcomments = (TextView) dialog
				.findViewById(R.id.tvtrackcomments);
		tv_title_dialogeditracks.setTypeface(font_title);
		tvtitle.setTypeface(font_title);
		tvtrackuser.setTypeface(font_title);
		tvtracktype.setTypeface(font_title);
		tvtrackzone.setTypeface(font_title);
		tvtrackequipacion.setTypeface(font_title);
		tvtrackcomments.setTypeface(font_title);
		Spinner sptracktype = (Spinner) dialog.findViewById(R.id.sptracktype);
		EditText ettitle = (EditText) dialog.findViewById(R.id.ettitle);
		EditText ettrackzone = (EditText) dialog.findViewById(R.id.ettrackzone);
		EditText ettrackuser = (EditText) dialog.findViewById(R.id.ettrackuser);
		EditText ettrackcomments = (EditText) dialog
				.findViewById(R.id.ettrackcomments);
		Button bttracksave = (Button) dialog.findViewById(R.id.bttracksave);
		Button bttrackcancel = (Button) dialog.findViewById(R.id.bttrackcancel);
		// The static field now points at this dialog's checkbox; the save listener reads it
		// through the field.
		cbcompetition = (CheckBox) dialog.findViewById(R.id.cbcompetition);
		LinearLayout layout = (LinearLayout) dialog
				.findViewById(R.id.llwpttype);

		tv_title_dialogeditracks.setText(R.string.track_edition);

		// -----------------------------------------------
		// Seleccionamos el Track de la base de datos
		// -----------------------------------------------
		TracksSQLite admin = new TracksSQLite(context, "DBTracks", null,
				TracksSQLite.DATABASE_VERSION);
		// Reads the single row whose _id is id_track; the fields below come from that row, and
		// this also overwrites the static actividad and equipacion with the track's values.
		SQLiteDatabase db = admin.getReadableDatabase();
		Cursor c = db.rawQuery(" SELECT * FROM Tracks WHERE _id=" + id_track,
				null);
		c.moveToFirst();
		// -----------------------------------------------
		// Tomamos los datos del track
		// -----------------------------------------------
		String name_user = c.getString(c.getColumnIndex("user"));
		actividad = c.getInt(c.getColumnIndex("activity"));
		String fecha = c.getString(c.getColumnIndex("date"));
		String hora = c.getString(c.getColumnIndex("time"));
		String title = c.getString(c.getColumnIndex("title"));
		String zone = c.getString(c.getColumnIndex("zone"));
		String comments = c.getString(c.getColumnIndex("comments"));
		equipacion = c.getInt(c.getColumnIndex("equipacion"));
		int competicion = c.getInt(c.getColumnIndex("competition"));

		final int itemNameAttr = context.getResources().getIdentifier(
				"itemName", "array", context.getPackageName());
		final Resources r = context.getResources();
		final String[] activity_name = r
				.getStringArray(R.array.entries_prf_activity);

		ettitle.setText("" + title);
		ettrackuser.setText("" + name_user);
		ettrackzone.setText(zone);
		ettrackcomments.setText("" + comments);

		ArrayList<String> arr = new ArrayList<String>();


		// A competition value of 0 or more means the track is a competition track; -1 leaves the
		// box unchecked.
		if (competicion >= 0) {
			cbcompetition.setChecked(true);
		} else {
			cbcompetition.setChecked(false);
		}

		// Adapter del spinner de actividades
		final ArrayAdapter<CharSequence> spinner_adapter = ArrayAdapter
				.createFromResource(context, R.array.entries_prf_activity,
						android.R.layout.simple_spinner_item);
		// Determinamos el tipo de letra de la lista desplegable
		spinner_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Cargamos el adapter
		sptracktype.setAdapter(spinner_adapter);
		// The spinner fires onItemSelected for this initial position once laid out, so the
		// listener rebuilds the equipment spinner again and replaces the adapter built further
		// below.
		sptracktype.setSelection(actividad);
		sptracktype.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
				// Changing the activity changes which equipment rows are valid, so the equipment
				// lists are rebuilt from scratch for the new activity.
				actividad = position;

				// -----------------------------------------------
				// Rellenamos la lista con los datos de sus equipos
				// -----------------------------------------------
				array_ideq = new ArrayList<Integer>();
				equipmentList = new ArrayList<ItemEquipments>();
				// -----------------------------------------------
				// Seleccionamos la base de datos
				// -----------------------------------------------
				TracksSQLite admin = new TracksSQLite(context, "DBTracks",
						null, TracksSQLite.DATABASE_VERSION);
				SQLiteDatabase db = admin.getReadableDatabase();

				// -----------------------------------------------
				// Rellenamos el array con los nombres de los equipos
				// contenidos en la base de datos
				// -----------------------------------------------
				// Cargamos la base de datos de equipos
				Cursor c = db.rawQuery(
						" SELECT * FROM Equipments WHERE activity = "
								+ actividad, null);
				// Builds equipment rows in cursor order and records the match; for example, ids
				// [3,7,9] with equipacion 7 give position_eq 1.
				if (c.moveToFirst()) {
					int i = 0;
					do {
						int id_eq = c.getInt(c
								.getColumnIndex("id_equipment"));
						if (equipacion == id_eq) {
							position_eq = i;
						}
						array_ideq.add(id_eq);
						String name_eq = c.getString(c.getColumnIndex("name"));
						Integer activity_eq = (int) c.getLong(c
								.getColumnIndex("activity"));
						Long photo_eq = c.getLong(c
								.getColumnIndex("photo"));
						// An equipment row gets an icon path only when its photo number is
						// positive, for example images/equipment4.jpg for photo 4; otherwise the
						// path stays "".
						String ruta_ico = "";
						if (photo_eq > 0) {
							ruta_ico = appDirectory + "images/" + "equipment"
									+ photo_eq + ".jpg";
						}
						equipmentList.add(new ItemEquipments(id_eq, name_eq,
								activity_eq, -1, ruta_ico));
						i++;
					} while (c.moveToNext());
				} else {
					// With no equipment for this activity, a single placeholder row is shown and
					// array_ideq holds 0, so choosing it stores equipacion 0.
					String ruta_ico = "";
					position_eq = 0;
					array_ideq.add(0);
					equipmentList.add(new ItemEquipments(0,
							r.getString(R.string.noequipment), actividad,
							-1, ruta_ico));
				}

				db.close();

				final ItemEquipmentsAdapter adapter = new ItemEquipmentsAdapter(context,
						equipmentList);
				final Spinner sp_equipment = (Spinner) dialog
						.findViewById(R.id.sp_equipment);
				sp_equipment.setAdapter(adapter);
                sp_equipment.setSelection(position_eq);
				sp_equipment
						.setOnItemSelectedListener(new OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> arg0,
													   View arg1, int position, long arg3) {
								// Comprobamos cuál es el id del equipo
								// correspondiente de la base de datos en la lista
								// y así mostraremos el nombre bueno
								equipacion = array_ideq.get(position);
							}

							public void onNothingSelected(AdapterView<?> arg0) {
							}
						});
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// -----------------------------------------------
		// Rellenamos la lista con los datos de sus equipos
		// -----------------------------------------------
		array_ideq = new ArrayList<Integer>();
		equipmentList = new ArrayList<ItemEquipments>();
		// -----------------------------------------------
		// Rellenamos el array con los nombres de los equipos contenidos en la
		// base de datos
		// -----------------------------------------------
		// Cargamos la base de datos de equipos
		c = db.rawQuery(" SELECT * FROM Equipments WHERE activity = "
				+ actividad, null);
		if (c.moveToFirst()) {
			int i = 0;
			do {
				int id_eq = c.getInt(c.getColumnIndex("id_equipment"));
				if (equipacion == id_eq) {
					position_eq = i;
				}
				array_ideq.add(id_eq);
				// Prefixing "" turns a null name into text before it reaches the adapter.
				String name_eq = "" + c.getString(c.getColumnIndex("name"));
				Integer activity_eq = (int) c.getLong(c
						.getColumnIndex("activity"));
				Long photo_eq = c.getLong(c
						.getColumnIndex("photo"));
				String ruta_ico = "";
				if (photo_eq > 0) {
					ruta_ico = appDirectory + "images/" + "equipment"
							+ photo_eq + ".jpg";
				}
				// Añadimos los equipamientos
				equipmentList.add(new ItemEquipments(id_eq, name_eq, activity_eq,
						-1, ruta_ico));

				i++;
			} while (c.moveToNext());
		} else {
			String ruta_ico = "";
			// Añadimos los equipamientos
			position_eq = 0;
			array_ideq.add(0);
			equipmentList.add(new ItemEquipments(0,
					r.getString(R.string.noequipment), actividad, -1,
					ruta_ico));
		}

		final ItemEquipmentsAdapter adapter = new ItemEquipmentsAdapter(context, equipmentList);

		final Spinner sp_equipment = (Spinner) dialog
				.findViewById(R.id.sp_equipment);

		sp_equipment.setAdapter(adapter);
		// The stored equipment is preselected only when equipacion is positive; otherwise the
		// spinner stays on its first row.
		if (equipacion > 0) {
			sp_equipment.setSelection(position_eq);
		}
		sp_equipment.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
				// Comprobamos cuál es el id del equipo correspondiente de
				// la base de datos en la lista y así mostraremos el nombre
				equipacion = array_ideq.get(position);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// The read connection stays open until both the track row and the equipment rows have been
		// read.
		db.close();

		// -----------------------------------------------
		// Botón GUARDAR
		// -----------------------------------------------
		bttracksave.setOnClickListener(new OnClickListener() {
			// Writes the edited fields back to the same row; activity is taken from the spinner
			// position, and equipacion from the last equipment selection.
			public void onClick(View v) {
				// Seleccionamos la base de datos
				TracksSQLite admin = new TracksSQLite(context, "DBTracks",
						null, TracksSQLite.DATABASE_VERSION);
				SQLiteDatabase db = admin.getWritableDatabase();

				// Recogemos los datos introducidos en los campos
				ContentValues valores = new ContentValues();
				valores.put("title", "" + ettitle.getText().toString());
				valores.put("user", "" + ettrackuser.getText().toString());
				valores.put("activity", sptracktype.getSelectedItemPosition());
				valores.put("zone", "" + ettrackzone.getText().toString());
				valores.put("equipacion", equipacion);
				valores.put("comments", "" + ettrackcomments.getText().toString());
				
				// The competition column stores the activity index when checked, so checking the
				// box with activity 3 saves competition 3, and an unchecked box saves -1.
				if(cbcompetition.isChecked()){
					valores.put("competition", sptracktype.getSelectedItemPosition());
				} else {
					valores.put("competition", -1);
				}

				// Actualizamos la información del track...
				db.update("Tracks", valores, "_id =" + id_track, null);
				db.close();

				Log.d(tag, "Guardamos track " + id_track + "zone:"+cbcompetition.isChecked());
				dialog.dismiss();
				
				 // Restarts the list through its intent action so the edited values are reread;
				 // this also works when the dialog was opened from another activity's context.
				 Intent i = new Intent("android.intent.action.TRACKLIST");
                 i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                 context.startActivity(i);
			}
		});

		// -----------------------------------------------
		// Botón CANCELAR
		// -----------------------------------------------
		bttrackcancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	// --------------------------------------------------------------
	// Diálogo de envío del track a Trackalia
	// --------------------------------------------------------------
	public static void sendTrackalia(final Context context, final int id_track,
			String activityFrom) {
		// The app name is sent as the appname field of the upload.
		final String appname = context.getResources().getString(
				R.string.app_name);
		// Cargamos las variables
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.trackssendtrackalia);

		// ----------------------------------------------------------------
		// Cargamos los datos de la configuración
		// ----------------------------------------------------------------
		SharedPreferences configuracion = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Credentials come from preferences and default to "", so a user who never configured them
		// sends nothing and gets the warning.
		final String trackalia_user = String.valueOf(configuracion.getString(
				"prf_user_trackalia", ""));
		final String trackalia_password = String.valueOf(configuracion
				.getString("prf_pw_trackalia", ""));

		Typeface font_title = Typeface.createFromAsset(context.getAssets(),
				"Montalban.ttf");
		TextView tv_title_dialogeditracks = (TextView) dialog
				.findViewById(R.id.tv_title_dialogeditracks);
		final TextView tv_alert = (TextView) dialog.findViewById(R.id.tv_alert);
		final TextView tv_alert2 = (TextView) dialog
				.findViewById(R.id.tv_alert2);
		final TextView tv_alert3 = (TextView) dialog
				.findViewById(R.id.tv_alert3);
		TextView tvtitle = (TextView) dialog.findViewById(R.id.tvtitle);
		TextView tvtracktitle = (TextView) dialog
				.findViewById(R.id.tvtracktitle);
		TextView tvtrackuser = (TextView) dialog.findViewById(R.id.tvtrackuser);
		TextView tvtrackuserfromtrackalia = (TextView) dialog
				.findViewById(R.id.tvtrackuserfromtrackalia);
		TextView tvtracktype = (TextView) dialog.findViewById(R.id.tvtracktype);
		TextView tvtrackzone = (TextView) dialog.findViewById(R.id.tvtrackzone);
		TextView tvtrackequipacion = (TextView) dialog
				.findViewById(R.id.tvtrackequipacion);
		TextView tvtrackcomments = (TextView) dialog
				.findViewById(R.id.tvtrackcomments);
		final TextView tv_alert_zone = (TextView) dialog
				.findViewById(R.id.tv_alert_zone);
		tv_title_dialogeditracks.setTypeface(font_title);
		tv_alert.setTypeface(font_title);
		tv_alert2.setTypeface(font_title);
		tv_alert3.setTypeface(font_title);
		tvtitle.setTypeface(font_title);
		tvtracktitle.setTypeface(font_title);
		tvtrackuser.setTypeface(font_title);
		tvtrackuserfromtrackalia.setTypeface(font_title);
		tvtracktype.setTypeface(font_title);
		tvtrackzone.setTypeface(font_title);
		tvtrackequipacion.setTypeface(font_title);
		tvtrackcomments.setTypeface(font_title);
		Spinner sptracktype = (Spinner) dialog.findViewById(R.id.sptracktype);
		EditText ettrackzone = (EditText) dialog.findViewById(R.id.ettrackzone);

		EditText ettrackcomments = (EditText) dialog
				.findViewById(R.id.ettrackcomments);
		Button bttracksend = (Button) dialog.findViewById(R.id.btupload);
		Button bttrackcancel = (Button) dialog.findViewById(R.id.bttrackcancel);
		Button bttrackcancel2 = (Button) dialog
				.findViewById(R.id.bttrackcancel2);
		final ScrollView sv_upload = (ScrollView) dialog
				.findViewById(R.id.sv_upload);
		LinearLayout layout = (LinearLayout) dialog
				.findViewById(R.id.llwpttype);
		final LinearLayout ll_cancel = (LinearLayout) dialog
				.findViewById(R.id.ll_cancel);

		tv_title_dialogeditracks.setText(R.string.track_sendtrackalia);

		// -----------------------------------------------
		// Seleccionamos el Track de la base de datos
		// -----------------------------------------------
		// Seleccionamos la base de datos
		TracksSQLite admin = new TracksSQLite(context, "DBTracks", null,
				TracksSQLite.DATABASE_VERSION);
		SQLiteDatabase db = admin.getReadableDatabase();
		Cursor c = db.rawQuery(" SELECT * FROM Tracks WHERE _id=" + id_track,
				null);
		c.moveToFirst();
		// -----------------------------------------------
		// Tomamos los datos del track
		// -----------------------------------------------
		String name_user = c.getString(c.getColumnIndex("user"));
		actividad = c.getInt(c.getColumnIndex("activity"));
		final String fecha = c.getString(c.getColumnIndex("date"));
		String hora = c.getString(c.getColumnIndex("time"));
		String title = c.getString(c.getColumnIndex("title"));
		String zone = c.getString(c.getColumnIndex("zone"));
		String comments = c.getString(c.getColumnIndex("comments"));
		equipacion = c.getInt(c.getColumnIndex("equipacion"));

		final int itemNameAttr = context.getResources().getIdentifier(
				"itemName", "array", context.getPackageName());
		final Resources r = context.getResources();
		final String[] activity_name = r
				.getStringArray(R.array.entries_prf_activity);

		// -----------------------------------------------
		// Validación de internet
		// -----------------------------------------------
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Network availability is checked once, when the dialog opens; the send button's enabled
		// state depends on it.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Si tenemos conexión a internet...
		if (netInfo != null) {
			tv_alert.setText("");
			tv_alert.setVisibility(View.GONE);
		} else {
			tv_alert.setVisibility(View.VISIBLE);
			tv_alert.setText(R.string.internetnook);
		}

		// -----------------------------------------------
		// Validación usuario de trackalia
		// -----------------------------------------------
		if (trackalia_user.equals("") && trackalia_password.equals("")) {
			tv_alert2.setText(R.string.nousername);
			tv_alert2.setVisibility(View.VISIBLE);
		} else {
			tv_alert2.setText("");
			tv_alert2.setVisibility(View.GONE);
		}

		// -----------------------------------------------
		// Validación activar botón de envío
		// -----------------------------------------------
		if ((netInfo != null) && !trackalia_user.equals("")
				&& !trackalia_password.equals("")) {
			bttracksend.setEnabled(true);
		} else {
			bttracksend.setEnabled(false);
		}

		// -----------------------------------------------
		// Rellenamos los datos
		// -----------------------------------------------
		tvtracktitle.setText(title);
		tvtrackuserfromtrackalia.setText(trackalia_user);
		ettrackzone.setText(zone);
		ettrackcomments.setText("" + comments);

		// -----------------------------------------------
		// Determinamos si la zona está rellena o no
		// -----------------------------------------------
		if (ettrackzone.getText() == null
				|| ettrackzone.getText().toString().equals("")) {
			vali2 = false;
			tv_alert_zone.setVisibility(View.VISIBLE);
		} else {
			ettrackzone.setFocusable(true);
			tv_alert_zone.setVisibility(View.INVISIBLE);
			vali2 = true;
		}

		// Adapter spinner
		final ArrayAdapter<CharSequence> spinner_adapter = ArrayAdapter
				.createFromResource(context, R.array.entries_prf_activity,
						android.R.layout.simple_spinner_item);
		// Determinamos el tipo de letra de la lista desplegable
		spinner_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Cargamos el adapter
		sptracktype.setAdapter(spinner_adapter);
		// As in the edit dialog, the initial selection event rebuilds the equipment spinner for
		// the track's activity.
		sptracktype.setSelection(actividad);
		sptracktype.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                // Changing the activity here also changes the activity sent to the server, because
                // senddata reads the spinner position.
                actividad = position;
				// -----------------------------------------------
				// Rellenamos la lista con los datos de sus equipos
				// -----------------------------------------------
				array_ideq = new ArrayList<Integer>();
				equipmentList = new ArrayList<ItemEquipments>();
				// -----------------------------------------------
				// Seleccionamos la base de datos
				// -----------------------------------------------
				TracksSQLite admin = new TracksSQLite(context, "DBTracks",
						null, TracksSQLite.DATABASE_VERSION);
				SQLiteDatabase db = admin.getReadableDatabase();

				// -----------------------------------------------
				// Rellenamos el array con los nombres de los equipos
				// contenidos en la base de datos
				// -----------------------------------------------
				// Cargamos la base de datos de equipos
				Cursor c = db.rawQuery(
						" SELECT * FROM Equipments WHERE activity = "
								+ actividad, null);
				if (c.moveToFirst()) {
					int i = 0;
					do {
						int id_eq = c.getInt(c
								.getColumnIndex("id_equipment"));
						if (equipacion == id_eq) {
							position_eq = i;
						}
						array_ideq.add(id_eq);
						String name_eq = c.getString(c.getColumnIndex("name"));
						Integer activity_eq = (int) c.getLong(c
								.getColumnIndex("activity"));
						Long photo_eq = c.getLong(c
								.getColumnIndex("photo"));
						String ruta_ico = "";
						if (photo_eq > 0) {
							ruta_ico = appDirectory + "images/" + "equipment"
									+ photo_eq + ".jpg";
						}
						equipmentList.add(new ItemEquipments(id_eq, name_eq,
								activity_eq, -1, ruta_ico));
						i++;
					} while (c.moveToNext());
				} else {
					String ruta_ico = "";
					position_eq = 0;
					array_ideq.add(0);
					equipmentList.add(new ItemEquipments(1,
							r.getString(R.string.noequipment), actividad,
							-1, ruta_ico));
				}
				db.close();
				final ItemEquipmentsAdapter adapter = new ItemEquipmentsAdapter(context,
						equipmentList);
				final Spinner sp_equipment = (Spinner) dialog
						.findViewById(R.id.sp_equipment);

				// setAdapter keeps the item listener set further below, so selections after an
				// activity change still update equipacion and name_eq.
				sp_equipment.setAdapter(adapter);
				if (equipacion > 0) {
					sp_equipment.setSelection(position_eq);
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		// -----------------------------------------------
		// Rellenamos la lista con los datos de sus equipos
		// -----------------------------------------------
		array_ideq = new ArrayList<Integer>();
		equipmentList = new ArrayList<ItemEquipments>();
		// -----------------------------------------------
		// Rellenamos el array con los nombres de los equipos contenidos en la
		// base de datos
		// -----------------------------------------------
		// Cargamos la base de datos de equipos
		c = db.rawQuery(
				" SELECT * FROM Equipments WHERE activity = " + actividad, null);
		if (c.moveToFirst()) {
			int i = 0;
			do {
				int id_eq = c.getInt(c.getColumnIndex("id_equipment"));
				if (equipacion == id_eq) {
					position_eq = i;
				}
				array_ideq.add(id_eq);
				// After this loop name_eq holds the last row's name; the item listener replaces it
				// with the chosen row's name, and this value is what the upload sends as
				// equipment.
				name_eq = c.getString(c.getColumnIndex("name"));
				Integer activity_eq = (int) c.getLong(c
						.getColumnIndex("activity"));
				Long photo_eq = c.getLong(c
						.getColumnIndex("photo"));
				String ruta_ico = "";
				if (photo_eq > 0) {
					ruta_ico = appDirectory + "images/" + "equipment"
							+ photo_eq + ".jpg";
				}

				// Añadimos los equipamientos
				equipmentList.add(new ItemEquipments(id_eq, name_eq, activity_eq,
						-1, ruta_ico));
				i++;

			} while (c.moveToNext());
		} else {
			String ruta_ico = "";
			position_eq = 0;
			array_ideq.add(0);
			equipmentList.add(new ItemEquipments(1, r.getString(R.string.noequipment),
					actividad, -1, ruta_ico));
		}
		db.close();
		final ItemEquipmentsAdapter adapter = new ItemEquipmentsAdapter(context, equipmentList);
		final Spinner sp_equipment = (Spinner) dialog
				.findViewById(R.id.sp_equipment);

		sp_equipment.setAdapter(adapter);
		if (equipacion > 0) {
			sp_equipment.setSelection(position_eq);
		}
		sp_equipment.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
				// Comprobamos cuál es el id del equipo correspondiente de
				// la base de datos en la lista y su nombre, que se envía
				equipacion = array_ideq.get(position);
				// The name is taken from the adapter item at that position, matching the id taken
				// from array_ideq.
				name_eq = ((ItemEquipments) arg0.getItemAtPosition(position)).getName();
			}

            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

		// -----------------------------------------------
		// boton SEND TO TRACKALIA
		// -----------------------------------------------
		bttracksend.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// ----------------------------------------------------------------
				// Validación 2: ZONA rellena
				// ----------------------------------------------------------------
				if (ettrackzone.getText() == null
						|| ettrackzone.getText().toString().equals("")) {
					vali2 = false;
					tv_alert_zone.setVisibility(View.VISIBLE);
				} else {
					ettrackzone.setFocusable(true);
					tv_alert_zone.setVisibility(View.INVISIBLE);
					vali2 = true;
				}

				// Si la validación es correcta subimos el
				// track a TRACKALIA
				if (vali2) {
					// The progress dialog is shown on the UI thread and dismissed by the worker
					// once senddata returns.
					progressBar = ProgressDialog.show(
							context,
							context.getResources().getString(
									R.string.uploadingtrack)
									+ "...", context.getResources().getString(
									R.string.waitplease));
					// Reset to 0 so that the worker loop runs at least once on every send.
					progressBarStatus = 0;
					// Created inside the click listener on the UI thread, so handleMessage runs
					// there and can touch the dialog views; it reads the static result that the
					// worker wrote.
					final Handler mHandler = new Handler() {
						public void handleMessage(Message msg) {

							// Si el identificador devuelto por
							// Trackalia es un ok...
							if (result[0].trim().equals("1")) {
								sv_upload.setVisibility(View.GONE);
								ll_cancel.setVisibility(View.VISIBLE);
								tv_alert.setVisibility(View.VISIBLE);
								tv_alert2.setVisibility(View.VISIBLE);
								tv_alert3.setVisibility(View.VISIBLE);
								tv_alert.setTextColor(Color.GREEN);
								tv_alert2.setTextColor(Color.GRAY);
								tv_alert3.setTextColor(Color.MAGENTA);

								tv_alert.setText(R.string.uploadok);
								tv_alert2.setText(R.string.uploadok2);
								// LinkMovementMethod makes the anchor in the HTML text clickable.
								tv_alert3
										.setMovementMethod(LinkMovementMethod
												.getInstance());
								String text = "<a href='http://www.routeshare.example/lanza.php?lanzadera=visor/visor.php&numerovuelo="
										+ result[1] + "'>Ver Track</a>";
								tv_alert3.setText(Html.fromHtml(text));

								// Actualizamos la tabla de tracks con el
								// ID devuelto por trackalia
								TracksSQLite admin = new TracksSQLite(
										context, "DBTracks", null,
										TracksSQLite.DATABASE_VERSION);
								SQLiteDatabase db = admin
										.getWritableDatabase();

								ContentValues valores = new ContentValues();
								valores.put("trackalia", result[1]);

								db.update("Tracks", valores, "_id =" + id_track,
										null);
								db.close();

								// -------------------------------------------------
								// Rellenamos el spinner con las competiciones
								// disponibles
								// -------------------------------------------------
								int totalMycompe = 0;
								if (result[2] != null && result[3] != null) {
									Integer mycompe1 = Integer
											.valueOf(result[2]);
									String myCompeName1 = result[3];
									if (mycompe1 > 0) {
										totalMycompe++;
									}
								}

								if (result[4] != null && result[5] != null) {
									Integer mycompe2 = Integer
											.valueOf(result[4]);
									String myCompeName2 = result[5];
									if (mycompe2 > 0) {
										totalMycompe++;
									}
								}

								if (result[6] != null && result[7] != null) {
									Integer mycompe3 = Integer
											.valueOf(result[6]);
									String myCompeName3 = result[7];
									if (mycompe3 > 0) {
										totalMycompe++;
									}
								}

								// Copies the first totalMycompe pairs. For example, result
								// ["1","555","12","Cup","0",...] gives total 1, names ["Cup"] and
								// ids ["12"].
								String[] myCompeNameArray = new String[totalMycompe];
								final String[] myCompeIDArray = new String[totalMycompe];
								for (int i = 1; i <= totalMycompe; i++) {
									myCompeNameArray[i - 1] = result[(2 * i) + 1];
									myCompeIDArray[i - 1] = result[(2 * i)];
								}

								// Cargamos el spinner con las competiciones
								Spinner spMycompe = (Spinner) dialog
										.findViewById(R.id.sp_mycompe);

								ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
										context,
										android.R.layout.simple_spinner_item,
										myCompeNameArray);
								spinnerArrayAdapter
										.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								spMycompe.setAdapter(spinnerArrayAdapter);
								spMycompe
										.setOnItemSelectedListener(new OnItemSelectedListener() {
											public void onItemSelected(
                                                    AdapterView<?> arg0,
                                                    View arg1, int position,
                                                    long arg3) {
												// Stored statically so the add-competition thread
												// can index myCompeIDArray with it.
												selectedCompePosition = spMycompe
														.getSelectedItemPosition();
											}

											public void onNothingSelected(
                                                    AdapterView<?> arg0) {
											}
										});

								// ---------------------
								// Add Competition
								// ---------------------
								Button btsendmycompe = (Button) dialog
										.findViewById(R.id.btsendmycompe);
								// Sends the remote track id, a fixed flag and the chosen
								// competition id; a reply whose first field is "ok" has the
								// competition name as its second field.
								btsendmycompe
										.setOnClickListener(new OnClickListener() {
											private String nameCompe;
											private boolean sendOk;

											public void onClick(View v) {
												// Created on the UI thread inside the click, so the
												// confirmation alert is built and shown on that
												// thread after the worker signals.
												final Handler mHandler = new Handler() {
													public void handleMessage(
                                                            Message msg) {
														// Mostramos el mensaje
														// de competición añadida
														AlertDialog alertDialog = new AlertDialog.Builder(
																context).create();
														alertDialog
																.setTitle(context
																		.getResources()
																		.getString(
																				R.string.track_sendtrackalia));
														alertDialog
																.setMessage(context
																		.getResources()
																		.getString(
																				R.string.addCompeOk)
																		+ " "
																		+ nameCompe);
														alertDialog
																.show();
													}
												};

												try {

													// The request runs on its own thread because Android
													// does not allow network calls on the main thread.
													Thread thread = new Thread(
															new Runnable() {

																public void run() {
																	try {
																		// Creamos un objeto HttpClient
																		HttpClient httpclient = new DefaultHttpClient();

																		HttpPost httppost = new HttpPost(
																				"http://www.routeshare.example/utils/add_clasification.php");
																		// Añadimos el track y la competición
																		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
																		postParameters
																				.add(new BasicNameValuePair(
																						"edita_vuelo",
																						result[1]));
																		postParameters
																				.add(new BasicNameValuePair(
																						"fromBraronix",
																						"true"));
																		postParameters
																				.add(new BasicNameValuePair(
																						"idcompe",
																						myCompeIDArray[selectedCompePosition]));
																		httppost.setEntity(new UrlEncodedFormEntity(
																				postParameters));

																		ResponseHandler<String> responseHandler = new BasicResponseHandler();
																		final String response = httpclient
																				.execute(
																						httppost,
																						responseHandler);

																		// This local result hides the static one, so the
																		// add-competition reply does not overwrite the
																		// upload response.
																		String[] result = TextUtils
																				.split(
																						response,
																						"\\|");

																		// Si ha ido correctamente la subida
																		if (result[0]
																				.equals("ok")) {
																			sendOk = true;
																			nameCompe = result[1];
																			mHandler.sendEmptyMessage(0);
																		}

																	} catch (Exception e) {
																		e.printStackTrace();
																	}

																}
															});
													if (thread.isAlive()) {
														thread.stop();
													}
													thread.start();
												} catch (Exception e) {
													e.printStackTrace();
												}

											}
										});

								// Cargamos la web de Trackalia
								WebView webView = (WebView) dialog
										.findViewById(R.id.wvshare);

								// establecemos los parametros
								webView.getSettings()
										.setJavaScriptEnabled(true);
								webView.getSettings().setAppCacheEnabled(
										true);
								webView.getSettings()
										.setJavaScriptCanOpenWindowsAutomatically(
												true);

								// Asignamos WebView
								webView.setWebViewClient(new WebViewClient() {
									public boolean shouldOverrideUrlLoading(
                                            WebView view, String url) {
										return false;
									}
								});

								// Cargamos la web para compartir el track
								webView.loadUrl("http://www.routeshare.example/sharetrack.php?numerovuelo="
										+ result[1]);
							}

							// Si el identificador devuelto por
							// Trackalia es 8 (error de login)
							if (result[0].trim().equals("8")) {
								sv_upload.setVisibility(View.GONE);
								ll_cancel.setVisibility(View.VISIBLE);
								tv_alert.setVisibility(View.VISIBLE);
								tv_alert2.setVisibility(View.VISIBLE);
								tv_alert2.setTextColor(Color.GRAY);

								tv_alert.setText(R.string.error_logintrackalia);
								tv_alert2
										.setText(R.string.error_logintrackalia2);
							}

							// Si el envío ha fallado (sin respuesta)
							if (result[0].equals("")) {
								tv_alert.setVisibility(View.VISIBLE);
								tv_alert.setText(R.string.internetnook);
							}
						}
					};

					// Inicializamos los puntos que contendrán los puntos
					// de track en formato del webservice de trackalia
					// Iniciamos el thread y calculamos su progreso
					// incial
					new Thread(new Runnable() {
						private GeoPoint pointTrk;

						public void run() {
							// senddata always returns 100, so this loop runs once per send.
							while (progressBarStatus < 100) {

								// Enviamos los puntos del track
								progressBarStatus = senddata();

								// Actualizamos el progressbar
								progressBarHandler.post(new Runnable() {
									public void run() {
										progressBar
												.setProgress(progressBarStatus2);
									}
								});
							}
							if (progressBarStatus >= 100) {
								// ----------------------------------------------------------------------------------------
								// Se ha acabado el thread, ocultamos el
								// progressbar
								// ----------------------------------------------------------------------------------------
								progressBar.dismiss();
								// Enviamos el mensaje para mostrar el
								// resultado del envío
								mHandler.sendEmptyMessage(0);
							}
						}

						// Función que envía el track a Trackalia y
						// devuelve su progreso
						public int senddata() {
							// Seleccionamos la base de datos
							TracksSQLite admin = new TracksSQLite(context,
									"DBTracks", null,
									TracksSQLite.DATABASE_VERSION);
							SQLiteDatabase db = admin.getReadableDatabase();

							// -------------------------------------------------	
							
							// Limitamos los puntos a 2000
							Cursor c = db
									.rawQuery(
											" SELECT * FROM Points WHERE id_track="
													+ id_track, null);
							// Points are thinned with an integer step: 4500 points give paso
							// 4500/2000 = 2, so every second row is sent (about 2250 lines); 2000
							// or fewer points give paso 1.
							int numPoints = c.getCount();
							int paso = 1;

							// Si tenemos mas de 2000 puntos enviaremos sólo
							// uno de cada paso
							if (numPoints > 2000) {
								paso = numPoints / 2000;
							}

							// Indexed by waypoint id from column 0, this array marks waypoints
							// already attached so each is sent once; it can mark ids 0 to 9998.
							Integer[] wpt_near = new Integer[9999]; // Waypoints
							// cercanos
							// al track
							ArrayList<Integer> wptOfTrack = new ArrayList<Integer>();

							if (paso <= 1) {
								paso = 1;
							} 
							String timepoint;
							int latitude;
							int longitude;
							double latitudeDbl;
							double longitudeDbl;
							int altitude;
							int i = 0;
							String lineEnd = "\r\n";
							points = "";
							// For an empty cursor isAfterLast is already true, so no points and no
							// waypoints are built.
							if (!c.isAfterLast()){
								c.moveToFirst();
								while (!c.isAfterLast()) {  
									// Obtenemos cada point del fichero
									latitudeDbl = c.getDouble(c
											.getColumnIndex("latitude"));
									longitudeDbl = c.getDouble(c
											.getColumnIndex("longitude"));
									timepoint = c.getString(c
											.getColumnIndex("time"));					
									altitude = c.getInt(c.getColumnIndex("altitude"));
									// GeoPoint's int constructor takes microdegrees: 40.4168
									// becomes 40416800.
									latitude = (int) (latitudeDbl * 1E6);
									longitude = (int) (longitudeDbl * 1E6);
									pointTrk = new GeoPoint(latitude, longitude);

									// Each point becomes "time/lat/lon/alt#" followed by CRLF, for
									// example "10:00:01/40.4168/-3.7038/650#".
									points += timepoint + "/"
									+ String.valueOf(latitudeDbl) + "/"
									+ String.valueOf(longitudeDbl) + "/"
									+ String.valueOf(altitude) + "#" + lineEnd;

									// ------------------------------------
									// Obtenemos los Waypoints del track
									// comprobando si en los puntos del track
									// hay Waypoints entre medias ...
									// ------------------------------------
									// Cargamos los WAYPOINTS
									Cursor c_wpt = db.rawQuery(
											" SELECT * FROM Waypoints", null);
									int j = 0;
									c_wpt.moveToFirst();
									Boolean wptFound = false;
									
									if (c_wpt.moveToFirst()) {
										// Recorremos los waypoints hasta
										// encontrar uno cercano al punto
										while (!c_wpt.isAfterLast() && !wptFound) {
											Double latitudewpt = c_wpt.getDouble(c_wpt
													.getColumnIndex("latitude"));
											Double longitudewpt = c_wpt.getDouble(c_wpt
													.getColumnIndex("longitude"));
											int latWpt = (int) (latitudewpt * 1E6);
											int lngWpt = (int) (longitudewpt * 1E6);
											GeoPoint pointWpt = new GeoPoint(latWpt,
													lngWpt);
											// osmdroid's distanceTo returns metres, compared
											// against distanceMaxWptTrack.
											double distanceWptToTrack = pointTrk
													.distanceTo(pointWpt);
											// Si el waypoint dista del punto
											// actual menos de distanceMaxWptTrack
											// metros y no se ha añadido antes,
											// lo guardamos
											if (distanceWptToTrack <  distanceMaxWptTrack) { 
												if (wpt_near[c_wpt.getInt(0)] == null || wpt_near[c_wpt.getInt(0)] != 1) { 
													wptFound = true;
													wptOfTrack.add(c_wpt.getInt(0));
													wpt_near[c_wpt.getInt(0)] = 1;
												}
											}
											j++;
											c_wpt.moveToNext();
										}
									}
									c_wpt.close();
									i++;								
									// Skipping paso rows at a time; moving past the last row
									// leaves the cursor after the last row, which ends the loop.
									c.move(paso);
								}
							}
							
							String name;
							String descriptionName;
							Long photoTrackDescription;
							String photoDescription;
							String waypoints = "";

							// Builds one line per attached waypoint, reading name, type,
							// description and photo fields by column position, so this depends on
							// the Waypoints column order.
							for (i = 0; i < wptOfTrack.size(); i++) {
								Cursor c_wpt = db
										.rawQuery(
												" SELECT * FROM Waypoints WHERE id_waypoint = "
														+ wptOfTrack.get(i),
														null);
								Log.e(tag, "wpt "
										+ wptOfTrack.get(i));
								if (c_wpt.moveToFirst()) {
									// Obtenemos cada Waypoint del fichero
									Integer type = c_wpt.getInt(3);
									name = ""
											+ c_wpt.getString(2);
									descriptionName = ""
											+ c_wpt.getString(9);
									photoTrackDescription = c_wpt.getLong(10);
									photoDescription = ""
											+ c_wpt.getString(11);

									// "" + null would give the text "null", so a null description
									// is replaced with an empty string.
									if (c_wpt.getString(9) == null) {
										descriptionName = "";
									}

									latitudeDbl = c_wpt.getDouble(c_wpt
											.getColumnIndex("latitude"));
									longitudeDbl = c_wpt.getDouble(c_wpt
											.getColumnIndex("longitude"));
									altitude = c_wpt.getInt(c_wpt
											.getColumnIndex("altitude"));

									// Linea del waypoint
									waypoints += String.valueOf(latitudeDbl)
											+ "/" + String.valueOf(longitudeDbl)
											+ "/" + String.valueOf(altitude) + "/"
											+ name + "/" + String.valueOf(type)
											+ "/" + descriptionName + "/"
											+ photoDescription + "/"
											+ photoTrackDescription + "#" + lineEnd;

									c_wpt.moveToNext();
								}
								c_wpt.close();
							}

							c.close();
							db.close();

							// Saves activity, zone, equipment and comments locally first, so the
							// stored row matches what is sent to the server.
							try {

								// Actualizamos la información del track (sino se hace, no se puede elegir el deporte y zona del track
								// Abrimos la base de datos 'DBTracks' en modo escritura
								TracksSQLite admin2 = new TracksSQLite(context,
										"DBTracks", null,
										TracksSQLite.DATABASE_VERSION);
								SQLiteDatabase db2 = admin2.getWritableDatabase();
								ContentValues valores = new ContentValues();
								valores.put("activity",
										sptracktype.getSelectedItemPosition());
								valores.put("zone",
										"" + ettrackzone.getText().toString());
								valores.put("equipacion", equipacion);
								valores.put("comments",
										"" + ettrackcomments.getText()
												.toString());
								db2.update("Tracks", valores, "_id =" + id_track,
										null);
								db2.close();
								
								// Creamos un objeto HttpClient
								HttpClient httpclient = new DefaultHttpClient();

								// Utilizamos POST porque podemos utilizar
								// strings muy largos al estar en el body y no URL ...
								// Convertimos los datos a string y los enviamos al servidor y
								// recibimos una respuesta
								HttpPost httppost = new HttpPost(
										"https://www.routeshare.example/sendtrackator.php");

								// Añadimos el usuario y el pw
								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
										11);
								nameValuePairs.add(new BasicNameValuePair(
										"trackalia_user", trackalia_user));
								nameValuePairs
										.add(new BasicNameValuePair(
												"trackalia_password",
												trackalia_password));

								nameValuePairs.add(new BasicNameValuePair(
										"classification", "class"));
								nameValuePairs
										.add(new BasicNameValuePair("manga", ""));

								// Añadimos el resto de datos del track
								nameValuePairs
										.add(new BasicNameValuePair(
												"activity",
												String.valueOf(sptracktype
														.getSelectedItemPosition())));
								nameValuePairs.add(new BasicNameValuePair(
										"zone", ettrackzone.getText()
												.toString()));

								nameValuePairs
										.add(new BasicNameValuePair("date", fecha));

								nameValuePairs.add(new BasicNameValuePair(
										"equipment", name_eq));

								nameValuePairs.add(new BasicNameValuePair(
										"comments", ettrackcomments.getText()
												.toString()));

								nameValuePairs.add(new BasicNameValuePair(
										"points", points));

								nameValuePairs
										.add(new BasicNameValuePair("waypoints",
												waypoints));
								nameValuePairs.add(new BasicNameValuePair(
										"appname", appname));

								httppost.setEntity(new UrlEncodedFormEntity(
										nameValuePairs));

								// Respuesta de vuelta del servidor
								ResponseHandler<String> responseHandler = new BasicResponseHandler();
								// BasicResponseHandler returns the body for 2xx replies and throws
								// a ClientProtocolException for status 300 or above, which lands
								// in the catch below and sets the status to "".
								uploadResponse = httpclient.execute(
										httppost, responseHandler);

								// The pipe is escaped because TextUtils.split treats its second
								// argument as a regular expression.
								result = TextUtils.split(uploadResponse, "\\|");
								
								Log.d(tag, "Enviamos track a Trackalia " + uploadResponse);

							} catch (ClientProtocolException e) {
								// see crash
								result = new String[] {""};
							} catch (IOException e) {
								// IO crash
								result = new String[] {""};
							}

							// Always reports completion so the worker loop ends after a single
							// upload attempt.
							return 100;
						}
					}).start();
					// Enviamos el track
				}
			}
		});

		// -----------------------------------------------
		// Botón CANCELAR
		// -----------------------------------------------
		bttrackcancel.setOnClickListener(new OnClickListener() {
			// The first cancel button belongs to the form; when opened from NewTrackNavegacionOsm,
			// closing also returns to BraronixActivity with CLEAR_TOP. TrackList passes "" as the
			// origin, so it only dismisses.
			public void onClick(View v) {
				dialog.dismiss();

				// Si venimos desde NewTrackNavegacionOsm
				// entonces una vez actualizado el track en trackalia
				// volvemos a ir a braronix
				if (activityFrom.equals("NewTrackNavegacionOsm")) {
					Intent i = new Intent(context, BraronixActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(i);
				}
			}
		});
		// The second cancel button sits in ll_cancel, shown after a response; it behaves like the
		// first.
		bttrackcancel2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();

				// Si venimos desde NewTrackNavegacionOsm
				// entonces una vez actualizado el track en trackalia
				// volvemos a ir a braronix
				if (activityFrom.equals("NewTrackNavegacionOsm")) {
					Intent i = new Intent(context, BraronixActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(i);
				}
			}
		});
		dialog.show();
	}

	/**
	 * Deletes the tapped track (selectId) only after the user confirms it in an alert.
	 */
	private void borrartrack() {
		// -----------------------------------------------
		// Menu de preguntas para borrar el track
		// -----------------------------------------------
		// Recogemos los textos del menu desde la carpeta layout
		String advertencia = getResources().getString(R.string.advertencia);
		String stoptrack = getResources().getString(R.string.deletetrack);
		String no = getResources().getString(R.string.no);
		String si = getResources().getString(R.string.yes);
		// Creamos el cuadro de dialogo
		AlertDialog.Builder builder = new AlertDialog.Builder(TrackList.this);
		// Rellenamos el cuadro de preguntas
		builder.setMessage(stoptrack)
				.setTitle(advertencia)
				.setCancelable(false)
				.setNegativeButton(no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).setPositiveButton(si, new DialogInterface.OnClickListener() {
					// Removes the track row and its points, then renumbers the position column of
					// every remaining track in query order.
					public void onClick(DialogInterface dialog, int id) {
						// Seleccionamos la base de datos
						TracksSQLite admin = new TracksSQLite(TrackList.this,
								"DBTracks", null, TracksSQLite.DATABASE_VERSION);
						SQLiteDatabase db = admin.getWritableDatabase();

						// Borramos el track grabado
						db.execSQL("DELETE FROM Tracks WHERE _id = "
								+ (int) selectId);
						db.execSQL("DELETE FROM Points WHERE id_track = "
								+ (int) selectId);

						// ------------------------------------------------
						// Como tenemos ya el track eliminado
						// hay que renombrar sus posiciones de lista
						// desde 0 hasta el ultimo para que no de error
						// al ser,igual el indice al id en la base de datos
						// ------------------------------------------------

						// Declaras los registros que afectará el UPDATE (No
						// obligatorio)
						ContentValues valores = new ContentValues();

						/** Db de todos los tracks */
						Cursor c = db.rawQuery(" SELECT * FROM Tracks", null);
						c.moveToFirst();
						int i = 0;

						while (!c.isAfterLast()) {
							// The same ContentValues is reused, and each put overwrites position;
							// for example, remaining ids 3, 5 and 8 get positions 0, 1 and 2.
							valores.put("position", i);

							int index = c.getInt(c.getColumnIndex("_id"));

							String[] args = new String[] { String.valueOf(index)

							};

							db.update("Tracks", valores, "_id=?", args);
							i++;
							c.moveToNext();

						}
						String mensaje = getResources().getString(
								R.string.trackdeleteddok);
						// Cleared so the menus ignore the deleted id until another row is tapped;
						// the list is then rebuilt with the current filter.
						selectId = -1;
						Toast.makeText(TrackList.this, mensaje,
								Toast.LENGTH_LONG).show();

						listatracks(activitySelected);

						db.close();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Builds the list adapter and the parallel lists from Tracks, newest _id first; 0 lists all
	 * tracks, and any other value filters with activity = that value.
	 */
	private void listatracks(int activity) { // Listado de tracks
        Resources res = getResources();
		final String[] activity_name = res
				.getStringArray(R.array.entries_prf_activity);
		String user_track;
		String track_name;
		String date_track;
		String duracion;
		String origen_track;
		Integer competition_track;
		Long trackalia;
		String zone_track;
		String ruta_ico;
		String actividad;
		int index_actividad;
		// -----------------------------------------------
		// Seleccionamos los tracks de la base de datos
		// -----------------------------------------------
		TracksSQLite admin = new TracksSQLite(this, "DBTracks", null,
				TracksSQLite.DATABASE_VERSION);
		SQLiteDatabase db = admin.getReadableDatabase();
		Cursor c;
		if (activity == 0) {
			c = db.rawQuery(" SELECT * FROM Tracks ORDER BY _id DESC", null);
		} else {
			c = db.rawQuery(" SELECT * FROM Tracks WHERE activity = "
					+ activity + " ORDER BY _id DESC", null);
		}

		ArrayList<ItemTracks> trackList = new ArrayList<ItemTracks>();
		origenTrack = new ArrayList<String>();
		competitionTrack = new ArrayList<Integer>();
		actividadTrack = new ArrayList<Integer>();
		trackaliaId = new ArrayList<Long>();
		int i = 0;
		int totalTracks = c.getCount();
		if (c.moveToFirst()) {
			i = totalTracks;
			do {
				// Columns are read by position (0 _id, 2 activity, 3 user, 4 title, 5 date, 8
				// seconds, 9 zone, 13 origin, 14 competition, 17 remote id), so this depends on
				// the Tracks column order.
				ruta_ico = "drawable/" + "ico_" + c.getString(2);
				index_actividad = c.getInt(2);
				// The stored activity index must fall within entries_prf_activity, because it is
				// used directly as an array index.
				actividad = activity_name[index_actividad];
				track_name = "" + c.getString(4);
				// Long texts are cut with "...": titles after 20 characters, users after 15 and
				// zones after 10; "Morning ride along the coast" becomes "Morning ride along
				// t...".
				if (track_name.length() > 20) {
					track_name = c.getString(4).substring(0, 20) + "...";
				}
				user_track = "" + c.getString(3);
				if (user_track.length() > 15) {
					user_track = c.getString(3).substring(0, 15) + "...";
				}
				zone_track = "" + c.getString(9);
				if (c.getString(9) == null) {
					zone_track = "";
				}
				if (zone_track.length() > 10) {
					zone_track = c.getString(9).substring(0, 10) + "...";
				}
				duracion = Utilidades.gettimefromseconds(c.getLong(8));
				date_track = c.getString(5);
				if (c.getString(13) == null) {
					origen_track = "";
				} else {
					origen_track = c.getString(13);
				}
				competition_track = c.getInt(14);
				trackalia = c.getLong(17);

				// The last argument counts down from totalTracks, so the newest row gets the
				// highest number and the oldest gets 1.
				trackList.add(new ItemTracks(c.getInt(0), actividad, user_track,
						zone_track, track_name, date_track, "", duracion,
						origen_track, ruta_ico, competition_track, trackalia, i));
				// The parallel lists are appended in the same order as trackList, so a list
				// position indexes all of them.
				origenTrack.add(origen_track);
				competitionTrack.add(competition_track);
				actividadTrack.add(index_actividad);
				trackaliaId.add(trackalia);
				i--;
			} while (c.moveToNext());
			tvnotracks.setVisibility(View.GONE);
		} else {
			tvnotracks.setVisibility(View.VISIBLE);
		}

		db.close();
		final ItemTracksAdapter adapter = new ItemTracksAdapter(this, trackList);

		lvtrackslist.setAdapter(adapter);
		lvtrackslist.setOnItemClickListener(new OnItemClickListener() {
			// -----------------------------------------------
			// Menu al pulsar sobre una pista de la lista
			// y elección de acción
			// -----------------------------------------------
			public void onItemClick(AdapterView parent, View view,
                                    int position, long id) {
				// selectId takes the adapter-supplied id, which the menus use as the track _id,
				// while the other fields come from the parallel lists by position.
				selectId = id;
				selectId_origen = origenTrack.get(position);
				selectId_competition = competitionTrack.get(position);
				selectId_actividad = actividadTrack.get(position);
				selectId_trackalia = trackaliaId.get(position);
				// Mostramos las opciones del track seleccionado
                if (selectId_origen.equals("SIM")) {
                    showDialog(DIALOG_OPCIONESTRACK_SIM);
                } else {
                    showDialog(DIALOG_OPCIONESTRACK);
                }
			}
		});
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only results from the FileChooser request are handled; other results pass straight to
        // super.
        if (requestCode == REQUEST_PATH) {
            if (resultCode == RESULT_OK) {
                curFileName = data.getStringExtra("GetFileName");
                String curFolderName = data.getStringExtra("GetPath");
                // The path is folder + "/" + name when a folder is returned, otherwise just the
                // name.
                if (curFolderName != null)
                    this.curFileName = curFolderName + "/" + this.curFileName;

                String fileselected = curFileName;
                // Obtenemos la extensión del fichero ...
                String [] extension = fileselected.split("\\.");
                // The extension is the text after the last dot, lowercased: "Ride.GPX" gives
                // "gpx", and a name without a dot yields the whole name, which is then rejected.
                String ext = extension[extension.length - 1].toLowerCase();
                // Leemos el fichero ...
                File myFile = new File(fileselected);
                Log.e(tag, "file: " + fileselected);
                // Si se trata de un file...
                if (ext.equals("gpx") || ext.equals("igc")) {
                    // Only GPX and IGC files are imported, tagged with the current filter
                    // activity; the list is then rebuilt so the new track appears.
                    Utilidades.LoadFileTrack(myFile, ext, TrackList.this, activitySelected);
                    listatracks(activitySelected);
                } else {
                    Utilidades.mensaje(getResources().getString(R.string.onlyimportfiles), TrackList.this);

                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
