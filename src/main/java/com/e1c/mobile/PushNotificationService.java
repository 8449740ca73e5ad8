/*
 * Receives Google Cloud Messaging pushes in an IntentService fed by a wakeful receiver, and shows
 * local notifications scheduled through AlarmManager. When App.sActivity exists, a notification
 * goes to native at once and is shown in the status bar only if the activity is not active.
 * Otherwise it is shown with its payload in the launch intent's extras, and processStartingIntent
 * or processNewIntent later hand it to native. Local alarms use request codes from a counter kept
 * in the "notifications" preferences, which cancelLocalNotifications walks to cancel them. The
 * same preferences cache the GCM registration ID.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

public class PushNotificationService extends IntentService {

    private static final String LOGTAG = "PushNotificationService";

    public PushNotificationService() {
        // The name is used for the service's worker thread.
        super("PushNotificationService");
    }

    /**
     * The payload keys are shared by GCM messages, alarm intents and the activity launch intents,
     * so all three must use the same names.
     */
    public static final String PAYLOAD_TITLE            = "title";
    public static final String PAYLOAD_TEXT             = "text";
    public static final String PAYLOAD_SOUND            = "sound";
    public static final String PAYLOAD_DATA             = "data";
    public static final String PAYLOAD_BADGE            = "badge";
    public static final String PAYLOAD_LOCAL            = "local";
    public static final String PAYLOAD_NOTIFICATION_ID  = "notification_id";
    public static final String PAYLOAD_DATABASEID       = "base";

    /**
     * Holds the GCM registration ID and the last alarm request code.
     */
    private static final String PREFERENCES_FILE        = "notifications";
    private static final String PREFERENCES_DEVICEID    = "deviceid";
    private static final String PREFERENCES_LASTID      = "lastid";

    private static final String SOUND_DEFAULT           = "default";

    /**
     * Seeded with the current time. nextFloat is below 1, so the result is always at least 1. The
     * value serves both as the notification ID and as the PendingIntent request code.
     */
    public static int getNotificationId(){
        Random r = new Random(System.currentTimeMillis());
        return (int)(r.nextFloat() * Integer.MAX_VALUE) + 1;
    }

    @SuppressLint("InlinedApi")
    public static void showNotification(Context aContext,
                                        String aText,
                                        String aTitle,
                                        String aSound,
                                        int aBadge,
                                        PendingIntent aContentIntent,
                                        PendingIntent aDeleteIntent,
                                        final int aNotificationId) {
        NotificationManager notificationManager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(aContext);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        builder.setSmallIcon(R.drawable.icon);

        // A null title leaves the title unset. The push and local handlers substitute the app name
        // first, but addLocalNotification passes its title unchanged.
        if (aTitle != null) {
            style.setBigContentTitle(aTitle);
            builder.setContentTitle(aTitle);
        }
        style.bigText(aText);
        builder.setContentText(aText);
        if (aContentIntent != null) {
            builder.setContentIntent(aContentIntent);
        }
        if (aDeleteIntent != null) {
            builder.setDeleteIntent(aDeleteIntent);
        }
        
        // Lights and vibration are always on; sound is added only when aSound is given.
        builder.setDefaults(Notification.DEFAULT_LIGHTS |  Notification.DEFAULT_VIBRATE);
        
        if (aSound != null && !aSound.isEmpty()) {
            if (aSound.compareTo(SOUND_DEFAULT) == 0) { 
                builder.setDefaults(Notification.DEFAULT_ALL);
            }
            else {
                Uri soundUri = Uri.parse("content://" + aContext.getPackageName() + ".soundasset/sounds/" + aSound);
                builder.setSound(soundUri);
            }
        }
        
        // A badge of zero or less shows no number.
        if (aBadge > 0) {
            builder.setNumber(aBadge);
        }

        builder.setStyle(style);
        builder.setAutoCancel(true);
        builder.setTicker(aText);
        
        // Notification priority is available from API 16
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
        	builder.setPriority(Notification.PRIORITY_HIGH);
         	
        }

        // Posting with an ID that is already in use replaces that notification.
        notificationManager.notify(aNotificationId, builder.build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        handlePushNotification(this, intent);
        // Runs after handling so the wake lock taken by the receiver is held until the
        // notification has been processed.
        PushNotificationReceiver.completeWakefulIntent(intent);
    }

    /**
     * Used for the intent that started the app. Notifications without text are dropped, missing
     * database ID and data become empty strings, and the notification is stored for native rather
     * than processed.
     */
    public static void processStartingIntent(Intent aIntent) {
        if (aIntent == null) return;
        Bundle bundle = aIntent.getExtras();
        if (bundle != null && !bundle.isEmpty()) {
            String text = bundle.getString(PAYLOAD_TEXT);
            if (text == null || text.isEmpty()) return;
            String databaseId = bundle.getString(PAYLOAD_DATABASEID);
            if (databaseId == null) {
                databaseId = "";
            }
            String data = bundle.getString(PAYLOAD_DATA);
            if (data == null) {
                data = "";
            }
            // getBoolean returns false when the flag is missing.
            Boolean local = bundle.getBoolean(PAYLOAD_LOCAL);
            if (local != null) {
                NativeStoreNotification(databaseId, text, data, local);
            }
        }
    }

    /**
     * Same extraction as processStartingIntent, but for an intent delivered to the running
     * activity, so native processes the notification immediately.
     */
    public static void processNewIntent(Intent aIntent){
        if (aIntent == null) return;
        Bundle bundle = aIntent.getExtras();
        if (bundle != null) {
            String text = bundle.getString(PAYLOAD_TEXT);
            if (text == null || text.isEmpty()) return;
            String databaseId = bundle.getString(PAYLOAD_DATABASEID);
            if (databaseId == null) {
                databaseId = "";
            }
            String data = bundle.getString(PAYLOAD_DATA);
            if (data == null) {
                data = "";
            }
            Boolean local = bundle.getBoolean(PAYLOAD_LOCAL);
            if (local != null) {
                NativeProcessNotification(databaseId, text, data, local);
            }
        }
    }
    
    public static void handlePushNotification(Context aContext, Intent aIntent) {

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(aContext);
        // Only ordinary data messages are handled; other GCM message types are ignored.
        String messageType = gcm.getMessageType(aIntent);

        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            Bundle notification = aIntent.getExtras();
            if (!notification.isEmpty()) {
                String text = notification.getString(PAYLOAD_TEXT);
                if (text == null || text.isEmpty()) return;
                String databaseId = notification.getString(PAYLOAD_DATABASEID);
                if (databaseId == null) {
                    databaseId = "";
                }
                String title = notification.getString(PAYLOAD_TITLE);
                if (title == null) {
                    title = aContext.getResources().getString(R.string.app_name);
                }
                String data = notification.getString(PAYLOAD_DATA);
                if (data == null) {
                    data = "";
                }
                String sound = notification.getString(PAYLOAD_SOUND);
                String badgeString = notification.getString(PAYLOAD_BADGE);
                int badge = 0;
                // Integer.parseInt throws NumberFormatException for both null and non-numeric
                // input, so a missing or bad badge stays 0. For example, "3" gives 3 and "x" gives
                // 0.
                try 
                {
                	badge = Integer.parseInt(badgeString);
                }
                catch (NumberFormatException e)
                {                	
                }
                final int notificationId = getNotificationId();
                // The app is running, so native already has the payload, and tapping the
                // notification only brings the activity to the front with no extras.
                if (App.sActivity != null) {
                    NativeProcessNotification(databaseId, text, data, false);
                    if (!App.sActivity.mIsActive) {
                        Intent runIntent = new Intent(aContext, App.class);
                        runIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // The notification ID is used as the request code so that each
                        // notification gets its own PendingIntent.
                        PendingIntent contentIntent = PendingIntent.getActivity(aContext, notificationId, runIntent, 0);
                        showNotification(aContext, text, title, sound, badge, contentIntent, null, notificationId);
                    }
                }
                else {
                    // The app is not running, so the payload travels in the launch intent for
                    // processStartingIntent; "runid" carries the notification ID.
                    Intent runIntent = new Intent(aContext, App.class);
                    runIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    runIntent.putExtra(PAYLOAD_TEXT, text);
                    runIntent.putExtra(PAYLOAD_DATABASEID, databaseId);
                    runIntent.putExtra(PAYLOAD_DATA, data);
                    runIntent.putExtra(PAYLOAD_LOCAL, false);
                    runIntent.putExtra("runid", notificationId);
                    PendingIntent contentIntent = PendingIntent.getActivity(aContext, notificationId, runIntent, 0);
                    showNotification(aContext, text, title, sound, badge, contentIntent, null, notificationId);
                }
            }
        }
    }

    /**
     * Same flow as a push message, but the intent comes from an alarm. The badge is read as an int
     * and the notification is flagged local.
     */
    public static void handleLocalNotification(Context aContext, Intent aIntent) {

        Bundle notification = aIntent.getExtras();
        if (!notification.isEmpty()) {
            String text = notification.getString(PAYLOAD_TEXT);
            if (text == null || text.isEmpty()) return;
            String databaseId = notification.getString(PAYLOAD_DATABASEID);
            if (databaseId == null) {
                databaseId = "";
            }
            String title = notification.getString(PAYLOAD_TITLE);
            if (title == null) {
                title = aContext.getResources().getString(R.string.app_name);
            }
            String data = notification.getString(PAYLOAD_DATA);
            if (data == null) {
                data = "";
            }
            String sound = notification.getString(PAYLOAD_SOUND);
            int badge = notification.getInt(PAYLOAD_BADGE, 0);
            final int notificationId = getNotificationId();
            if (App.sActivity != null) {
                NativeProcessNotification(databaseId, text, data, true);
                if (!App.sActivity.mIsActive) {
                    Intent runIntent = new Intent(aContext, App.class);
                    runIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent contentIntent = PendingIntent.getActivity(aContext, notificationId, runIntent, 0);
                    showNotification(aContext, text, title, sound, badge, contentIntent, null, notificationId);
                }
            }
            else {
                Intent runIntent = new Intent(aContext, App.class);
                runIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                runIntent.putExtra(PAYLOAD_TEXT, text);
                runIntent.putExtra(PAYLOAD_DATABASEID, databaseId);
                runIntent.putExtra(PAYLOAD_DATA, data);
                runIntent.putExtra(PAYLOAD_LOCAL, true);
                PendingIntent contentIntent = PendingIntent.getActivity(aContext, notificationId, runIntent, 0);
                showNotification(aContext, text, title, sound, badge, contentIntent, null, notificationId);
            }
        }
    }

    /**
     * Returns an empty string when the context is null, the sender ID is empty, or Play services
     * are unavailable. register blocks on the network. On success the ID is saved, and on
     * IOException the last saved ID, or an empty string, is returned.
     */
    public static String getDeviceID(Context aContext, String aSenderId) {
        String deviceId = "";
        if (aContext != null && !aSenderId.isEmpty()) {
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(aContext) == ConnectionResult.SUCCESS) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(aContext);
                SharedPreferences preferences = aContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

                try {
                    deviceId = gcm.register(aSenderId);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(PREFERENCES_DEVICEID, deviceId);
                    editor.commit();
                }
                catch (IOException e) {
                    deviceId = preferences.getString(PREFERENCES_DEVICEID, "");
                }
            }
        }
        return deviceId;
    }

    public static void addLocalNotification(Context aContext, String aText, String aTitle, String aData, String aDatabaseID, long aUnixtime, long aRepeat, String aSound, int aBadge) {
        // Does nothing unless the context, a non-empty text and a non-empty database ID are all
        // given.
        if (aContext != null && aText != null && !aText.isEmpty() && aDatabaseID != null && !aDatabaseID.isEmpty()) {
            SharedPreferences preferences = null;
            AlarmManager alarmManager;
            PendingIntent pendingIntent;
            final int notificationId = getNotificationId();
            Calendar c = Calendar.getInstance();
            long nowTimeMillis = c.getTimeInMillis();
            preferences = aContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
            // The counter is incremented and committed before scheduling, so each alarm gets a new
            // request code. For example, a stored 4 gives this alarm code 5.
            int alarmId = preferences.getInt(PREFERENCES_LASTID, 0);

            SharedPreferences.Editor editor = preferences.edit();
            alarmId++;
            editor.putInt(PREFERENCES_LASTID, alarmId);
            editor.commit();

            // aUnixtime is compared with milliseconds. A time that is not in the future is handled
            // at once instead of being scheduled.
            if (aUnixtime > nowTimeMillis){
                Intent intent = new Intent(aContext, LocalNotificationReceiver.class);
                intent.putExtra(PAYLOAD_TEXT, aText);
                intent.putExtra(PAYLOAD_DATABASEID, aDatabaseID);
                if (aData != null && !aData.isEmpty()) {
                    intent.putExtra(PAYLOAD_DATA, aData);
                }
                if (aTitle != null && !aTitle.isEmpty()) {
                    intent.putExtra(PAYLOAD_TITLE, aTitle);
                }
                // Sound and badge are always added, while empty data and title are left out so the
                // receiver's defaults apply.
                intent.putExtra(PAYLOAD_SOUND, aSound);
                intent.putExtra(PAYLOAD_BADGE, aBadge);
                pendingIntent = PendingIntent.getBroadcast(aContext, alarmId, intent, 0);
                alarmManager = (AlarmManager) aContext.getSystemService(ALARM_SERVICE);
                if (aRepeat > 0) {
                    // aRepeat is in seconds: 60 becomes an interval of 60000 ms.
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, aUnixtime, aRepeat*1000, pendingIntent);
                }
                else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, aUnixtime, pendingIntent);
                }
            }
            else {
                // The immediate path needs App.sActivity to be set, since its mIsActive flag is
                // read.
                NativeProcessNotification(aDatabaseID, aText, aData, true);
                if (!App.sActivity.mIsActive) {
                    Intent runIntent = new Intent(aContext, App.class);
                    runIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent contentIntent = PendingIntent.getActivity(aContext, alarmId, runIntent, 0);
                    showNotification(aContext, aText, aTitle, aSound, aBadge, contentIntent, null, notificationId);
                }
            }
        }
    }

    /**
     * Cancels every request code from 0 to the stored counter, using an intent for the same
     * receiver. Intent matching ignores extras, so the payload need not be rebuilt. Removing the
     * counter makes the next alarm start again at 1.
     */
    public static void cancelLocalNotifications(Context aContext) {
        if (aContext != null) {
            AlarmManager alarmManager;
            PendingIntent pendingIntent;
            SharedPreferences preferences = aContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
            int alarmId = preferences.getInt(PREFERENCES_LASTID, 0);

            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(PREFERENCES_LASTID);
            editor.commit();

            alarmManager = (AlarmManager) aContext.getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(aContext, LocalNotificationReceiver.class);
            // The bound is inclusive: a stored counter of 3 cancels codes 0, 1, 2 and 3.
            for (int i=0; i<=alarmId; i++) {
                pendingIntent = PendingIntent.getBroadcast(aContext, i, intent, 0);
                alarmManager.cancel(pendingIntent);
                // Cancels the PendingIntent itself as well as any alarm set with it.
                pendingIntent.cancel();
            }
        }
    }

    public static native void NativeFake();
    public static native void NativeProcessNotification(String aDatabaseID, String aText, String aData, boolean aLocal);
    public static native void NativeStoreNotification(String aDatabaseID, String aText, String aData, boolean aLocal);
}
