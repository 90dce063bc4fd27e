/*
 * Draws one waypoint on an osmdroid map and opens a details dialog when a waypoint on the map is
 * tapped. The drawing step centres a bitmap icon on the stored geo point and writes the name as a
 * translucent bold black label just below it. On finger lift, if the "prf_showwaypoints"
 * preference reads "false", the touch handler reads every row of the Waypoints table and projects
 * each one to view pixels. Each row whose pixel position falls inside a small square around the
 * touch gets its own dialog with name, description, comments, type icon and an optional photo. The
 * dialog offers a full-screen photo view, and an edit button that passes the row's fields to
 * UtilsWaypoints.dialogEditWpt. Both preferences are read once in the constructor, so a change
 * applies only to overlays built after it.
 */
package com.braronix.trackalia.lite;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draw waypoints
 */

public class MyOverlaysOsm extends Overlay {

	private static final String tag = "MyOverlaysOsm";
	private final Context context; 
	private final GeoPoint geoPoint;
	private final int drawable;
	private String name;
	
	/**
	 * Half-width in pixels of the square hit box. For example, a touch at (100,100) matches a
	 * waypoint drawn at (115,90), because both offsets are at most 20.
	 */
	private int radioOnTap=20;
	private boolean exit=false;
	private String showwaypoints ="false";
	private Integer photosize;
	/**
	 * Base folder on external storage. Waypoint photos are looked up as appDirectory +
	 * "images/photo<photo>.jpg".
	 */
	public static String appDirectory = Environment.getExternalStorageDirectory() +"/"+ "Braronix" +"/"; 
	private static final double MAX_TAP_DISTANCE_KM = 3.0;
	private static final double MAX_TAP_DISTANCE_DEGREES = 80.99351999999999;

	public MyOverlaysOsm(Context context,GeoPoint gp, int drawable, String wptname) {
	super(context);
		  this.context = context;
		  this.geoPoint = gp;
		  this.drawable = drawable;
		  this.name=wptname ;
		  // Integer.valueOf throws NumberFormatException if "prf_photosize" holds a non-numeric
		  // string. A missing key falls back to "1", which later selects the 640 px size.
		  SharedPreferences configuracion= PreferenceManager.getDefaultSharedPreferences(context);
		  showwaypoints=configuracion.getString("prf_showwaypoints", "false");
		  photosize=Integer.valueOf(configuracion.getString("prf_photosize", "1"));
     }


