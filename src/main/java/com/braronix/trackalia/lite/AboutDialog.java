/*
 * Builds a title-less dialog from layout aboutdialog, gives its heading the font asset, and fills
 * the version label from the running package's info. The exit button dismisses it.
 */
package com.braronix.trackalia.lite;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * About dialog of the settings screen, with the app's version.
 */
public class AboutDialog {

	public static void dialogAbout(Context context, String screen) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.aboutdialog);
		TextView tv_title_help = (TextView) dialog.findViewById(R.id.tv_title_help);
		tv_title_help.setTypeface(Typeface.createFromAsset(context.getAssets(), "Montalban.ttf"));
		TextView tv_appversion = (TextView) dialog.findViewById(R.id.tv_appversion);
		try {
			// The label is the versionapp string, a space, then the versionName of this package's
			// own info. If the lookup throws NameNotFoundException, the label keeps the text from
			// the layout.
			tv_appversion.setText(context.getString(R.string.versionapp) + " "
					+ context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (NameNotFoundException e) {}
		Button btexit = (Button) dialog.findViewById(R.id.btexit);
		btexit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is final so that the anonymous listener can capture it and close it.
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
