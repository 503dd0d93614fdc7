/*
 * Holds a device's push-notification preferences: the device token and type from
 * NotificationServiceSetting, alert hours, the push on/off flag and the language. Subclasses
 * supply the app version and the XML conversion in both directions.
 */
package com.obmemex.common.notification.usersetting;

import android.content.Context;

import com.obmemex.common.notification.NotificationServiceSetting;

import java.util.Locale;

public abstract class BaseUserSetting {
	private String deviceToken;
	private String deviceType;
	private int alertHours = 9;
	private boolean pushAlertOn = true;
	/**
	 * Defaults to zh_TW when the default locale language contains zh, else to en; alertHours
	 * defaults to 9.
	 */
	private String language = Locale.getDefault().getLanguage()
			.contains("zh") ? "zh_TW"
			: "en";

	public BaseUserSetting(Context context) {
		deviceToken = NotificationServiceSetting.getDeviceInfoWithInit(context)
				.getDeviceId();
		deviceType = NotificationServiceSetting.getDeviceInfo().getDeviceType();
	}

	public void setPushAlertOnStr(String strValue) {
		// Only Y, in either case, turns push alerts on; null or any other text turns them off.
		setPushAlertOn(strValue != null && strValue.equalsIgnoreCase("Y"));
	}

	public String getPushAlertOnStr() {
		// Reading the flag also passes it to setWatchdogOnOff, so the getters, not just the
		// setter, keep the watchdog in step.
		NotificationServiceSetting.setWatchdogOnOff(pushAlertOn);
		return pushAlertOn ? "Y" : "N";
	}

	public boolean isPushAlertOn() {
		NotificationServiceSetting.setWatchdogOnOff(pushAlertOn);
		return pushAlertOn;
	}

	public void setPushAlertOn(boolean pushAlertOn) {
		NotificationServiceSetting.setWatchdogOnOff(pushAlertOn);
		this.pushAlertOn = pushAlertOn;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public int getAlertHours() {
		return alertHours;
	}

	public void setAlertHours(int alertHours) {
		this.alertHours = alertHours;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getAppId() {
		return NotificationServiceSetting.getAppId();
	}

	public String getPlatform() {
		return "Android";
	}

	public abstract String getAppVersion();

	public abstract void setValuesByXML(String xml);

	public abstract String toXML();
}
