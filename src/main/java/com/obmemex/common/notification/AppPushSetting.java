/*
 * Holds the configuration of a push-notification app: app id and package, notification icon and
 * texts, flags such as auto-clear and count display, the activity and service classes to use,
 * listeners for received notifications and dialog buttons, and nested watchdog and GCM
 * sub-settings. Most members are plain getter and setter pairs over one field each. The starting
 * class can be resolved lazily from the package's launcher activity. The two nested settings are
 * created on first access, so their getters never return null. The class is final and
 * Serializable, and several of its fields are marked @JsonIgnore.
 */
package com.obmemex.common.notification;

import android.content.Context;
import android.util.Log;

import com.obmemex.common.notification.configuration.AppSettings;
import com.obmemex.common.notification.eventlistener.NotificationDialogOnCancelButtonClickListener;
import com.obmemex.common.notification.eventlistener.NotificationDialogOnViewButtonClickListener;
import com.obmemex.common.notification.eventlistener.ReceiveNotificationListener;
import com.obmemex.java.serialization.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * Customize your application and UI setting
 */
public final class AppPushSetting implements Serializable {
	private static String TAG=AppPushSetting.class.getName();
	/**
	 * Fixed so that instances serialized earlier still deserialize after compatible field changes;
	 * changing it makes those streams fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 133514969700639928L;
	private String appId;
	private boolean flagAutoClear = true;
	/**
	 * The display texts start with English defaults that setters replace, and an empty string is
	 * stored as given.
	 */
	@JsonIgnore
	private String tickerText = "Notification";
	private int icon;
	private boolean displayNum = false;
	private Class<?> startingClass;
	private Class<?> serviceClass;
	private String appPackageName;
	@JsonIgnore
	private String contentTitle = "Notification";
	@JsonIgnore
	private String viewBtnText = "View";
	@JsonIgnore
	private String cancelBtnText = "Cancel";
	private int numOfNotice = 1;
	private int showDialogNum = -1;
	/**
	 * These listener and class fields hold callbacks and classes set by the host app; all default
	 * to null, and their getters return whatever is stored without checking.
	 */
	@JsonIgnore
	private ReceiveNotificationListener receivedNotificationListener = null;
	@JsonIgnore
	private ReceiveNotificationListener receivedLastNotificationListener = null;
	@JsonIgnore
	private NotificationDialogOnViewButtonClickListener notificationDialogOnViewButtonClickListener = null;
	@JsonIgnore
	private NotificationDialogOnCancelButtonClickListener notificationDialogOnCancelButtonClickListener = null;
	@JsonIgnore
	private Class<?> remoteViewClass = null;
	private WatchdogSetting watchdogSetting;
	private GcmSetting gcmSetting;

	public String getTickerText() {
		return tickerText;
	}

