/*
 * Delivers push notifications to the app either through GCM or, when GCM is unsupported or
 * registration fails, by polling a server outbox. onCreate loads the settings and, on a worker
 * thread, overlays the server's settings and saves them to a file. onStart picks the path: without
 * GCM it runs in foreground, prepares a wake lock, arms a one-shot alarm that starts this service
 * again after the configured interval, and spawns a fetch thread; with GCM it cancels the alarm
 * and drops the wake lock. Fetched lists pass through a Handler to showNotification, which informs
 * listeners, posts notification bar entries and may open dialogs. onRegistered stops polling once
 * GCM registration succeeds, and onError restarts it.
 */
package com.obmemex.common.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.obmemex.common.notification.configuration.AppSettings;
import com.obmemex.common.notification.gcm.GCMIntentService;
import com.obmemex.common.notification.gcm.GCMRegistrationHelper;
import com.obmemex.common.notification.layout.NotificationRemoteView;
import com.obmemex.common.notification.log.PLog;
import com.obmemex.java.http.HttpRequest;
import com.obmemex.java.serialization.Serializer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Subclasses supply registerServiceSetting, which onCreate calls after the settings are
 * initialised and the concrete class is registered.
 */
abstract public class NotificationService extends GCMIntentService {
	private static final String TAG = NotificationService.class.getName();
	/**
	 * The service itself serves as the Context for logging, files and system services.
	 */
	private Context context = this;
	/**
	 * Static, so it is shared by every instance and by the fetch threads that acquire and release
	 * it.
	 */
	private static PowerManager.WakeLock wakeLock;
	/**
	 * Non-null only while this instance has armed the polling alarm; onRegistered uses that to
	 * decide whether to tear polling down.
	 */
	private AlarmManager alarmMgr;
	

	@SuppressWarnings("deprecation")
	private void startAlarmManager() {
		try {
			PLog.d(context, TAG, "alarmMgr start begin");
			Log.d(TAG,
					"NotificationServiceSetting.getTimeInterval()="
							+ NotificationServiceSetting.getTimeInterval());
			// The intent targets the concrete subclass, so when the alarm fires onStart runs again
			// and arms the next alarm, giving a self-repeating chain of one-shot alarms.
			Intent serviceIntent = new Intent(this, getClass());
			// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the
			// same intent, so at most one polling alarm exists.
			PendingIntent pi = PendingIntent.getService(context, 0,
					serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			if (alarmMgr != null) {
				alarmMgr.cancel(pi);
			}
			alarmMgr = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// The interval is added to the wall clock in milliseconds, so an interval of 60000
			// fires one minute from now, waking the device if it is asleep.
			alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ NotificationServiceSetting.getTimeInterval(), pi);
			PLog.d(context, TAG, "alarmMgr start end");
		} catch (Exception e) {

			// A failure here is only logged; with no alarm armed, polling pauses until the next
			// onStart.
			e.printStackTrace();
			Log.d(TAG, "test- Here alarmanager something wrong.");

		}
	}

