/*
 * GCM pushes arrive here as broadcasts and are handed unchanged to NotificationSender, the same
 * path AdmMessageHandler.onMessage takes.
 */
package co.prilanex.android.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows each GCM push as a notification.
 */
public class GcmMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationSender.sendNotification(context, intent);
    }
}
