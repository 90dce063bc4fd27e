/*
 * Tests the file chooser activity against a small folder tree made on emulated external storage.
 * Each list row is read as its text plus the drawable resource id of its icon, and rows are
 * clicked by position to go into a folder, back up, and pick a file. Choosing a file must finish
 * the activity with RESULT_OK and the file's name and folder as extras.
 */
package com.braronix.trackalia.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

	/** The name and icon of each row, e.g. "trips:" + R.drawable.directory_icon. */
	private static List<String> rows(FileChooser activity) {
		ListView list = activity.getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView inflates a fresh row on every call, so rows can be
			// read even when the ListView has not laid out any children.
			android.view.View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.TextView01)).getText() + ":"
					+ shadowOf(((ImageView) row.findViewById(R.id.fd_Icon1)).getDrawable()).getCreatedFromResId());
		}
		return rows;
	}

	private static void open(FileChooser activity, int position) {
		ListView list = activity.getListView();
		// The freshly built row, with the position as both position and id, reaches the list's
		// item-click listener as a tap would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void movesIntoAFolderAndUpThenReturnsTheFileChosen() throws Exception {
		File base = new File(Environment.getExternalStorageDirectory(), "Braronix/waypoints");
		new File(base, "trips").mkdirs();
		new File(base, "trips/alps.gpx").createNewFile();
		new File(base, "home.gpx").createNewFile();
		FileChooser activity = Robolectric.buildActivity(FileChooser.class,
				new Intent().putExtra("currentDir", base.getPath())).setup().get();
		// Expected order is the up entry, then the folder, then the file, so the clicks below use
		// index 1 for trips and index 2 for home.gpx.
		List<String> top = Arrays.asList("..:" + R.drawable.directory_up, "trips:" + R.drawable.directory_icon,
				"home.gpx:" + R.drawable.file_icon);
		assertEquals(top, rows(activity));

		open(activity, 1);
		assertEquals(Arrays.asList("..:" + R.drawable.directory_up, "alps.gpx:" + R.drawable.file_icon),
				rows(activity));
		// Row 0 inside trips is the up entry, which must bring back the same three rows of base.
		open(activity, 0);
		assertEquals(top, rows(activity));

		open(activity, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("home.gpx", result.getStringExtra("GetFileName"));
		// GetPath holds the folder of the chosen file, not the file's full path.
		assertEquals(base.getPath(), result.getStringExtra("GetPath"));
		assertTrue(activity.isFinishing());
	}
}
