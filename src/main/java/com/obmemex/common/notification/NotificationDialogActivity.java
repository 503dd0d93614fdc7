/*
 * Shows incoming notification messages as alert dialogs from a dedicated activity, waking the
 * device and getting past the lock screen when needed. The static showDialog methods pack messages
 * into an Intent and start the dialog class; onCreate reads them back, and the private showDialog
 * methods apply the show limit and build one AlertDialog per instance. Static collections shared
 * by all instances track open dialogs and activities, so the limit and destroyActivity act across
 * instances. The View button, cancellation and onStop close dialogs and finish activities, and
 * onDestroy drops the instance's own entries.
 */
package com.obmemex.common.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import com.obmemex.common.notification.configuration.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NotificationDialogActivity extends Activity {
	/**
	 * Set to this in onCreate; the button listeners pass it on and use it as the Intent context.
	 */
	private Activity context;
	private static final String TAG=NotificationDialogActivity.class.getName();
	/**
	 * Static, so every instance sees them. destroyActivity empties all three collections, and
	 * onDestroy removes the instance's own entries.
	 */
	private static ArrayList<Dialog> dialogActivityList = new ArrayList<Dialog>();
	private static ArrayList<Activity> activities = new ArrayList<Activity>();
	private static Map<Activity,Dialog> hashMapOfActivityDialog = new HashMap<Activity,Dialog>();
	private KeyguardManager.KeyguardLock kl;
	private boolean isDisableKeyguard = false;
	/**
	 * Set when the dialog shows over the lock screen with the screen already on (SDK 14 and
	 * later). The next onStop on SDK 16 and later then only clears it instead of finishing.
	 */
	private boolean isFirstStopEvent = false;

	public static void showDialog(Context context, NotificationMessage msg) {
		ArrayList<NotificationMessage> list = new ArrayList<NotificationMessage>();
		list.add(msg);
		showDialog(context, list);
	}

	/**
	 * The list travels as a Serializable extra under "messageList", which onCreate reads.
	 * FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity Context; with MULTIPLE_TASK each
	 * call can start a new instance.
	 */
	public static void showDialog(Context context,
			ArrayList<NotificationMessage> msgList) {
		Bundle putBundle = new Bundle();
		putBundle.putSerializable("messageList", msgList);
		Intent dialogIntent = new Intent(context,
				NotificationServiceSetting.getDialogClass());
		dialogIntent.putExtras(putBundle);
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
				| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		context.startActivity(dialogIntent);

	}	

	private static final String WAKELOCK_KEY = "PUSH_LIB";

	private void showDialog(final NotificationMessage message) {
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		kl = km.newKeyguardLock("INFO");
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// checkAndroidVersionIsHigherThan13 is true from SDK 14. Below that, a locked screen is
		// handled by disabling the keyguard; from 14 on, window flags let this window show over
		// the lock screen, adding FLAG_KEEP_SCREEN_ON when the screen is off.
		if (km.inKeyguardRestrictedInputMode()
				&& !checkAndroidVersionIsHigherThan13(this)) {
			System.out.println("test- kl.disableKeyguard();");
			/* Disable keyguard to show dialog */
			kl.disableKeyguard();
			isDisableKeyguard = true;

		} else if (km.inKeyguardRestrictedInputMode()
				&& checkAndroidVersionIsHigherThan13(this)) {
			if (pm.isScreenOn()) {
				isFirstStopEvent = true;
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			} else {
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}

		}
		if (!pm.isScreenOn() || km.inKeyguardRestrictedInputMode()) {
			/*
			 * To make sure display notification dialog when screen off or under
			 * key guard
			 */
			final PowerManager.WakeLock wl;
			// SDK 17 and later use ACQUIRE_CAUSES_WAKEUP to turn the screen on; older versions use
			// ON_AFTER_RELEASE, which keeps the screen lit a little after release.
			if (checkAndroidVersionIsHigherThan16(this)) {
				wl = pm.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK
								|PowerManager.ACQUIRE_CAUSES_WAKEUP, WAKELOCK_KEY);
			} else {
				wl = pm.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK
								|PowerManager.ON_AFTER_RELEASE, WAKELOCK_KEY);
			}
			wl.acquire();
			// The wake lock is held about 1.5 seconds by a background thread; the release sits in
			// finally, so it also runs when the sleep is interrupted.
			final Thread timer = new Thread() {
				public void run() {
					try {
						this.sleep(1500);
					} catch (InterruptedException e) {
						return;
					} finally {
						wl.release();
					}
				}
			};

			timer.start();
		}

		AlertDialog.Builder builder = null;
		// On SDK 13 and below under the keyguard, the builder uses the base context and the window
		// later becomes a system alert; otherwise the activity owns the dialog.
		if (km != null && km.inKeyguardRestrictedInputMode()
				&& !checkAndroidVersionIsHigherThan13(this)) {

			builder = new AlertDialog.Builder(getBaseContext());
		} else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setTitle(NotificationServiceSetting.getContentTitle());
		builder.setIcon(NotificationServiceSetting.getIcon());
		builder.setMessage(message.getContent());
		// The positive button carries the cancel text. After the optional listener,
		// dialog.cancel() runs the OnCancelListener set below, which does the cleanup.
		builder.setPositiveButton(NotificationServiceSetting.getCancelBtnString(),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						if (NotificationServiceSetting
								.getNotificationDialogOnCancelButtonClickListener() != null) {
							NotificationServiceSetting
									.getNotificationDialogOnCancelButtonClickListener()
									.onClick(context, message);
						}
						dialog.cancel();
					}
				});

		builder.setNegativeButton(NotificationServiceSetting.getViewBtnText(),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG,"ViewBtn.onClick start");

						// Re-enables the keyguard only if showDialog disabled it.
						if (isDisableKeyguard) {
							kl.reenableKeyguard();
						}

						// Removes the notification bar entry with the message's id; failures are
						// only printed, so the rest of the click still runs.
						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						try {
							notificationManager
							.cancel(message.getNotificationBarID());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// A registered view listener replaces the default action. That action
						// opens the starting class with the message and a viewNotification flag,
						// and CLEAR_TOP removes activities above an existing instance.
						if (NotificationServiceSetting
								.getNotificationDialogOnViewButtonClickListener() != null) {
							NotificationServiceSetting
									.getNotificationDialogOnViewButtonClickListener()
									.onClick(context, message);
						} else {
							Bundle putBundle = new Bundle();
							putBundle.putBoolean("viewNotification", true);
							putBundle.putSerializable("message", message);
							Intent intent = new Intent(
									context,
									NotificationServiceSetting
											.getStartingClass(context
													.getApplicationContext()));

							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtras(putBundle);
							startActivity(intent);
						}
						
						// Either branch closes every dialog and every recorded instance, not just
						// this one.
						destroyActivity();
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
						Log.d(TAG,"ViewBtn.onClick end");
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialogInterface) {
				if (isDisableKeyguard) {
					kl.reenableKeyguard();
				}
				dialogInterface.dismiss();
				// Removes this dialog from the shared list. When none is left, all instances are
				// torn down; otherwise only this activity finishes.
				if (dialogActivityList.size() > 0) {
					dialogActivityList.remove(dialogInterface);
				}
				if (dialogActivityList.size() <= 0) {
					destroyActivity();
				}

				finish();
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
		});
		// The map entry serves onStop and onDestroy for this instance; the list entry counts
		// toward the limit and is closed by destroyActivity.
		Dialog dialog = builder.create();
		hashMapOfActivityDialog.put(this, dialog);
		dialogActivityList.add(dialog);
		try {
			if (km != null 
					&& km.inKeyguardRestrictedInputMode()
					&& !checkAndroidVersionIsHigherThan13(this)) {
				// Show the dialog above the keyguard as a system alert
				dialog.getWindow().setType(
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
			dialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Applies the show limit from NotificationServiceSetting, then shows only msgList.get(0). With
	 * -1 nothing is removed, and 0 finishes at once. An empty list makes get(0) throw, which
	 * onCreate catches.
	 */
	private void showDialog(ArrayList<NotificationMessage> msgList) {
		int showNum = NotificationServiceSetting.getShowDialogNum();
		int posStart = 0;
		int posEnd = 0;
		switch (showNum) {
		case -1:
			posStart = 0;
			posEnd = msgList.size();
			break;
		case 0:
			finish();
			return;
		default:

			// Example: a limit of 2 with 3 open dialogs and one message gives posStart 1, posEnd 1
			// and removeSize 0, which are only printed. Because 3 >= 2 the oldest dialog is
			// removed and cancelled, and its OnCancelListener finishes its owner. One dialog goes
			// per call, however far over the limit.
			posStart = Math.max(0, dialogActivityList.size() - showNum);
			posEnd = msgList.size();
			System.out.println("posStart=" + posStart);
			System.out.println("posEnd=" + posEnd);

			System.out.println("Current Dialog Size=" + dialogActivityList.size());
			System.out.println("Display Size="+(posEnd-posStart));
			int removeSize = Math.min(dialogActivityList.size(), posEnd-posStart);
			System.out.println("Remove Size=" + removeSize);
			if (dialogActivityList.size() >= showNum) {
				try {
					Dialog dialog0 = dialogActivityList.get(0);
					dialogActivityList.remove(0);
					dialog0.cancel();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		}
		
		showDialog(msgList.get(0));

	
	}

	/**
	 * Uses a translucent theme while the screen is on and unlocked, otherwise
	 * a full theme.
	 */
	@Override
	public void setTheme(int resid) {
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Translucent only while the screen is on and unlocked; otherwise the black theme with no
		// title bar is applied.
		if (pm.isScreenOn() && !km.inKeyguardRestrictedInputMode()) {

			super.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		} else {

			super.setTheme(android.R.style.Theme_Black_NoTitleBar);
		}

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activities.add(this);
		context = this;

		if (AppSettings.IS_DEBUG) {
			Log.i("ShowNotificationDialog", "Dialog onCreate......starting");
		}
		if (!isFinishing()) {
			Bundle bundle = getIntent().getExtras();
			ArrayList<NotificationMessage> msgList = (ArrayList<NotificationMessage>) bundle
					.getSerializable("messageList");
			// Any failure while showing falls back to re-initialising NotificationServiceSetting
			// and opening the starting class.
			try {
				showDialog(msgList);
			} catch (Exception e) {
				e.printStackTrace();
				NotificationServiceSetting.init(context);

				Intent intent = new Intent(context,
						NotificationServiceSetting.getStartingClass(context
								.getApplicationContext()));

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}

		}



	}

	@Override
	protected void onDestroy() {
		System.out.println("test- destroy");
		// A stopped or cancelled instance leaves the static collections, so its dialog no longer
		// counts toward the limit.
		activities.remove(this);
		// remove on the map yields this instance's dialog or null; removing null from the list
		// changes nothing.
		dialogActivityList.remove(hashMapOfActivityDialog.remove(this));
		super.onDestroy();
	}

	/**
	 * Does nothing once this instance is finishing. Otherwise it cancels every shared dialog,
	 * which runs each OnCancelListener, finishes every recorded activity and empties all three
	 * collections. Each step catches its own exceptions, so one failure does not stop the rest.
	 */
	protected void destroyActivity() {
		if (!isFinishing()) {
			try {

				for (int i = 0; i < dialogActivityList.size(); i++) {
					try {
						Dialog dialog = dialogActivityList.get(i);
						dialog.cancel();
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
				dialogActivityList.clear();
				int activities_size = activities.size();
				for (int i = 0; i < activities_size; i++) {
					System.out.println("test- finish activitys " + i);
					Activity activity = activities.get(i);
					try {
						activity.finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				for (int i = activities_size - 1; i >= 0; i--) {
					try {
						activities.remove(i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				activities.clear();
				hashMapOfActivityDialog.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStop() {
		System.out.println("test- On stop! ");
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		System.out.println("test- Screen On=" + pm.isScreenOn() + " keyguard="
				+ km.inKeyguardRestrictedInputMode());
		// On SDK 16 and later, a stop while the screen is off, or the first stop after showing
		// over a lit lock screen, keeps the activity. Any other stop dismisses the dialog and
		// finishes. Before 16, it finishes whenever the screen is on.
		if (checkAndroidVersionIsNotLowerThan16(this)) {
			if (!pm.isScreenOn() || isFirstStopEvent) {
				isFirstStopEvent = false;

			} else {

				if (hashMapOfActivityDialog != null) {
					Dialog dialog = hashMapOfActivityDialog.get(this);
					if (dialog != null) {
						dialog.dismiss();
					}
				}

				this.finish();
			}

		} else {
			if (pm.isScreenOn()) {

				if (hashMapOfActivityDialog != null) {
					Dialog dialog = hashMapOfActivityDialog.get(this);
					if (dialog != null) {
						dialog.dismiss();
					}
				}

				this.finish();
			}

		}
			
		super.onStop();
	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void turnScreenBrightnessToOff(Activity activity) {
		WindowManager.LayoutParams params = activity.getWindow()
				.getAttributes();
		params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		params.screenBrightness = 0;
		activity.getWindow().setAttributes(params);
	}

	private void turnScreenBrightnessToOn(Activity activity) {
		WindowManager.LayoutParams params = activity.getWindow()
				.getAttributes();
		params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		activity.getWindow().setAttributes(params);
	}


	/**
	 * True from SDK 14, since HONEYCOMB_MR2 is API 13.
	 */
	private boolean checkAndroidVersionIsHigherThan13(Context context) {
		int version = android.os.Build.VERSION.SDK_INT;
		if (version > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			return true;
		}
		return false;

	}

	/**
	 * True from SDK 17, since JELLY_BEAN is API 16; the helper below also accepts 16.
	 */
	private boolean checkAndroidVersionIsHigherThan16(Context context) {
		int version = android.os.Build.VERSION.SDK_INT;
		System.out.println("test- version=" + version);
		if (version > android.os.Build.VERSION_CODES.JELLY_BEAN) {
			return true;
		}
		return false;
	}

	private boolean checkAndroidVersionIsNotLowerThan16(Context context) {
		int version = android.os.Build.VERSION.SDK_INT;
		System.out.println("test- version=" + version);
		if (version >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			return true;
		}
		return false;
	}
}
