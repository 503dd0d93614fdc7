/*
 * Tests the notification and dialog UI by calling NotificationService.showNotification and
 * addNotify and NotificationDialogActivity.showDialog directly, without any fetch. openDialogs
 * launches the dialog activities that were asked for, and the checks cover notification fields,
 * the tap intent's target and extras, dialog texts and buttons, the showDialogNum limit, the
 * receive listeners and a custom RemoteViews class. The base class does not reset ticker text,
 * dialog texts, the starting class or the sender id, so tests that change these set them back at
 * the end.
 */
package com.obmemex.common.notification;

import static com.example.push.ExampleRun.openDialogs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.RemoteViews;

import com.example.push.MainActivity;
import com.obmemex.common.notification.layout.NotificationRemoteView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationUiTest extends AppTestBase {

	/** A custom notification layout, as an app writes one. */
	public static class AppRemoteView extends RemoteViews implements NotificationRemoteView {
		/**
		 * The test reads these fields back from the posted notification's contentView, after the
		 * library has filled them through the setters.
		 */
		private String title;
		private String content;
		private int icon;
		private Date dateTime;

		public AppRemoteView() {
			// A platform list-item layout is enough here, because only the stored fields are
			// checked.
			super("com.example.push", android.R.layout.simple_list_item_1);
		}

		public void setTitle(String title) { this.title = title; }
		public void setContent(String content) { this.content = content; }
		public void setIcon(int icon) { this.icon = icon; }
		public void setDateTime(Date dateTime) { this.dateTime = dateTime; }
		public String getTitle() { return title; }
		public String getContent() { return content; }
		public int getIcon() { return icon; }
		public Date getDateTime() { return dateTime; }
	}

	/** A launcher activity that lives outside the app's package. */
	public static class OtherPackageLauncher extends Activity {
	}

	private static Intent startedActivity(Context context) {
		// Takes the next queued started activity, so each call consumes one; it returns null when
		// none is left.
		return shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedActivity();
	}

	@Test
	public void notificationTapOpensTheStartingClassWithTheMessage() {
		NotificationServiceSetting.setIcon(android.R.drawable.stat_notify_chat);
		NotificationServiceSetting.setTickerText("New message");
		ArrayList<NotificationMessage> messages = NotificationMessage.testNotificationMsg(3);
		// The base class sets numOfNotice to 1; -1 lets all three test messages be posted.
		NotificationServiceSetting.setNumOfNotice(-1);
		NotificationService.showNotification(app, messages);

		List<Notification> notifications = notifications();
		assertEquals(3, notifications.size());
		for (Notification notification : notifications) {
			assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
			assertEquals("New message", String.valueOf(notification.tickerText));
			assertEquals(android.R.drawable.stat_notify_chat, notification.icon);
			Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
			assertTrue(tap.getBooleanExtra("viewNotification", false));
			NotificationMessage message = (NotificationMessage) tap.getSerializableExtra("message");
			// Each notification's text must match its own message, "Test Content" followed by its
			// id, which shows that the tap intent and the text come from the same message.
			assertEquals("Test Content" + message.getMessageId(), text(notification));
		}
		// The ticker text goes back to "Notification" for later tests.
		NotificationServiceSetting.setTickerText("Notification");
	}

	@Test
	public void aLauncherOutsideTheAppsPackageIsTheStartingClass() {
		ComponentName launcher = new ComponentName(app, OtherPackageLauncher.class);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// After this, OtherPackageLauncher is the only MAIN/LAUNCHER activity, and clearing the
		// starting class makes the library look one up.
		shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, MainActivity.class));
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		NotificationServiceSetting.registerStartingClass((Class<?>) null);
		NotificationService.addNotify(app, NotificationMessage.testNotificationMsg(1).get(0), 0);
		Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		assertEquals(OtherPackageLauncher.class.getName(), tap.getComponent().getClassName());

		// The lookup is repeated through init. The app package name stays the app's own, although
		// the launcher class differs. MainActivity is registered again so that later tests open
		// it.
		NotificationServiceSetting.registerStartingClass((Class<?>) null);
		NotificationServiceSetting.init(app);
		assertEquals(OtherPackageLauncher.class, NotificationServiceSetting.getStartingClass());
		assertEquals("com.example.push", NotificationServiceSetting.getAppPackageName());
		NotificationServiceSetting.registerStartingClass(MainActivity.class);
	}

	@Test
	public void dialogShowsTheSettingsTextsAndCancelCallsTheListenerAndCloses() {
		NotificationServiceSetting.setContentTitle("Alert");
		NotificationServiceSetting.setViewBtnText("Open");
		// The asserts below show the cancel text on the positive button and the view text on the
		// negative one.
		NotificationServiceSetting.setCancelBtnString("Dismiss");
		List<NotificationMessage> cancelled = new ArrayList<>();
		NotificationServiceSetting.setNotificationDialogOnCancelButtonClickListener(
				(context, message) -> cancelled.add(message));
		NotificationDialogActivity.showDialog(app, NotificationMessage.testNotificationMsg(1).get(0));
		Activity activity = openDialogs().get(0);

		AlertDialog dialog = dialog(0);
		assertEquals("Alert", String.valueOf(shadowOf(dialog).getTitle()));
		assertEquals("Test Content0", String.valueOf(shadowOf(dialog).getMessage()));
		assertEquals("Dismiss", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Open", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted, so the listener call, the dismiss and the finish
		// can all be checked afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Test Content0", cancelled.get(0).getContent());
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
		// The texts go back to the defaults the other tests expect.
		NotificationServiceSetting.setContentTitle("Notification");
		NotificationServiceSetting.setViewBtnText("View");
		NotificationServiceSetting.setCancelBtnString("Cancel");
	}

	@Test
	public void viewClearsTheEntryOpensTheStartingClassAndClosesEveryDialog() {
		NotificationServiceSetting.setNumOfNotice(-1);
		NotificationService.showNotification(app, NotificationMessage.testNotificationMsg(2));
		List<NotificationDialogActivity> activities = openDialogs();

		// Viewing the second message removes only its notification, "Test Content1", and leaves
		// "Test Content0". With no view listener set, the starting class is opened with that
		// message, and every open dialog activity finishes.
		dialog(1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, notifications().size());
		assertEquals("Test Content0", text(notifications().get(0)));
		Intent opened = startedActivity(app);
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("viewNotification", false));
		assertEquals("Test Content1", ((NotificationMessage) opened.getSerializableExtra("message")).getContent());
		assertTrue(activities.get(0).isFinishing() && activities.get(1).isFinishing());
		assertFalse(dialog(0).isShowing());

		// Once a view listener is set, it gets the message and no activity is started.
		List<NotificationMessage> viewed = new ArrayList<>();
		NotificationServiceSetting.setNotificationDialogOnViewButtonClickListener(
				(context, message) -> viewed.add(message));
		NotificationDialogActivity.showDialog(app, NotificationMessage.testNotificationMsg(1).get(0));
		openDialogs();
		dialog(2).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Test Content0", viewed.get(0).getContent());
		assertNull(startedActivity(app));
	}

	@Test
	public void positiveShowDialogNumClosesTheOldestDialog() {
		// With a limit of 2, the third dialog closes the oldest. Idling is needed before checking,
		// because the close runs on the main looper.
		NotificationServiceSetting.setShowDialogNum(2);
		for (NotificationMessage message : NotificationMessage.testNotificationMsg(3)) {
			NotificationDialogActivity.showDialog(app, message);
		}
		List<NotificationDialogActivity> activities = openDialogs();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(dialog(0).isShowing());
		assertTrue(activities.get(0).isFinishing());
		assertTrue(dialog(1).isShowing() && dialog(2).isShowing());
		assertFalse(activities.get(2).isFinishing());
	}

	@Test
	public void dialogsClosedByAStopNoLongerCountAndDialogNumZeroClosesTheActivity() {
		NotificationServiceSetting.setShowDialogNum(2);
		List<NotificationMessage> messages = NotificationMessage.testNotificationMsg(3);
		NotificationDialogActivity.showDialog(app, messages.get(0));
		openDialogs();
		NotificationDialogActivity.showDialog(app, messages.get(1));
		// The second dialog's activity is created and destroyed at once. Only the first is still
		// open when the third arrives, so with a limit of 2 both of those stay shown.
		Robolectric.buildActivity(NotificationDialogActivity.class, startedActivity(app)).setup().pause().stop()
				.destroy();
		NotificationDialogActivity.showDialog(app, messages.get(2));
		openDialogs();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog(0).isShowing() && dialog(2).isShowing());

		// With a limit of 0, the dialog activity finishes as soon as it is launched.
		NotificationServiceSetting.setShowDialogNum(0);
		NotificationDialogActivity.showDialog(app, messages.get(0));
		assertTrue(openDialogs().get(0).isFinishing());
	}

	@Test
	public void receiveListenersGetEachMessageAndTheLastOfAnArrival() {
		Recorder received = new Recorder();
		Recorder receivedLast = new Recorder();
		NotificationServiceSetting.setReceivedNotificationListener(received);
		NotificationServiceSetting.setReceivedLastNotificationListener(receivedLast);
		// For one arrival of three messages, the receive listener is called three times and the
		// last-message listener once, with the third message.
		NotificationService.showNotification(app, NotificationMessage.testNotificationMsg(3));

		assertEquals(3, received.messages.size());
		assertEquals(1, receivedLast.messages.size());
		assertEquals("Test Content2", receivedLast.messages.get(0).getContent());
	}

	@Test
	public void remoteViewClassBecomesTheContentViewOrFallsBackToTheStandardLayout() {
		NotificationServiceSetting.setIcon(android.R.drawable.stat_notify_chat);
		// The registered class becomes the contentView. Its title is the default content title,
		// and the icon and a date are filled in.
		NotificationServiceSetting.registerRemoteViewClass(AppRemoteView.class);
		NotificationService.addNotify(app, NotificationMessage.testNotificationMsg(1).get(0), 0);
		AppRemoteView view = (AppRemoteView) notifications().get(0).contentView;
		assertEquals("Notification", view.getTitle());
		assertEquals("Test Content0", view.getContent());
		assertEquals(android.R.drawable.stat_notify_chat, view.getIcon());
		assertNotNull(view.getDateTime());
		assertNotNull(notifications().get(0).contentIntent);

		// Object.class is not a NotificationRemoteView, so the standard layout with title and text
		// extras is used. cancelAll leaves the new notification at index 0.
		NotificationServiceSetting.registerRemoteViewClass(Object.class);
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		NotificationService.addNotify(app, NotificationMessage.testNotificationMsg(1).get(0), 0);
		assertEquals("Test Content0", text(notifications().get(0)));
		assertEquals("Notification", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE));
	}
}
