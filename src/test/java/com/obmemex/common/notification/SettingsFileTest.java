package com.obmemex.common.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.push.MainActivity;
import com.example.push.PushService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsFileTest {

	@Test
	public void savedSettingsLoadBackWithoutIgnoredFields() throws Exception {
		File file = File.createTempFile("NotificationServiceSetting", ".ini");
		NotificationServiceSetting.registerAppId("saved-app");
		NotificationServiceSetting.setNumOfNotice(4);
		NotificationServiceSetting.setTimeInterval(1234);
		NotificationServiceSetting.setContentTitle("Saved title");
		NotificationServiceSetting.registerStartingClass(MainActivity.class);
		NotificationServiceSetting.registerServiceClass(PushService.class);
		NotificationServiceSetting.saveServiceSetting(file);

		String json = new String(Files.readAllBytes(file.toPath()));
		assertTrue(json, json.contains("\"numOfNotice\":4"));
		assertFalse(json, json.contains("contentTitle") || json.contains("Saved title"));

		NotificationServiceSetting.registerAppId("other-app");
		NotificationServiceSetting.setNumOfNotice(1);
		NotificationServiceSetting.setTimeInterval(60000);
		NotificationServiceSetting.setContentTitle("Notification");
		NotificationServiceSetting.registerStartingClass((Class<?>) null);
		NotificationServiceSetting.registerServiceClass((Class<?>) null);
		assertTrue(NotificationServiceSetting.loadServiceSetting(file));

		assertEquals("saved-app", NotificationServiceSetting.getAppId());
		assertEquals(4, NotificationServiceSetting.getNumOfNotice());
		assertEquals(1234, NotificationServiceSetting.getTimeInterval());
		assertEquals("Notification", NotificationServiceSetting.getContentTitle());
		assertEquals(MainActivity.class, NotificationServiceSetting.getStartingClass());
		assertEquals(PushService.class, NotificationServiceSetting.getServiceClass());
		NotificationServiceSetting.setNumOfNotice(1);
		NotificationServiceSetting.setTimeInterval(60000);
	}

	@Test
	public void loadingAMissingFileFails() {
		assertFalse(NotificationServiceSetting.loadServiceSetting(new File("no/such/file.ini")));
	}

	@Test
	public void parseReadsDatesAndArgumentsAndGivesAnEmptyListForBadJson() throws Exception {
		ArrayList<NotificationMessage> list = NotificationMessage.parse("[{\"messageId\":7,"
				+ "\"sendDate\":\"2026-12-16T10:20:30.456\",\"content\":\"Hello\","
				+ "\"arguments\":{\"orderId\":\"42\"}},{\"messageId\":8,\"content\":\"Bye\"}]");

		assertEquals(2, list.size());
		assertEquals(7, list.get(0).getMessageId());
		assertEquals("Hello", list.get(0).getContent());
		assertEquals("42", list.get(0).getArgument("orderId"));
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
				.parse("2026-12-16 10:20:30.456"), list.get(0).getSendDate());
		assertEquals("Bye", list.get(1).getContent());
		assertTrue(NotificationMessage.parse("[{\"messageId\":").isEmpty());
	}
}
