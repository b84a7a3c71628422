/*
 * A minimal game that wires the client to itself. The activity builds the client in onCreate,
 * passing itself both as the Activity and as the events listener. It passes every activity result
 * back to the client and turns each EventsListener callback into one printed line, which
 * ExampleRun's output shows.
 */
package co.prilanex.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import co.prilanex.android.client.EventsListener;
import co.prilanex.android.client.Prilanex;

import java.util.ArrayList;

/**
 * A game's Activity with the client: it starts the client on the integration server as it is
 * created, prints each event, and forwards its activity results to the client.
 */
public class ExampleGameActivity extends Activity implements EventsListener {
    /**
     * Public so that ExampleRun can call findGame, reportGameFinish and viewLeaderboard on the
     * built activity's client.
     */
    public Prilanex prilanex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, so the client exists as soon as Robolectric's setup() has created the
        // activity.
        prilanex = new Prilanex(this, this, "integration:example", "example-secret", true, true, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands on every result unfiltered, whatever its request code, and leaves it to the client
        // to pick out its own.
        prilanex.onActivityResult(requestCode, resultCode, data);
    }

    public void onGameCreated(String matchId, String playerName, int playersCount) {
        System.out.println("onGameCreated " + matchId + " " + playerName + " " + playersCount);
    }

    public void onGameJoined(String matchId, String opponentName) {
        System.out.println("onGameJoined " + matchId + " " + opponentName);
    }

    public void onGameStarted(String matchId) {
        System.out.println("onGameStarted " + matchId);
    }

    public void onGameFinished(String matchId) {
        System.out.println("onGameFinished " + matchId);
    }

    public void onGameResults(String matchId, Prilanex.GameInfo gameInfo, ArrayList<Prilanex.PlayerScore> scores) {
        // Prints only the match id and gameInfo.result; the scores list is ignored.
        System.out.println("onGameResults " + matchId + " " + gameInfo.result);
    }

    public void onCanceled() {
        System.out.println("onCanceled");
    }

    public void onError(int code) {
        System.out.println("onError " + code);
    }
}