	/**
	 * This cancels by the registered service class. onCreate registers getClass(), so the intent
	 * matches the one armed in startAlarmManager. Clearing alarmMgr makes onRegistered skip
	 * teardown next time.
	 */
	private void stopAlarmManager(Context context) {
		try {
			Intent intent = new Intent(context,
					NotificationServiceSetting.getServiceClass());
			PendingIntent sender = PendingIntent.getService(context, 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			alarmMgr = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			alarmMgr.cancel(sender);
			alarmMgr = null;
		} catch (Exception e) {

		}
	}

	@Override
	public void onCreate() {
		PLog.d(context, TAG, "NotificationService onCreate");
		// Settings must be initialised before the subclass hook and the registration lookup below
		// read them.
		NotificationServiceSetting.init(this);
		NotificationServiceSetting.registerServiceClass(this.getClass());
		this.registerServiceSetting();
		GCMIntentService.setRegistrationId(context,
				GCMRegistrationHelper.getRegistrationId(context));
		try {
			// The server settings are fetched and saved off the caller's thread; onCreate
			// continues without waiting.
			new Thread() {
				public void run() {
					File settingFile = context
							.getFileStreamPath("NotificationServiceSetting.ini");
					AppPushSetting setting = NotificationServiceSetting
							.getServerServiceSetting();
					// A null result leaves the local settings unchanged.
					if (setting != null) {
						// The sender ID in use before the server's one replaces it.
						String senderId = NotificationServiceSetting.getSenderId();
						NotificationServiceSetting
								.getNotificationServiceSettingInstance()
								.setNumOfNotice(setting.getNumOfNotice());
						NotificationServiceSetting
								.getNotificationServiceSettingInstance()
								.setShowDialogNum(setting.getShowDialogNum());
						// Counted mode is switched off whatever the server sends, so
						// showNotification posts one entry per message.
						NotificationServiceSetting
								.getNotificationServiceSettingInstance()
								.setDisplayNum(false);
						NotificationServiceSetting
								.getNotificationServiceSettingInstance()
								.getGcmSetting()
								.setSenderId(
										setting.getGcmSetting().getSenderId());
						NotificationServiceSetting
								.getNotificationServiceSettingInstance()
								.getGcmSetting()
								.setSenderName(
										setting.getGcmSetting().getSenderName());
						NotificationServiceSetting
								.getNotificationServiceSettingInstance()
								.getWatchdogSetting()
								.setTimeInterval(
										setting.getWatchdogSetting()
												.getTimeInterval());
						NotificationServiceSetting
								.getNotificationServiceSettingInstance()
								.setFlagAutoClear(setting.isFlagAutoClear());
						// The merged settings are saved before the sender ID comparison, so they
						// persist even if that comparison throws.
						NotificationServiceSetting
								.saveServiceSetting(settingFile);
						try {
							// When the server's sender ID differs from the earlier one, the
							// registration ID is looked up again; a null sender ID from the server
							// throws here and is only logged.
							if (!setting
									.getGcmSetting()
									.getSenderId()
									.equals(senderId)) {
								GCMIntentService.setRegistrationId(context,
										GCMRegistrationHelper
												.getRegistrationId(context));
							}
						} catch (Exception e) {
							Log.e(TAG, e.toString());
						}
					} else {
						PLog.d(context, TAG,
								"Server no data for AppPushSetting");
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onCreate();
	}

	protected abstract void registerServiceSetting();

	@Override
	public void onDestroy() {
		PLog.d(context, TAG, "NotificationService onDestroy");
		super.onDestroy();
	}

	private void startForeground() {
		try {
			System.out.println("Start in foreground...");
			// startForeground is looked up reflectively so older platforms
			// without it fall through to setForeground below
			@SuppressWarnings("rawtypes")
			Class[] startForegroundSignature = new Class[] { int.class,
					Notification.class };
			Method startForegroundMethod = this.getClass().getMethod("startForeground",
					startForegroundSignature);
			Object[] startForegroundArgs = new Object[2];
			startForegroundArgs[0] = 0;
			startForegroundArgs[1] = null;
			startForegroundMethod.invoke(this, startForegroundArgs);
			System.out.println("Start in foreground success!");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {

			// The older setForeground call; any exception it raises is ignored.
			setForeground(true);
		} catch (Exception e) {
		}
	}

	private void createWakeLock() {
		PLog.d(context, TAG, "create push wake lock");
		// A lock still held by a running fetch is kept, so that fetch releases the lock it acquired.
		if (wakeLock != null && wakeLock.isHeld()) {
			PLog.d(context, TAG, "wakeLock is defined");
			return;
		}
		// A partial wake lock keeps the CPU running with the screen off; its tag is the class name
		// followed by "WakeLock".
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this
				.getClass().getCanonicalName() + "WakeLock");
	}

	private void acquireWakeLock() {
		PLog.d(context, TAG, "acquire wake lock for push");
		// Does nothing when createWakeLock has not run or destroyWakeLock cleared the lock.
		if (wakeLock != null) {
			wakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		PLog.d(context, TAG, "release push wake lock");
		// The isHeld check avoids releasing a lock that is not held, which the platform rejects
		// with an exception.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	private void destroyWakeLock() {
		PLog.d(context, TAG, "destroy push wake lock");
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			// Cleared so the next createWakeLock builds a fresh lock.
			wakeLock = null;
		}
	}

	final boolean SHOW_ALL = true;
	/**
	 * Runs outbox returns one at a time, in submission order.
	 */
	private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

	/**
	 * Both URLs are built once, at class load, from the push server base.
	 */
	private static final String READ_OUTBOX_URL = AppSettings.getPushServer()
			+ "/PNSC_OutBox.asmx/ReadOutboxJSON";
	private static final String RETURN_OUTBOX_URL = AppSettings.getPushServer()
			+ "/PNSC_OutBox.asmx/ReturnOutbox";

	private static final String PLATFORM = "android";

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}

	/**
	 * Try to spawn a new thread to get the latest notification
	 */
	private void runWatchdog() {
		// Device and app identifiers are read on the calling thread and captured as finals by the
		// fetch thread.
		final String deviceToken = NotificationServiceSetting
				.getDeviceInfoWithInit(context).getDeviceId();
		final String deviceType = NotificationServiceSetting
				.getDeviceInfoWithInit(context).getDeviceType();
		final String appId = NotificationServiceSetting.getAppId();
		PLog.d(context, TAG, "Get Notification Setting............Starting");
		PLog.d(context, TAG, "NotificationServiceSetting.getStartingClass:"
				+ NotificationServiceSetting.getStartingClass());
		PLog.d(context, TAG, "NotificationServiceSetting.getAppId:"
				+ NotificationServiceSetting.getAppPackageName());
		// Without a starting class and package name nothing is fetched, as the posted notification
		// would have nothing to open.
		if (NotificationServiceSetting.getStartingClass() != null
				&& NotificationServiceSetting.getAppPackageName() != null) {
			if (AppSettings.IS_DEBUG) {
				Log.i(TAG, "Get device ID..." + deviceToken
						+ ".................Starting");
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Any Exception in the block is caught, so the release below also runs after a
					// failed fetch.
					acquireWakeLock();
					try {
						PLog.d(context, TAG, "request begin");
						// The on/off switch and working hours are checked at fetch time; outside
						// them no request is made.
						if (NotificationServiceSetting.getWatchdogOnOff()
								&& NotificationServiceSetting.isInWorkingHour()) {
							Message androidMessage = new Message();
							androidMessage.obj = getNotificationMsg(deviceToken,
									deviceType, appId);
							// The list goes through the Handler so that showNotification runs on
							// the Handler's thread rather than this worker.
							showNotificationHandler.sendMessage(androidMessage);
						}
						PLog.d(context, TAG, "request end");
					} catch (Exception e) {
						e.printStackTrace();
					}
					releaseWakeLock();
				}
			}).start();
		} else {
			Log.e(TAG, "Notification Setting not initialised!!");
		}
		if (AppSettings.IS_DEBUG) {
			Log.i(TAG, "Get Notification Setting............Success");
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		try {
			PLog.d(context, TAG, "NotificationService onStart");
			// Without GCM the service polls; with GCM it tears the polling down.
			if (!NotificationServiceSetting.isGCMSupport(this)) {
				startForeground();
				createWakeLock();
				startAlarmManager();
				runWatchdog();
			} else {
				stopAlarmManager(this);
				destroyWakeLock();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Sevice OnStart Error!");
		}
		super.onStart(intent, startId);
	}

	private Handler showNotificationHandler = new Handler() {

		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// A message without a list is passed straight to the base handler.
			if (msg.obj != null) {
				// The only sender in this class sets obj to the list from getNotificationMsg,
				// which makes the cast hold.
				ArrayList<NotificationMessage> msgList = (ArrayList<NotificationMessage>) msg.obj;
				PLog.d(context, TAG, "haveMsg value: " + msgList.size());
				showNotification(msgList);
			}
			super.handleMessage(msg);
		}
	};

	private ArrayList<NotificationMessage> getNotificationMsg(
			String deviceToken, String deviceType, String appId) {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("deviceToken", deviceToken);
		args.put("deviceType", deviceType);
		args.put("platform", PLATFORM);
		args.put("appId", appId);
		// The four values are passed to buildRequestUrl with the outbox URL.
		String urlString = HttpRequest.buildRequestUrl(READ_OUTBOX_URL, args);
		if (AppSettings.IS_DEBUG) {
			Log.d(TAG, "url=" + urlString);
		}

		// A blocking GET on the watchdog thread.
		String json = HttpRequest.getUrl(urlString).getContent();
		Log.d(TAG, "PNSCOutbox json=" + json);
		ArrayList<NotificationMessage> msg = NotificationMessage.parse(json);
		// An empty list still reaches the handler, and showNotification then does nothing with it.
		Log.d(TAG, "msg.size()=" + msg.size());

		return msg;
	}

	@Deprecated
	private void returnGetted(final ArrayList<NotificationMessage> msgLst) {
		if (msgLst != null && msgLst.size() > 0) {
			if (AppSettings.IS_DEBUG) {
				Log.i(TAG, "ReturnGetted()........Starting");
			}
			EXECUTOR.execute(new Runnable() {

				public void run() {
					HashMap<String, String> params = new HashMap<String, String>();
					ArrayList<Long> messageIDs = new ArrayList<Long>();
					for (int i = 0; i < msgLst.size(); i++) {
						messageIDs.add(msgLst.get(i).getMessageId());
					}
					params.put("messageIDs",
							Serializer.serializeToJson(messageIDs));
					HttpRequest.requestUrl(RETURN_OUTBOX_URL, "GET", params,
							null);
					if (AppSettings.IS_DEBUG) {
						Log.i(TAG, "ReturnGetted()........finished");
					}
				}
			});
		}
	}

	/**
	 * The notification id that addNotify gave last.
	 */
	private static int lastPendingID;

	@SuppressWarnings("deprecation")
	public static void addNotify(Context context,
			NotificationMessage notificationMsg, int notifybarNumber) {
		NotificationManager mManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE); // 取得通知服務的系統物件
		Bundle bundle = new Bundle();
		Intent intent = new Intent(context,
				NotificationServiceSetting.getStartingClass(context)); // 設定要啟動的Activity
		bundle.putBoolean("viewNotification", true);

		// The truncated clock value, moved past the last id given, is both the PendingIntent
		// request code and the notification id, so each message gets its own entry and its own
		// extras, also when several come in the same millisecond.
		int pendingID = Math.max((int) System.currentTimeMillis(), lastPendingID + 1);
		lastPendingID = pendingID;
		notificationMsg.setNotificationBarID(pendingID);
		bundle.putSerializable("message", notificationMsg);
		intent.putExtras(bundle);
		// NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP brings
		// back an existing instance of the class by clearing the activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				pendingID, intent, 0);

		Notification notification = new Notification();// 建立新的Notification 物件
		// Auto-cancel removes the entry when it is tapped; otherwise flags stay 0.
		if (NotificationServiceSetting.isFlagAutoClear()) {
			notification.flags = Notification.FLAG_AUTO_CANCEL;
		}
		// The badge count is set only when positive: callers pass 0 per message and the list size
		// in counted mode.
		if (notifybarNumber > 0) {
			notification.number = notifybarNumber;
		}
		notification.icon = NotificationServiceSetting.getIcon(); // 設定顯示的圖示
		notification.tickerText = NotificationServiceSetting.getTickerText();
		notification.defaults = Notification.DEFAULT_ALL;
		// With a remote view class configured, a custom layout is used; it needs a no-argument
		// constructor and must be a RemoteViews, and any failure falls back to the standard
		// layout.
		if (NotificationServiceSetting.getRemoteViewClass() != null) {
			try {
				NotificationRemoteView remoteView = (NotificationRemoteView) NotificationServiceSetting
						.getRemoteViewClass().newInstance();
				remoteView.setTitle(NotificationServiceSetting
						.getContentTitle());
				remoteView.setIcon(NotificationServiceSetting.getIcon());
				remoteView.setContent(notificationMsg.getContent());
				remoteView.setDateTime(notificationMsg.getDateTime());
				notification.contentView = (RemoteViews) remoteView;
				notification.when = System.currentTimeMillis();
				notification.contentIntent = pendingIntent;
			} catch (Exception e) {
				notification.setLatestEventInfo(context,
						NotificationServiceSetting.getContentTitle(),
						notificationMsg.getContent(), pendingIntent);
				Log.e(TAG,
						"showNotification() remoteView Exception:\n"
								+ e.getMessage());
			}
		} else {
			notification.setLatestEventInfo(context,
					NotificationServiceSetting.getContentTitle(),
					notificationMsg.getContent(), pendingIntent);
		}

		// Posting with the unique pendingID adds a new entry instead of replacing an earlier one.
		mManager.notify(pendingID, notification);
	}

	/**
	 * Hands an arriving message to the received listener, and the last message of an arrival to
	 * the last-received listener.
	 */
	public static void notifyReceivedListeners(NotificationMessage msg, boolean isLast) {
		if (NotificationServiceSetting.getReceivedNotificationListener() != null) {
			NotificationServiceSetting.getReceivedNotificationListener()
					.onReceivedNotification(msg);
		}
		if (isLast
				&& NotificationServiceSetting.getReceivedLastNotificationListener() != null) {
			NotificationServiceSetting.getReceivedLastNotificationListener()
					.onReceivedNotification(msg);
		}
	}

	public static void showNotification(Context context,
			ArrayList<NotificationMessage> msgList) {
		if (msgList != null && msgList.size() > 0) {
			Log.d(TAG, "msgList.size()=" + msgList.size());
			for (int i = 0; i < msgList.size(); i++) {
				// Every message reaches the received listener, and only the final one is flagged
				// as last.
				notifyReceivedListeners(msgList.get(i), i == msgList.size() - 1);
			}
			// NumOfNotice caps the posted entries, and -1 means no cap: with 5 messages and a cap
			// of 3, i starts at 2 and the newest three are posted; with 2 messages all are posted;
			// a cap of 0 with 5 messages starts i at 5, so none are posted.
			int displayNoticeNum = NotificationServiceSetting.getNumOfNotice();
			if (msgList.size() <= displayNoticeNum || displayNoticeNum == -1) {
				displayNoticeNum = msgList.size();
			}
			if (!NotificationServiceSetting.isDisplayNum()) {
				for (int i = msgList.size() - displayNoticeNum; i < msgList
						.size(); i++) {
					addNotify(context, msgList.get(i), 0);
				}
			} else {
				// Counted mode posts only the newest message, with the list size as its number, so
				// 4 messages give one entry showing 4.
				addNotify(context, msgList.get(msgList.size() - 1),
						msgList.size());
			}
			if (AppSettings.IS_DEBUG) {
				Log.i(TAG, "Try to call Dialog.........starting, "
						+ "NotificationServiceSetting.getShowDialogNum()"
						+ NotificationServiceSetting.getShowDialogNum());
			}

			// A positive value or -1 opens a dialog for every message in the list; the value is
			// not used as a cap.
			if ((NotificationServiceSetting.getShowDialogNum() > 0)
					|| NotificationServiceSetting.getShowDialogNum() == -1) {
				for (NotificationMessage msg : msgList) {
					System.out.println("test- " + msg.getContent());
					NotificationDialogActivity.showDialog(
							context, msg);
				}
			}
			if (AppSettings.IS_DEBUG) {
				Log.i(TAG, "Call Dialog ..............finished");
			}
		}
	}

	/**
	 * Uses the service itself as the context for the static overload.
	 */
	private void showNotification(ArrayList<NotificationMessage> msgList) {
		showNotification(this, msgList);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
		// The new ID is stored before polling is stopped, and polling is stopped only if this
		// instance armed the alarm.
		GCMIntentService.setRegistrationId(context, registrationId);
		System.out.println("GCMIntentService.getRegistrationId() "
				+ GCMIntentService.getRegistrationId());
		if (alarmMgr != null) {
			stopAlarmManager(this);
			destroyWakeLock();
		}
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
		try {
			PLog.d(context, TAG, "NotificationService onStart");
			// Polling restarts when GCM is unsupported or no registration ID is held, with the
			// stored ID cleared first so it reads as unregistered.
			if (!NotificationServiceSetting.isGCMSupport(this)
					|| TextUtils.isEmpty(getRegistrationId())) {
				setRegistrationId(context, "");
				startForeground();
				createWakeLock();
				startAlarmManager();
				runWatchdog();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Sevice OnStart Error!");
		}
	}

}
