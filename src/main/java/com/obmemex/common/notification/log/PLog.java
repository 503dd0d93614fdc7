package com.obmemex.common.notification.log;

import android.content.Context;
import android.util.Log;

import com.obmemex.common.notification.configuration.AppSettings;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PLog {

	/**
	 * Nothing is logged, to logcat or to the file, unless AppSettings.IS_DEBUG is true.
	 */
	private static final boolean IS_DEBUG = AppSettings.IS_DEBUG;

	private static final boolean LOG_IN_FILE = true;

	private static final String LOG_FILE_NAME = "debug_log.txt";

	public static void d(Context context, String tag, String msg) {
		if (IS_DEBUG) {
			try {
				Log.d(tag, msg);

				if (LOG_IN_FILE) {
					String txt = (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
							.format(new Date())) + ": " + msg + "\n";
					// MODE_APPEND keeps earlier entries, so the file grows with every call. Write
					// errors are only logged, after the file is closed.
					FileOutputStream fos = context.openFileOutput(
							LOG_FILE_NAME, Context.MODE_APPEND);
					try {
						fos.write(txt.getBytes());

						fos.flush();
					} finally {
						fos.close();
					}
				}
			} catch (Exception e) {
				Log.e(tag, e.toString());
			}
		}
	}
}
