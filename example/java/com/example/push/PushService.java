/*
 * Sets up the example app's push service: the library calls registerServiceSetting, and here it
 * registers the app id that the tests also send with each message, plus the notification icon.
 */
package com.example.push;

import com.obmemex.common.notification.NotificationService;
import com.obmemex.common.notification.NotificationServiceSetting;

/**
 * The example app's push service.
 */
public class PushService extends NotificationService {
	public static final String APP_ID = "example-app";

	@Override
	protected void registerServiceSetting() {
		NotificationServiceSetting.registerAppId(APP_ID);
		NotificationServiceSetting.setIcon(android.R.drawable.stat_notify_chat);
	}
}
