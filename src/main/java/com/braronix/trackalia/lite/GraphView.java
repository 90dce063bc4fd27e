/*
 * Abstract chart view. addSeries and setHorizontalLabels store their data and call invalidate.
 * onDraw computes one x/y range over every non-null point of every series, then draws the title,
 * five grid lines with y values, and the spread-out x labels. It then calls drawSeries once per
 * series with the plot rectangle and that shared range, so subclasses only map points to pixels.
 */
package com.braronix.trackalia.lite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A chart of one or more series: the title on top, numeric labels of the y range on the left
 * and the given horizontal labels spread along x. Subclasses draw each series.
 */
public abstract class GraphView extends View {

	/**
	 * Counts both the bottom and the top grid line, so the y range is split into four steps.
	 */
	private static final int NUM_VERTICAL_LABELS = 5;
	private static final float BORDER = 20;
	/**
	 * Left margin kept free for the right-aligned y labels, and where the plot area starts.
	 */
	private static final float LABELS_WIDTH = 60;

	/**
	 * One point of a series.
	 */
	public static class GraphViewData {
		public final double valueX;
		public final double valueY;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}
	}

	/**
	 * The points of a series and the colour they are drawn in; null points are skipped.
	 */
	public static class GraphViewSeries {
		final String description;
		final int color;
		final GraphViewData[] values;

		public GraphViewSeries(String description, Integer color, GraphViewData[] values) {
			this.description = description;
			// A null colour falls back to green instead of throwing when it is unboxed.
			this.color = color == null ? Color.GREEN : color;
			this.values = values;
		}
	}

	protected final Paint paint = new Paint();
	private final String title;
	private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	private String[] horizontalLabels = new String[0];

	public GraphView(Context context, String title) {
		super(context);
		this.title = title;
		paint.setAntiAlias(true);
	}

	public void addSeries(GraphViewSeries graphViewSeries) {
		series.add(graphViewSeries);
		invalidate();
	}

	public void setHorizontalLabels(String[] horizontalLabels) {
		// Null becomes an empty array, so onDraw can loop over the labels without a check.
		this.horizontalLabels = horizontalLabels == null ? new String[0] : horizontalLabels;
		invalidate();
	}

	/**
	 * Draws the points of one series into the rectangle that starts at (left, top), where minX
	 * and minY map to its bottom-left corner and diffX, diffY (never 0) to its size.
	 */
	protected abstract void drawSeries(Canvas canvas, GraphViewData[] values, float left, float top,
			float width, float height, double minX, double minY, double diffX, double diffY, int color);

	@Override
	protected void onDraw(Canvas canvas) {
		float textSize = BORDER * 0.6f;
		// For a 400x200 view the plot is 320 wide and 140 high, running from y 40 to y 180. The
		// title baseline is at 16 and the x labels sit at 196.
		float width = getWidth() - LABELS_WIDTH - BORDER;
		float height = getHeight() - 3 * BORDER;
		paint.setTextSize(textSize);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Align.CENTER);
		if (title != null) {
			canvas.drawText(title, getWidth() / 2f, BORDER - 4, paint);
		}
		// The bounds start at opposite extremes so the first point sets both ends. Without any
		// non-null point minX stays above maxX, and drawing stops after the title.
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (GraphViewSeries s : series) {
			for (GraphViewData d : s.values) {
				if (d != null) {
					minX = Math.min(minX, d.valueX);
					maxX = Math.max(maxX, d.valueX);
					minY = Math.min(minY, d.valueY);
					maxY = Math.max(maxY, d.valueY);
				}
			}
		}
		// A view too small for the plot area also draws only its title.
		if (width <= 0 || height <= 0 || minX > maxX) {
			return;
		}
		// A flat series gets a range of one unit around its value, so it is drawn mid-height.
		if (maxY == minY) {
			minY -= 0.5;
			maxY += 0.5;
		}
		// When every point has the same x, diffX is 1 so that drawSeries never divides by zero;
		// those points land on the left edge.
		double diffX = maxX == minX ? 1 : maxX - minX;
		double diffY = maxY - minY;

		paint.setTextAlign(Align.RIGHT);
		for (int i = 0; i < NUM_VERTICAL_LABELS; i++) {
			// i 0 is the bottom line and i 4 the top. With height 140 the lines fall at y 180,
			// 145, 110, 75 and 40.
			float y = 2 * BORDER + height - height * i / (NUM_VERTICAL_LABELS - 1);
			paint.setColor(Color.DKGRAY);
			canvas.drawLine(LABELS_WIDTH, y, LABELS_WIDTH + width, y, paint);
			paint.setColor(Color.WHITE);
			// Before rounding, a range of 1000..1030 gives the labels 1000, 1007.5, 1015, 1022.5
			// and 1030.
			double value = minY + diffY * i / (NUM_VERTICAL_LABELS - 1);
			// Moving the baseline down by a third of the text size roughly centres the digits on
			// their grid line.
			canvas.drawText(String.valueOf(Utilidades.roundDouble(value, 1)), LABELS_WIDTH - 4, y + textSize / 3, paint);
		}
		paint.setTextAlign(Align.CENTER);
		for (int i = 0; i < horizontalLabels.length; i++) {
			if (horizontalLabels[i] != null) {
				// Labels spread evenly from the left to the right edge of the plot, and a single
				// label is centred. Three labels on width 320 sit at x 60, 220 and 380. A null
				// entry keeps its slot but draws nothing.
				float x = horizontalLabels.length == 1 ? LABELS_WIDTH + width / 2
						: LABELS_WIDTH + width * i / (horizontalLabels.length - 1);
				canvas.drawText(horizontalLabels[i], x, getHeight() - 4, paint);
			}
		}
		for (GraphViewSeries s : series) {
			// Every series gets the same range, so they overlay on one common scale.
			drawSeries(canvas, s.values, LABELS_WIDTH, 2 * BORDER, width, height, minX, minY, diffX, diffY, s.color);
		}
	}
}
