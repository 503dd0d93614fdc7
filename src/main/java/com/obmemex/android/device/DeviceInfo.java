package com.obmemex.android.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * The device's id (its ANDROID_ID) and type (its model), read once by autoDetectInit.
 */
public class DeviceInfo {
	private boolean inited = false;
	private String deviceId;
	private String deviceType;

	public void autoDetectInit(Context context) {
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		deviceType = Build.MODEL;
		inited = true;
	}

	public boolean isInited() {
		return inited;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceType() {
		return deviceType;
	}
}
