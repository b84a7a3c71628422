/*
 * Connects a Unity scene to the Prilanex client. The constructor reads the game's settings from
 * the application manifest meta-data and builds the optional extensions. It then creates the
 * client in a static field and replays any activity results that arrived before the client
 * existed. Calls coming from Unity are passed straight through to that client, so an adapter has
 * to be built before any of them is called. Client events come back through EventsListener and are
 * sent to the named Unity object as space-separated strings. The last game results are kept for
 * the getter methods.
 */
package co.prilanex.android.unityadapter;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import co.prilanex.android.client.Prilanex;
import co.prilanex.android.client.EventsListener;
import co.prilanex.android.client.Extension;
import co.prilanex.android.extensions.NextpeerExtension;
import co.prilanex.android.extensions.ScoreloopExtension;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class UnityAdapter implements EventsListener {

    static final String TAG = "PrilaNexAdapter";
    private String _callbackObjName = null;
    private static final String META_DATA_GAME_ID = "co.prilanex.GAME_ID";
    private static final String META_DATA_GAME_SECRET = "co.prilanex.SECRET";
    private static final String META_DATA_LOG_ENABLED = "co.prilanex.LOG_ENABLED";
    private static final String META_DATA_TEST_MODE = "co.prilanex.TEST_MODE";
    private static final String META_DATA_NO_CASH = "co.prilanex.NO_CASH";
    private static final String META_DATA_ALTERNATIVE_RESULTS_DELIVERY = "co.prilanex.ALTERNATIVE_RESULTS_DELIVERY";
    private static final String META_DATA_NEXTPEER_GAME_KEY = "co.prilanex.NEXTPEER_GAME_KEY";
    private static final String META_DATA_SCORELOOP_SECRET = "co.prilanex.SCORELOOP_SECRET";
    private boolean _verbose = false;
    /**
     * Static, so it is shared by all adapters and by the static onActivityResult; building a
     * second adapter replaces the client the first one was using.
     */
    private static Prilanex _client;
    private Prilanex.GameInfo _gameInfo;
    private ArrayList<Prilanex.PlayerScore> _playerScores;
    /**
     * Null whenever there is nothing waiting, so a non-null list at construction means results
     * arrived before any client existed.
     */
    private static List<StashedActivityResult> _stash;

    /**
     * Results that come in before a client exists are queued in order and replayed by the
     * constructor; e.g. a result (7, -1) arriving first is stashed and then delivered once the
     * adapter is built.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (_client == null) {
            if (_stash == null) {
                _stash = new ArrayList<StashedActivityResult>();
            }
            Log.d(TAG, "Stashing activity result " + requestCode + " -> " + resultCode);
            _stash.add(new StashedActivityResult(requestCode, resultCode, data));
        } else {
            Log.d(TAG, "Delivering activity result to client " + requestCode + " -> " + resultCode);
            _client.onActivityResult(requestCode, resultCode, data);
        }
    }

    public UnityAdapter(String callbackObjName, boolean verbose) {
        // Logging is on only when the caller asks for it and LOG_ENABLED is not set to false; the
        // meta value defaults to true.
        _verbose = verbose && getBooleanMeta(META_DATA_LOG_ENABLED, "Log Enabled", true);
        String gameId = getStringMeta(META_DATA_GAME_ID, "GameId", "");
        String gameSecret = getStringMeta(META_DATA_GAME_SECRET, "GameSecret", "");
        // With no meta-data present, test mode and no-cash both default to true and alternative
        // delivery to false.
        boolean testMode = getBooleanMeta(META_DATA_TEST_MODE, "Test Mode", true);
        boolean noCash = getBooleanMeta(META_DATA_NO_CASH, "No Cash", true);
        boolean alternativeResultsDelivery = getBooleanMeta(META_DATA_ALTERNATIVE_RESULTS_DELIVERY, "Alternative Results Delivery", false);
        String nextpeerGameKey = getStringMeta(META_DATA_NEXTPEER_GAME_KEY, "Nextpeer Game Key", "");
        String scoreloopSecret = getStringMeta(META_DATA_SCORELOOP_SECRET, "Scoreloop Secret", "");
        ArrayList<Extension> extensions = new ArrayList<Extension>();
        // An extension is added only when its key is non-empty; with both keys set, the order is
        // Nextpeer then Scoreloop.
        if (nextpeerGameKey.length() > 0)
            extensions.add(new NextpeerExtension(nextpeerGameKey));
        if (scoreloopSecret.length() > 0)
            extensions.add(new ScoreloopExtension(UnityPlayer.currentActivity, scoreloopSecret));
        _client = new Prilanex(UnityPlayer.currentActivity, this, gameId, gameSecret, testMode, _verbose, extensions.toArray(new Extension[extensions.size()]), noCash, alternativeResultsDelivery);
        _callbackObjName = callbackObjName;
        LogD(TAG, "Created and bound to " + callbackObjName);
        // Runs after _client is assigned, so the replay reaches the new client.
        if (_stash != null) {
            LogD(TAG, "Playing back " + _stash.size() + " items from activity results stash");
            for (StashedActivityResult r : _stash)
                _client.onActivityResult(r.requestCode, r.resultCode, r.data);
            // Clearing the stash makes the replay happen once; later results go directly to the
            // client through the else branch of onActivityResult.
            _stash = null;
        } else {
            LogD(TAG, "Activity results stash is empty");
        }
    }

    /**
     * Writes only in verbose mode, while the meta getters below log the values they find through
     * Log.d regardless.
     */
    private void LogD(String TAG, String message) {
        if (_verbose)
            Log.d(TAG, message);
    }

    /**
     * If the manifest has no meta-data, metaData is null and containsKey throws; the catch then
     * returns the default, as it does for a missing key.
     */
    private boolean getBooleanMeta(String name, String displayName, boolean defaultValue) {
        try {
            ApplicationInfo info = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaDataBundle = info.metaData;
            if (metaDataBundle.containsKey(name)) {
                // getBoolean returns false when the stored value is not a boolean.
                boolean metaDataValue = metaDataBundle.getBoolean(name);
                Log.d(TAG, displayName + ": " + metaDataValue);
                return metaDataValue;
            }
        } catch (Exception ex) {
            LogD(TAG, "Failed to get " + displayName + ":\n" + ex);
        }
        return defaultValue;
    }

    /**
     * Same lookup as getBooleanMeta, but String.valueOf accepts a value of any type, so a boolean
     * entry comes back as "true" or "false".
     */
    private String getStringMeta(String name, String displayName, String defaultValue) {
        try {
            ApplicationInfo info = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaDataBundle = info.metaData;
            if (metaDataBundle.containsKey(name)) {
                // An all-digit value is stored as a number, and is returned as its digits.
                String metaDataValue = String.valueOf(metaDataBundle.get(name));
                // Secret values are not written to the log
                boolean secret = META_DATA_GAME_SECRET.equals(name) || META_DATA_SCORELOOP_SECRET.equals(name);
                Log.d(TAG, displayName + ": " + (secret ? "<hidden>" : metaDataValue));
                return metaDataValue;
            }
        } catch (Exception ex) {
            LogD(TAG, "Failed to get " + displayName + ":\n" + ex);
        }
        return defaultValue;
    }

    public void setUserInfo(String firstName, String lastName, String username, String email, String dateOfBirth, String phoneNumber) {
        _client.setUserInfo(firstName, lastName, username, email, dateOfBirth, phoneNumber);
    }

    public void findGame() {
        _client.findGame();
    }

    public void startGame() {
        _client.startGame();
    }

    public boolean canProlongGame() {
        return _client.canProlongGame();
    }

    public void prolongGame() {
        _client.prolongGame();
    }

    public void forfeitGame() {
        _client.forfeitGame();
    }

    public void reportGameFinish(int score) {
        _client.reportGameFinish(score);
    }

    public void setBackgroundMode(boolean background) {
        _client.setBackgroundMode(background);
    }

    public void playAgain(boolean silent) {
        _client.playAgain(silent);
    }

    public void deposit() {
        _client.deposit();
    }

    public void viewLeaderboard() {
        _client.viewLeaderboard();
    }

    public void sendLog() {
        _client.sendLog();
    }

    @Override
    public void onGameCreated(String matchId, String playerName, int playersCount) {
        LogD(TAG, "onGameCreated");
        // The fields are joined with single spaces and the player name comes last, so a name with
        // spaces is everything after the second space.
        UnityPlayer.UnitySendMessage(_callbackObjName, "onGameCreated", matchId + " " + playersCount + " " + playerName);
    }

    @Override
    public void onGameJoined(String matchId, String opponentName) {
        LogD(TAG, "onGameJoined");
        // The opponent name is last, so a name with spaces is everything after the first space.
        UnityPlayer.UnitySendMessage(_callbackObjName, "onGameJoined", matchId + " " + opponentName);
    }

    @Override
    public void onGameStarted(String matchId) {
        LogD(TAG, "onGameStarted");
        UnityPlayer.UnitySendMessage(_callbackObjName, "onGameStarted", matchId);
    }

    @Override
    public void onGameFinished(String matchId) {
        LogD(TAG, "onGameFinished");
        UnityPlayer.UnitySendMessage(_callbackObjName, "onGameFinished", matchId);
    }

    @Override
    public void onGameResults(String matchId, Prilanex.GameInfo gameInfo, ArrayList<Prilanex.PlayerScore> scores) {
        LogD(TAG, "onGameResults");
        // Each results event overwrites the stored info and scores, so the getters return data for
        // the latest match only.
        _gameInfo = gameInfo;
        _playerScores = scores;
        // Unity gets only the match id and the number of scores, and reads each entry back through
        // getGameResultsPlayerScore.
        UnityPlayer.UnitySendMessage(_callbackObjName, "onGameResults", matchId + " " + scores.size());
    }

    public Prilanex.GameInfo getGameResultsGameInfo() {
        return _gameInfo;
    }

    /**
     * The index is zero-based and must be below the count sent in the onGameResults message.
     */
    public Prilanex.PlayerScore getGameResultsPlayerScore(int playerIndex) {
        return _playerScores.get(playerIndex);
    }

    @Override
    public void onCanceled() {
        LogD(TAG, "onCanceled");
        UnityPlayer.UnitySendMessage(_callbackObjName, "onCanceled", "0");
    }

    @Override
    public void onError(int code) {
        LogD(TAG, "onError: " + code);
        // Concatenating with "" turns the int code into its decimal string, because
        // UnitySendMessage takes a string.
        UnityPlayer.UnitySendMessage(_callbackObjName, "onError", code + "");
    }
}
