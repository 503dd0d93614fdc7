package com.obmemex.common.notification.gcm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.obmemex.common.notification.NotificationService;
import com.obmemex.common.notification.NotificationServiceSetting;

public class GCMReceiver extends GCMBroadcastReceiver {
	/**
	 * Routes GCM intents to the app's own service, the NotificationService subclass registered when
	 * it was created, rather than the default service class; the super value is only printed. In a
	 * process where no service has been created yet, the subclass is found among the services the
	 * app's manifest declares, and registered.
	 */
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		System.out.println("test- @default getGCMIntentServiceClassName="
				+ super.getGCMIntentServiceClassName(context));
		if (NotificationServiceSetting.getServiceClass() == null) {
			try {
				for (ServiceInfo service : context.getPackageManager().getPackageInfo(
						context.getPackageName(), PackageManager.GET_SERVICES).services) {
					Class<?> serviceClass = Class.forName(service.name);
					if (NotificationService.class.isAssignableFrom(serviceClass)) {
						NotificationServiceSetting.registerServiceClass(serviceClass);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return NotificationServiceSetting.getServiceClass().getName();
	}
}
