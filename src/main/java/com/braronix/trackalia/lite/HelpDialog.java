/*
 * Shows a title-less dialog from layout helpdialog with its heading in the font asset. The code
 * fills nothing else, and the exit button dismisses the dialog.
 */
package com.braronix.trackalia.lite;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Help dialog of the main menu and the settings screen: the texts stand in layout helpdialog.
 */
public class HelpDialog {

	public static void dialogHelp(Context context, String screen) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.helpdialog);
		TextView tv_title_help = (TextView) dialog.findViewById(R.id.tv_title_help);
		tv_title_help.setTypeface(Typeface.createFromAsset(context.getAssets(), "Montalban.ttf"));
		// The dialog holds only a reference to this button's listener, which closes it.
		Button btexit = (Button) dialog.findViewById(R.id.btexit);
		btexit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
