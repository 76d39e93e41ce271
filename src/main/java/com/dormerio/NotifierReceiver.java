/*
 * Handles taps on notification actions: each recognised action string first records the tap
 * through Notifier, then opens the matching web page; any other action is ignored.
 */
package com.dormerio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dormerio.util.Notifier;
import com.dormerio.util.Util;

public class NotifierReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String act = intent.getAction();

        if (act.equals(Notifier.OK_RATE)) {
            Notifier.rateClicked(context);
            // Opens the same app web page that the update dialog's download button in MainActivity
            // uses.
            Util.openWebAddress(context, Util.getAppWebPage(), true);
        } else if (act.equals(Notifier.OK_OTHER_APPS)) {
            Notifier.otherAppsClicked(context);
            Util.openWebAddress(context, "https://learning-portal.example/page/applications", true);
        } else if (act.equals(Notifier.FINISHED_LEVELS)) {
            Notifier.finishedLevelsSeen(context);
            Util.openWebAddress(context, "https://learning-portal.example/page/ho", true);
        }
    }
}
