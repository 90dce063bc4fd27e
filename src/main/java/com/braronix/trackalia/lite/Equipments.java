/*
 * Lists the equipment rows of the Equipments table in the local SQLite database, filtered by an
 * activity index, and opens dialogs to show, create, edit or delete a row and to attach a photo
 * from the camera or the gallery. A photo is a JPEG under appDirectory's images folder named after
 * a millisecond timestamp, and the row keeps only that number in its photo column. The static
 * helpers and the activity share state through static fields: the tapped row id, the image view of
 * the newest dialog, the bound input fields and the last row read. getDataEquipment must bind a
 * dialog's fields before buttonsEdit runs, because the save handler reads those statics. selectId
 * must name the row before a camera or gallery result comes back, since onActivityResult updates
 * that row.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Equipments extends Activity {
    private static final String TAG = "Equipments";

	/**
	 * Static so the static listEquipment can refill it. onCreate assigns it before the first
	 * listEquipment call, and every later call draws into this same view.
	 */
	static ListView equipmentslist;
	
	//Photos
	private static final int REQUEST_CAMERA=1;
	private static final int REQUEST_CODE=1;
	private static final int SELECT_PICTURE=2;
	/**
	 * Computed once when the class loads. Each photo is stored as images/equipment<N>.jpg under
	 * this folder, where N is the row's photo column.
	 */
	public static String appDirectory = Environment.getExternalStorageDirectory()+ "/Braronix/";

	/**
	 * Stays -1 until a list item is tapped, then holds that row's id. The rotate button and both
	 * branches of onActivityResult use it to choose the row they read or update.
	 */
	public static long selectId=-1;
    private static String ruta_ico;
    private static Button btrotatephoto = null;
	private static Button bttakeimage = null;
	/**
	 * Reassigned by every getDataEquipment call, so it always points at the image view of the
	 * dialog built most recently. The rotate handler and onActivityResult draw into it.
	 */
	private static ImageView iv_photo;
	/**
	 * These caps are read only by the rotate handler, which uses them to bound the longer side of
	 * the picture.
	 */
	protected static final int WIDTHMAX = 640;
    protected static final int HEIGHTMAX = 640;
	/**
	 * Photo column of the last row read by getDataEquipment; a value of 0 or less means no photo.
	 * The edit dialog reads it to show or hide the rotate button.
	 */
	private static long photo_eq;
	/**
	 * Photo name of the capture under way, stored in the row only when the camera returns it.
	 */
	private static long photo_capture;

	//Fuentes
	private static Typeface font_title;
	
	//EditText
    private static EditText et_name = null;
    private static EditText et_data1 = null;
    private static EditText et_data2 = null;
    private static EditText et_data3 = null;
    private static EditText et_comments = null;

    private static Spinner sp_activity = null;
    /**
     * Activity index that save writes into the row and then uses to redraw the list. Whichever
     * dialog spinner reported a selection last has set it.
     */
    private static int sp_activity_id;
    private static ArrayAdapter spinner_adapter = null;
    
    //TextView
    private static TextView et2_name = null;
    private static TextView et2_activity = null;
    private static TextView et2_data1 = null;
    private static TextView et2_data2 = null;
    private static TextView et2_data3 = null;
    private static TextView et2_comments = null;
    
    private static TextView tv_actividad = null;
	
    //Ids de las equipaciones mostradas en la lista
    private static ArrayList<Integer> array_ideq;
    
	// Datos del Equipment
	private static String name_eq;
	private static String activityname_eq;
	private static String data1_eq;
	private static String data2_eq;
	private static String data3_eq;
	private static String date_eq;
	private static String comments_eq;
	private static int activity_eq;
	private static int tracks_eq;
    private static int width;
	
	//tipo de dialog paara facil control
	private static final int DIALOG_OPCIONESEQUIPATIONS = 0;

	private SharedPreferences configuracion;
	private SharedPreferences.Editor editor;	
	private Resources res;
	private Integer actividad;
    private static String[] activity_name;
    /**
     * Activity index of the latest listEquipment call. The new-equipment dialog preselects it.
     */
    private static int last_activity;
    private Integer photosize;
	private boolean prf_barraestado;
	
	public long wpt_photo;
	public String wpt_name;
	public String wpt_comments;
	public Double wpt_latitude;
	public Double wpt_longitude;
	public Integer wpt_altitude;
	public String sp_position;
	public Integer wpt_type;

	private List<String> item = null;
	private int num_actividad;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  

		//Leemos el fichero de preferencias
		configuracion=PreferenceManager.getDefaultSharedPreferences(this);
		
		res = getResources();
		activity_name = res.getStringArray(R.array.entries_prf_activity);
		// The preference is stored as a string. Integer.valueOf throws NumberFormatException on
		// non-numeric text. The parsed value indexes activity_name and picks the ico_ drawable, so
		// it must be a valid index.
		actividad = Integer.valueOf(configuracion.getString("prf_activity", "0"));

		// Read by onActivityResult: 0 gives a 480 pixel bound, 2 gives 1200, and anything else
		// gives 640. The default "1" therefore gives 640.
		photosize = Integer.valueOf(configuracion.getString("prf_photosize", "1"));
		
		prf_barraestado=configuracion.getBoolean("prf_barraestado", false);
       	//Para poner fullscreen
        if(prf_barraestado==false){
   			requestWindowFeature(Window.FEATURE_NO_TITLE);
   			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
   					WindowManager.LayoutParams.FLAG_FULLSCREEN );
       	}
		setContentView(R.layout.equipments);
		
    	//Fuente
    	font_title = Typeface.createFromAsset(getAssets(),"Montalban.ttf");
    	
    	//Title
    	TextView tv_title_equipments = (TextView)findViewById(R.id.tv_title_equipments);
    	tv_title_equipments.setTypeface(font_title);
          
	    //Admob	   
	    UtilsAdvertising.setAdmodView(this,null,"");
	    
    	//Vista
		Button btnewequipment = (Button) findViewById(R.id.btnewequipment);
    	equipmentslist = (ListView) findViewById(R.id.lvequipments);
        tv_actividad = (TextView)findViewById(R.id.tv_actividad);
        tv_actividad.setTypeface(font_title);

        // Each activity index needs a drawable named ico_<index>, for example ico_3 for index 3.
        // getIdentifier returns 0 when no such drawable exists, and getDrawable then throws
        // Resources.NotFoundException.
        int ruta_ico_act = res.getIdentifier("ico_"+actividad, "drawable",getPackageName());
		Drawable drawable = res.getDrawable(ruta_ico_act);	

        //Spinner para filtrar por actividad
		sp_activity = (Spinner)findViewById(R.id.sp_activity);
		ArrayAdapter<CharSequence> spinner_adapter = ArrayAdapter.createFromResource(this, R.array.entries_prf_activity, android.R.layout.simple_spinner_item);
		spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_activity.setAdapter(spinner_adapter);
		sp_activity.setSelection(actividad);
		sp_activity.setBackgroundDrawable(drawable);
		// On every reported selection the index is saved to the preferences, so the next launch
		// starts on the same filter. The title, the spinner icon and the list are then refreshed
		// for that index.
		sp_activity.setOnItemSelectedListener( new OnItemSelectedListener() {
		    public void onItemSelected(AdapterView < ? > arg0, View arg1,int position,long arg3) {
		       actividad = sp_activity.getSelectedItemPosition();
		       tv_actividad.setText(activity_name[actividad]);
		       int ruta_ico_act = res.getIdentifier("ico_"+String.valueOf(actividad), "drawable",getPackageName());
			   Drawable drawable = res.getDrawable(ruta_ico_act);	
		       sp_activity.setBackgroundDrawable(drawable);
		       
				//Guardamos los datos en el fichero de preferencia
				editor = configuracion.edit();
				editor.putString("prf_activity", String.valueOf(actividad));
				editor.commit();
				
				Equipments.listEquipment(actividad,Equipments.this);
		    }     
		    public void onNothingSelected(AdapterView < ? > arg0) {
		    } 
		});
        
		//Mostramos la lista de equipaciones
		last_activity = 1;
		// The first drawing always uses activity 1. The spinner listener redraws the list with the
		// selected index when it reports a selection.
		Equipments.listEquipment(last_activity,this);
			    		
		//Boton para crear nueva equipacion
		btnewequipment.setOnClickListener(new View.OnClickListener() {
			// This field shadows the static sp_activity. The dialog's spinner is therefore kept
			// here, and the filter spinner in the static field is left as it is.
			private Spinner sp_activity;

			public void onClick(View v) {
				final Dialog dialog = new Dialog(Equipments.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.equipmentedit);
				TextView tv_title_dialogequipments = (TextView)dialog.findViewById(R.id.tv_title_dialogequipments);
				tv_title_dialogequipments.setTypeface(font_title);
                tv_title_dialogequipments.setText(getResources().getString(R.string.newequipment));
                
                RelativeLayout rlphoto = (RelativeLayout)dialog.findViewById(R.id.rlphoto);
				// The photo area is hidden for a new row. The photo handlers update the row named
				// by selectId, and a new row has no id until it is saved.
				rlphoto.setVisibility(View.GONE);
                
                // Type 0 binds the EditText statics to this dialog without reading the database,
                // so the fields start empty. It must run before buttonsEdit, whose save handler
                // reads these statics.
                Equipments.getDataEquipment(-1,Equipments.this,dialog,0);

		        //Spinner activity		
				sp_activity = (Spinner)dialog.findViewById(R.id.sp_activity);
				ArrayAdapter<CharSequence> spinner_adapter = ArrayAdapter.createFromResource(Equipments.this, R.array.entries_prf_activity, android.R.layout.simple_spinner_item);
				spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sp_activity.setAdapter(spinner_adapter);
				// Preselects the filter that was last listed. The listener copies the chosen index
				// into sp_activity_id, which save writes into the new row.
				sp_activity.setSelection(last_activity);
				sp_activity.setOnItemSelectedListener( new OnItemSelectedListener() {
				    public void onItemSelected(AdapterView < ? > arg0, View arg1,int position,long arg3) {
				       sp_activity_id = sp_activity.getSelectedItemPosition();
				    }     
				    public void onNothingSelected(AdapterView < ? > arg0) {
				    } 
				});
				
                // An id of -1 makes the save handler insert a row instead of updating one.
                Equipments.buttonsEdit(-1,dialog,Equipments.this);
                dialog.show();
			}
		});    	
	}

	//Lista de equipaciones
	public static void listEquipment(int activity,final Context context) {
		// Rebuilds the list and array_ideq together in the same order, so a tapped position maps
		// to an id. Rows come newest id first, and each item also carries the number of Tracks
		// rows whose equipacion equals its id.
		array_ideq = new ArrayList<Integer>();
	  	ArrayList<ItemEquipments> equipmentList = new ArrayList<ItemEquipments>();
	  			  	
	  	// Remembered so that the new-equipment dialog preselects the filter that was last shown.
	  	last_activity = activity;
	  	
		//Abrimos la base de datos en modo lectura
	  	TracksSQLite admin = new TracksSQLite(context, "DBTracks", null,TracksSQLite.DATABASE_VERSION);
        SQLiteDatabase db = admin.getReadableDatabase();  
        
        Cursor c;
        // Index 0 means every activity. Any other index filters on it, for example activity 3 runs
        // WHERE activity = 3.
        if(activity==0){
        	  c = db.rawQuery(" SELECT * FROM Equipments ORDER BY id_equipment DESC", null);
        }else{
        	  c = db.rawQuery(" SELECT * FROM Equipments WHERE activity = "+activity+" ORDER BY id_equipment DESC", null);
        }
        
        int i=0;
        if (c.moveToFirst())
        {
            do {
            	Integer id_eq=c.getInt(c.getColumnIndex("id_equipment"));
             	array_ideq.add(id_eq);
            	String name_eq = ""+c.getString(c.getColumnIndex("name"));
            	int activity_eq=c.getInt(c.getColumnIndex("activity"));
            	// One extra query per equipment, used only for its row count. tracks_eq is a
            	// static field that is overwritten for each row.
            	Cursor cTracks = db.rawQuery(" SELECT * FROM Tracks WHERE equipacion = "+id_eq, null);
            	if(cTracks!=null){
            		tracks_eq=cTracks.getCount();
            	}else{
            		tracks_eq=0;
            	}
            	String ruta_ico;
            	// This local shadows the static photo_eq, so listing leaves the value used by the
            	// edit dialog unchanged.
            	Long photo_eq=c.getLong(c.getColumnIndex("photo"));
            	
            	if(photo_eq>0){
            		// For example, a photo column of 12345 gives the path appDirectory +
            		// images/equipment12345.jpg. A value of 0 or less uses the constructor without
            		// a picture.
            		ruta_ico = Equipments.appDirectory+"images/equipment"+photo_eq+".jpg";
                	equipmentList.add(new ItemEquipments(id_eq,name_eq,activity_eq,tracks_eq,ruta_ico));            		
            	}else{
                	equipmentList.add(new ItemEquipments(id_eq,name_eq,activity_eq,tracks_eq));
            	}
                i++;
            } while(c.moveToNext());
        }else {
        	// With no rows, a 0 is added while the adapter stays empty. No item can be tapped
        	// then, so the placeholder is never looked up.
        	array_ideq.add(0);
        }
        db.close();
        // activity must be a valid index of activity_name; anything outside the array throws
        // ArrayIndexOutOfBoundsException.
        tv_actividad.setText(activity_name[activity]);

	  	ItemEquipmentsAdapter adapter = new ItemEquipmentsAdapter(context,equipmentList);
	     equipmentslist.setAdapter(adapter);
	     equipmentslist.setOnItemClickListener(new OnItemClickListener() {
	        public void onItemClick(AdapterView parent, View view, int position, long id) {

	           // The position is resolved through array_ideq, which was filled in the same order
	           // as the adapter items.
	           selectId=array_ideq.get(position);
 			  	final Dialog dialog = new Dialog(context);
 			  	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        	dialog.setContentView(R.layout.equipmentshow);

				TextView tv_title_dialogequipments = (TextView)dialog.findViewById(R.id.tv_title_dialogequipments);
				tv_title_dialogequipments.setTypeface(font_title);
	        	 
            	//Obtenemos datos de la equipacion
            	getDataEquipment((int)selectId,context,dialog,1);

	        	// Llanado boton Edit
	        	Button bt_edit = (Button) dialog.findViewById(R.id.bt_edit);
	        	bt_edit.setOnClickListener(new OnClickListener() {
	        		private Spinner sp_activityDialog;

	        		public void onClick(View v) {
		            	dialog.dismiss();
		            	
			        	final Dialog dialog_edit = new Dialog(context);
			        	dialog_edit.requestWindowFeature(Window.FEATURE_NO_TITLE);
			        	dialog_edit.setContentView(R.layout.equipmentedit);
			        	TextView tv_title_dialogequipments = (TextView)dialog_edit.findViewById(R.id.tv_title_dialogequipments);
			        	tv_title_dialogequipments.setTypeface(font_title);
			        	tv_title_dialogequipments.setText(context.getResources().getString(R.string.editequipment));
			        	
                		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                		Display display = wm.getDefaultDisplay();
                		width = display.getWidth()-80;
                		
                		//Rellena campos del dialog con los datos
            			Equipments.getDataEquipment((int)selectId,context,dialog_edit,2);

            			btrotatephoto = (Button) dialog_edit.findViewById(R.id.btrotatephoto);
            			if(photo_eq>0){
                			btrotatephoto.setVisibility(View.VISIBLE);
            			}else{
                			btrotatephoto.setVisibility(View.GONE);
            			}

    			        //Spinner activity		
    					sp_activityDialog = (Spinner)dialog_edit.findViewById(R.id.sp_activity);
    					ArrayAdapter<CharSequence> spinner_adapter = ArrayAdapter.createFromResource(context, R.array.entries_prf_activity, android.R.layout.simple_spinner_item);
    					spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    					sp_activityDialog.setAdapter(spinner_adapter);
    					// activity_eq is the static value set by the getDataEquipment call just
    					// above, so the spinner starts on the row's stored activity.
    					sp_activityDialog.setSelection(activity_eq);
    					sp_activityDialog.setOnItemSelectedListener( new OnItemSelectedListener() {
    					    public void onItemSelected(AdapterView < ? > arg0, View arg1,int position,long arg3) {
    					    	sp_activity_id = sp_activityDialog.getSelectedItemPosition();
    					    	// In this scope sp_activity is the static filter spinner, because
    					    	// this anonymous class names its own field sp_activityDialog. A
    					    	// choice in the edit dialog therefore also moves the filter, whose
    					    	// listener stores the preference and reloads the list.
    					    	sp_activity.setSelection(sp_activity_id);
    					    }     
    					    public void onNothingSelected(AdapterView < ? > arg0) {
    					    } 
    					});
            			
						//Boton para rotar la imagen 90
						btrotatephoto.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								try {
								    //Cogemos los datos id
									Long photo_eq =null;
					        		//Abrimos la base de datos para leer para saber el nombre de la foto al incio
					                TracksSQLite admin = new TracksSQLite(context, "DBTracks", null,TracksSQLite.DATABASE_VERSION);
					                SQLiteDatabase db = admin.getReadableDatabase();

					        		// The photo name is read from the database rather than from
					        		// the static photo_eq. A photo stored by the camera or gallery
					        		// handlers after the dialog opened is therefore the one
					        		// rotated.
					        		Cursor c = db.rawQuery(" SELECT * FROM Equipments WHERE id_equipment ="+selectId, null);
							        if (c.moveToFirst())
							        {
							            do {
							            	photo_eq = c.getLong(c.getColumnIndex("photo"));
							            } while(c.moveToNext());
							        }
							        db.close();
							        
								    Matrix matrix = new Matrix();
									matrix.postRotate(90);
									String photoPath = appDirectory +"images/";
									// If the file is missing or unreadable, decodeFile returns
									// null and getWidth throws NullPointerException. The outer
									// catch swallows it, so nothing is changed.
									Bitmap bitmap = BitmapFactory.decodeFile(photoPath+"equipment"+photo_eq+".jpg");
						            int bitmap_width = bitmap.getWidth();
						            int bitmap_height = bitmap.getHeight();
						            // Worked example: 1280x960 has ratio 1.333, so the width check
						            // caps it to 640x480. 960x1280 has ratio 0.75, so the height
						            // check caps it to 480x640. An 800x800 picture passes neither
						            // strict check and keeps its size.
						            float ratio = ((float) bitmap_width / (float) bitmap_height);
						            if (bitmap_width > WIDTHMAX && bitmap_width > bitmap_height){
						                bitmap_width = WIDTHMAX;
						                bitmap_height = (int) ((float) bitmap_width / ratio);
						            }
						            if (bitmap_height > HEIGHTMAX && bitmap_height > bitmap_width){
						                bitmap_height = HEIGHTMAX;
						                bitmap_width = (int) ((float) bitmap_height * ratio);
						            }
						            Log.e(TAG,"rota equipment"+photo_eq+".jpg :  "+String.valueOf(bitmap_width)+" :  "+String.valueOf(bitmap_height));
									// The whole photo is scaled to the dimensions above, then
									// turned with the 90 degree matrix.
									Bitmap rotatedBMP=Bitmap.createBitmap(Bitmap.createScaledBitmap(bitmap,bitmap_width,bitmap_height,true),0,0,bitmap_width,bitmap_height,matrix,true);
									File file = new File(photoPath,"equipment"+photo_eq+".jpg");
									try {
										FileOutputStream out = new FileOutputStream(file);
									    // The rotated picture overwrites the same file at quality
									    // 100. The name does not change, so the row needs no
									    // update.
									    rotatedBMP.compress(Bitmap.CompressFormat.JPEG, 100, out);
									    out.flush();
									    out.close();
									    Bitmap bitmap_res = UtilsWaypoints.ResizeBitmap(photoPath+"equipment"+photo_eq+".jpg",bitmap_width,bitmap_height);
										// The image view of the open edit dialog is redrawn from
										// the file just written.
										iv_photo.setImageBitmap(bitmap_res);								    
									} catch (Exception e) {}
									
								} catch (Exception e) {
								}									
							}
						});
				            
						//Boton para tomar imagen con camara
						bttakeimage = (Button) dialog_edit.findViewById(R.id.bttakeimage);
						bttakeimage.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								String state = Environment.getExternalStorageState();
			    				if (Environment.MEDIA_MOUNTED.equals(state)){          
			    	        	    // The timestamp is kept in photo_capture. The path built from
			    	        	    // it must match the one onActivityResult builds from the
			    	        	    // stored column, or the resized image would go to another
			    	        	    // file.
			    	        	    photo_capture=System.currentTimeMillis();
			    	        	    String photoPath = appDirectory +"images/"+"equipment"+photo_capture+".jpg";
		    		            
			    	        	    //Log para depuracion
			    	        	    Log.e(TAG,"Hacemos foto de equipacion"+String.valueOf(selectId));

				                	//Capture picture using external app
				                	try {
				                		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				                		// EXTRA_OUTPUT asks the camera app to write the full
				                		// picture to this file. The row is only pointed at this
				                		// file once the result comes back as RESULT_OK.
				                		intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(photoPath)));
				                		((Activity) context).startActivityForResult(Intent.createChooser(intent,"Capture Image"), REQUEST_CAMERA);
				                	} catch (Exception e) {
				                	}
			    		        }else{
			    		        	// Without mounted external storage there is nowhere to write
			    		        	// the photo, so only a message is shown.
			    		        	Utilidades.mensaje(context.getResources().getString(R.string.errorsdcard), context);				        	
			    		        } 								
							}
						});
												
						//Boton para encontrar imagen en la galeria del movil
						Button btgallery = (Button) dialog_edit.findViewById(R.id.btgallery);
						btgallery.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
						    	Intent intent = new Intent();
						    	intent.setType("image/*");
						    	// ACTION_GET_CONTENT returns a content URI. onActivityResult turns
						    	// it into a file path through getPath before reading the picture.
						    	intent.setAction(Intent.ACTION_GET_CONTENT);
						    	((Activity) context).startActivityForResult(Intent.createChooser(intent,"Select Picture"), SELECT_PICTURE);
							}
						});				    				  			                        
			        	dialog_edit.show();

			        	//Logica botones
			    		Equipments.buttonsEdit((int)selectId,dialog_edit,context);
	        		}
	        	});
	    		//Logica botones
            	Button bt_cancel = (Button) dialog.findViewById(R.id.bt_cancel);
            	// Cancel in the show dialog only closes it. Nothing is written.
            	bt_cancel.setOnClickListener(new OnClickListener() {
            		public void onClick(View v) {
            			dialog.dismiss(); 
            		}
            	});
                dialog.show();
          }
        });
		
	}
	
	//Leemos los datos del equipment
	public static void getDataEquipment (final int idequipment,final Context context,final Dialog dialog, final int type){
        // Type 0 binds empty edit fields for a new row, type 1 fills the read-only show dialog,
        // and type 2 fills the edit dialog. Every id looked up here is used without a null check,
        // so both dialog layouts must contain all of them.
        TextView tv_name = (TextView) dialog.findViewById(R.id.tv_name);
        tv_name.setTypeface(font_title);
        TextView tv_activity = (TextView) dialog.findViewById(R.id.tv_activity);
        tv_activity.setTypeface(font_title);
        TextView tv_data1 = (TextView) dialog.findViewById(R.id.tv_data1);
        tv_data1.setTypeface(font_title);
        TextView tv_data2 = (TextView) dialog.findViewById(R.id.tv_data2);
        tv_data2.setTypeface(font_title);
        TextView tv_data3 = (TextView) dialog.findViewById(R.id.tv_data3);
        tv_data3.setTypeface(font_title);
        TextView tv_comments = (TextView) dialog.findViewById(R.id.tv_comments);
        tv_comments.setTypeface(font_title);
		// Rebinding this static makes later photo updates draw into the dialog built now.
		iv_photo = (ImageView) dialog.findViewById(R.id.iv_photo);

        // The show layout holds TextViews and the edit layout holds EditTexts under the same ids,
        // so the type decides which static set is bound.
        if(type==1){
	        et2_name = (TextView) dialog.findViewById(R.id.et_name);
	        et2_name.setTypeface(font_title);
	        et2_activity = (TextView) dialog.findViewById(R.id.et_activity);
	        et2_activity.setTypeface(font_title);
	        et2_data1 = (TextView) dialog.findViewById(R.id.et_data1);
	        et2_data1.setTypeface(font_title);
	        et2_data2 = (TextView) dialog.findViewById(R.id.et_data2);
	        et2_data2.setTypeface(font_title);
	        et2_data3 = (TextView) dialog.findViewById(R.id.et_data3);
	        et2_data3.setTypeface(font_title);
	        et2_comments = (TextView) dialog.findViewById(R.id.et_comments);
        }else{
	        et_name = (EditText) dialog.findViewById(R.id.et_name);
	        et_data1 = (EditText) dialog.findViewById(R.id.et_data1);
	        et_data2 = (EditText) dialog.findViewById(R.id.et_data2);
	        et_data3 = (EditText) dialog.findViewById(R.id.et_data3);
	        et_comments = (EditText) dialog.findViewById(R.id.et_comments);
        }
		
          // Type 0 skips the read, so a new row starts with empty fields and no photo.
          if(type==1 || type==2){
			//Abrimos y recorremos tabla Equipments
	        TracksSQLite admin = new TracksSQLite(context, "DBTracks", null,TracksSQLite.DATABASE_VERSION);
	        SQLiteDatabase db = admin.getReadableDatabase();
    		// Each matching row's columns are copied into the static fields. If several rows
    		// matched, the last one read would win.
    		Cursor c = db.rawQuery(" SELECT * FROM Equipments WHERE id_equipment = "+String.valueOf(idequipment), null);
	        if (c.moveToFirst())
	        {
	            do {
	            	// Concatenating with "" turns a NULL column into the text "null". Non-null
	            	// text is kept as it is.
	            	name_eq = ""+c.getString(c.getColumnIndex("name"));
	            	data1_eq = ""+c.getString(c.getColumnIndex("data1"));
	            	data2_eq = ""+c.getString(c.getColumnIndex("data2"));
	            	data3_eq = ""+c.getString(c.getColumnIndex("data3"));
	            	date_eq = ""+c.getString(c.getColumnIndex("date"));
	            	comments_eq= ""+c.getString(c.getColumnIndex("comments"));
	            	photo_eq = c.getLong(c.getColumnIndex("photo"));
	            	activity_eq = c.getInt(c.getColumnIndex("activity"));
	            	// The stored activity must be a valid index of activity_name; otherwise
	            	// ArrayIndexOutOfBoundsException is thrown here.
	            	activityname_eq = ""+activity_name[activity_eq];
	            	ruta_ico = "drawable/"+"ico_"+String.valueOf(activity_eq);
	            	
	        		if(photo_eq>0){	              	
	            		try {
	            			String pathName = appDirectory+"images/"+"equipment"+photo_eq+".jpg";
	           	           	// The full file is decoded only to learn its size, and ResizeBitmap is
	           	           	// given that size. Any failure is printed and the image view keeps
	           	           	// what the layout gives it.
	           	           	Bitmap bitmap = BitmapFactory.decodeFile(pathName);
	           	           	int bitmap_width = bitmap.getWidth();
	           	           	int bitmap_height = bitmap.getHeight();
	           	           	//Gestionamos las imagenes en RAM
	           	           	Bitmap bmp = UtilsWaypoints.ResizeBitmap(pathName,bitmap_width,bitmap_height);
	           	           	iv_photo.setImageBitmap(bmp);
	           			}catch (Exception e){
	           	            e.printStackTrace();
	           	        }																
		            }	            	
	            } while(c.moveToNext());
	        }
	        db.close();
          }
                    
					
			if(type==1){
	            	et2_name.setText(name_eq);
	            	et2_activity.setText(activityname_eq);
	            	et2_data1.setText(data1_eq);
	            	et2_data2.setText(data2_eq);
	            	et2_data3.setText(data3_eq);
	            	et2_comments.setText(comments_eq);
			}
			
			// Type 2 fills only the EditTexts. The activity is set through the dialog's spinner by
			// the caller.
			if(type==2){
            	et_name.setText(name_eq);
            	et_data1.setText(data1_eq);
            	et_data2.setText(data2_eq);
            	et_data3.setText(data3_eq);
            	et_comments.setText(comments_eq);				
			}
	}

	public static void buttonsEdit(final int idequipment, final Dialog dialog, final Context context) {
    	// Wires the save, delete and cancel buttons of an edit dialog. Save reads the EditText
    	// statics bound by the last getDataEquipment call, so that call must come first for the
    	// same dialog.
    	Button bt_save = (Button)dialog.findViewById(R.id.bt_save);

    	Button bt_cancel = (Button)dialog.findViewById(R.id.bt_cancel);
    	Button bt_delete = (Button)dialog.findViewById(R.id.bt_delete);
    	
    	//Boton guardar equipacion
        bt_save.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			// An empty name writes nothing, but the dialog is still dismissed and the list
    			// redrawn below.
    			if(et_name.getText().toString().equals("")==false){
					//Abrimos la base de datos para escribir
	                TracksSQLite admin = new TracksSQLite(context, "DBTracks", null,TracksSQLite.DATABASE_VERSION);
	                SQLiteDatabase db = admin.getReadableDatabase();
		                
	                String data1 = ""+et_data1.getText().toString();
	                String data2 = ""+et_data2.getText().toString();
	                String data3 = ""+et_data3.getText().toString();
	                // The date column is set to today on every save, edits included, in yyyy-MM-dd
	                // form.
	                String fecha = Utilidades.hoy("yyyy-MM-dd");
	                String comments = ""+et_comments.getText().toString();
		                
	                ContentValues valores_equipment = new ContentValues();
	                valores_equipment.put("name", String.valueOf(et_name.getText()));
	                valores_equipment.put("data1", data1);
	                valores_equipment.put("data2", data2);
	                valores_equipment.put("data3", data3);
	                valores_equipment.put("date", fecha);
	                valores_equipment.put("comments", comments);
	                valores_equipment.put("activity", sp_activity_id);
		                
	                // -1 inserts a new row and lets the database assign id_equipment; any other id
	                // updates that row only.
	                if(idequipment==-1){
	              		db.insert("Equipments", null, valores_equipment);
	              	}else{
	              		db.update("Equipments", valores_equipment, "id_equipment ="+idequipment, null);
	              	}
	                
	        		//Cerramos la base de datos
	                db.close();	 
	                Log.e(TAG,"Insertamos equipacion nueva");
    			}
				
	            dialog.dismiss();
	            // The list is redrawn for the activity just saved, not for the filter shown
	            // before. The title follows that activity as well.
	            Equipments.listEquipment(sp_activity_id,context);
    		}
    	});

        //Boton eliminar equipacion
        bt_delete.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			
    			String advertencia = context.getResources().getString(R.string.advertencia);
    			String deleteequipmentok = context.getResources().getString(R.string.deleteequipmentok);
    			String no = context.getResources().getString(R.string.no);
    			String si = context.getResources().getString(R.string.yes);
    			  
    			AlertDialog.Builder builder = new AlertDialog.Builder(context);
    			// The confirmation cannot be cancelled by back or an outside touch; only the two
    			// buttons close it.
    			builder.setMessage(deleteequipmentok)
    				.setTitle(advertencia)
     				.setCancelable(false)
    				.setNegativeButton(no, new DialogInterface.OnClickListener() {
    					// Here dialog is the alert's DialogInterface, which shadows the edit
    					// dialog passed to buttonsEdit.
    					public void onClick(DialogInterface dialog, int id) {
    						// If we choose no then close dialog
    					dialog.cancel();
    					}
    			}).setPositiveButton(si,  new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    					//Abrimos la base de datos para escribir
    					TracksSQLite admin = new TracksSQLite(context, "DBTracks", null,TracksSQLite.DATABASE_VERSION);
    					SQLiteDatabase db = admin.getWritableDatabase();
    					db.execSQL("DELETE FROM Equipments WHERE id_equipment = "+idequipment);
    	
    	            	dialog.dismiss();
    					//Volvemos a abrir la lista de equipaciones
    					Intent intent = new Intent("android.intent.action.EQUIPMENTS");
    					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    					context.startActivity(intent);
    				}
    			});
    			AlertDialog alert = builder.create();		
    			alert.show();
    		}
    	});	
    	    	
    	//Boton cancelar
        bt_cancel.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
            	dialog.dismiss();					
    		}
    	});    	
	}
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The camera branch stores the capture name and then shrinks the file the camera wrote, in
    	// place.
    	if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
    		try{
		        TracksSQLite admin = new TracksSQLite(this, "DBTracks", null,TracksSQLite.DATABASE_VERSION);
		        SQLiteDatabase db = admin.getReadableDatabase();
		        
		        //Guardamos el nombre de la foto en la equipacion de la base de datos
		        // The row gets the new name only now, so a cancelled capture keeps the photo it had.
		        ContentValues valores_equipment = new ContentValues();
		        // photo_capture was set when the capture was launched, so the row now names the
		        // file the camera was asked to write.
		        valores_equipment.put("photo",photo_capture);
		        db.update("Equipments", valores_equipment, "id_equipment ="+Equipments.selectId, null);
		        
        		// Reads back the photo name stored above.
        		Cursor c = db.rawQuery(" SELECT * FROM Equipments WHERE id_equipment = "+Equipments.selectId, null);
        		c.moveToLast();
        		if (c != null) {
        			int maxphotores = 640;
            		long id_equipment = Equipments.selectId;
                    long photo_eq = c.getLong(c.getColumnIndex("photo"));
            		String pathName = appDirectory+"images/"+"equipment"+photo_eq+".jpg";
    		        // Example: prf_photosize "0" gives 480, "2" gives 1200, and the default "1" or
    		        // any other value gives 640.
    		        switch (photosize){
    		        case 0:
    		        	maxphotores = 480;
    		                break;
    		        case 2:
    		        	maxphotores = 1200;
    		                break;
    		        default:
    		        	maxphotores = 640;
    		        	break;
    		        }
    		        
            		// The camera file is replaced by the bounded copy at quality 90, so the stored
            		// photo is no larger than the chosen bound.
            		Bitmap bitmap_res = UtilsWaypoints.ResizeBitmap(pathName,maxphotores,maxphotores);
        		    FileOutputStream out = new FileOutputStream(pathName);
        		    bitmap_res.compress(Bitmap.CompressFormat.JPEG, 90, out);
        		    out.flush();
        		    out.close();						
                    							            		
                    // A millisecond timestamp is positive, so after a stored capture this branch
                    // shows the rotate button of the last edit dialog.
                    if(photo_eq>0){
                			btrotatephoto.setVisibility(View.VISIBLE);
                    }else{
                			btrotatephoto.setVisibility(View.GONE);
                    }
							iv_photo.setImageBitmap(bitmap_res);								    
        		}
		        	db.close();
        } catch (Exception e) {
            e.printStackTrace();
    		// Any exception in this branch is printed, shown to the user as a message and logged.
    		Utilidades.mensaje("ERROR  "+e, this);
    	    Log.e(TAG,"ERROR"+e);
        } 
    	
        }	 
        //Imagen albun
        if (resultCode == RESULT_OK && ( requestCode == SELECT_PICTURE)) {
        	
        		// The gallery image is copied into appDirectory under a new timestamp name. The
        		// row is updated, once the picture has been read, so that it points at that copy.
        		long captureTime=System.currentTimeMillis();
        		// Each pick gets a new timestamp name, so earlier photo files are not overwritten.
        		String photoPath = appDirectory +"images/"+"equipment"+captureTime+".jpg";

        		Bitmap yourSelectedImage;
        		int maxphotores = 640;
        		
        		// The same size mapping as in the camera branch is used.
        		switch (photosize){
        		case 0:
        			maxphotores = 480;
                    break;
        		case 2:
        			maxphotores = 1200;
                    break;
        		default:
        			maxphotores = 640;
        			break;
        		}
        		
    	    	Uri selectedImageUri = data.getData();
    	        String selectedImagePath = getPath(selectedImageUri);
        		// The picture is read and bounded before anything is written. The null check below
        		// depends on this order.
        		yourSelectedImage = UtilsWaypoints.ResizeBitmap(selectedImagePath,maxphotores,maxphotores);
        		// A picture that can't be read leaves the row and its photo as they are.
        		if (yourSelectedImage == null) return;
                
        	    //Guardamos el nombre de la foto en equipacion de la base de datos
       	        TracksSQLite admin = new TracksSQLite(this, "DBTracks", null,TracksSQLite.DATABASE_VERSION);
       	        SQLiteDatabase db = admin.getReadableDatabase();
                ContentValues valores_equipment = new ContentValues();
                valores_equipment.put("photo",captureTime);
                // The row is pointed at the new name only after the picture has been read.
                db.update("Equipments", valores_equipment, "id_equipment ="+Equipments.selectId, null);
                db.close();

        		File file = new File(photoPath);
        		// Clears any file already at this path, so the write starts from an empty file.
        		if (file.exists()){
        			file.delete();
        		}
        		try {
        			FileOutputStream out = new FileOutputStream(file);
        			yourSelectedImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
        			out.flush();
        			out.close();
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        		// The JPEG just written is read back through ResizeBitmap and written once more.
        		// The bitmap shown is then the one decoded from the stored file.
        		Bitmap bitmap_res = UtilsWaypoints.ResizeBitmap(photoPath,maxphotores,maxphotores);
        		try {
        			FileOutputStream out = new FileOutputStream(photoPath);
        			bitmap_res.compress(Bitmap.CompressFormat.JPEG, 90, out);
        			out.flush();
        			out.close();
        			} catch (FileNotFoundException e) {
        				e.printStackTrace();
        			} catch (IOException e) {
        			e.printStackTrace();
        		}
        		// The picture is drawn into the image view of the most recently built dialog.
        		iv_photo.setImageBitmap(bitmap_res);
        }
        // Both branches end here. The early return for an unreadable gallery picture skips this
        // call.
        super.onActivityResult(requestCode, resultCode, data);
    } 
    
 /**
  * Returns the MediaStore DATA column for a content URI, which is the file path of the image, or
  * null when the URI has no row. The cursor is managed by the activity.
  */
 public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        // The column index is looked up before moveToFirst. getColumnIndexOrThrow throws
        // IllegalArgumentException if the cursor has no DATA column.
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        if (!cursor.moveToFirst()) return null;
        return cursor.getString(column_index);
    }
}
