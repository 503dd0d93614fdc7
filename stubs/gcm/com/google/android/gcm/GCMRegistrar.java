/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves.
 * Only the members that the library calls, written from its callers: it checks the device and the
 * manifest, keeps the registration id, and sends GCM's registration request. Nothing here answers
 * that request; GCM's REGISTRATION and RECEIVE broadcasts come from outside.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class GCMRegistrar {
	static final String GSF_PACKAGE = "com.google.android.gsf";
	static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String REGISTRATION_ID = "regId";
	private static final String ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/**
	 * Throws unless Google's services framework is installed.
	 */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/**
	 * Throws unless the app has a receiver for GCM's messages.
	 */
	public static void checkManifest(Context context) {
		Intent receive = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(receive, 0).isEmpty()) {
			throw new IllegalStateException("No receiver for action " + ACTION_RECEIVE);
		}
	}

	/**
	 * Sends GCM's registration request; the id comes back in a REGISTRATION broadcast.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTER).setPackage(GSF_PACKAGE);
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		context.startService(intent);
	}

	/**
	 * @return the stored registration id, "" when none
	 */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(REGISTRATION_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString(REGISTRATION_ID, registrationId).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return preferences(context).getBoolean(ON_SERVER, false);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
