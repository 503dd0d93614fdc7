package com.example.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.obmemex.common.notification.NotificationDialogActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Runs the example app under Robolectric, which does Android's part: it launches the launcher
 * activity, starts the service it asked for, lets the service fetch, runs the main looper, and
 * prints each status-bar notification posted and each dialog opened.
 *
 * Run: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		// A real device always has an ANDROID_ID, the library's device token.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

		Robolectric.buildActivity(MainActivity.class).setup();
		startServices();
		awaitFetch();

		for (Notification notification : shadowOf(
				(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println("NOTIFICATION title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ " number=" + notification.number);
		}
		openDialogs();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			System.out.println("DIALOG " + shadowOf((AlertDialog) dialog).getMessage());
		}
	}

	/**
	 * Creates and starts each service that the app asked for, as Android would.
	 */
	@SuppressWarnings("unchecked")
	public static void startServices() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getPackageName()
					.equals(RuntimeEnvironment.getApplication().getPackageName())) {
				Class<? extends Service> type = (Class<? extends Service>) Class
						.forName(intent.getComponent().getClassName());
				Robolectric.buildService(type, intent).create().startCommand(0, 1);
			}
		}
	}

	/**
	 * Waits until the service's fetch thread has held and released its wake lock, then runs what it
	 * posted to the main looper.
	 */
	public static void awaitFetch() throws InterruptedException {
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		for (int i = 0; i < 200 && lock != null && (shadowOf(lock).getTimesHeld() == 0 || lock.isHeld()); i++) {
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Launches, in the order asked, each notification dialog that was asked for.
	 */
	public static List<NotificationDialogActivity> openDialogs() {
		List<Intent> intents = new ArrayList<>();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null
					&& intent.getComponent().getClassName().equals(NotificationDialogActivity.class.getName())) {
				intents.add(0, intent);
			}
		}
		List<NotificationDialogActivity> activities = new ArrayList<>();
		for (Intent dialogIntent : intents) {
			activities.add(Robolectric.buildActivity(NotificationDialogActivity.class, dialogIntent).setup().get());
		}
		return activities;
	}
}
