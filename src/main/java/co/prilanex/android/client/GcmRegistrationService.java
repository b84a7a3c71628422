package co.prilanex.android.client;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device with GCM under the client's sender id and hands the registration id to the
 * client as a local broadcast.
 */
public class GcmRegistrationService extends IntentService {
    static final String TAG = "PrilaNexGcmRegistration";
    static final String SENDER_ID = "829422851036";

    public GcmRegistrationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String regId = GoogleCloudMessaging.getInstance(this).register(SENDER_ID);
            Log.d(TAG, "Registered with GCM: " + regId);

            Intent registered = new Intent(Intent.ACTION_SEND);
            registered.putExtra(Ui.EXTRA_GCM_REG_ID, regId);
            LocalBroadcastManager.getInstance(this).sendBroadcast(registered);
        } catch (IOException e) {
            Log.d(TAG, "Failed to register with GCM: " + e);
        }
    }
}