	public void setTickerText(String tickerText) {
		this.tickerText = tickerText;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public boolean isDisplayNum() {
		return displayNum;
	}

	public void setDisplayNum(boolean displayNum) {
		this.displayNum = displayNum;
	}

	public Class<?> getStartingClass() {
		return startingClass;
	}

	/**
	 * Resolves the starting class from the launch activity of the application
	 * when none has been set.
	 * 
	 * @param context
	 * @return
	 */
	public Class<?> getStartingClass(Context context) {
		// Resolution runs only while no class is set. The found class is stored through
		// setStartingClass, so later calls, including the no-argument getter, return it without
		// another package lookup.
		if (startingClass == null) {
			// Requires a launcher activity for this package. Its full class name is used, also when
			// the activity lies outside the app's package.
			String mainClassNameString = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName();
			try {
				// Class.forName loads through the caller's class loader and initializes the class;
				// on ClassNotFoundException the stack trace is printed and startingClass keeps its
				// null value.
				setStartingClass(Class.forName(mainClassNameString));
			} catch (ClassNotFoundException e) {

				e.printStackTrace();
			}
		}
		Log.d(TAG,startingClass.getName());
		return startingClass;
	}

	public void setStartingClass(Class<?> startingClass) {
		this.startingClass = startingClass;
	}

	public Class<?> getServiceClass() {
		return serviceClass;
	}

	public void setServiceClass(Class<?> serviceClass) {
		this.serviceClass = serviceClass;
	}

	public String getAppPackageName() {
		return appPackageName;
	}

	public void setAppPackageName(String appPackageName) {
		this.appPackageName = appPackageName;
	}

	public String getContentTitle() {
		return contentTitle;
	}

	public void setContentTitle(String contentTitle) {
		this.contentTitle = contentTitle;
	}

	public String getViewBtnText() {
		return viewBtnText;
	}

	public void setViewBtnText(String viewBtnText) {
		this.viewBtnText = viewBtnText;
	}

	public String getCancelBtnText() {
		return cancelBtnText;
	}

	public void setCancelBtnText(String cancelBtnText) {
		this.cancelBtnText = cancelBtnText;
	}

	public int getNumOfNotice() {
		return numOfNotice;
	}

	public void setNumOfNotice(int numOfNotice) {
		this.numOfNotice = numOfNotice;
	}

	public int getShowDialogNum() {
		return showDialogNum;
	}

	public void setShowDialogNum(int showDialogNum) {
		this.showDialogNum = showDialogNum;
	}

	public ReceiveNotificationListener getReceivedNotificationListener() {
		return receivedNotificationListener;
	}

	public void setReceivedNotificationListener(
			ReceiveNotificationListener receivedNotificationListener) {
		this.receivedNotificationListener = receivedNotificationListener;
	}

	public ReceiveNotificationListener getReceivedLastNotificationListener() {
		return receivedLastNotificationListener;
	}

	public void setReceivedLastNotificationListener(
			ReceiveNotificationListener receivedLastNotificationListener) {
		this.receivedLastNotificationListener = receivedLastNotificationListener;
	}

	public Class<?> getRemoteViewClass() {
		return remoteViewClass;
	}

	public void setRemoteViewClass(Class<?> remoteViewClass) {
		this.remoteViewClass = remoteViewClass;
	}

	public boolean isFlagAutoClear() {
		return flagAutoClear;
	}

	public void setFlagAutoClear(boolean flagAutoClear) {
		this.flagAutoClear = flagAutoClear;
	}

	/**
	 * A new WatchdogSetting with its field defaults is created whenever the field is null. There
	 * is no setter, so callers change the returned object in place and the change stays on this
	 * instance.
	 */
	public WatchdogSetting getWatchdogSetting() {
		if (watchdogSetting == null) {
			watchdogSetting = new WatchdogSetting();
		}
		return watchdogSetting;
	}

	/**
	 * Uses the same lazy pattern as getWatchdogSetting. The new GcmSetting reads its sender id
	 * from AppSettings at that moment, so the value in effect at first access is the one kept.
	 */
	public GcmSetting getGcmSetting() {
		if (gcmSetting == null) {
			gcmSetting = new GcmSetting();
		}
		return gcmSetting;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * Holds the watchdog options: an interval in milliseconds and an on/off switch that is enabled
	 * by default. Nothing validates the interval, so zero or negative values are stored as given.
	 */
	public static final class WatchdogSetting implements Serializable {
		// Default delay 60 seconds
		private int timeInterval = 60000;
		private boolean watchdogOnOff = true;

		public int getTimeInterval() {
			return timeInterval;
		}

		public void setTimeInterval(int timeInterval) {
			this.timeInterval = timeInterval;
		}

		public boolean isWatchdogOnOff() {
			return watchdogOnOff;
		}

		public void setWatchdogOnOff(boolean watchdogOnOff) {
			this.watchdogOnOff = watchdogOnOff;
		}

	}

	/**
	 * Holds the GCM options. senderId is copied from AppSettings.getSenderID() when the object is
	 * constructed and is not re-read afterwards; support stays off until setGCMSupport(true), and
	 * senderName starts null.
	 */
	public static final class GcmSetting implements Serializable {
		private String senderId = AppSettings.getSenderID();
		private boolean isGCMSupport = false;
		private String senderName;

		public String getSenderId() {
			return senderId;
		}

		public void setSenderId(String senderId) {
			this.senderId = senderId;
		}

		public String getSenderName() {
			return senderName;
		}

		public void setSenderName(String senderName) {
			this.senderName = senderName;
		}

		public boolean isGCMSupport() {
			return isGCMSupport;
		}

		public void setGCMSupport(boolean isGCMSupport) {
			this.isGCMSupport = isGCMSupport;
		}

	}

	public NotificationDialogOnViewButtonClickListener getNotificationDialogOnViewButtonClickListener() {
		return notificationDialogOnViewButtonClickListener;
	}

	public void setNotificationDialogOnViewButtonClickListener(
			NotificationDialogOnViewButtonClickListener notificationDialogOnViewButtonClickListener) {
		this.notificationDialogOnViewButtonClickListener = notificationDialogOnViewButtonClickListener;
	}

	public NotificationDialogOnCancelButtonClickListener getNotificationDialogOnCancelButtonClickListener() {
		return notificationDialogOnCancelButtonClickListener;
	}

	public void setNotificationDialogOnCancelButtonClickListener(
			NotificationDialogOnCancelButtonClickListener notificationDialogOnCancelButtonClickListener) {
		this.notificationDialogOnCancelButtonClickListener = notificationDialogOnCancelButtonClickListener;
	}

}
