package com.obmemex.common.notification;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.example.push.PushService;
import com.obmemex.common.notification.eventlistener.ReceiveNotificationListener;
import com.obmemex.java.http.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pushserver.PushServer;

/**
 * Runs each test in the example app with the stub push server on the configured port, and puts
 * back the shared settings that tests change.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String SERVER = "http://localhost:" + PushServer.DEFAULT_PORT;
	protected Application app;
	protected PushServer server;

	@Before
	public void startApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
		NotificationServiceSetting.setNumOfNotice(1);
		NotificationServiceSetting.setShowDialogNum(-1);
		NotificationServiceSetting.setDisplayNum(false);
		NotificationServiceSetting.setWatchdogOnOff(true);
		NotificationServiceSetting.setTimeInterval(60000);
		NotificationServiceSetting.setReceivedNotificationListener(null);
		NotificationServiceSetting.setReceivedLastNotificationListener(null);
		NotificationServiceSetting.setNotificationDialogOnViewButtonClickListener(null);
		NotificationServiceSetting.setNotificationDialogOnCancelButtonClickListener(null);
		NotificationServiceSetting.registerRemoteViewClass(null);
		server = new PushServer(PushServer.DEFAULT_PORT);
		server.start();
	}

	/** Stops the server, and cancels the dialogs left open, so that none counts in a later test. */
	@After
	public void stopServer() {
		server.stop();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			dialog.cancel();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A receive listener, as an app writes one, that keeps what it gets. */
	protected static class Recorder implements ReceiveNotificationListener {
		final List<NotificationMessage> messages = new ArrayList<>();

		@Override
		public void OnReceivedNotification(NotificationMessage message) {
		}

		@Override
		public void onReceivedNotification(NotificationMessage message) {
			messages.add(message);
		}
	}

	/** Does what the push console does: queues a message for this device. */
	protected void send(String content, String arguments) {
		HashMap<String, String> params = new HashMap<>();
		params.put("appId", PushService.APP_ID);
		params.put("deviceToken", "test-device");
		params.put("content", content);
		if (arguments != null) {
			params.put("arguments", arguments);
		}
		HttpRequest.postUrl(SERVER + "/PNSC_OutBox.asmx/SendMessage", params);
	}

	/** The dialog shown index-th in this test. */
	protected static AlertDialog dialog(int index) {
		return (AlertDialog) ShadowDialog.getShownDialogs().get(index);
	}

	protected List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	/** The text a notification shows. */
	protected static String text(Notification notification) {
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** The first request to the stub server that holds the given text, waiting for it. */
	protected String awaitRequest(String text) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (String request : server.getRequests()) {
				if (request.contains(text)) {
					return request;
				}
			}
			Thread.sleep(50);
		}
		fail("no request with " + text + " in " + server.getRequests());
		return null;
	}
}
