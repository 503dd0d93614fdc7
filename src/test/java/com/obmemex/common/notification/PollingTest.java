/*
 * Tests the polling path end to end. send queues messages on the stub server, and startApp
 * launches MainActivity. startServices then runs PushService, and awaitFetch waits until the fetch
 * has taken and released its wake lock before idling the main looper. The checks cover how
 * numOfNotice, displayNum and showDialogNum shape the result, the restart alarm, wake locks when
 * starts overlap, the watchdog switch, and server settings being saved to
 * NotificationServiceSetting.ini and loaded again by init.
 */
package com.obmemex.common.notification;

import static com.example.push.ExampleRun.awaitFetch;
import static com.example.push.ExampleRun.openDialogs;
import static com.example.push.ExampleRun.startServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.example.push.MainActivity;
import com.example.push.PushService;
import com.obmemex.java.http.HttpRequest;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import pushserver.PushServer;

public class PollingTest extends AppTestBase {

	/**
	 * The settings are set before the activity starts, so the fetch it triggers uses them.
	 */
	private void startApp(int numOfNotice, int showDialogNum, boolean displayNum) throws Exception {
		NotificationServiceSetting.setNumOfNotice(numOfNotice);
		NotificationServiceSetting.setShowDialogNum(showDialogNum);
		NotificationServiceSetting.setDisplayNum(displayNum);
		Robolectric.buildActivity(MainActivity.class).setup();
		startServices();
		awaitFetch();
	}

	@Test
	public void fetchedBatchShowsTheLastNumOfNoticeAndADialogPerMessage() throws Exception {
		send("one", null);
		send("two", null);
		send("three", "{\"orderId\":\"42\"}");
		// With numOfNotice 2, only the last two of the three messages get notifications, but with
		// showDialogNum -1 every message gets a dialog, the first one first.
		startApp(2, -1, false);

		List<Notification> notifications = notifications();
		assertEquals(2, notifications.size());
		assertEquals(Set.of("two", "three"), Set.of(text(notifications.get(0)), text(notifications.get(1))));
		assertEquals("Notification", notifications.get(1).extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals(3, openDialogs().size());
		assertEquals("one", String.valueOf(shadowOf(dialog(0)).getMessage()));
		assertTrue(awaitRequest("ReadOutboxJSON").contains("platform=android"));
	}

	@Test
	public void displayNumModeShowsOneNotificationWithTheCountAndDialogNumZeroShowsNoDialog()
			throws Exception {
		send("one", null);
		send("two", null);
		send("three", null);
		// In displayNum mode the three messages collapse into one notification that shows the last
		// text with number 3, and a limit of 0 opens no dialog.
		startApp(1, 0, true);

		List<Notification> notifications = notifications();
		assertEquals(1, notifications.size());
		assertEquals("three", text(notifications.get(0)));
		assertEquals(3, notifications.get(0).number);
		assertTrue(openDialogs().isEmpty());
	}

	@Test
	public void alarmIsArmedAtNowPlusTheIntervalToStartTheServiceAgain() throws Exception {
		NotificationServiceSetting.setTimeInterval(30000);
		long before = System.currentTimeMillis();
		startApp(1, -1, false);

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(
				(AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The trigger must fall between the time before the start plus 30000 ms and the time now
		// plus 30000 ms, which shows it was set to the current time plus the interval.
		assertTrue(alarm.getTriggerAtMs() >= before + 30000);
		assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 30000);
		Intent restart = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(PushService.class.getName(), restart.getComponent().getClassName());
		assertTrue(shadowOf(alarm.operation).isServiceIntent());
	}

	@Test
	public void aStartDuringAFetchLeavesNoWakeLockHeldAfterBothFetches() throws Exception {
		// The stub server is stopped so that the silent socket can take its port; connections then
		// wait in the backlog and are never answered.
		server.stop();
		PowerManager.WakeLock first;
		// A server that takes the connections and never answers, so the first fetch is still running.
		try (ServerSocket silent = new ServerSocket(PushServer.DEFAULT_PORT, 50, InetAddress.getLoopbackAddress())) {
			ServiceController<PushService> service = Robolectric.buildService(PushService.class).create()
					.startCommand(0, 1);
			first = ShadowPowerManager.getLatestWakeLock();
			// The second start is sent only once the first fetch holds its wake lock, so the two
			// fetches overlap.
			for (int i = 0; i < 200 && !first.isHeld(); i++) {
				Thread.sleep(50);
			}
			service.startCommand(0, 2);
			Thread.sleep(200);
		}
		// Closing the socket makes the hanging fetch fail. awaitFetch watches the newest lock, and
		// the first one must be released as well.
		awaitFetch();
		assertFalse(first.isHeld());
	}

	@Test
	public void watchdogOffFetchesNothing() throws Exception {
		send("one", null);
		NotificationServiceSetting.setWatchdogOnOff(false);
		startApp(1, -1, false);

		assertTrue(notifications().isEmpty());
		assertFalse(server.getRequests().toString().contains("ReadOutboxJSON"));
	}

	@Test
	public void serverSettingsAreAppliedSavedAndLoadedByTheNextInit() throws Exception {
		HashMap<String, String> params = new HashMap<>();
		params.put("appId", PushService.APP_ID);
		// These settings are stored on the stub server under the app id, so the fetch started
		// below reads them.
		params.put("json", "{\"numOfNotice\":5,\"showDialogNum\":2,\"displayNum\":true,\"flagAutoClear\":false,"
				+ "\"watchdogSetting\":{\"timeInterval\":120000},"
				+ "\"gcmSetting\":{\"senderId\":\"999\",\"senderName\":\"Sender\"}}");
		HttpRequest.postUrl(SERVER + "/AppPushSetting.asmx/SaveAppPushSettingJSON", params);
		startApp(1, -1, false);
		File saved = app.getFileStreamPath("NotificationServiceSetting.ini");
		// The wait ends once the settings file exists, then pauses a further 200 ms before the
		// values are read.
		for (int i = 0; i < 200 && !saved.exists(); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(200);

		assertEquals(5, NotificationServiceSetting.getNumOfNotice());
		assertEquals(2, NotificationServiceSetting.getShowDialogNum());
		assertFalse(NotificationServiceSetting.isDisplayNum());
		assertFalse(NotificationServiceSetting.isFlagAutoClear());
		assertEquals(120000, NotificationServiceSetting.getTimeInterval());
		assertEquals("999", NotificationServiceSetting.getSenderId());

		// The in-memory values are overwritten, so the 5 and 120000 that init gives back must come
		// from the saved file.
		NotificationServiceSetting.setNumOfNotice(1);
		NotificationServiceSetting.setTimeInterval(60000);
		NotificationServiceSetting.init(app);
		assertEquals(5, NotificationServiceSetting.getNumOfNotice());
		assertEquals(120000, NotificationServiceSetting.getTimeInterval());
		// Auto clear and the sender id are set back, because later tests expect the sender id in
		// the REGISTER intent.
		NotificationServiceSetting.setFlagAutoClear(true);
		NotificationServiceSetting.getNotificationServiceSettingInstance().getGcmSetting().setSenderId("000000000000");
	}

	@Test
	public void withNoServerSettingsStayAndNothingIsShown() throws Exception {
		// With no server, the values given to startApp stay, nothing is shown and no settings file
		// is written.
		server.stop();
		startApp(3, -1, false);
		Thread.sleep(200);

		assertEquals(3, NotificationServiceSetting.getNumOfNotice());
		assertTrue(notifications().isEmpty());
		assertFalse(app.getFileStreamPath("NotificationServiceSetting.ini").exists());
	}
}
