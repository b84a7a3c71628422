package co.prilanex.android.client;

/**
 * Plays fun matches for the client. This base is the client of no fun game set up: it is not
 * enabled and does nothing.
 */
public class FunGameClient {
    public boolean enabled() {
        return false;
    }

    public void start() {
    }

    public void finish(int score) {
    }

    public void forfeit() {
    }
}
