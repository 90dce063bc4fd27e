/*
 * Robolectric tests of the main menu activity. start writes prf_personalbutton and builds the
 * activity. click performs a click, drains the main looper and returns the intent that was
 * started. The tests cover menu navigation, the exit confirmation and its notification, the
 * decoration link with its fallback, each optional-button setting, the GPS buttons following the
 * provider state, and continuing the newest track.
 */
package com.braronix.trackalia.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BraronixActivityTest {

	/**
	 * The preference is committed before the build because the activity reads it during setup.
	 */
	private static BraronixActivity start(String personalButton) {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("prf_personalbutton", personalButton).commit();
		return Robolectric.buildActivity(BraronixActivity.class).setup().get();
	}

	private static Intent click(BraronixActivity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity consumes the recorded intent, so each call sees only what this
		// click started, or null when nothing was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void menuButtonsOpenTheirScreens() {
		BraronixActivity activity = start("0");
		// Buttons and expected screen class names are matched by index.
		int[] buttons = {R.id.btnewtrack, R.id.btcompetition, R.id.btwaypoints, R.id.btequipments,
				R.id.bttracklist, R.id.btconfig};
		String[] screens = {"NewTrackOptions", "CompetitionActivity", "Waypoints", "Equipments", "TrackList",
				"Configuracion"};
		for (int i = 0; i < buttons.length; i++) {
			Intent intent = click(activity, buttons[i]);
			// Resolving the intent through the package manager checks that it reaches the expected
			// manifest entry.
			assertEquals(BraronixActivity.class.getPackage().getName() + "." + screens[i], activity
					.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		}
	}

	@Test
	public void exitAsksAndYesClosesWithTheNotification() {
		BraronixActivity activity = start("0");
		NotificationManager mgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification posted at startup is fetched by the id the activity uses, and its icon
		// and text are checked.
		Notification note = shadowOf(mgr).getNotification(1971);
		assertEquals(R.drawable.iconnotify, note.icon);
		assertEquals(activity.getString(R.string.trackyouractivity),
				note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Back shows a confirmation, and its negative button must leave the activity running.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		// btoff opens the same confirmation. Its positive button finishes the activity and removes
		// the notification.
		activity.findViewById(R.id.btoff).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(mgr).getNotification(1971));
	}

	@Test
	public void decorationOpensTheStoreOrTheWebPage() {
		BraronixActivity activity = start("0");
		// Without checkActivities, Robolectric records any started intent, so the first click
		// yields the store address.
		assertEquals("market://details?id=com.braronix.trackalia", click(activity, R.id.iv_deco).getDataString());

		// With checkActivities(true), starting an intent that nothing resolves fails. Only the web
		// intent is registered, so the test expects the click to fall back to the web page.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/details?id=com.braronix.trackalia")),
				new android.content.pm.ResolveInfo());
		Intent web = click(activity, R.id.iv_deco);
		assertEquals("http://play.google.com/store/apps/details?id=com.braronix.trackalia", web.getDataString());
	}

	/**
	 * The help dialog's texts are checked under native graphics rather than the default graphics
	 * mode.
	 */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test
	public void optionalButtonHelpAndWebPage() {
		BraronixActivity activity = start("0");
		activity.findViewById(R.id.button_help).performClick();
		Dialog help = ShadowDialog.getLatestDialog();
		NewTrackTest.assertTextsWhole(help.getWindow().getDecorView());
		assertNotNull(help.findViewById(R.id.TextView09));
		help.findViewById(R.id.btexit).performClick();
		assertFalse(help.isShowing());

		// Setting "3" hides the help button and shows the button that opens the web page.
		activity = start("3");
		assertEquals(View.GONE, activity.findViewById(R.id.button_help).getVisibility());
		assertEquals("http://www.tracker-site.example", click(activity, R.id.button_gotrackalia).getDataString());
	}

	@Test
	public void optionalGpsButtonFollowsTheProvider() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// The provider state must be set before start, because the activity picks its GPS button
		// while starting. With GPS off, btGPS2 opens the location settings.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		BraronixActivity activity = start("1");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btGPS2).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btGPS).getVisibility());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, click(activity, R.id.btGPS2).getAction());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		activity = start("1");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btGPS).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btGPS2).getVisibility());
	}

	@Test
	public void continueLastTrack() {
		BraronixActivity activity = start("2");
		// With no stored track nothing is started and the notrack toast appears.
		assertNull(click(activity, R.id.button_continuatrack));
		assertEquals(activity.getString(R.string.notrack), ShadowToast.getTextOfLatestToast());

		// Opens the same database name and version the app uses, so the rows land where the button
		// reads them.
		SQLiteDatabase db = new TracksSQLite(activity, "DBTracks", null, TracksSQLite.DATABASE_VERSION)
				.getWritableDatabase();
		ContentValues track = new ContentValues();
		track.put("activity", 5);
		track.put("origen", "SIM");
		track.put("competition", 5);
		// Two tracks are inserted. The expected extras all follow the later row: its id,
		// competition -1, activity 5, and simulator 0 for origen GPS.
		long first = db.insert("Tracks", null, track);
		track.put("origen", "GPS");
		track.put("competition", -1);
		long last = db.insert("Tracks", null, track);
		assertTrue(last > first);

		Intent intent = click(activity, R.id.button_continuatrack);
		assertEquals("android.intent.action.NEWTRACKNAVEGACIONOSM", intent.getAction());
		// The row id is compared as a long with the int extra widened.
		assertEquals(last, intent.getIntExtra("continuatrack", 0));
		assertEquals(-1, intent.getIntExtra("competition", 0));
		assertEquals(0, intent.getIntExtra("simulator", 1));
		assertEquals(5, intent.getIntExtra("actividad", 0));
	}
}
