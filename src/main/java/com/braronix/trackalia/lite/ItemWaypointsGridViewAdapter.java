/*
 * Fills grid cells for ItemWaypoints entries with the waypoint name and one picture, chosen in
 * order: the photo file at the entry's image path, else the drawable for its type, else nothing,
 * in which case the picture block is hidden. getView inflates the cell layout only when no
 * recycled cell is given. Unlike the list adapter, no typeface is applied and the photo is scaled
 * larger.
 */
package com.braronix.trackalia.lite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ItemWaypointsGridViewAdapter extends BaseAdapter {
	protected Activity activity;
	protected ArrayList<ItemWaypoints> items;

	public ItemWaypointsGridViewAdapter(Activity activity, ArrayList<ItemWaypoints> items) {
		this.activity = activity;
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
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.gridview_item_waypoints, null);
		}

		ItemWaypoints item = items.get(position);
		

		// Manipulamos las propiedades de los controles a través del cómodo objeto
		Typeface.createFromAsset(activity.getAssets(), "Nakadai.ttf");
		Typeface.createFromAsset(activity.getAssets(), "Montalban.ttf");


		// Cargar imagen según tipo de waypoint
		int waypoint_icon = item.getType();
			
		// Cargar nombre de waypoint
		TextView tv_name_wpt = (TextView) vi.findViewById(R.id.tv_name_wpt);
		tv_name_wpt.setText(item.getName());

		// Cargar imagen de waypoint
		final ImageView iv_photo_wpt = (ImageView) vi.findViewById(R.id.iv_photo_wpt);
		RelativeLayout rl_photo_wpt = (RelativeLayout) vi.findViewById(R.id.rl_photo_wpt);
		// A recycled cell may come hidden from a waypoint without photo or icon.
		rl_photo_wpt.setVisibility(View.VISIBLE);
		
		// Any exception, such as one from a null image path, skips the picture step; the name is
		// already set and the cell is still returned.
		try {
			final String pathName = item.getRutaImagen();
			final File file = new File(pathName);
			// A photo takes priority over the type icon and is scaled to 110 by 110, larger than
			// the 65-pixel list thumbnail.
			if (file.exists()) {
				Log.e("GRID", "ico " + pathName);

				 final Bitmap bmp = UtilsWaypoints.ResizeBitmap(pathName, 110, 110);
				 iv_photo_wpt.setImageBitmap(bmp);
			} else {
				// Without a photo, type 5 shows drawable/wpt_5, while -1 hides the block and
				// clears the bitmap so nothing old stays in the cell.
				if ( waypoint_icon != -1) {
					final String ruta_ico = "drawable/wpt_"  + String.valueOf(waypoint_icon);
					final int image_button_ico =  activity.getResources().getIdentifier(ruta_ico, null, activity.getPackageName());
					iv_photo_wpt.setImageDrawable(activity.getResources().getDrawable(image_button_ico));
				} else {
					rl_photo_wpt.setVisibility(View.GONE);
					iv_photo_wpt.invalidate();
					iv_photo_wpt.setImageBitmap(null);
				}
			}
			
		} catch (Exception e) {

		}

		return vi;
	}
}
