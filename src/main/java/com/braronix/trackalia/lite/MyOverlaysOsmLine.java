/*
 * Draws a straight line on an osmdroid map between a start geo point and a goto point. The line is
 * 6 px wide, round-capped and semi-transparent, and its colour comes from the "prf_colorgoto"
 * preference. It has no touch handling of its own.
 */
package com.braronix.trackalia.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MyOverlaysOsmLine extends Overlay {

	private static final String tag = "MyOverlaysOsm";
	private final Context context; 
	private final GeoPoint geoPoint;
	private final GeoPoint geoPointGoto;
	private final int drawable;
	
	private int radioOnTap=20;
	private boolean exit=false;
	public static String appDirectory = Environment.getExternalStorageDirectory() +"/"+ "Braronix" +"/"; 
	private static final double MAX_TAP_DISTANCE_KM = 3.0;
	private static final double MAX_TAP_DISTANCE_DEGREES = 80.99351999999999;


	       
// constructor
    public MyOverlaysOsmLine(Context context, GeoPoint gp, GeoPoint gpGoto, int drawable) {
    super(context);
        this.context=context;
        this.geoPoint = gp;
        this.geoPointGoto = gpGoto;
        this.drawable=drawable;
     }
    
    @Override
    protected void draw(Canvas canvas, MapView mapview, boolean shadow) {
		// The preference is read on every draw, so a colour change shows on the next redraw
		// without rebuilding the overlay.
		SharedPreferences configuracion = PreferenceManager.getDefaultSharedPreferences(context);
		String colorgoto=configuracion.getString("prf_colorgoto", "990099");
    	// The hex string is parsed as a plain RGB integer, e.g. "990099" gives 0x990099 with a
    	// zero alpha byte, which setAlpha below makes visible. A non-hex value throws
    	// NumberFormatException.
    	int trackcolor = Integer.parseInt(colorgoto,16);
        Paint paint = new Paint();
        paint.setColor(trackcolor);
        paint.setStrokeWidth(6);
		paint.setAlpha(200); 
		paint.setDither(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		Point screenPts = new Point();
		Point screenPts2 = new Point();
		// Both ends are projected on each draw, so the line follows panning and zooming.
		mapview.getProjection().toPixels(geoPoint, screenPts);
		int x1 = screenPts.x;
		int y1 = screenPts.y;
		mapview.getProjection().toPixels(geoPointGoto, screenPts2);
		int x2 = screenPts2.x;
		int y2 = screenPts2.y;
		canvas.drawLine(x1, y1, x2, y2, paint);
		
    }

}
