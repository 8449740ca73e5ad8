/*
 * Drives PushNotificationService with a GCM broadcast and with local alarms, then reads
 * NativeCore's call log and the shadow NotificationManager. setUp clears the log and
 * App.sActivity, so each test starts with no activity. The first test ties the message's path to
 * the App activity's state. When resumed, the message goes only to native. When paused, it goes to
 * native and is also posted. When destroyed, it is only posted, and tapping the notification later
 * stores it natively.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	Application context;
	ActivityController<App> app;

	@Before
	public void setUp() {
		NativeCore.reset();
		context = RuntimeEnvironment.getApplication();
		// A static field, cleared so that no activity from an earlier test is seen.
		App.sActivity = null;
	}

	List<Notification> posted() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Delivers a GCM message as Play services does, and runs the service that the receiver starts. */
	void push(String text) {
		// The assertions below read these extras back: base and data reach
		// NativeProcessNotification, title and text reach the notification, and badge becomes its
		// number.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
				.addCategory(context.getPackageName()).putExtra("text", text).putExtra("title", "News")
				.putExtra("data", "d1").putExtra("base", "b1").putExtra("badge", "3").putExtra("sound", "default");
		context.sendOrderedBroadcast(message, null);
		// Runs the ordered broadcast's receiver before asking which service it started.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(context).getNextStartedService();
		assertEquals(PushNotificationService.class.getName(), started.getComponent().getClassName());
		// Handles the intent synchronously, so the native call or posted notification already
		// exists when push returns.
		Robolectric.buildIntentService(PushNotificationService.class, started).create().handleIntent();
	}

	@Test
	public void pushMessagesReachNativeOrTheShade() {
		app = Robolectric.buildActivity(App.class).setup();
		push("one");
		assertEquals("NativeProcessNotification(b1, one, d1, false)", NativeCore.last("NativeProcessNotification").toString());
		assertTrue(posted().isEmpty());

		app.pause();
		push("two");
		assertEquals(2, NativeCore.calls("NativeProcessNotification").size());
		Notification shown = posted().get(0);
		assertEquals("News", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("two", shown.extras.getString(Notification.EXTRA_TEXT));
		// The badge extra "3" arrives as the notification number 3.
		assertEquals(3, shown.number);

		app.stop().destroy();
		push("three");
		// Still 2: with the activity destroyed, "three" is posted but not processed natively.
		assertEquals(2, NativeCore.calls("NativeProcessNotification").size());
		Notification away = null;
		// Searches every posted notification, since the one for "two" may still be in the shade.
		for (Notification n : posted()) if ("three".equals(n.extras.getString(Notification.EXTRA_TEXT))) away = n;
		Intent open = shadowOf(away.contentIntent).getSavedIntent();
		assertEquals(App.class.getName(), open.getComponent().getClassName());
		// Launching App with the notification's saved content intent is what produces the
		// NativeStoreNotification call checked next.
		Robolectric.buildActivity(App.class, open).setup();
		assertEquals("NativeStoreNotification(b1, three, d1, false)", NativeCore.last("NativeStoreNotification").toString());

		int shade = posted().size();
		// An empty text neither adds a notification nor reaches native.
		push("");
		assertEquals(shade, posted().size());
		assertEquals(2, NativeCore.calls("NativeProcessNotification").size());
	}

	@Test
	public void deviceIdComesFromGcm() throws Exception {
		String id = PushNotificationService.getDeviceID(context, "sender1");
		// The id must equal what GoogleCloudMessaging registers for the sender, and it is cached
		// under "deviceid" in the "notifications" preferences; an empty sender gives an empty id.
		assertEquals(GoogleCloudMessaging.getInstance(context).register("sender1"), id);
		assertEquals(id, context.getSharedPreferences("notifications", Context.MODE_PRIVATE).getString("deviceid", null));
		assertEquals("", PushNotificationService.getDeviceID(context, ""));
	}

	@Test
	public void localNotificationsFireFromAlarmsOrAtOnce() throws Exception {
		app = Robolectric.buildActivity(App.class).setup();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		long later = System.currentTimeMillis() + 60000;
		// A trigger time 60000 ms ahead only schedules an alarm, so no native call is made yet.
		PushNotificationService.addLocalNotification(context, "soon", "T", "d2", "b2", later, 0, null, 1);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(later, alarm.getTriggerAtMs());
		assertTrue(NativeCore.calls.isEmpty());

		app.pause();
		// The alarm fires while the activity is paused, so the message is processed natively with
		// aLocal true and also posted.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("NativeProcessNotification(b2, soon, d2, true)", NativeCore.last("NativeProcessNotification").toString());
		assertEquals("soon", posted().get(0).extras.getString(Notification.EXTRA_TEXT));

		// A trigger time of 0 fires at once, with no alarm needed.
		PushNotificationService.addLocalNotification(context, "now", "T", "d3", "b3", 0, 0, null, 0);
		assertEquals("NativeProcessNotification(b3, now, d3, true)", NativeCore.last("NativeProcessNotification").toString());

		PushNotificationService.addLocalNotification(context, "x", null, null, "b", later, 60, null, 0);
		// The interval argument is in seconds: 60 becomes a repeat of 60000 ms.
		assertEquals(60000, alarms.peekNextScheduledAlarm().getIntervalMs());
		PushNotificationService.cancelLocalNotifications(context);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		PushNotificationService.addLocalNotification(context, "again", null, null, "b", later, 0, null, 0);
		// After cancelling, the next alarm's pending intent carries request code 1.
		assertEquals(1, shadowOf(alarms.getNextScheduledAlarm().operation).getRequestCode());
	}
}
