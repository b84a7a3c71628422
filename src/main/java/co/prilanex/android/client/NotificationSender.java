/*
 * Turns a push payload into a single status-bar notification whose tap sends a broadcast to
 * NotificationReceiver. The Intent overload pulls the title, text, match id, notification id and
 * push token extras and hands them to the string overload. That overload drops incomplete
 * payloads, looks up the app icon, copies the ids and token into the broadcast intent under the Ui
 * extra keys, and posts the notification.
 */
package co.prilanex.android.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

class NotificationSender {
    static final String TAG = "PrilaNexNotificationSender";

    /**
     * A push, from GCM or ADM, carries its notification in these extras.
     */
    public static void sendNotification(final Context context, final Intent push) {
        sendNotification(context, push.getStringExtra("title"), push.getStringExtra("text"), push.getStringExtra("match_id"), push.getStringExtra("notification_id"), push.getStringExtra("push_token"));
    }

    public static void sendNotification(final Context context, final String contentTitle, final String contentText, final String matchId, final String notificationId, final String pushToken) {
        Log.d(TAG, contentTitle + " / " + contentText + " / " + matchId + " / " + notificationId + " / " + pushToken);
        // && binds tighter than ||, so this returns when title and text are both empty, or match
        // id and notification id are both empty, or the token is empty; e.g. title "Hi", no text,
        // match id "m1", token "t" passes.
        if ((contentTitle == null || contentTitle.length() == 0) && (contentText == null || contentText.length() == 0) || (matchId == null || matchId.length() == 0) && (notificationId == null || notificationId.length() == 0) || pushToken == null || pushToken.length() == 0)
            return;
        final long when = System.currentTimeMillis();
        // Stays 0 if the package lookup below fails, so the notification is still posted, just
        // without the app icon.
        int icon = 0;
        try {
            final PackageManager packageManager = context.getPackageManager();
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            icon = applicationInfo.icon;
        } catch (final PackageManager.NameNotFoundException e) {
        }
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification = new Notification(icon, contentText, when);
        final Intent notificationBroadcast = new Intent(context, NotificationReceiver.class);
        if (matchId != null && matchId.length() > 0)
            notificationBroadcast.putExtra(Ui.EXTRA_MATCH_ID, matchId);
        if (notificationId != null && notificationId.length() > 0)
            notificationBroadcast.putExtra(Ui.EXTRA_NOTIFICATION_ID, notificationId);
        notificationBroadcast.putExtra(Ui.EXTRA_PUSH_TOKEN, pushToken);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
        // extras, so the pending intent carries the ids of the latest push.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        // Id 0 is fixed, so each new notification replaces the one already shown rather than
        // stacking.
        notificationManager.notify(0, notification);
    }
}
