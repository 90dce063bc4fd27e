/*
 * Feeds a list view with one row per ItemTracks entry, reading count, item and id straight from
 * the list given to the constructor. getView reuses the recycled row when one is passed, inflates
 * the row layout otherwise, and then sets every widget from the entry at that position: activity
 * icon, texts in one typeface, and two flag icons. Each widget is written on every path through
 * getView, so a reused row keeps nothing from the entry it showed before.
 */
package com.braronix.trackalia.lite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemTracksAdapter extends BaseAdapter {

	protected Activity activity;
	/**
	 * Held by reference, so later getCount and getView calls see whatever the caller has put in
	 * the list since.
	 */
	protected ArrayList<ItemTracks> items;

	public ItemTracksAdapter(Activity activity, ArrayList<ItemTracks> items) {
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
		// The row id comes from the entry's own getId, not from its position.
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		// Inflation happens only when there is no view to recycle; a non-null convertView is
		// reused and all of its widgets are overwritten below.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.list_item_tracks, null);
		}

		ItemTracks item = items.get(position);

		// Manipulamos las propiedades de los controles a través del cómodo
		// objeto
	
		Typeface.createFromAsset(activity.getAssets(), "Nakadai.ttf");
		// A typeface is created from the Montalban.ttf asset on every getView call and applied to
		// each text field of the row.
		Typeface font_title = Typeface.createFromAsset(activity.getAssets(), "Montalban.ttf");

		// Cargar imagen de actividad (carrera, MTB, normal, moto, etc..)
		ImageView iv_ico_activity = (ImageView) vi
				.findViewById(R.id.iv_ico_activity);
		
		// With a null type argument, getIdentifier expects getRutaImagen to hold a full
		// "type/name" resource name, looked up in this app's package; it returns 0 when nothing
		// matches.
		int ico_activity_id = activity
				.getResources()
				.getIdentifier(item.getRutaImagen(),
						null, activity.getPackageName());
	
		// Resources.getDrawable throws NotFoundException for an id it cannot resolve; catching it
		// keeps one bad path from failing the whole row.
		try {
			iv_ico_activity.setImageDrawable(activity.getResources()
					.getDrawable(
							ico_activity_id));
		} catch (Exception e) {
			// No such image (an empty path gives id 0): a recycled row must not keep the last icon.
			iv_ico_activity.setImageDrawable(null);
		}

		// Cargar nombre de actividad (carrera, MTB, normal, moto, etc..)
		TextView tv_name_activity = (TextView) vi
				.findViewById(R.id.tv_name_activity);
		tv_name_activity.setTypeface(font_title);
		tv_name_activity.setText(item.getActividad());

		
		
		
		// Cargar número de track
		TextView tvnumbertrack = (TextView) vi.findViewById(R.id.tvnumbertrack);


		// Adding the int to an empty string makes it text; passing the int itself to setText would
		// make it be read as a string resource id.
		tvnumbertrack.setText(""+  item.getNumberTrack());

		// Cargar usuario del track
		TextView tv_usertrack = (TextView) vi.findViewById(R.id.tv_usertrack);
		tv_usertrack.setTypeface(font_title);
		tv_usertrack.setText(item.getUserTrack());

		// Cargar zona del track
		TextView tv_zonetrack = (TextView) vi.findViewById(R.id.tv_zonetrack);
		tv_zonetrack.setTypeface(font_title);
		tv_zonetrack.setText(item.getZoneTrack());
		
		// Cargar nombre de track
		TextView tv_title_track = (TextView) vi.findViewById(R.id.tv_title_track);
		tv_title_track.setTypeface(font_title);
		tv_title_track.setText(item.getTituloTrack());

		// Cargar fecha del track
		TextView tv_date_track = (TextView) vi.findViewById(R.id.tv_date_track);
		tv_date_track.setTypeface(font_title);
		tv_date_track.setText(item.getFecha());

		// Cargar hora del track
		TextView tv_time_track = (TextView) vi.findViewById(R.id.tv_time_track);
		tv_time_track.setTypeface(font_title);
		tv_time_track.setText(item.getTiempo());
		
		
		// Shows the entry's getSdimported text in the same typeface as the other fields.
		TextView tv_sd = (TextView) vi.findViewById(R.id.tv_sdimported);
		tv_sd.setTypeface(font_title);
		tv_sd.setText(item.getSdimported());
		
		ImageView ivcompetition = (ImageView) vi.findViewById(R.id.ivcompetition);
		// Any value of 0 or more shows the competition icon: 0 shows it, -1 hides it.
		if (item.getCompetition() >= 0) {
			ivcompetition.setVisibility(View.VISIBLE);
		} else {
			ivcompetition.setVisibility(View.GONE);
		}
		
		ImageView ivtrackalia = (ImageView) vi.findViewById(R.id.ivtrackalia);
		// Unlike the competition check, this needs a strictly positive value, so 0 hides the icon.
		if (item.getTrackalia() > 0) {
			ivtrackalia.setVisibility(View.VISIBLE);
		} else {
			ivtrackalia.setVisibility(View.GONE);
		}

		return vi;
	}

}
