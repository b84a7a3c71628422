package co.prilanex.android.client;

import android.content.Context;

/**
 * Makes the client's fun game client. This base, the client's default, makes the one of no fun
 * game set up.
 */
public class FunGameExtension implements Extension {
    public FunGameClient makeClient(Context context, FunGameEventsListener listener, boolean verbose) {
        return new FunGameClient();
    }
}
