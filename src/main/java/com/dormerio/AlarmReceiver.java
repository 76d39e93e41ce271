/*
 * Turns an alarm broadcast into at most one notification. The finished-levels flag takes priority
 * over the number extra. An even number offers the rate prompt and an odd one offers the
 * other-apps prompt, and each is skipped once Notifier reports it seen or clicked.
 */
package com.dormerio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dormerio.util.Notifier;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // -1 means the alarm carries no number, so an intent with neither extra shows nothing; for
        // example, 3 is odd and leads to the other-apps prompt.
        int number = intent.getIntExtra(Notifier.NUMBER , -1);
        if(intent.getBooleanExtra(Notifier.FINISHED_LEVELS , false)) {
            if(!Notifier.isFinishedLevelsSeen(context)) {
                Notifier.showNotification(context , Notifier.FINISHED_LEVELS);
            }
        } else if(number != -1){
            if(number % 2 == 0) {
                if(!Notifier.isRateClicked(context))
                Notifier.showNotification(context , Notifier.OK_RATE);
            } else {
                if(!Notifier.isOtherAppsClicked(context))
                Notifier.showNotification(context , Notifier.OK_OTHER_APPS);
            }
        }
    }
}
