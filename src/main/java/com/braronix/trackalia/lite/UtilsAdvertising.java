package com.braronix.trackalia.lite;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

/**
 * The static fields isShown and timeUpdate are shared by every caller in the process, not kept per
 * dialog.
 */
public class UtilsAdvertising {

	/**
	 * True from the moment dialogUpdateBraronix shows the prompt until the user taps update or
	 * cancel or cancels it with back. While it is true, a later call does not show a second dialog.
	 */
	private static boolean isShown=false;
	private static int timeUpdate=0;

	/**
	 * Builds the update prompt and shows it unless one is already up. The return value is always
	 * 0, because timeUpdate is set to 0 just before it. The button and cancel listeners set it
	 * to 1 only later, when the prompt closes.
	 */
	@SuppressWarnings("deprecation")
	public static int dialogUpdateBraronix(final Context context){

		final Dialog dialog = new Dialog(context);
		dialog.dismiss();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.updatelite);
		ImageView ivupdate=(ImageView)dialog.findViewById(R.id.ivupdate);
		ivupdate.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Opens the store app first. When no activity handles the market: link, it falls
				// back to the web page for the same package.
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.braronix.trackalia")));
				} catch (ActivityNotFoundException e) {
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id=com.braronix.trackalia")));
				}
			}
		});
		Button btupdate=(Button)dialog.findViewById(R.id.btupdate);
		btupdate.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.braronix.trackalia")));
				} catch (ActivityNotFoundException e) {
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id=com.braronix.trackalia")));
				}
				// Both buttons reset isShown so the next call can show the prompt again.
				dialog.dismiss();
				isShown=false;
				timeUpdate=1;
			}
		});
		Button btcancel=(Button)dialog.findViewById(R.id.btcancel);
		btcancel.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				isShown=false;
				timeUpdate=1;
			}
		});
		// Back or a tap outside cancels the prompt, as the cancel button does.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				isShown=false;
				timeUpdate=1;
			}
		});
		// Any exception from show() is only logged, and isShown then stays as it was.
		try{
			if (!isShown) {
				dialog.show();
			}
			isShown=true;
		}catch(Exception e){
			e.printStackTrace();
		}
		timeUpdate=0;

		return(timeUpdate);

	}

	/**
	 * context must be an Activity. It is cast for the AdView and, when v is null, for the layout
	 * lookup.
	 */
	public static void setAdmodView(final Context context, View v, String screen){

		String appname = context.getResources().getString(R.string.app_name);
		String test = context.getResources().getString(R.string.test);

		// Ads are added only when app_name is exactly "Braronix Lite".
		if (appname.equals("Braronix Lite")){

			// Create Admob Advertising
			AdView adView = new AdView((Activity) context, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
			LinearLayout layoutadmob;
			if (v != null) {
				// With a view given, ids are resolved by name plus screen, e.g. screen "2" looks
				// up "layoutadmob2".
				layoutadmob =(LinearLayout)v.findViewById(context.getResources().getIdentifier("layoutadmob"+screen, "id", "com.braronix.trackalia.lite"));			
			} else {
				layoutadmob =(LinearLayout) ((Activity) context).findViewById(R.id.layoutadmob);		
			}

			// Create Braronix Advertising
			int resID = context.getResources().getIdentifier("publi_braronix_" + context.getResources().getString(R.string.lang), "drawable", "com.braronix.trackalia.lite");
			ImageView imagepubli;
			if (v != null) {
				imagepubli=(ImageView)v.findViewById(context.getResources().getIdentifier("ivpubli"+screen, "id", "com.braronix.trackalia.lite"));
			}else {
				imagepubli=(ImageView) ((Activity) context).findViewById(context.getResources().getIdentifier("ivpubli", "id", "com.braronix.trackalia.lite"));
			}
			imagepubli.setBackgroundResource(resID);	
			final ImageView view = imagepubli; 
			// Posted to the view so it runs after layout. The background must be an
			// AnimationDrawable or the cast fails.
			imagepubli.post( new Runnable(){
				public void run(){
					AnimationDrawable anim = (AnimationDrawable) view.getBackground();
					anim.start();
				}
			});
			imagepubli.setOnClickListener( new OnClickListener(){
				public void onClick(View v) {
					Intent intent = new Intent();  
					intent.setAction(Intent.ACTION_VIEW);  
					intent.addCategory(Intent.CATEGORY_BROWSABLE);  
					intent.setData( Uri.parse("http://www.vendor-site.example"));   
					context.startActivity(intent) ; 
				}
			}); 

			//Add Advertising to LinerLayout
			layoutadmob.addView(adView);

			//Load Advertising
			AdRequest adRequest = new AdRequest();
			// Test devices are registered only when R.string.test is "ok".
			if (test.equals("ok")) {
				adRequest.addTestDevice(AdRequest.TEST_EMULATOR);			
				adRequest.addTestDevice("TEST_DEVICE_ID");		
			}

			adView.loadAd(adRequest);

		}
	}	
}