	  @Override
	    protected void draw(Canvas canvas, MapView mapview, boolean shadow) {
	        Point screenPoint = new Point();
			  mapview.getProjection().toPixels(geoPoint, screenPoint);
	       // The icon is decoded on every draw and recycled right after, so no bitmap is held
	       // between frames.
	       Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), drawable);
	        canvas.drawBitmap(bmp, screenPoint.x - bmp.getWidth()/2, screenPoint.y - bmp.getHeight()/2, null);
	        bmp.recycle();
	        //draw text
		    float scale = (float) (context.getResources().getDisplayMetrics().density / 1.5);
	        android.graphics.Paint paint =  new android.graphics.Paint(); 
	        paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize((int) (18 * scale));
			paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	        paint.setColor(Color.BLACK);
	        paint.setAlpha(100);

			// The label is centred 5 px left of the point and 28 px below it, so it sits under the
			// icon.
			canvas.drawText(name,screenPoint.x-5,screenPoint.y+28, paint);


	    }
    

	  @Override
	  public boolean onTouchEvent(MotionEvent event, final MapView mapview) {
	 
	     // Only a finger lift is handled, and only when the preference string is exactly "false".
	     // Every other event falls through to return false.
	     if (event.getAction() == MotionEvent.ACTION_UP && showwaypoints.equals("false") ){
	    	   MapView.Projection proj = mapview.getProjection();
	    	   // The title font is loaded from assets each time a handled touch occurs.
	    	   final Typeface font_title = Typeface.createFromAsset(context.getAssets(), "Montalban.ttf");
	    	   int touchX = (int)event.getX(); 
	    	   int touchY = (int)event.getY();
		     
	    	 //Apertura base de datos en modo lectura para buscar los waypoints
				TracksSQLite admin = new  TracksSQLite(context, "DBTracks", null, TracksSQLite.DATABASE_VERSION);
				SQLiteDatabase db = admin.getReadableDatabase();
				Cursor c = db.rawQuery(" SELECT * FROM Waypoints", null);
		     //Variable que habrá que eliminar xtodo
				ArrayList<WptPoint> wpt_array_list = new ArrayList<WptPoint>();
		     
				// An empty table skips the loop, closes the cursor and database, and still returns
				// true.
				if (c.moveToFirst()) {
					do {
						double  wpt_latitude = c.getDouble(4);
						double  wpt_longitude= c.getDouble(5);
						// Degrees from columns 4 and 5 are turned into microdegrees for the
						// integer GeoPoint constructor, truncating toward zero. For example,
						// 40.4168 becomes 40416800.
						int INT_WPT_LATITUDE = (int) (wpt_latitude * 1e6);
						int INT_WPT_LONGITUDE = (int) (wpt_longitude * 1e6);
						GeoPoint wptpoint = new GeoPoint(INT_WPT_LATITUDE,INT_WPT_LONGITUDE);
						Point pt1 = new Point();      
						proj.toPixels(wptpoint, pt1);
						// The top-left corner is projected and subtracted so x and y become
						// relative to the view, matching the view-relative coordinates of the
						// MotionEvent.
						GeoPoint topLeft = (GeoPoint) proj.fromPixels(0,0);
						Point pt2 = new Point();
						proj.toPixels(topLeft, pt2);
						int x = pt1.x - pt2.x;
						int y = pt1.y - pt2.y;
				
						//1-Obtener datos todos para mostrar y pasar al editar
						int wpt_altitude = c.getInt(6);
						String wpt_name = c.getString(2);
						String wpt_description =c.getString(11);
						int type = c.getInt(3);
						String wpt_comments =c.getString(9);
						long photo =c.getLong(10);
						int wpt_id=c.getInt(0);
						//2-Mostrar dialogo de visualización de waypoints
						//Identificamos el lugar donde hemos pinchado y comparamos con los waypoints de la base de datos
						if (touchX <= x + radioOnTap && touchX >= x - radioOnTap && touchY <= y + radioOnTap && touchY >= y - radioOnTap) {
							exit=true;
							final Dialog dialog = new Dialog(context);
							        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							        dialog.setContentView(R.layout.waypointshow);
									dialog.getWindow().setBackgroundDrawableResource(R.drawable.waypoints_dialog);
							TextView tv_title_dialogwaypoints = (TextView) dialog.findViewById(R.id.tv_title_dialogwaypoints);
							tv_title_dialogwaypoints.setTypeface(font_title);
							tv_title_dialogwaypoints.setText(R.string.waypoint);
									
							Button btedit = (Button) dialog.findViewById(R.id.btedit);
							Button btexit = (Button) dialog.findViewById(R.id.btexit);
							final TextView tvwptname = (TextView) dialog.findViewById(R.id.tvwptname);
							tvwptname.setTypeface(font_title);
							final TextView tvdescription = (TextView) dialog.findViewById(R.id.tvdescription);
							tvdescription.setTypeface(font_title);	
							//AQUI SE COGE EL ICONO
							String ruta_ico = "drawable/wpt_" + String.valueOf(type);
							ImageView iv_ico_waypoint = (ImageView) dialog.findViewById(R.id.iv_ico_waypoint);
							int imageResource = context.getResources().getIdentifier(ruta_ico, null, context.getPackageName());
							iv_ico_waypoint.setImageDrawable(context.getResources().getDrawable(imageResource));
							final ImageView ivwptphoto = (ImageView) dialog.findViewById(R.id.ivwptphoto);
							TextView ivwptcomments = (TextView) dialog.findViewById(R.id.ivwptcomments);
									
							// Concatenating with "" makes a null column show as the text "null"
							// instead of throwing.
							tvwptname.setText(""+wpt_name);
							tvdescription.setText(""+wpt_description);
							ivwptcomments.setText(""+wpt_comments);
							//Si hemos hecho una foto hay que obtener primero data de la base de datos y despues comprimirla y mostrarla en el dialog
							String photoPath = appDirectory + "images/";
							File file = new File( photoPath, "photo" + photo + ".jpg" );
							// A photo is shown only when its number is positive and the JPEG file
							// exists. Otherwise the image view is hidden, so it cannot receive the
							// click set up below.
							if (photo>0 && file.isFile()) {
								int ptofullsize=0;
								ivwptphoto.setVisibility(View.VISIBLE);
								// Preference 0 gives 480, 2 gives 1200, and any other value,
								// including the default 1, gives 640.
								switch (photosize) {
									case 0:
										ptofullsize=480;
										break;
									case 2:
										ptofullsize=1200;
										break;
									default:
										ptofullsize=640;
										break;
								}
								String pathName = appDirectory + "images/photo"+ photo+".jpg";
								// The chosen size is passed as both dimension bounds to
								// ResizeBitmap.
								Bitmap bmp = UtilsWaypoints.ResizeBitmap(pathName,ptofullsize,ptofullsize);
								ivwptphoto.setImageBitmap(bmp);
							}
									
							else {
								ivwptphoto.setVisibility(View.GONE);
							}
							//Agrandar la foto al pulsar encima
							ivwptphoto.setOnClickListener(new android.view.View.OnClickListener(){
												@Override
												public void onClick(View v) {
													final Dialog dialogfull = new Dialog(context);
													Window W= dialogfull.getWindow();
													W.setGravity(Gravity.FILL);
													W.setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
													W.requestFeature(Window.FEATURE_NO_TITLE);
													W.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
													dialogfull.setContentView(R.layout.photofullsize);
								
													ImageView ivphotofull = (ImageView) dialogfull.findViewById(R.id.ivphotofull);
													Bitmap bitmap;
													Matrix matrix = new Matrix();   
													matrix.postRotate(90f); 

													// The full-screen view always requests 640 for both
													// bounds, whatever the photosize preference says.
													bitmap= UtilsWaypoints.ResizeBitmap(appDirectory + "images/photo"+ photo+".jpg",640,640);
													int width = bitmap.getWidth();
													int height = bitmap.getHeight();
													// Landscape images are rotated 90 degrees to show
													// upright on the full-screen dialog. For example, a
													// 640x480 bitmap becomes 480x640.
													if (width>height) bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
													// The details dialog is closed first, so dismissing
													// the full-screen photo returns straight to the map.
													dialog.dismiss();	    
													ivphotofull.setImageBitmap(bitmap);

													dialogfull.show();

													ivphotofull.setOnClickListener(new android.view.View.OnClickListener(){
														@Override
														public void onClick(View v) {dialogfull.dismiss();}
																																});
												}
								
												});
									    	      	
							//WPT:Acciones al pulsar Salida
							btexit.setOnClickListener(new android.view.View.OnClickListener(){
												@Override
												public void onClick(View v) {dialog.dismiss();}
												});
									    	      	
							//Acciones al pulsar Editar
							btedit.setOnClickListener(new android.view.View.OnClickListener(){
												@Override
												public void onClick(View v) {
													dialog.dismiss();
													// The values read from this row are captured when
													// the dialog is built, so edit works after the
													// cursor and database below are closed.
													UtilsWaypoints.dialogEditWpt(context, "NEWTRACKNAVEGACIONOSM", wpt_id,wpt_name,wpt_description,type,wpt_latitude,wpt_longitude,wpt_altitude,wpt_comments,photo,mapview,-1,-1);
												}
												});
									 dialog.show();
						}				            	
					} while(c.moveToNext()); //Recorrer los waypoints
				} 
				// Closed only after all rows are checked. The open dialogs hold their own copies
				// of the values, not the cursor.
				c.close();
				db.close();
				// Returning true marks the lift as consumed even when no waypoint was hit.
				return true;
			}
		return  false;
	  }
	  
}
