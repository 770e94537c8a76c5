/*
 * Handles the broadcast for a dismissed notification: a summary cancels the whole group of its
 * EXTRA_EVENT_TYPE, any other notification lowers that type's counter through NotificationUtils,
 * and intents without an event type are ignored.
 */
package com.telsatro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationCancelReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.log("NotificationCancelReceiver.onReceive " + intent.getAction());

        if (intent.hasExtra("EXTRA_EVENT_TYPE")) {
            String eventType = intent.getStringExtra("EXTRA_EVENT_TYPE");

            if (intent.hasExtra("EXTRA_SUMMARY") &&
                intent.getBooleanExtra("EXTRA_SUMMARY", false)) {
                NotificationUtils.cancelNotificationGroup(context.getApplicationContext(), eventType, false);
            } else {
                NotificationUtils.decreaseNotificationCounter(eventType);
            }
        }
    }
}
