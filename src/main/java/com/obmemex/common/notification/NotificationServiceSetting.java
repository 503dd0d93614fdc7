/*
 * Serves as a process-wide static front over one shared AppPushSetting object, so a value set
 * through any accessor here is seen by every other caller. init fills that object from the app's
 * private settings file, records the launcher class and package name, then probes GCM availability
 * and stores the result, and finally runs device detection. saveServiceSetting writes the shared
 * object back to a file, and loadServiceSetting reads it in again. getServerServiceSetting asks
 * the push server for settings as JSON, using the registered app id, so registerAppId should run
 * before it. It returns the parsed object without passing it to the shared one.
 */
package com.obmemex.common.notification;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.obmemex.android.device.DeviceInfo;
import com.obmemex.common.notification.configuration.AppSettings;
import com.obmemex.common.notification.eventlistener.NotificationDialogOnCancelButtonClickListener;
import com.obmemex.common.notification.eventlistener.NotificationDialogOnViewButtonClickListener;
import com.obmemex.common.notification.eventlistener.ReceiveNotificationListener;
import com.obmemex.common.notification.gcm.GCMRegistrationHelper;
import com.obmemex.java.http.HttpRequest;
import com.obmemex.java.serialization.Serializer;

import java.io.File;
import java.util.Calendar;

public class NotificationServiceSetting {
	/**
	 * The one object every accessor delegates to. Because it is final it is never replaced, so
	 * loadServiceSetting must fill it in place rather than swap it.
	 */
	private static final AppPushSetting notificationServiceSetting = new AppPushSetting();
	private static final String TAG = NotificationServiceSetting.class.getName();
	/**
	 * Built once at class load from AppSettings, so the dev or dist server choice is fixed for the
	 * life of the process; only the appId query is added per call.
	 */
	private static final String GET_APP_PUSH_SETTING_URL = AppSettings.getPushServer() + "/AppPushSetting.asmx/GetAppPushSettingJSON";
	
	protected static AppPushSetting getNotificationServiceSettingInstance() {
		return notificationServiceSetting;
	}

	protected static AppPushSetting getServerServiceSetting() {
		try {
			// The app id is read from the shared setting at call time, so it reflects the latest
			// registerAppId or loaded file.
			String json = HttpRequest.getUrl(GET_APP_PUSH_SETTING_URL + "?appId=" + getAppId()).getContent();
			System.out.println("test- json="+json);
			return Serializer.deserializeJson(json, AppPushSetting.class);
		} catch (Exception e) {
			e.printStackTrace();
			// Null stands for any failure, whether network, HTTP or JSON parsing, so callers must
			// check for it.
			return null;
		}
	}

