package co.prilanex.android.client;

import java.util.ArrayList;

/**
 * What the game hears from the client: every job ends in one of these events.
 */
public interface EventsListener {
    void onGameCreated(String matchId, String playerName, int playersCount);

    void onGameJoined(String matchId, String opponentName);

    void onGameStarted(String matchId);

    void onGameFinished(String matchId);

    void onGameResults(String matchId, Prilanex.GameInfo gameInfo, ArrayList<Prilanex.PlayerScore> scores);

    void onCanceled();

    void onError(int code);
}
