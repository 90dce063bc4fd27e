/*
 * Builds list rows for ItemTurnpoints entries: name, description, type label and icon, distance in
 * the user's units, score and an in/out label, all over a title band coloured from a fixed table.
 * getView inflates the layout only when no recycled row is given and then writes every widget.
 * Entries whose id is -1 are drawn as blank rows that keep only name, description and colour band.
 * Type and colour are used as indexes into a string array resource and into the colour table, so
 * both must lie within those arrays.
 */
package com.braronix.trackalia.lite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemTurnpointsAdapter extends BaseAdapter {
	/**
	 * Any Context works here; it supplies the inflater, resources and assets, and is passed to
	 * Utilidades for unit conversion and the unit label.
	 */
	protected Context thisactivity;
	protected ArrayList<ItemTurnpoints> items;

	public ItemTurnpointsAdapter(Context context, ArrayList<ItemTurnpoints> items) {
		thisactivity = context;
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
			LayoutInflater inflater = (LayoutInflater) thisactivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.list_item_turnpoints, null);
		}
	
		final Resources res = thisactivity.getResources();
		
		ItemTurnpoints item = items.get(position);

		// Manipulamos las propiedades de los controles a través del cómodo objeto
		final Typeface font_title = Typeface.createFromAsset(thisactivity.getAssets(), "Montalban.ttf");
	
		final TextView tvnumber = (TextView) vi.findViewById(R.id.tvnumber);
		tvnumber.setTypeface(font_title);
		
		final TextView tvturnpointname = (TextView) vi.findViewById(R.id.tvturnpointname);
		tvturnpointname.setTypeface(font_title);
		tvturnpointname.setText(item.getName());
		
		
		
		// Type labels, indexed by item.getType() below; a type outside the array throws
		// ArrayIndexOutOfBoundsException.
		final String[] type_turnpoints = res.getStringArray(R.array.select_type_turnpoints);
		
		final TextView tvtype = (TextView) vi.findViewById(R.id.tvtype);
		tvtype.setTypeface(font_title);
		
		final TextView tvdescription = (TextView) vi.findViewById(R.id.tvdescription);
		tvdescription.setTypeface(font_title);
		tvdescription.setText(item.getDescription() );
		
		final ImageView ivtype = (ImageView) vi.findViewById(R.id.ivtype);

		final TextView tvdistance = (TextView) vi.findViewById(R.id.tvdistance);
		tvdistance.setTypeface(font_title);
		// Dividing by 1000.0 forces floating-point division, so a stored 2500 is passed as 2.5
		// rather than 2 to convertUnits, whose second argument is 0.
		double distance = Utilidades.convertUnits(thisactivity, 0, (item.getDistance() / 1000.0));

		final TextView tvpuntuation = (TextView) vi.findViewById(R.id.tvpuntuation);
		tvpuntuation.setTypeface(font_title);
		final double puntuation = item.getPuntuation();
		
		final TextView tvinout = (TextView) vi.findViewById(R.id.tvinout);
		tvinout.setTypeface(font_title);
		String inoutText;
		// Only 0 counts as "in"; every other value, negatives included, gets the "out" string.
		if ( item.getInOut() == 0) {
			inoutText = res.getString(R.string.turnpointin );
		} else {
			inoutText = res.getString(R.string.turnpointout );
		}
		tvinout.setText(inoutText);

		// Colour table indexed by item.getColor(): 0 gives "#ff0033" and 10 gives "#ffffff"; any
		// index outside 0..10 throws before the row is returned.
		final String[] colors = {"ff0033", "9900cc", "3300ff", "0066cc", "00ccff", "00ff33", "99ff00", "ffff00", "ffcc00", "999999", "ffffff"};
		int color = Color.parseColor("#" + colors[item.getColor() ]);

		final RelativeLayout rltitleturnpoint = (RelativeLayout) vi.findViewById(R.id.rltitleturnpoint);
		rltitleturnpoint.setBackgroundColor(color);
		
		
		// An id of -1 marks an unnumbered entry; the else branch blanks the number, type,
		// distance, score and in/out fields and shows the drawable named space, so a recycled row
		// keeps none of them.
		if (item.getId() != -1) {
			// Displayed numbers are 1-based: id 0 is shown as 1.
			tvnumber.setText(String.valueOf(item.getId() + 1));
			tvtype.setText(type_turnpoints[item.getType()]);
			// The unit label is the first element of Utilidades.getUnits for this context.
			tvdistance.setText(  res.getString(R.string.distance) + ": " + distance + " " + Utilidades.getUnits(thisactivity)[0]);
		

			// The icon name is built from the type: type 2 looks up drawable/turnpoint_2.
			String ruta_ico = "drawable/turnpoint_" + item.getType();
			int image_button_ico = thisactivity.getResources().getIdentifier(ruta_ico,  null, thisactivity.getPackageName());
			ivtype.setImageDrawable(thisactivity.getResources().getDrawable(image_button_ico));

			tvpuntuation.setText(res.getString(R.string.puntuation)  + ": " + String.valueOf(puntuation));

			tvinout.setText(inoutText);
		} else {
			tvinout.setText("");
			tvnumber.setText("");
			tvtype.setText("");
			tvdistance.setText("");
			
			String ruta_ico = "drawable/space";
			int image_button_ico =  thisactivity.getResources().getIdentifier(ruta_ico, null, thisactivity.getPackageName());
			ivtype.setImageDrawable(thisactivity.getResources().getDrawable(image_button_ico));

			tvpuntuation.setText("");
		}
		return vi;
	}
}
