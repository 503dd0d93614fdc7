package com.obmemex.common.notification.usersetting;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;
import com.obmemex.common.notification.configuration.AppSettings;
import com.obmemex.java.http.HttpRequest;
import com.obmemex.java.http.HttpResponse;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * For save or read user setting.
 * 
 */
public class UserSettingHelper {
	/**
	 * Single thread, so server saves run in submission order.
	 */
	private static final Executor EXECUTOR = Executors
			.newSingleThreadExecutor();

	/**
	 * SAVE: The save url of the server
	 */
	private static final String SAVE_USERSETTING_URL = AppSettings
			.getUserSettingServer() + "/UserSetting.asmx/SaveUserSetting";

	/**
	 * READ: The read url of the server
	 */
	private static final String READ_USERSETTING_URL = AppSettings
			.getUserSettingServer() + "/UserSetting.asmx/ReadUserSetting";

	/**
	 * Read user setting from server
	 * 
	 * @param userSetting
	 * @return The XML of the user setting, or null on error.
	 */
	private static String readFromServerXML(BaseUserSetting userSetting) {
		HashMap<String, String> para = new HashMap<String, String>();
		para.put("DeviceToken", userSetting.getDeviceToken());
		para.put("DeviceType", userSetting.getDeviceType());
		para.put("Platform", userSetting.getPlatform());
		para.put("AppId", userSetting.getAppId());

		HttpResponse response = HttpRequest.requestUrl(READ_USERSETTING_URL,
				"GET", para, null);

		// Check the response XML, if error will return null
		if (response.getResponseCode() >= 400) {
			return null;
		} else {
			return response.getContent();
		}
	}

	/**
	 * Read the usersetting from server and update.
	 * 
	 * @param userSetting
	 * @return
	 */
	public static boolean readFromServer(BaseUserSetting userSetting) {
		String xml = readFromServerXML(userSetting);
		System.out.println("readFromServer=" + xml);
		if (xml == null) {
			return false;

		}
		// Exceptions from setValuesByXML propagate to the caller, unlike in readFromLocal.
		userSetting.setValuesByXML(xml);
		return true;
	}

	/**
	 * Read user setting from local
	 * 
	 * @param context
	 * @param userSetting
	 * @return
	 */
	public static boolean readFromLocal(Context context,
			BaseUserSetting userSetting) {
		try {
			// Same file and key as saveToLocal; renaming either one orphans settings already
			// cached.
			SharedPreferences shPref = context.getSharedPreferences(
					"PushService_UserSetting",
					Context.MODE_PRIVATE);
			String xml = shPref.getString(
					"UserSettingXML", null);
			System.out.println("readFromLocal=" + xml);
			if (xml == null) {
				return false;
			}
			userSetting.setValuesByXML(xml);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * @param context
	 * @param userSetting
	 * @return
	 */
	public static boolean read(Context context, BaseUserSetting userSetting) {
		// The local copy wins. The server is asked only when nothing is stored locally or the
		// stored XML fails to parse. A server result is cached locally, and failure at either step
		// returns false.
		if (!readFromLocal(context, userSetting)) { // Try to read from local
													// first
			if (!readFromServer(userSetting) || // Read from server, if failed
												// return false
					!saveToLocal(context, userSetting)) { // Read from server,
															// then save to local
				return false;
			}
		}
		return true;
	}

	/**
	 * Save user setting to server
	 * 
	 * @param xml
	 * @return
	 */
	private static boolean saveToServer(String xml) {
		HashMap<String, String> para = new HashMap<String, String>();
		para.put("XML", xml);
		HttpResponse response = HttpRequest.postUrl(SAVE_USERSETTING_URL, para);
		System.out.println("saveToServer=" + xml);
		// Same 400 threshold as for reads.
		if (response.getResponseCode() < 400) {
			return true;
		}
		return false;
	}

	/**
	 * Update User Setting to Server
	 * 
	 * @param userSetting
	 * @return
	 */
	public static boolean saveToServer(BaseUserSetting userSetting) {
		return saveToServer(userSetting.toXML());
	}

	/**
	 * Save User Setting XML to local
	 * 
	 * @param context
	 * @param xml
	 * @return
	 */
	private static boolean saveToLocal(Context context, String xml) {
		try {
			SharedPreferences shPref = context.getSharedPreferences(
					"PushService_UserSetting",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = shPref.edit();
			editor.putString("UserSettingXML", xml);
			// commit() writes synchronously, but its result is ignored, so true means only that no
			// exception was thrown.
			editor.commit();
			System.out.println("saveToLocal=" + xml);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * @param context
	 * @param userSetting
	 * @return
	 */
	public static boolean saveToLocal(Context context, BaseUserSetting userSetting) {
		return saveToLocal(context, userSetting.toXML());
	}

	/**
	 * save the UserSetting, 1. try to save to local 2. try to save to server
	 * (async)
	 * 
	 * @param context
	 * @param userSetting
	 */
	public static boolean save(Context context, BaseUserSetting userSetting) {
		return save(context, userSetting.toXML());
	}

	/**
	 * @param context
	 * @param xml
	 * @return
	 */
	private static boolean save(final Context context, final String xml) {
		// The local save runs before the upload is queued. The return value reflects only the
		// local save; server failures are never reported.
		boolean result = saveToLocal(context, xml);
		GCMRegistrar.getRegistrationId(context);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				saveToServer(xml);
			}
		});
		return result; // return the result of the local saving.
	}
}
