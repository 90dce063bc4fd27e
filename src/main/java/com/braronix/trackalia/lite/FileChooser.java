/*
 * Activity that browses folders and returns a chosen file. onCreate picks the start folder from
 * the intent extra, falling back to Utilidades.appDirectory, and fill turns that folder into a
 * FileArrayAdapter. onListItemClick either calls fill again on another folder or ends the activity
 * with the result. currentDir is shared between the click handler and the adapter, which compares
 * row 0 with its parent to draw the ".." row.
 */
package com.braronix.trackalia.lite;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Lists the folders and files of the folder given in the extra currentDir. A folder opens, ".."
 * goes up, and a file is returned to the caller with the extras GetFileName and GetPath.
 */
public class FileChooser extends ListActivity {

	/**
	 * The folder being shown. It must be updated before fill runs, because the adapter reads it to
	 * recognise the parent row.
	 */
	private File currentDir;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String dir = getIntent().getStringExtra("currentDir");
		currentDir = new File(dir != null ? dir : Utilidades.appDirectory);
		fill(currentDir);
	}

	private void fill(File folder) {
		setTitle(folder.getName());
		// listFiles returns null when the path is not a readable directory. The empty array then
		// leaves only the parent row.
		File[] files = folder.listFiles();
		if (files == null) {
			files = new File[0];
		}
		// File's natural order compares path names, so entries come out sorted by name within
		// their group.
		Arrays.sort(files);
		List<File> entries = new ArrayList<File>();
		// The parent goes at index 0, then the folders, then the files. At the filesystem root
		// getParentFile is null and no ".." row appears.
		if (folder.getParentFile() != null) {
			entries.add(folder.getParentFile());
		}
		for (File f : files) {
			if (f.isDirectory()) {
				entries.add(f);
			}
		}
		for (File f : files) {
			if (!f.isDirectory()) {
				entries.add(f);
			}
		}
		setListAdapter(new FileArrayAdapter(this, entries));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Choosing the parent row is a directory too, so it moves up through the same branch that
		// opens a subfolder.
		File file = (File) l.getItemAtPosition(position);
		if (file.isDirectory()) {
			currentDir = file;
			fill(currentDir);
		} else {
			Intent intent = new Intent();
			// GetPath is the folder holding the file and GetFileName is the bare name, so the
			// caller must join the two.
			intent.putExtra("GetPath", currentDir.toString());
			intent.putExtra("GetFileName", file.getName());
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private class FileArrayAdapter extends ArrayAdapter<File> {

		public FileArrayAdapter(Context context, List<File> entries) {
			super(context, R.layout.list_item_fileexplorer, entries);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			// A recycled row view is reused and only its contents are replaced.
			if (vi == null) {
				vi = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.list_item_fileexplorer, null);
			}
			File file = getItem(position);
			// Both tests are needed: a subfolder could not sit at position 0 while the parent
			// exists, and the equality check stops row 0 at the root from being labelled "..".
			boolean up = position == 0 && file.equals(currentDir.getParentFile());
			ImageView icon = (ImageView) vi.findViewById(R.id.fd_Icon1);
			// Folders show no size and files show their length followed by " B". The date is the
			// last-modified time in the default locale's format.
			icon.setImageResource(up ? R.drawable.directory_up
					: file.isDirectory() ? R.drawable.directory_icon : R.drawable.file_icon);
			((TextView) vi.findViewById(R.id.TextView01)).setText(up ? ".." : file.getName());
			((TextView) vi.findViewById(R.id.TextView02)).setText(file.isDirectory() ? "" : file.length() + " B");
			((TextView) vi.findViewById(R.id.TextViewDate)).setText(
					DateFormat.getDateTimeInstance().format(new Date(file.lastModified())));
			return vi;
		}
	}
}
