/*
 * Stand-in for the old AdMob SDK's AdView, which can't be had here: a plain "ad" placeholder
 * that loads nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	/**
	 * The SDK's AdView fetches ads for the given unit id; this stub ignores the id and shows a
	 * grey "ad" box of the banner's size.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		setText("ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
		setMinimumWidth(adSize.width);
		setMinimumHeight(adSize.height);
	}

	/**
	 * Does nothing here, whereas the SDK's loadAd requests an ad and displays it.
	 */
	public void loadAd(AdRequest adRequest) {
	}
}
