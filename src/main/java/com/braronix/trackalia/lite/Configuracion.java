/*
 * Settings screen built from R.xml.configuracion, with four preference entries wired to click
 * handlers: a login dialog, help, about and a feedback email. The stored user name and password
 * are read into fields in onCreate, shown in the dialog, and written back to the default shared
 * preferences when the dialog is confirmed. The login dialog also checks for an active network to
 * decide between a registration link and a notice that a connection is needed. Pressing back
 * reopens BraronixActivity.
 */
package com.braronix.trackalia.lite;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class Configuracion extends PreferenceActivity {
	protected static final String TAG = "Configuracion";
	private String prf_user_trackalia;
	private String prf_pw_trackalia;	
	/**
	 * Loaded once in onCreate and reused by every login dialog the user opens.
	 */
	private Typeface font_title;
	/**
	 * The same preferences object serves the reads in onCreate and the writes from the dialog's OK
	 * button.
	 */
	private SharedPreferences configuracion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		configuracion = PreferenceManager.getDefaultSharedPreferences(this);
		// Read once here. Saving from the dialog updates these fields, so the dialog is
		// prefilled with the values last stored.
		prf_user_trackalia = configuracion.getString("prf_user_trackalia", ""); // Username de login de Trackalia
		prf_pw_trackalia = configuracion.getString("prf_pw_trackalia", "");	// Password de login de Trackalia


		// Pantalla configuracion ...
		addPreferencesFromResource(R.xml.configuracion);
		
		font_title = Typeface.createFromAsset(getAssets(), "Montalban.ttf");

		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Listener button login de trackalia dialog
		Preference buttonlogin = findPreference("button");
		// findPreference returns null when a key is missing from the XML, so every key used in
		// this method must exist there or onCreate fails.
		buttonlogin.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// A new dialog is built on every click, so its inputs always start from the
				// current values of the two String fields.
				final Dialog dialog = new Dialog(Configuracion.this, android.R.style.Theme_Black_NoTitleBar);
				//accedemos a formulario login trackalia
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.trackalialogin);
				TextView tvname = (TextView) dialog.findViewById(R.id.tvname);
				tvname.setTypeface(font_title);
				TextView tvpassword = (TextView) dialog.findViewById(R.id.tvpassword);
				tvpassword.setTypeface(font_title);	
				TextView tvlinklogin = (TextView) dialog.findViewById(R.id.tvlinklogin);
				tvlinklogin.setTypeface(font_title);
				TextView tvinternetrequired = (TextView) dialog.findViewById(R.id.tvinternetrequired);
				final EditText etname = (EditText) dialog.findViewById(R.id.etname);
				etname.setText(prf_user_trackalia);
				final EditText etpassword = (EditText) dialog.findViewById(R.id.etpassword);
				etpassword.setText(prf_pw_trackalia);
				ImageView ivlogotrackalia = (ImageView) dialog.findViewById(R.id.ivlogotrackalia);
				// Tapping the logo opens the site in a browser through an ACTION_VIEW intent.
				ivlogotrackalia.setOnClickListener(new View.OnClickListener() {
					  public void onClick(View v) {
					    Intent intent = new Intent();  
					    intent.setAction(Intent.ACTION_VIEW);  
					    intent.addCategory(Intent.CATEGORY_BROWSABLE);  
					    intent.setData(Uri.parse("http://www.routesite.example"));  
					    startActivity(intent);
					  }
					});
				Button dialogButtonOk = (Button) dialog.findViewById(R.id.dialogButtonOk);
				dialogButtonOk.setOnClickListener(new OnClickListener() {
					private SharedPreferences.Editor editor;
					@Override
					public void onClick(View v) {
						// The fields are updated before saving, so reopening the dialog in this
						// activity shows the new values; commit writes synchronously before the
						// dialog closes.
						prf_user_trackalia = etname.getText().toString();
						prf_pw_trackalia = etpassword.getText().toString();
						editor = configuracion.edit();
						editor.putString("prf_user_trackalia", etname.getText().toString());
						editor.putString("prf_pw_trackalia", etpassword.getText().toString());
						editor.commit();						
						dialog.dismiss();
					}
				});
				// if button is clicked, close the custom dialog
				Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
				// Cancel leaves both the fields and the stored preferences unchanged.
				dialogButtonCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
	
				ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); 
		        NetworkInfo netInfo = cm.getActiveNetworkInfo();
		        // getActiveNetworkInfo returns null when there is no active network; then no link
		        // is set and only the notice shows. Any non-null network counts here, whether or
		        // not it is connected.
		        if (netInfo != null ) {
		        	// The movement method makes the anchor produced by Html.fromHtml clickable.
		        	tvlinklogin.setMovementMethod(LinkMovementMethod.getInstance());
					String link = "<a href='http://www.routesite.example/lanzafull.php?lanzadera=utils/form_registro.php'>" 
			        		+getResources().getString(R.string.registertrackalia)+"</a>";
			        tvlinklogin.setText(Html.fromHtml(link));
			        tvinternetrequired.setVisibility(View.GONE);
		        } else {
					tvinternetrequired.setVisibility(View.VISIBLE);
		        }
				dialog.show();
				// Returning true marks the click as handled; the other three handlers return
				// false, which lets default preference click handling run as well.
				return true;
				
			}
		});
		
		// Listener faq button
		Preference buttonfaq = findPreference("buttonfaq");
		buttonfaq.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Call to Dialogs helper
				HelpDialog.dialogHelp(Configuracion.this,"Configuracion");
				return false;				
			}
		});
		
		// Listener about button
		Preference buttonabout = findPreference("buttonabout");
		buttonabout.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Call to Dialogs helper
				AboutDialog.dialogAbout(Configuracion.this,"Configuracion");
				return false;				
			}
		});
		
		// Listener comments button
		Preference buttoncomments = findPreference("buttoncomments");
		buttoncomments.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Call email activity
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain"); 
				i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"info@routesite.example"});
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, "email from Braronix");
				i.putExtra(android.content.Intent.EXTRA_TEXT,   "");
				try {
					startActivity(Intent.createChooser(i, "Send mail..."));
				} catch (ActivityNotFoundException ex) {
					Utilidades.mensaje(getResources().getString(R.string.noemailclients), Configuracion.this);
				}				
				return false;
				
			}
		});
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to BraronixActivity, and CLEAR_TOP removes activities above it. The
		// default back handling still runs afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent_back = new Intent(this, BraronixActivity.class);
			intent_back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent_back);
		}
		return super.onKeyDown(keyCode, event);
	}
}
