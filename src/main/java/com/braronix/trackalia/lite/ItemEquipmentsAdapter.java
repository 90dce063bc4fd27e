/*
 * List adapter that turns each ItemEquipments into a row showing its name, a track count with
 * activity name, and either a photo from disk or an activity icon. It keeps the caller's list
 * itself, so count, items and ids are read from that list on each call.
 */
package com.braronix.trackalia.lite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ItemEquipmentsAdapter extends BaseAdapter{
	 
    protected Context thisactivity;
    protected ArrayList<ItemEquipments> items;
 
    public ItemEquipmentsAdapter(Context context, ArrayList<ItemEquipments> items) {
        thisactivity = context;
        this.items = items;
    }
 
    public int getCount() {
        return items.size();
    }
 
    public Object getItem(int position) {
        return items.get(position);
    }
 
    public long getItemId(int position) {
        return items.get(position).getId();
    }
 
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A row is inflated only when no recycled view is passed in; a recycled row has every
        // field overwritten below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) thisactivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.list_item_equipments, null);
        }
        Resources res =thisactivity.getResources(); 
        // The item's activity value indexes this array, so it must lie within the array's range.
        String[] activity_name = res.getStringArray(R.array.entries_prf_activity);
        ItemEquipments item = items.get(position);		
        Typeface.createFromAsset(thisactivity.getAssets(), "Nakadai.ttf");
        Typeface font_title = Typeface.createFromAsset(thisactivity.getAssets(), "Montalban.ttf");
        int activity = item.getActivity();

        TextView tv_title_equipment = (TextView) vi.findViewById(R.id.tv_title_equipment);
        tv_title_equipment.setTypeface(font_title);        
        tv_title_equipment.setText(item.getName());
          
        TextView tv_tracks_equipments = (TextView) vi.findViewById(R.id.tv_tracks_equipments);
         tv_tracks_equipments.setTypeface(font_title);
        int num_tracks = item.getTracks();
        // A count of -1 hides the number: with activity 1, -1 shows just activity_name[1], while 3
        // shows "3 tracks | " followed by it.
        if ( num_tracks == -1 ){
        	tv_tracks_equipments.setText(activity_name[activity]);
        }else{
        	tv_tracks_equipments.setText(String.valueOf(num_tracks)+" tracks | "+ activity_name[activity]);
        }
        
        ImageView iv_photo = (ImageView) vi.findViewById(R.id.iv_photo);
		try{
			String pathName = item.getRutaImagen();
    		File file = new File(pathName);
    		// A stored photo is scaled to 65x65 through UtilsWaypoints; otherwise an icon named
    		// after the activity is looked up, so activity 2 gives drawable/ico_2.
    		if (file.exists()) {
    			Bitmap bmp = UtilsWaypoints.ResizeBitmap(pathName, 65, 65);
      		
    			iv_photo.setImageBitmap(bmp);
    		} else {
    			String ruta_ico = "drawable/ico_"+String.valueOf(activity);
    			int imageResource = thisactivity.getResources().getIdentifier(ruta_ico, null, thisactivity.getPackageName());
    			iv_photo.setImageDrawable(thisactivity.getResources().getDrawable(imageResource));  	
    		}	
		}catch (Exception e){
			String ruta_ico = "drawable/ico_"+String.valueOf(activity);
			int imageResource = thisactivity.getResources().getIdentifier(ruta_ico, null, thisactivity.getPackageName());
			iv_photo.setImageDrawable(thisactivity.getResources().getDrawable(imageResource));  	
		}
 
        return vi;
    }
 
}
