/*
 * osmdroid overlay that, on each draw, projects the current list of points to screen pixels and
 * strokes one path through them with round joins and caps. Mode 1 draws it thicker and dashed.
 */
package com.braronix.trackalia.lite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws the path through its points in the given colour. The list is kept, not copied, so points
 * added to it later are drawn too. Mode 0 is a track, mode 1 the followed track (dashed).
 */
public class RoutePathOverlayOsm extends Overlay {

	private final List<GeoPoint> points;
	private final Paint paint = new Paint();

	/**
	 * Convenience constructor with antialiasing turned on.
	 */
	public RoutePathOverlayOsm(List<GeoPoint> points, Context context, int color, int mode) {
		this(context, points, color, true, mode);
	}

	public RoutePathOverlayOsm(Context context, List<GeoPoint> points, int color, boolean antiAlias, int mode) {
		super(context);
		this.points = points;
		// Colours from prf_colortrack come without an alpha byte ("ff0000"): the line is opaque.
		paint.setColor(color | 0xFF000000);
		// Mode 1 is 8 px wide with 20 px dashes and 10 px gaps. Any other mode is a solid 5 px
		// line.
		paint.setStrokeWidth(mode == 1 ? 8 : 5);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(antiAlias);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		if (mode == 1) {
			paint.setPathEffect(new DashPathEffect(new float[] {20, 10}, 0));
		}
	}

	@Override
	protected void draw(Canvas canvas, MapView mapview, boolean shadow) {
		// The shadow pass is skipped so the line is drawn once per frame. Fewer than two points
		// make no segment.
		if (shadow || points.size() < 2) {
			return;
		}
		// Projection happens on every draw, so the path follows pan and zoom without being rebuilt
		// elsewhere.
		MapView.Projection projection = mapview.getProjection();
		Path path = new Path();
		// One Point is reused for every projection instead of allocating one per point.
		Point screenPts = new Point();
		for (int i = 0; i < points.size(); i++) {
			projection.toPixels(points.get(i), screenPts);
			if (i == 0) {
				path.moveTo(screenPts.x, screenPts.y);
			} else {
				path.lineTo(screenPts.x, screenPts.y);
			}
		}
		canvas.drawPath(path, paint);
	}
}
