/*
 * Draws one task turnpoint on an osmdroid map as a radius circle, with a translucent fill and a
 * stronger outline in one of eleven palette colours. Unless the task type is 4, a grey line joins
 * the turnpoint to the previous point. On top of these it centres an icon bitmap and writes the
 * name as a fixed-size label above the point. Touch events are never consumed, so taps pass to
 * other overlays.
 */
package com.braronix.trackalia.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MyOverlaysOsmTurnpoints extends Overlay {

	private static final String tag = "MyOverlaysOsm";
	private final Context context; 
	private final GeoPoint geoPoint;
	private final GeoPoint geoPointAnt;
	private final int drawable;
	private String name;
	private int radio; 
	private int color;
	private Paint paint1;
	private Paint paint2;
	private Paint paint3;
	private int typeTask;
	private int radioOnTap=20;
	private boolean exit=false;
	private String showwaypoints ="false";
	public static String appDirectory = Environment.getExternalStorageDirectory() +"/"+ "Braronix" +"/"; 
	private static final double MAX_TAP_DISTANCE_KM = 3.0;
	private static final double MAX_TAP_DISTANCE_DEGREES = 80.99351999999999;


	       
// constructor
    public MyOverlaysOsmTurnpoints(Context context, GeoPoint gp, GeoPoint gpAnt, int drawable, int radio, int color, String name, int typeTask) {
    super(context);
        this.context=context;
        this.geoPoint = gp;
        this.geoPointAnt = gpAnt;
        this.drawable=drawable;
        this.radio=radio;
        this.color=color;
        this.name=name;
        this.typeTask=typeTask;
        SharedPreferences configuracion= PreferenceManager.getDefaultSharedPreferences(context);
        showwaypoints=configuracion.getString("prf_showwaypoints", "false");
     }
    
    
    @Override
    protected void draw(Canvas canvas, MapView mapview, boolean shadow) {
        Point screenPts = new Point();
		mapview.getProjection().toPixels(geoPoint, screenPts);

		Point screenPtsAnt = new Point();
		mapview.getProjection().toPixels(geoPointAnt, screenPtsAnt);
		// Multiplies the equator pixel size by 1/cos(latitude) to match Mercator stretching. At 60
		// degrees cos is 0.5, so a 1000 m radius is drawn twice as many pixels wide as at the
		// equator.
		double scale = 1 / Math.cos(Math.toRadians(geoPoint.getLatitudeE6()/1E6));
		float scaledRadius = (float) (mapview.getProjection().metersToEquatorPixels(radio) * scale);
		// The colour field indexes this 11-entry palette, so it must be 0 to 10. Any other value
		// throws ArrayIndexOutOfBoundsException.
		String colorz[] = new String[11];
		colorz[0]="ff0033";//Racing Red
		colorz[1]="9900cc";//Racing Violet
		colorz[2]="3300ff";//Racing Blue
		colorz[3]="0066cc";//Racing Sky Blue
		colorz[4]="00ccff";//Racing Turquoise
		colorz[5]="00ff33";//Racing Green
		colorz[6]="99ff00";//Racing Yellow Green
		colorz[7]="ffff00";//Racing Yellow
		colorz[8]="ffcc00";//Racing Orange
		colorz[9]="999999";//Racing Grey
		colorz[10]="ffffff";//Racing White
		int scolor =  Color.parseColor("#"+colorz[color]);
		// Paint objects (area and outline)
		paint1 = new Paint();
		paint1.setColor(scolor);
		paint1.setAntiAlias(true);
		paint1.setStyle(Paint.Style.FILL);
		paint1.setAlpha(65); 
		paint1.setDither(true);
		paint1.setStrokeCap(Paint.Cap.ROUND);
		 paint2 = new Paint();
		paint2.setColor(scolor);
		paint2.setStrokeWidth(3);
		paint2.setAlpha(200);
		paint2.setStyle(Paint.Style.STROKE);
		// Fill (alpha 65) and outline (alpha 200) use the same centre and radius, giving a light
		// disc with a clear edge.
		canvas.drawCircle(screenPts.x, screenPts.y, scaledRadius, paint1);
		canvas.drawCircle(screenPts.x, screenPts.y, scaledRadius, paint2);
		//Orientacion
		if (this.typeTask!=4) { paint3 = new Paint();
		paint3.setColor(Color.GRAY);
		paint3.setStrokeWidth(5);
		paint3.setAlpha(100); 
		paint3.setDither(true);
		paint3.setStyle(Paint.Style.FILL);
		paint3.setAntiAlias(true);
		paint3.setStrokeJoin(Paint.Join.ROUND);
		paint3.setStrokeCap(Paint.Cap.ROUND);
		int x1 = screenPts.x;
		int y1 = screenPts.y;
		int x2 = screenPtsAnt.x;
		int y2 = screenPtsAnt.y;
		canvas.drawLine(x1, y1, x2, y2, paint3);}
        // The icon is drawn after the circle and line so it sits on top of them.
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), drawable);
        canvas.drawBitmap(bmp, screenPts.x - bmp.getWidth()/2, screenPts.y - bmp.getHeight()/2, null);
        bmp.recycle();
        //draw text
        android.graphics.Paint textPaint =  new android.graphics.Paint(); 
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The text size is a fixed 18 px, not scaled by screen density, and the label is placed 15
        // px above the point.
        textPaint.setTextSize(18);
		textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textPaint.setColor(Color.BLACK);
        textPaint.setAlpha(100);
	    canvas.drawText(name,screenPts.x-5,screenPts.y-15, textPaint);



    }
    
    @Override
	  public boolean onTouchEvent(final MotionEvent event, final MapView mapview) {
      // Always false, so taps on a turnpoint are left to other overlays.
      return  false;}
    
}
