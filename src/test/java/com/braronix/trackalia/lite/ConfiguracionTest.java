/*
 * Checks the settings screen by walking its whole preference tree and by calling the click
 * listeners of its button preferences directly. storeAll sets every list, checkbox and text
 * preference and reads each value back from the default shared preferences, so every key is shown
 * to persist. The other tests open the login, help, about and comments actions and check that the
 * back key returns to the main menu.
 */
package com.braronix.trackalia.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracionTest {

	private static void click(Configuracion activity, String key) {
		Preference button = activity.findPreference(key);
		// Calls the listener directly because the Preference has no view to click here.
		button.getOnPreferenceClickListener().onPreferenceClick(button);
	}

	/**
	 * Recurses into categories and nested screens, so preferences at every depth are covered.
	 */
	private static void storeAll(PreferenceGroup group, SharedPreferences prefs) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			if (p instanceof PreferenceGroup) {
				storeAll((PreferenceGroup) p, prefs);
			} else if (p instanceof ListPreference) {
				ListPreference list = (ListPreference) p;
				CharSequence[] values = list.getEntryValues();
				// Each list must pair every entry with a value, and its current value must be one
				// of those values.
				assertEquals(p.getKey(), list.getEntries().length, values.length);
				assertTrue(p.getKey(), Arrays.asList(values).contains(list.getValue()));
				// Setting the last value and reading it back from shared preferences proves the
				// key is written.
				list.setValue(values[values.length - 1].toString());
				assertEquals(values[values.length - 1].toString(), prefs.getString(p.getKey(), null));
				// Readers parse the value as a number: hex for the colours, decimal for the rest.
				Integer.parseInt(list.getValue(), p.getKey().startsWith("prf_color") ? 16 : 10);
			} else if (p instanceof CheckBoxPreference) {
				((CheckBoxPreference) p).setChecked(true);
				assertTrue(prefs.getBoolean(p.getKey(), false));
			} else if (p instanceof EditTextPreference) {
				((EditTextPreference) p).setText("7");
				// Text preferences are set to 7 and read back as the same string.
				assertEquals("7", prefs.getString(p.getKey(), null));
			}
		}
	}

	@Test
	public void everySettingShowsAndStores() {
		Configuracion activity = Robolectric.buildActivity(Configuracion.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Before any choice is made, prf_activity holds 0.
		assertEquals("0", prefs.getString("prf_activity", null));
		// The activity list is expected to have 13 entries.
		assertEquals(13, activity.getResources().getStringArray(R.array.entries_prf_activity).length);
		storeAll(activity.getPreferenceScreen(), prefs);
	}

	@Test
	public void loginDialogSavesOnlyOnOk() {
		Configuracion activity = Robolectric.buildActivity(Configuracion.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		click(activity, "button");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etname)).setText("ana");
		((EditText) dialog.findViewById(R.id.etpassword)).setText("secret");
		// Cancel closes the dialog without writing the user key.
		dialog.findViewById(R.id.dialogButtonCancel).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("", prefs.getString("prf_user_trackalia", ""));

		click(activity, "button");
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etname)).setText("ana");
		((EditText) dialog.findViewById(R.id.etpassword)).setText("secret");
		dialog.findViewById(R.id.dialogButtonOk).performClick();
		// Only OK writes both the user and the password keys.
		assertEquals("ana", prefs.getString("prf_user_trackalia", ""));
		assertEquals("secret", prefs.getString("prf_pw_trackalia", ""));

		// Opened again, the dialog shows the login just saved.
		click(activity, "button");
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("ana secret", ((EditText) dialog.findViewById(R.id.etname)).getText() + " "
				+ ((EditText) dialog.findViewById(R.id.etpassword)).getText());
	}

	@Test
	public void helpAboutCommentsAndBack() throws Exception {
		Configuracion activity = Robolectric.buildActivity(Configuracion.class).setup().get();
		click(activity, "buttonfaq");
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.TextView16));

		click(activity, "buttonabout");
		TextView version = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_appversion);
		// The about dialog's version line must end with the package's versionName.
		assertTrue(version.getText().toString().endsWith(
				activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName));

		click(activity, "buttoncomments");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());

		// The back key is delivered to onKeyDown, which must start the main menu activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent back = shadowOf(activity).getNextStartedActivity();
		assertEquals(BraronixActivity.class.getName(), back.getComponent().getClassName());
	}
}
