/*
 * The game Activity that the tests drive. Results the system returns to it go to its client, and
 * each EventsListener callback appends a one-line text to events, which the tests read, most often
 * its last entry.
 */
package co.prilanex.android.client;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * A game's Activity: it forwards its results to its client and records the client's events.
 */
public class Game extends Activity implements EventsListener {
    /**
     * Must be set before any activity result arrives, because onActivityResult calls it directly.
     */
    public Prilanex client;
    /**
     * Events in arrival order, each one the callback's past-tense word followed by its arguments
     * and separated by spaces, for example "created ID alice 2".
     */
    public final List<String> events = new ArrayList<>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        client.onActivityResult(requestCode, resultCode, data);
    }

    public void onGameCreated(String matchId, String playerName, int playersCount) {
        events.add("created " + matchId + " " + playerName + " " + playersCount);
    }

    public void onGameJoined(String matchId, String opponentName) {
        events.add("joined " + matchId + " " + opponentName);
    }

    public void onGameStarted(String matchId) {
        events.add("started " + matchId);
    }

    public void onGameFinished(String matchId) {
        events.add("finished " + matchId);
    }

    public void onGameResults(String matchId, Prilanex.GameInfo gameInfo, ArrayList<Prilanex.PlayerScore> scores) {
        // Only the result code is kept; the scores list is not recorded.
        events.add("results " + matchId + " " + gameInfo.result);
    }

    public void onCanceled() {
        events.add("canceled");
    }

    public void onError(int code) {
        events.add("error " + code);
    }
}
