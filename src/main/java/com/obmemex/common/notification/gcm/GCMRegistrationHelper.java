package com.obmemex.common.notification.gcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.obmemex.common.notification.NotificationServiceSetting;
import com.obmemex.common.notification.configuration.AppSettings;
import com.obmemex.java.http.HttpRequest;
import com.obmemex.java.serialization.Serializer;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class GCMRegistrationHelper {
	private static final String UPDATE_PUSH_MECHANISM_URL = AppSettings
			.getUserSettingServer() + "/UserSetting.asmx/UpdatePushMechanism";

	/**
	 * Single thread, so uploads run one at a time in submission order.
	 */
	private static final Executor EXECUTOR = Executors
			.newSingleThreadExecutor();

	/**
	 * Sends the registration ID of this device to the server (async).
	 * 
	 * @param context
	 * @param gcmId
	 */
	public static void saveRegisterIdToServer(final Context context,
			final String gcmId) {
		// Values are read on the caller's thread; only serialization and the POST run on the
		// executor.
		final HashMap<String, String> registrationIdObj = new HashMap<String, String>();
		registrationIdObj.put("deviceToken",
				NotificationServiceSetting.getDeviceInfoWithInit(context)
						.getDeviceId());
		registrationIdObj.put("registrationId", gcmId);
		registrationIdObj.put("appId", NotificationServiceSetting.getAppId());

		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				String jsonString = Serializer
						.serializeToJson(registrationIdObj);
				HashMap<String, String> para = new HashMap<String, String>();
				para.put("pushMechanismJson", jsonString);
				HttpRequest.postUrl(UPDATE_PUSH_MECHANISM_URL, para);
				System.out.println("pushMechanismJson=" + jsonString);
			}
		});
	}

	private static final String TAG = GCMRegistrationHelper.class.getName();

	/**
	 * Checking and register the GCM registration ID.
	 * 
	 * @param context
	 *            If null, will return an empty String.
	 * @return The GCM registration ID if found; otherwise an empty String.
	 */
	public static String getRegistrationId(Context context) {
		String gcm_registration_id = "";
		// Any exception here, including the missing-account RuntimeException from
		// checkGoogleAccount, is caught and yields an empty string.
		try {

			// Checking the manifest
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);

			// From API 8 up to API 14 check google account
			checkGoogleAccount(context);

			if (context == null){
				Log.e(TAG, "Context is null.");
				return gcm_registration_id;
			}

			// Getting Registration ID
			gcm_registration_id = GCMRegistrar.getRegistrationId(context);

			// If the device has not yet been registered, registering now
			if (gcm_registration_id.equals("")) {
				Log.i(TAG,
						"Send a request to google GCM server for register registration ID, SENDER_ID="
								+ NotificationServiceSetting.getSenderId());
				// GCM registration completes asynchronously through a callback, so the read below
				// may still return an empty string.
				GCMRegistrar.register(context, new String[] { NotificationServiceSetting
						.getSenderId() });
				gcm_registration_id = GCMRegistrar.getRegistrationId(context);
			}
		} catch (Exception e) {
			Log.e(TAG, "Get registration ID error. " + e.toString());
		}
		return gcm_registration_id;
	}

	/**
	 * Throws a RuntimeException if the device needs a google account and has
	 * none.
	 * 
	 * @param context
	 */
	public static void checkGoogleAccount(Context context) {
		int apiVersion = Build.VERSION.SDK_INT;

		// Only API 8 (FROYO) through 14 require an account; ICE_CREAM_SANDWICH_MR1 is 15 and is
		// excluded.
		if (Build.VERSION_CODES.FROYO <= apiVersion
				&& apiVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			if (!isHasGoogleAccount(context)) {
				Log.e(TAG, "Get the google account fail!");
				throw new RuntimeException("Get the google account fail!");
			}
		}

	}

	private static boolean isHasGoogleAccount(Context context) {
		AccountManager accMan = AccountManager.get(context);
		// Listing accounts needs the GET_ACCOUNTS permission on these API levels.
		Account[] accArray = accMan.getAccountsByType("com.google");
		if (accArray.length < 1) {
			return false;
		}
		return true;
	}
}
