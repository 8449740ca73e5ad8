/*
 * Passes each alarm broadcast, with its context, to
 * PushNotificationService.handleLocalNotification, which does all the handling.
 */
package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms set by PushNotificationService.addLocalNotification.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		PushNotificationService.handleLocalNotification(context, intent);
	}
}
