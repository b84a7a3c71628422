package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for ADM, an Amazon device's own push service (not served): it keeps the app's
 * registration id and, on startRegister, hands a new one to the app's handler service
 * (ADMMessageHandlerBase), as the device does.
 */
public class ADM {
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";

    private final Context _context;

    public ADM(Context context) {
        _context = context;
    }

    private SharedPreferences prefs() {
        return _context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
    }

    public String getRegistrationId() {
        return prefs().getString(EXTRA_REGISTRATION_ID, null);
    }

    public void startRegister() {
        String registrationId = "adm-" + UUID.randomUUID();
        prefs().edit().putString(EXTRA_REGISTRATION_ID, registrationId).apply();
        Intent registration = new Intent(ACTION_REGISTRATION);
        registration.setPackage(_context.getPackageName());
        registration.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        _context.startService(registration);
    }
}
