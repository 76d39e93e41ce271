/*
 * Schedules reminder alarms, posts notifications and keeps flags about them in shared preferences
 * through DBManager.SharedPrefrenceHelper. setNotifier arms six alarms, and only while the
 * alarm_set flag is unset; each alarm fires AlarmReceiver with its index under NUMBER.
 * showNotification posts text for one of three actions. While stopIntervalNotifs is true,
 * setNotifier does nothing and the rate and other-apps notifications are skipped, which leaves
 * only FINISHED_LEVELS.
 */
package com.dormerio.util;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.dormerio.AlarmReceiver;
import com.dormerio.R;

public class Notifier {

    public static String OK_RATE = "ok_rate";
    public static String OK_OTHER_APPS = "ok_other_apps";
    public static String NUMBER = "number";

    /**
     * Three days in milliseconds, 259,200,000, which fits in an int.
     */
    public static int FINISHED_LEVELS_NOTIFICATION_INTERVAL = 3 * 24 * 60 * 60 * 1000;
    public static String FINISHED_LEVELS = "finished_levels";

    static boolean stopIntervalNotifs = true;

    public static void setNotifier(Context context) {
        if (stopIntervalNotifs) return;
        if (!isAlarmSet(context)) {
            // The flag is stored before scheduling, so a later call skips the loop.
            alarmSet(context);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            for (int i = 1; i <= 6; i++) {
                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.putExtra(NUMBER, i);
                // Request code i keeps the six PendingIntents distinct. Equal intents under one
                // code would share a single PendingIntent, and each new alarm would replace the
                // last.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, intent, 0);
                // Alarm i fires 2*i days from now: i=1 gives 172,800,000 ms and i=6 gives
                // 1,036,800,000 ms, both below the int limit.
                int interval = 2 * i * 24 * 60 * 60 * 1000;
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
            }
        }
    }

    public static void showNotification(Context context, String action) {
        String notifText;
        String notifTitle;
        // Only the three known actions produce a notification; any other action returns without
        // posting.
        if (action.equals(OK_RATE)) {
            if (stopIntervalNotifs) return;
            notifText = "نمونه";
            notifTitle = "لطفا در بازار به ما امتیاز دهید";

        } else if (action.equals(OK_OTHER_APPS)) {
            if (stopIntervalNotifs) return;
            notifText = "نمونه";
            notifTitle = "سایر محصولات ما را ببینید";
        } else if (action.equals(FINISHED_LEVELS)) {
            notifText = "نمونه";
            notifTitle = "درخواست همکاری";
        } else return;

        Intent intent = new Intent();
        // Tapping the notification broadcasts an intent that carries the same action string.
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context ,234, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.logo_main)
                        .setContentText(notifText)
                        .setContentTitle(notifTitle)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                ;

// Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id means each new notification replaces the one shown before it.
        int notifID = 423432;
        mNotifyMgr.notify(notifID, mBuilder.build());
    }

    /**
     * Each flag below reads false until its matching setter stores true; nothing here sets a flag
     * back to false.
     */
    public static boolean isRateClicked(Context context) {
        return DBManager.SharedPrefrenceHelper.getBooleanValue(context, "rate_clicked", false);
    }

    public static void rateClicked(Context context) {
        DBManager.SharedPrefrenceHelper.saveBooleanValue(context, "rate_clicked", true);
    }

    public static boolean isOtherAppsClicked(Context context) {
        return DBManager.SharedPrefrenceHelper.getBooleanValue(context, "other_apps", false);
    }

    public static void otherAppsClicked(Context context) {
        DBManager.SharedPrefrenceHelper.saveBooleanValue(context, "other_apps", true);
    }

    public static void finishedLevelsSeen(Context context) {
        DBManager.SharedPrefrenceHelper.saveBooleanValue(context, "finished_levels_seen", true);
    }

    public static boolean isFinishedLevelsSeen(Context context) {
        return DBManager.SharedPrefrenceHelper.getBooleanValue(context, "finished_levels_seen", false);
    }

    public static boolean isAlarmSet(Context context) {
        return DBManager.SharedPrefrenceHelper.getBooleanValue(context, "alarm_set", false);
    }

    public static void alarmSet(Context context) {
        DBManager.SharedPrefrenceHelper.saveBooleanValue(context, "alarm_set", true);
    }
}
