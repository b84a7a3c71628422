package co.prilanex.android.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Takes the tap on a push notification to the running client, which shows its results; with no
 * client running, the app is launched to show them.
 */
public class NotificationReceiver extends BroadcastReceiver {
    static final String TAG = "PrilaNexNotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent show = new Intent(Intent.ACTION_SEND);
        show.putExtras(intent);
        show.putExtra(Ui.EXTRA_ACTION, Ui.ACTION_SHOW_NOTIFICATION);
        if (LocalBroadcastManager.getInstance(context).sendBroadcast(show))
            return;

        Log.d(TAG, "No client running, launching the app");
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launch.putExtras(intent);
        launch.putExtra(Ui.EXTRA_LAUNCH_MODE, Prilanex.LAUNCH_MODE_FROM_NOTIFICATION);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch);
    }
}
