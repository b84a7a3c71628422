package com.scoreloop.client.android.core;

import android.content.Context;

/**
 * Stand-in for Scoreloop's client (a game service, not served): a game's session, by its secret.
 */
public class Client {
    final String gameSecret;

    public Client(Context context, String gameSecret) {
        this.gameSecret = gameSecret;
    }
}
