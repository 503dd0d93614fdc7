/*
 * Tests the GCM path. Before each test a package named com.google.android.gsf is installed.
 * Creating PushService sends a REGISTER intent, and the tests answer it with REGISTRATION or
 * RECEIVE broadcasts addressed to the app. After each broadcast, startServices creates the
 * services the receiver asked for. The checks cover the registration id upload to the stub server,
 * messages becoming notifications, dialogs and listener calls, and the fallback to polling when
 * registration fails.
 */
package com.obmemex.common.notification;

import static com.example.push.ExampleRun.openDialogs;
import static com.example.push.ExampleRun.startServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.example.push.PushService;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class GcmTest extends AppTestBase {

	@Before
	public void installGoogleServicesFramework() {
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		// Every test runs with this package present, as on a device with Google services; the
		// first test expects the REGISTER intent to be aimed at it.
		shadowOf(app.getPackageManager()).installPackage(gsf);
	}

	/** GCM's answer, as GCM sends it to the app's GCMReceiver; then Android starts the service. */
	private void gcmBroadcast(Intent intent) throws Exception {
		// The app's package name as category addresses the broadcast to this app. Idling runs the
		// receiver on the main looper, and startServices then starts the service it requested.
		app.sendBroadcast(intent.addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		startServices();
	}

	/**
	 * A GCM message, handled before the next one arrives, as Android's one running service handles
	 * its intents in turn.
	 */
	private void gcmMessage(Intent intent) throws Exception {
		// The count is taken before the broadcast, and the wait (at most 200 × 50 ms) ends as soon
		// as one more notification is posted. Each message is therefore handled before the next is
		// sent.
		int before = notifications().size();
		gcmBroadcast(intent);
		for (int i = 0; i < 200 && notifications().size() == before; i++) {
			Thread.sleep(50);
		}
	}

	private AlarmManager alarmManager() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	@Test
	public void registrationIdFromGcmIsUploadedAndOnStartArmsNoAlarm() throws Exception {
		// Only create is called here, with no start command; creating the service is enough to
		// send REGISTER.
		Robolectric.buildService(PushService.class).create();
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals("000000000000", register.getStringExtra("sender"));

		gcmBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.putExtra("registration_id", "reg-123"));

		// The upload is found by its JSON member text in the stub server's request log, waiting up
		// to ten seconds for it.
		String upload = awaitRequest("\"registrationId\":\"reg-123\"");
		assertTrue(upload, upload.startsWith("POST /UserSetting.asmx/UpdatePushMechanism"));
		assertTrue(upload, upload.contains("\"deviceToken\":\"test-device\""));
		assertTrue(upload, upload.contains("\"appId\":\"example-app\""));
		// No alarm may be armed while GCM delivers, so nothing is polled.
		assertNull(shadowOf(alarmManager()).getNextScheduledAlarm());
	}

	@Test
	public void gcmMessageBecomesANotificationAndADialogAndReachesTheListeners() throws Exception {
		Recorder received = new Recorder();
		Recorder receivedLast = new Recorder();
		NotificationServiceSetting.setReceivedNotificationListener(received);
		NotificationServiceSetting.setReceivedLastNotificationListener(receivedLast);
		Robolectric.buildService(PushService.class).create();
		// The content has quotes in it, the arguments are JSON members without braces, and the
		// date uses the serializer's yyyy-MM-dd'T'HH:mm:ss.SSS pattern.
		gcmMessage(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("content", "Hi \"there\"")
				.putExtra("messageId", "77").putExtra("sendDate", "2026-12-16T10:20:30.456")
				.putExtra("arguments", "\"orderId\":\"42\""));
		// This message has no messageId, and its sendDate cannot be parsed, so the test expects a
		// null date for it.
		gcmMessage(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("content", "Later")
				.putExtra("sendDate", "yesterday"));

		List<Notification> notifications = notifications();
		assertEquals(2, notifications.size());
		for (Notification notification : notifications) {
			// Each message is read back from the serializable extra of the notification's tap
			// intent, whatever order the notifications come in.
			NotificationMessage message = (NotificationMessage) shadowOf(notification.contentIntent)
					.getSavedIntent().getSerializableExtra("message");
			if (message.getContent().equals("Later")) {
				assertNull(message.getSendDate());
			} else {
				assertEquals("Hi \"there\"", message.getContent());
				assertEquals(77, message.getMessageId());
				assertEquals("42", message.getArgument("orderId"));
				// The expected date is parsed in the default time zone from the same fields as the
				// sendDate extra, so both sides agree.
				assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2026-12-16 10:20:30.456"),
						message.getSendDate());
			}
		}
		// The base class sets showDialogNum to -1, so each of the two messages opens a dialog.
		assertEquals(2, openDialogs().size());
		Set<String> shown = new HashSet<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			shown.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
		}
		assertEquals(Set.of("Hi \"there\"", "Later"), shown);
		assertEquals(2, received.messages.size());
		assertEquals(2, receivedLast.messages.size());
	}

	@Test
	public void gcmMessageBeforeAnyServiceRanInTheProcessReachesTheAppsService() throws Exception {
		// Clearing the registered service class is how the test models a process in which no
		// service has run yet; the message must still reach PushService.
		NotificationServiceSetting.registerServiceClass((Class<?>) null);
		gcmMessage(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("content", "While the app was not running"));

		assertEquals(1, notifications().size());
		assertEquals("While the app was not running", text(notifications().get(0)));
	}

	@Test
	public void registrationErrorWithoutAnIdFallsBackToPolling() throws Exception {
		// A message is queued first, so the polling that follows the error has something to read.
		send("polled", null);
		Robolectric.buildService(PushService.class).create();
		gcmBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.putExtra("error", "SERVICE_NOT_AVAILABLE"));

		// A ReadOutboxJSON request shows that polling started. The armed alarm and the empty
		// registration id confirm the fallback.
		awaitRequest("ReadOutboxJSON");
		assertNotNull(shadowOf(alarmManager()).getNextScheduledAlarm());
		assertEquals("", com.obmemex.common.notification.gcm.GCMIntentService.getRegistrationId());
	}
}
