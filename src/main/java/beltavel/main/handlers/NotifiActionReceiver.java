/*
 * Forwards a notification action's intent to HandlerForNotif, which processes it off the
 * receiver's thread.
 */
package beltavel.main.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotifiActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, HandlerForNotif.class);
        HandlerForNotif.enqueueNotification(context, intent);
    }
}
