package co.prilanex.android.client;

/**
 * What a fun game client tells the client about its matches.
 */
public interface FunGameEventsListener {
    void onFunGameStarted(String matchId);

    void onFunGameFinished(String matchId);
}
