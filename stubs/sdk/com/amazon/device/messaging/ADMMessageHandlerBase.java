package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/**
 * Stand-in for the base of an app's ADM handler (an Amazon device's own class): a registration
 * reaches onRegistered, anything else is a push for onMessage.
 */
public abstract class ADMMessageHandlerBase extends IntentService {
    protected ADMMessageHandlerBase(String name) {
        super(name);
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (ADM.ACTION_REGISTRATION.equals(intent.getAction()))
            onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
        else
            onMessage(intent);
    }
}
