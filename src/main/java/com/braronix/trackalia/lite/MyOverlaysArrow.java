/*
 * Draws a marker bitmap centred on a fixed GeoPoint on an osmdroid map. When the resource entry
 * for this activity is "1" and the icon preference is 3, draw first paints a shadow bitmap that
 * shrinks and moves further from the marker as altitude grows. Preferences and resources are read
 * on every draw call, and the point is turned into screen pixels through the map's projection.
 */
package com.braronix.trackalia.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws an arrow marker, with an optional altitude-scaled shadow.
 */
public class MyOverlaysArrow extends Overlay {

	private static final String tag = "MyOverlaysOsm";
	private static final double MAX_TAP_DISTANCE_DEGREES = 80.99351999999999;
	private static final double MAX_TAP_DISTANCE_KM = 3;
	public static String appDirectory = (Environment.getExternalStorageDirectory()) + "/Braronix/";

	private final Context context;
	private final GeoPoint geoPoint;
	private final Bitmap arrow;
	private final Bitmap shadowArrow;
	private final int activity;
	/**
	 * Not final because draw clamps it to 0..1300 in place, so the stored value changes after the
	 * first shadow draw.
	 */
	private int altura;

	private int radioOnTap = 20;
	private boolean exit = false;

	/**
	 * Constructor.
	 * 
	 */
	public MyOverlaysArrow(final Context context, final GeoPoint point, final Bitmap arrow, final Bitmap shadowArrow,
			final int activity, final int altura) {
		super(context);
		this.context = context;
		geoPoint = point;
		this.arrow = arrow;
		this.shadowArrow = shadowArrow;
		this.activity = activity;
		this.altura = altura; 
	}

	@Override
	protected void draw(Canvas canvas, final MapView mapView, final boolean shadow) {
		
		final SharedPreferences configuracion = PreferenceManager.getDefaultSharedPreferences(context);
		// Preferences are stored as strings and parsed here; a non-numeric value throws
		// NumberFormatException.
		final Integer prf_icon = Integer.valueOf(configuracion.getString("prf_icon", "0"));
		
		final String[] actividad_shadow = context.getResources().getStringArray(R.array.prf_shadow);
		
		Integer.valueOf(configuracion.getString("prf_shadow", "0"));
		

		
		
		
		Point screenPoint = new Point();

		// With a null point, screenPoint stays at 0,0 and the marker is drawn at the canvas
		// origin.
		if (geoPoint != null) {
			mapView.getProjection().toPixels(geoPoint, screenPoint);
		}

		
			// this.activity indexes the shadow array; only the entry "1" together with icon
			// preference 3 enables the shadow.
			if ( ( actividad_shadow[this.activity].equals("1")) && (prf_icon == 3 )) {
				
				if (altura >1300) {
					altura = 1300;
				}
				
				if (altura < 0) {
					altura = 0;
				}
					
				// Offsets grow with altitude: at 900 the shadow sits 30 px right and 40 px down;
				// at the 1300 cap, 43 and 57.
				final int widthShadow = altura * 60/1800;
				final int heightShadow = altura * 80/1800;
				
				
				// Shadow side is 200 - altura*200/1800: 200 px at 0, 100 px at 900 and 56 px at
				// 1300. The cap keeps it above zero, as createScaledBitmap requires.
				Bitmap imgmarkerShadowScaled = Bitmap.createScaledBitmap( shadowArrow, 200 - (altura * 200/1800), 200 - (altura * 200/1800), true);
				canvas.drawBitmap(imgmarkerShadowScaled, (screenPoint.x - imgmarkerShadowScaled.getWidth() / 2) + widthShadow, (screenPoint.y - imgmarkerShadowScaled.getHeight() / 2) + heightShadow, null);
				imgmarkerShadowScaled.recycle();
		}
		
		

		// Drawn last so the marker sits on top of its shadow, centred on the point.
		canvas.drawBitmap(arrow, screenPoint.x - arrow.getWidth() / 2, screenPoint.y - arrow.getHeight() / 2,
				null);
	}

}
