/*
 * GraphView subclass that maps each non-null point of a series to pixels and builds two paths from
 * them. One is the stroked line; the other is an area closed down to the bottom of the plot.
 */
package com.braronix.trackalia.lite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A line chart: each series is a line through its points, with the area under it filled when
 * drawBackground is set.
 */
public class LineGraphView extends GraphView {

	/**
	 * Off by default. Setting it does not invalidate, so the change shows on the next redraw.
	 */
	private boolean drawBackground;

	public LineGraphView(Context context, String title) {
		super(context, title);
	}

	public void setDrawBackground(boolean drawBackground) {
		this.drawBackground = drawBackground;
	}

	@Override
	protected void drawSeries(Canvas canvas, GraphViewData[] values, float left, float top, float width,
			float height, double minX, double minY, double diffX, double diffY, int color) {
		Path line = new Path();
		Path area = new Path();
		float firstX = 0, lastX = 0;
		boolean first = true;
		for (GraphViewData d : values) {
			if (d == null) {
				continue;
			}
			// e.g. with left 60, width 320, minX 0 and diffX 30, a point at x 15 maps to pixel 60
			// + 0.5 * 320 = 220.
			float x = left + (float) ((d.valueX - minX) / diffX * width);
			// Canvas y grows downward, so the value is flipped: minY maps to the bottom edge, top
			// + height.
			float y = top + height - (float) ((d.valueY - minY) / diffY * height);
			if (first) {
				line.moveTo(x, y);
				area.moveTo(x, y);
				firstX = x;
				first = false;
			} else {
				line.lineTo(x, y);
				area.lineTo(x, y);
			}
			lastX = x;
		}
		// A series with no non-null point draws nothing.
		if (first) {
			return;
		}
		if (drawBackground) {
			// The area drops from the last point to the bottom, runs back under the first point,
			// and closes. This fills the region under a line drawn left to right.
			area.lineTo(lastX, top + height);
			area.lineTo(firstX, top + height);
			area.close();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
			// Alpha is set after setColor, because setColor also replaces the alpha with the
			// colour's own.
			paint.setAlpha(80);
			canvas.drawPath(area, paint);
		}
		// The shared paint was left filled and translucent by the area. Style, width and colour
		// are set again so the line is opaque.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setColor(color);
		canvas.drawPath(line, paint);
	}
}
