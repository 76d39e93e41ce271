/*
 * Handles incoming Firebase messages by reading title, body and a JSON "data" payload, parsing the
 * payload into NotificationData and branching on its type. Result messages not addressed to
 * another user save a LevelResponse for the recorded submission and post a notification that opens
 * it. Public and private messages clear their news flags and notify. Payloads without a type show
 * a plain notification, optionally with a link. showNotification builds the tap target and posts
 * the notification, and exceptions during handling are logged rather than rethrown.
 */
package com.dormerio.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Patterns;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.dormerio.LevelResponseActivity;
import com.dormerio.MainActivity;
import com.dormerio.R;
import com.dormerio.structure.LevelResponse;
import com.dormerio.structure.Recorded;
import com.dormerio.util.BundleData;
import com.dormerio.util.DBManager;
import com.dormerio.util.Tools;
import com.dormerio.util.Util;

import java.util.Map;

public class HaamimFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            Util.log(this, "notification received", null);
            Map data = message.getData();
            String title = "" + data.get("title");
            String body = "" + data.get("body");
            // Concatenation with "" turns a missing key into the string "null", so these values
            // are never null; the message branches below check the keys themselves.
            String payload = "" + data.get("data");

            Gson gson = Tools.getGson();
            // A missing "data" key leaves payload as "null", which Gson parses to a null object,
            // so the message falls to the untyped branch below; malformed JSON throws into the
            // catch.
            NotificationData notificationData = gson.fromJson(payload, NotificationData.class);
            if(notificationData == null || notificationData.type == null){
                DBManager.setNewsFlag(this, false);
                String link = "" + data.get("link");
                // Only a string matching Android's web URL pattern is passed on as a link;
                // anything else gives a notification without one.
                if(link != null && Patterns.WEB_URL.matcher(link).matches())
                    showNotification(this, title, body, null, link);
                else
                    showNotification(this, title, body, null, null);
            }
            else {
                if (notificationData.type.equals(NotificationData.RESULT)) {
                    String username = notificationData.username;
                    String submissionToken = notificationData.submission_token;
                    // results addressed to another user are ignored
                    if (username != null && username.length() > 0) {
                        if (DBManager.getUsername(this) == null
                                || !username.equals(DBManager.getUsername(this)))
                            return;
                    }
                    // The level id comes from the locally recorded submission with this token; if
                    // the lookup yields null, or status is absent, the exception lands in the
                    // catch and nothing is saved or shown.
                    Recorded sent = DBManager.getRecorded(submissionToken);
                    LevelResponse levelResponse = new LevelResponse(sent.getLevelId(), null,
                            notificationData.status.toLowerCase(), submissionToken, null);
                    levelResponse.notComplete = true;
                    DBManager.saveLevelResponse(this, levelResponse);
                    // Passing the token makes a tap open LevelResponseActivity for this
                    // submission.
                    showNotification(this, title, body, submissionToken, null);
                } else if (notificationData.type.equals(NotificationData.PUBLIC_MESSAGE)) {
                    DBManager.setNewsFlag(this, false);
                    // A missing title or body gives the default text.
                    if (data.get("title") == null || data.get("body") == null) {
                        title = "حامیم";
                        body = "شما یک پیام جدید دارید";
                    }
                    showNotification(this, title, body, null, null);

                } else if (notificationData.type.equals(NotificationData.PRIVATE_MESSAGE)) {
                    DBManager.setPrivateNewsFlag(this, false);
                    if (data.get("title") == null || data.get("body") == null) {
                        title = "حامیم";
                        body = "شما یک پیام جدید دارید";
                    }
                    showNotification(this, title, body, null, null);

                }
            }
        } catch (Exception e) {
            Bundle bundle = new Bundle();
            if (e != null && e.getMessage() != null)
                bundle.putString("exception message", e.getMessage());
            Util.log(this, "notification fail", bundle);
        }
    }

    public static void showNotification(Context context, String title, String body, String submissionToken, String link) {
        Intent intent;
        // A non-empty submission token takes priority; the link is attached only when there is no
        // token.
        if (submissionToken != null && submissionToken.length() > 0) {
            intent = new Intent(context, LevelResponseActivity.class);
            intent.putExtra("mode", BundleData.LEVEL_NOTIFICATION);
            intent.putExtra("submission_token", submissionToken);
        } else {
            intent = new Intent(context, MainActivity.class);
            if (link != null && link.length() > 0)
                intent.putExtra("link", link);
        }

        // Request code 98 is fixed and FLAG_UPDATE_CURRENT is set, so a later notification aimed
        // at the same activity replaces the extras of the earlier pending intent, since extras are
        // not part of intent matching.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 98, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.logo_main)
                .setContentText(body)
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 423432 means each call replaces the previous notification from this method
        // rather than adding another.
        mNotificationManager.notify(423432, mBuilder.build());
    }
}
