/*
 * Receives ADM's callbacks in an IntentService-style handler. A new registration id is re-sent as
 * an in-process ACTION_SEND broadcast carrying Ui.EXTRA_ADM_REG_ID. Registration errors and
 * unregistrations are only logged, and each message intent is passed as received to
 * NotificationSender.
 */
package co.prilanex.android.client;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;

/**
 * Takes ADM's registration id to the client as a local broadcast, and shows each ADM push as a
 * notification.
 */
public class AdmMessageHandler extends ADMMessageHandlerBase {
    /**
     * Used both as the handler's name, passed to the base constructor, and as the logcat tag.
     */
    static final String TAG = "PrilaNexAdmHandler";

    public AdmMessageHandler() {
        super(TAG);
    }

    @Override
    protected void onRegistered(String registrationId) {
        Log.d(TAG, "Registered with ADM: " + registrationId);
        // LocalBroadcastManager delivers this only inside the app's own process, to whichever
        // client receiver listens for ACTION_SEND.
        Intent registered = new Intent(Intent.ACTION_SEND);
        registered.putExtra(Ui.EXTRA_ADM_REG_ID, registrationId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registered);
    }

    @Override
    protected void onRegistrationError(String errorId) {
        // Nothing is retried; the client is simply never sent an ADM id.
        Log.d(TAG, "Failed to register with ADM: " + errorId);
    }

    @Override
    protected void onUnregistered(String registrationId) {
        Log.d(TAG, "Unregistered from ADM: " + registrationId);
    }

    @Override
    protected void onMessage(Intent intent) {
        // Uses the same path as GcmMessageReceiver, so pushes from ADM and GCM turn into
        // notifications alike.
        NotificationSender.sendNotification(this, intent);
    }
}
