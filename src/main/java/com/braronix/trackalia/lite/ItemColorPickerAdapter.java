/*
 * BaseAdapter over a list of ItemColorPicker rows. Count, item and id come straight from the list.
 * getView inflates list_item_colorpicker and sets its background to the drawable named after the
 * row's colour index.
 */
package com.braronix.trackalia.lite;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Rows of the turnpoint colour spinner, each showing its colour's spcolor drawable.
 */
public class ItemColorPickerAdapter extends BaseAdapter {
	protected Activity thisactivity;
	/**
	 * The list is held by reference, so changes made later show after notifyDataSetChanged.
	 */
	protected ArrayList<ItemColorPicker> items;

	public ItemColorPickerAdapter(Activity activity, ArrayList<ItemColorPicker> items) {
		thisactivity = activity;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		// A recycled view skips inflation and only gets its background replaced.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) thisactivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.list_item_colorpicker, null);
		}

		// The drawable is looked up by name at run time: colour 3 resolves "drawable/spcolor3".
		// getIdentifier returns 0 when no drawable has that name.
		String ruta_spcolor = "drawable/spcolor" + items.get(position).getColor();
		LinearLayout llcolorpicker = (LinearLayout) vi.findViewById(R.id.llcolorpicker);
		llcolorpicker.setBackgroundResource(thisactivity.getResources().getIdentifier(ruta_spcolor, null,
				thisactivity.getPackageName()));
		return vi;
	}
}
