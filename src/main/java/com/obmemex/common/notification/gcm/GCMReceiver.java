package com.obmemex.common.notification.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.obmemex.common.notification.NotificationService;

public class GCMReceiver extends GCMBroadcastReceiver {
	/**
	 * Routes GCM intents to NotificationService rather than the default service class; the super
	 * value is only printed.
	 */
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		System.out.println("test- @default getGCMIntentServiceClassName="
				+ super.getGCMIntentServiceClassName(context));
		return NotificationService.class.getName();
	}
}
