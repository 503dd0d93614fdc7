package com.obmemex.common.notification.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.obmemex.common.notification.NotificationServiceSetting;

public class GCMReceiver extends GCMBroadcastReceiver {
	/**
	 * Routes GCM intents to the app's own service, the NotificationService subclass registered when
	 * it was created, rather than the default service class; the super value is only printed.
	 */
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		System.out.println("test- @default getGCMIntentServiceClassName="
				+ super.getGCMIntentServiceClassName(context));
		return NotificationServiceSetting.getServiceClass().getName();
	}
}