	/**
	 * Returns the serializer's own result, or false when it throws; exceptions never reach the
	 * caller.
	 */
	public static boolean loadServiceSetting(final File dataFile) {
		boolean flag = false;
		try {
			flag = Serializer.loadFile(dataFile, notificationServiceSetting);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	public static void saveServiceSetting(final File dataFile) {
		try {
			// Errors are printed and swallowed, so the caller cannot tell whether the file was
			// written.
			Serializer.serializeToFile(dataFile, notificationServiceSetting);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// auto detect for device information
	private static final DeviceInfo deviceInfo = new DeviceInfo();

	// For checking if the current time is in the working hour
	public static boolean isInWorkingHour() {
		// Uses a calendar for the current moment in the default time zone and locale.
		return isInWorkingHour(Calendar.getInstance());
	}

	// Currently every time counts as working hour
	public static boolean isInWorkingHour(final Calendar calendar) {
		return true;
	}
	
	// Watchdog related method
	public static boolean getWatchdogOnOff() {
		// Lives in the watchdog part of the shared setting, so it is saved and loaded with the
		// rest by saveServiceSetting and loadServiceSetting.
		return notificationServiceSetting.getWatchdogSetting().isWatchdogOnOff();
	}

	public static void setWatchdogOnOff(boolean watchdogOnOff) {
		notificationServiceSetting.getWatchdogSetting().setWatchdogOnOff(watchdogOnOff);
	}
	
	protected static ReceiveNotificationListener getReceivedNotificationListener() {
		return notificationServiceSetting.getReceivedNotificationListener();
	}

	public static void setReceivedNotificationListener(ReceiveNotificationListener receivedNotificationListener ) {
		notificationServiceSetting.setReceivedNotificationListener( receivedNotificationListener );
	}
	
	protected static ReceiveNotificationListener getReceivedLastNotificationListener() {
		return notificationServiceSetting.getReceivedLastNotificationListener();
	}

	public static void setReceivedLastNotificationListener(ReceiveNotificationListener receivedLastNotificationListener ) {
		notificationServiceSetting.setReceivedLastNotificationListener( receivedLastNotificationListener );
	}
	

	public static void registerRemoteViewClass(Class<?> remoteViewClass) {
		notificationServiceSetting.setRemoteViewClass(remoteViewClass);
	}

	protected static Class<?> getRemoteViewClass() {
		return notificationServiceSetting.getRemoteViewClass();
	}

	/**
	 * Private so the class is only used through its static members.
	 */
	private NotificationServiceSetting() {
	}
	public static NotificationDialogOnViewButtonClickListener getNotificationDialogOnViewButtonClickListener() {
		return notificationServiceSetting.getNotificationDialogOnViewButtonClickListener();
	}

	public static void setNotificationDialogOnViewButtonClickListener(
			NotificationDialogOnViewButtonClickListener notificationDialogOnViewButtonClickListener) {
		notificationServiceSetting.setNotificationDialogOnViewButtonClickListener(notificationDialogOnViewButtonClickListener);
	}

	public static NotificationDialogOnCancelButtonClickListener getNotificationDialogOnCancelButtonClickListener() {
		return notificationServiceSetting.getNotificationDialogOnCancelButtonClickListener();
	}

	public static void setNotificationDialogOnCancelButtonClickListener(
			NotificationDialogOnCancelButtonClickListener notificationDialogOnCancelButtonClickListener) {
		notificationServiceSetting.setNotificationDialogOnCancelButtonClickListener(notificationDialogOnCancelButtonClickListener);
	}

	// GCM register 
	public static void init(Context context) {
		Log.d(TAG,"NotificationServiceSetting.init");
		try {
			// Read from the app's private files directory. A missing or unreadable file is
			// swallowed by loadServiceSetting, and the shared object keeps its current values.
			NotificationServiceSetting.loadServiceSetting(context.getFileStreamPath("NotificationServiceSetting.ini"));

			// Get starting class
			String mainClassNameString = 
				context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName();
			// The launcher's full class name, also when it lies outside the app's package. If there
			// is no launch intent or the class is not found, this block exits before the package
			// name is stored.
			NotificationServiceSetting.registerStartingClass(Class.forName(mainClassNameString));
			
			// Get Package Name
			notificationServiceSetting.setAppPackageName(context.getPackageName());
			
		} catch (Exception e) {
			// Failures here are only logged; init still goes on to the GCM probe and device
			// detection below.
			Log.e(TAG,"gcm - "+e.toString());
		}
		try {
			// Each of these three checks throws when the device, manifest or account is
			// unsuitable. Reaching the next lines means all passed, so support is stored as true;
			// any throw stores false instead.
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			GCMRegistrationHelper.checkGoogleAccount(context);
			NotificationServiceSetting.notificationServiceSetting.getGcmSetting().setGCMSupport(true);
		} catch (Exception e) {
			Log.e(TAG,"gcm - "+e.toString());
			NotificationServiceSetting.notificationServiceSetting.getGcmSetting().setGCMSupport(false);
		}
		// Runs last and unconditionally, so device info is initialized even when both try blocks
		// above failed.
		deviceInfo.autoDetectInit(context);
	}

	// GCM Check register 
	public static boolean isGCMSupport(Context context) {
		// Repeats init's GCM probe without reloading settings, and overwrites the stored flag so
		// the no-argument overload returns this latest result.
		try {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			GCMRegistrationHelper.checkGoogleAccount(context);
			Log.d(TAG,"GCM Support");
			NotificationServiceSetting.notificationServiceSetting.getGcmSetting().setGCMSupport(true);
		} catch (Exception e) {
			Log.d(TAG,"GCM Not Support");
			Log.d(TAG,e.toString());
			NotificationServiceSetting.notificationServiceSetting.getGcmSetting().setGCMSupport(false);
		}
		return notificationServiceSetting.getGcmSetting().isGCMSupport();
	}

	public static boolean isGCMSupport() {
		// Returns the flag from the most recent probe, or whatever the loaded file or defaults
		// hold if no probe has run.
		return notificationServiceSetting.getGcmSetting().isGCMSupport();
	}
	
	public static DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public static DeviceInfo getDeviceInfoWithInit(Context context) {
		// Runs the whole init, which also reloads the settings file and probes GCM again, not just
		// device detection.
		if (deviceInfo == null || !deviceInfo.isInited()) {
			init(context);
		}
		return deviceInfo;
	}

	public static void registerStartingClass(String startingClassName) throws Exception {
		// Class.forName throws when the name does not resolve, and then nothing is stored.
		registerStartingClass(Class.forName(startingClassName));
	}

	public static void registerStartingClass(Class<?> startingClass) {
		notificationServiceSetting.setStartingClass(startingClass);
	}

	public static void registerServiceClass(String serviceClassName) throws Exception {
		// Like the starting class, an unknown name throws before the setting changes.
		registerServiceClass(Class.forName(serviceClassName));
	}

	public static void registerServiceClass(Class<?> serviceClass) {
		notificationServiceSetting.setServiceClass(serviceClass);
	}

	public static Class<?> getServiceClass() {
		return notificationServiceSetting.getServiceClass();
	}

	protected static Class<?> getDialogClass() {
		// Always the fixed dialog activity; it is not stored in the shared setting and cannot be
		// registered.
		return NotificationDialogActivity.class;
	}

	public static void registerAppId(String appIdString) {
		notificationServiceSetting.setAppId(appIdString);
	}

	public static String getAppId() {
		return notificationServiceSetting.getAppId();
	}
	
	public static String getAppPackageName() {
		return notificationServiceSetting.getAppPackageName();
	}

	public static int getTimeInterval() {
		return notificationServiceSetting.getWatchdogSetting().getTimeInterval();
	}

	public static void setTimeInterval(int timeInterval) {
		// Writes into the watchdog part of the shared setting, next to the on/off flag.
		notificationServiceSetting.getWatchdogSetting().setTimeInterval(timeInterval);
	}

	protected static Class<?> getStartingClass() {
		return notificationServiceSetting.getStartingClass();
	}
	
	protected static Class<?> getStartingClass(Context context) {
		return notificationServiceSetting.getStartingClass(context);
	}
	
	public static String getTickerText() {
		return notificationServiceSetting.getTickerText();
	}

	public static void setTickerText(String tickerText) {
		notificationServiceSetting.setTickerText(tickerText);
	}

	public static int getIcon() {
		return notificationServiceSetting.getIcon();
	}
	
	public static void setIcon(int icon) {
		System.out.println("test- icon="+icon);
		notificationServiceSetting.setIcon(icon);
	}


	public static int getNumOfNotice() {
		return notificationServiceSetting.getNumOfNotice();
	}
	
	public static void setNumOfNotice(int numOfNotice) {
		System.out.println("test- numOfNotice="+numOfNotice);
		notificationServiceSetting.setNumOfNotice(numOfNotice);
	}
	
	public static int getShowDialogNum() {
		return notificationServiceSetting.getShowDialogNum();
	}
	
	public static void setShowDialogNum(int numOfDialogShow) {
		System.out.println("test- setShowDialogNum="+numOfDialogShow);
		notificationServiceSetting.setShowDialogNum(numOfDialogShow);
	}
	
	public static boolean isDisplayNum() {
		return notificationServiceSetting.isDisplayNum();
	}
	
	public static void setDisplayNum(boolean isDisplayNum) {
		System.out.println("test- displayNum="+isDisplayNum);
		notificationServiceSetting.setDisplayNum(isDisplayNum);
	}

	public static String getContentTitle() {
		return notificationServiceSetting.getContentTitle();
	}

	public static void setContentTitle(String contentTitle) {
		notificationServiceSetting.setContentTitle(contentTitle);
	}


	public static String getViewBtnText() {
		return notificationServiceSetting.getViewBtnText();
	}

	public static void setViewBtnText(String viewBtnText) {
		notificationServiceSetting.setViewBtnText(viewBtnText);
	}

	
	public static String getCancelBtnString() {
		// Reads the cancel button text property; only this facade calls it a string.
		return notificationServiceSetting.getCancelBtnText();
	}

	public static void setCancelBtnString(String cancelBtnText) {
		notificationServiceSetting.setCancelBtnText(cancelBtnText);
	}
	
	public static void setFlagAutoClear(boolean flag_auto_clear) {
		// Stored on the shared setting, so it takes effect for every notification built from these
		// settings afterwards.
		notificationServiceSetting.setFlagAutoClear(flag_auto_clear);
	}
	
	public static boolean isFlagAutoClear() {
		return notificationServiceSetting.isFlagAutoClear();
	}

	public static String getSenderId() {
		// Taken from the GCM part of the shared setting, not from AppSettings.getSenderID.
		return notificationServiceSetting.getGcmSetting().getSenderId();
	}

}
