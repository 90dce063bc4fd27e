/*
 * Robolectric tests of the track charts. open sets the units, stores a track, chooses the chart
 * entry in the track list and starts ChartGraphics with the intent that was recorded. chart takes
 * the single view inside a graph container, and drawn lays it out at 400x200 and records every
 * string passed to drawText. The tests compare those labels in metric and imperial units.
 */
package com.braronix.trackalia.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChartGraphicsTest {

	/** The texts a chart draws: its title, the y labels and the time labels. */
	static List<String> drawn(View chart) {
		// Final so the anonymous Canvas can add to it.
		final List<String> texts = new ArrayList<String>();
		// An exact size is needed because GraphView.onDraw uses getWidth and getHeight. At size 0
		// the plot width would be 0 - 60 - 20, and only the title would be drawn.
		chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		chart.layout(0, 0, 400, 200);
		// Only the drawText(String, float, float, Paint) overload is captured, which is the one
		// GraphView calls. Nothing is drawn onto the bitmap.
		chart.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	static List<String> chart(ChartGraphics charts, int id) {
		ViewGroup layout = (ViewGroup) charts.findViewById(id);
		// Each graph container must hold exactly one chart view.
		assertEquals(1, layout.getChildCount());
		return drawn(layout.getChildAt(0));
	}

	static ChartGraphics open(String units) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("prf_units", units).commit();
		// prf_units "1" gives metric labels and "2" feet and miles per hour, as the two tests
		// expect.
		TrackListTest.track("Hill", 5, "GPS", -1, 0, TrackListTest.POINTS);
		TrackList list = TrackListTest.open();
		TrackListTest.choose(list, 0, 1);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(ChartGraphics.class.getName(), intent.getComponent().getClassName());
		ChartGraphics charts = Robolectric.buildActivity(ChartGraphics.class, intent).setup().get();
		assertEquals("Hill", TrackListTest.text(charts.getWindow().getDecorView(), R.id.tv_titletrack));
		return charts;
	}

	@Test
	public void chartsAltitudeSpeedAndDistanceInMetricUnits() {
		ChartGraphics charts = open("1");
		List<String> altitude = chart(charts, R.id.graph1);
		// 1000.0 and 1030.0 are the bottom and top y labels, and the two times are the first and
		// last x labels.
		assertTrue(altitude.toString(), altitude.containsAll(List.of("Altitude", "1000.0", "1030.0", "10:00:00", "10:00:30")));
		List<String> speed = chart(charts, R.id.graph2);
		// The speed axis runs from 0.0 at the bottom to 32.2 at the top.
		assertTrue(speed.toString(), speed.containsAll(List.of("Speed", "0.0", "32.2")));
		// The last point is 1.75 km from the first (whole kilometres would end the scale at 1.0).
		List<String> distance = chart(charts, R.id.graph3);
		assertTrue(distance.toString(), distance.containsAll(List.of("Distance from start", "0.0", "0.9", "1.7")));
	}

	@Test
	public void chartsInMilesPerHourAndFeet() {
		ChartGraphics charts = open("2");
		// The same 1000 m and 1030 m altitudes appear as 3281.0 and 3379.0 feet.
		assertTrue(chart(charts, R.id.graph1).containsAll(List.of("3281.0", "3379.0")));
		List<String> speed = chart(charts, R.id.graph2);
		// A 0..20 mph range split into four steps gives labels every 5.0.
		assertTrue(speed.toString(), speed.containsAll(List.of("0.0", "5.0", "10.0", "15.0", "20.0")));
		List<String> distance = chart(charts, R.id.graph3);
		// 1.75 km is about 1.09 miles, giving a top label of 1.1 and a middle label of 0.5.
		assertTrue(distance.toString(), distance.containsAll(List.of("0.0", "0.5", "1.1")));
	}
}
