/*
 * Handles GCM callbacks: it keeps the registration ID, turns each incoming push intent into a
 * NotificationMessage and logs errors. onMessage copies the intent extras into a JSON text and
 * deserializes it into the message. It then passes the message to the received listeners, then to
 * the status-bar notification, then to the dialog. Static fields hold the registration ID and the
 * notification-bar counter for the life of the process. setRegistrationId reports a changed ID
 * through GCMRegistrationHelper, and the sender ID comes from NotificationServiceSetting.
 */
package com.obmemex.common.notification.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.obmemex.common.notification.NotificationDialogActivity;
import com.obmemex.common.notification.NotificationMessage;
import com.obmemex.common.notification.NotificationService;
import com.obmemex.common.notification.NotificationServiceSetting;
import com.obmemex.java.date.DateHelper;
import com.obmemex.java.serialization.Serializer;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Null until setRegistrationId stores this device's registration ID.
	 */
	private static String registrationId;
    /**
     * Grows by one per message only while it is at most
     * NotificationServiceSetting.getNumOfNotice(), so with a limit of 3 it stops at 4.
     */
    private static int display_notification_num = 0; // number of notifications in status bar

	public static String getRegistrationId() {
		return registrationId;
	}

	public static void setRegistrationId(Context context, String registrationId) {
		// True whenever the old and new IDs differ, including when either one is null; two nulls
		// or equal strings skip the server call, so only a change is sent.
		if ((GCMIntentService.registrationId != null && !GCMIntentService.registrationId.equals(registrationId))
				|| (registrationId != null && !registrationId.equals(GCMIntentService.registrationId))) {
			GCMIntentService.registrationId = registrationId;
			GCMRegistrationHelper.saveRegisterIdToServer(context, GCMIntentService.registrationId);
		}
	}

	private static final String TAG = "GCMIntentService";

	/**
	 * Does nothing with the ID; only setRegistrationId stores it and sends it to the server.
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		if (!GCMRegistrar.isRegisteredOnServer(context)) {
			Log.i(TAG, "Ignoring unregister callback");
		}
	}

	/**
	 * Shared counter for NotificationBarID; each onMessage call takes two values from it.
	 */
	private static int notificationBarId = 1;

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");

		String keys_message = "";
		for (String key : intent.getExtras().keySet()) {
			keys_message += key + "-";
			keys_message += intent.getExtras().getString(key) + " || ";
		}
		Log.i(TAG, keys_message);

		System.out.println(keys_message + " \n");
		
		NotificationMessage m = new NotificationMessage();
		m.setNotificationBarID(notificationBarId++);
		m.setContent(intent.getStringExtra("content"));
		m.setMessageId(23L);
		m.setSendDate(DateHelper.parseDate(intent
				.getStringExtra("sendDate"), "yyyy-MM-dd'T'HH:mm:ss.SSS"));
		
		// Build the message as JSON and deserialize it
		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append("{");
		// Takes a second value: a call starting at 1 puts 2 into the JSON, which replaces the 1
		// set above, and the next message starts at 3.
		sbBuffer.append("\"notificationBarID\":" + (notificationBarId++) + ",");
		// messageId goes in unquoted, so the extra must already be JSON number text.
		if(intent.getStringExtra("messageId") != null)
		sbBuffer.append("\"messageId\":" + intent.getStringExtra("messageId")
				+ ",");
		
		// sendDate is kept only when it parses with this pattern, so an unparsable date is left
		// out of the JSON.
		if(intent.getStringExtra("sendDate") != null)
			if(DateHelper.parseDate(intent
				.getStringExtra("sendDate"), "yyyy-MM-dd'T'HH:mm:ss.SSS") != null)
		sbBuffer.append("\"sendDate\":\"" + intent.getStringExtra("sendDate")
				+ "\",");
		// JSONObject.quote escapes the content and wraps it in quotes, so a JSON string is
		// produced.
		if(intent.getStringExtra("content") != null)
		sbBuffer.append("\"content\":" + JSONObject.quote(intent.getStringExtra("content"))
				+ ",");		
		// The extra is wrapped in braces, so it must hold object members without outer braces,
		// e.g. "a":1,"b":"x".
		if(intent.getStringExtra("arguments") != null)
		sbBuffer.append("\"arguments\": {"
						+ intent.getStringExtra("arguments") + "},");		
		
		// This final entry lets every earlier entry end with a comma.
		sbBuffer.append("\"eof\": 1");
		sbBuffer.append("}");
		System.out.println(sbBuffer.toString());
		
		// The deserialized object replaces m; on any failure m becomes null and the message is
		// dropped without notifying anyone.
		try {
			m = Serializer.deserializeJson(sbBuffer.toString(), NotificationMessage.class);
		} catch (Exception e) {			
			e.printStackTrace();
			m = null;
		}

		if (m != null) {
			NotificationService.notifyReceivedListeners(m, true);
			int displayNoticeNum = NotificationServiceSetting.getNumOfNotice();
			if (display_notification_num <= displayNoticeNum) {
				display_notification_num++;
			}
			
			NotificationService.addNotify(this, m, 0);
			
			NotificationDialogActivity.showDialog(context, m);
			Log.i(TAG, "Show dialog");
		}
	}
	
	@Override
	public void onCreate() {
		Log.d(TAG, "GCMIntentService.onCreate()");
		super.onCreate();
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected String[] getSenderIds(Context context) {
		return new String[] { NotificationServiceSetting.getSenderId() };
	}
}
