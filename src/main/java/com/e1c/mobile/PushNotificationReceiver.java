package com.e1c.mobile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands them to PushNotificationService, keeping the device awake until
 * the service has handled them.
 */
public class PushNotificationReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName service = new ComponentName(context.getPackageName(), PushNotificationService.class.getName());
		// The intent is redirected to the service in this package; the wake lock is held until the
		// service completes the intent through completeWakefulIntent.
		startWakefulService(context, intent.setComponent(service));
		// RESULT_OK marks an ordered broadcast as handled.
		setResultCode(Activity.RESULT_OK);
	}
}
