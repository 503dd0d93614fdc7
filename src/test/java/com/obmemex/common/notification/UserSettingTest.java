package com.obmemex.common.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmemex.common.notification.log.PLog;
import com.obmemex.common.notification.usersetting.BaseUserSetting;
import com.obmemex.common.notification.usersetting.UserSettingHelper;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class UserSettingTest extends AppTestBase {

	/** An app's user setting: XML with the values it holds. */
	static class AppUserSetting extends BaseUserSetting {
		AppUserSetting(Context context) {
			super(context);
		}

		@Override
		public String getAppVersion() {
			return "1.0";
		}

		@Override
		public void setValuesByXML(String xml) {
			Matcher matcher = Pattern.compile("<AlertHours>(\\d+)</AlertHours><PushAlertOn>(\\w)</PushAlertOn>")
					.matcher(xml);
			if (!matcher.find()) {
				throw new IllegalArgumentException("not a user setting: " + xml);
			}
			setAlertHours(Integer.parseInt(matcher.group(1)));
			setPushAlertOnStr(matcher.group(2));
		}

		@Override
		public String toXML() {
			return "<UserSetting><DeviceToken>" + getDeviceToken() + "</DeviceToken><AlertHours>"
					+ getAlertHours() + "</AlertHours><PushAlertOn>" + getPushAlertOnStr()
					+ "</PushAlertOn></UserSetting>";
		}
	}

	private AppUserSetting setting(int alertHours) {
		AppUserSetting setting = new AppUserSetting(app);
		setting.setAlertHours(alertHours);
		return setting;
	}

	private SharedPreferences localStore() {
		return app.getSharedPreferences("PushService_UserSetting", Context.MODE_PRIVATE);
	}

	@Test
	public void saveKeepsTheSettingLocallyAndUploadsIt() throws Exception {
		assertTrue(UserSettingHelper.save(app, setting(5)));
		assertTrue(localStore().getString("UserSettingXML", "").contains("<AlertHours>5</AlertHours>"));

		awaitRequest("SaveUserSetting");
		AppUserSetting fromServer = setting(0);
		assertTrue(UserSettingHelper.readFromServer(fromServer));
		assertEquals(5, fromServer.getAlertHours());
	}

	@Test
	public void readPrefersTheLocalCopy() {
		UserSettingHelper.saveToLocal(app, setting(5));
		UserSettingHelper.saveToServer(setting(7));
		AppUserSetting read = setting(0);

		assertTrue(UserSettingHelper.read(app, read));
		assertEquals(5, read.getAlertHours());
		assertFalse(server.getRequests().toString().contains("ReadUserSetting"));
	}

	@Test
	public void readWithNothingLocalAsksTheServerAndCachesTheAnswer() {
		UserSettingHelper.saveToServer(setting(7));
		AppUserSetting read = setting(0);

		assertTrue(UserSettingHelper.read(app, read));
		assertEquals(7, read.getAlertHours());
		assertTrue(localStore().getString("UserSettingXML", "").contains("<AlertHours>7</AlertHours>"));
	}

	@Test
	public void readFailsWhenTheServerHasNothingOrDoesNotAnswer() {
		assertFalse(UserSettingHelper.read(app, setting(0)));
		assertNull(localStore().getString("UserSettingXML", null));
		server.stop();
		assertFalse(UserSettingHelper.readFromServer(setting(0)));
	}

	@Test
	public void unparsableLocalXmlIsNotRead() {
		localStore().edit().putString("UserSettingXML", "<broken").commit();
		assertFalse(UserSettingHelper.readFromLocal(app, setting(0)));
	}

	@Test
	public void pushAlertFlagSwitchesTheWatchdog() {
		AppUserSetting setting = setting(0);
		setting.setPushAlertOnStr("N");
		assertFalse(NotificationServiceSetting.getWatchdogOnOff());
		setting.setPushAlertOnStr("y");
		assertTrue(NotificationServiceSetting.getWatchdogOnOff());
	}

	@Test
	public void debugLogAppendsToTheFileInTheAppsFiles() throws Exception {
		PLog.d(app, "tag", "first line");
		PLog.d(app, "tag", "second line");
		String log = new String(Files.readAllBytes(app.getFileStreamPath("debug_log.txt").toPath()));
		assertTrue(log, log.matches("(?s)\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d: first line\n.*: second line\n"));
	}
}
