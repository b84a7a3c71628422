package com.nextpeer.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Nextpeer's SDK (a game service, not served): launch starts a tournament under a new
 * id, a report ends the current one; each ended tournament is kept with its score.
 */
public class Nextpeer {
    public static final List<NextpeerTournamentEndData> endedTournaments = new ArrayList<>();

    private static NextpeerListener _listener;
    private static String _currentTournament;

    public static void initialize(Context context, String gameKey, NextpeerListener listener) {
        Log.d("Nextpeer", "Initialized for game " + gameKey);
        _listener = listener;
        _currentTournament = null;
    }

    public static void launch() {
        _currentTournament = UUID.randomUUID().toString();
        _listener.onTournamentStart(new NextpeerTournamentStartData(_currentTournament));
    }

    public static void reportControlledTournamentOverWithScore(int score) {
        end(score);
    }

    public static void reportForfeitForCurrentTournament() {
        end(null);
    }

    private static void end(Integer score) {
        if (_currentTournament == null)
            return;
        NextpeerTournamentEndData endData = new NextpeerTournamentEndData(_currentTournament, score);
        _currentTournament = null;
        endedTournaments.add(endData);
        _listener.onTournamentEnd(endData);
    }
}
