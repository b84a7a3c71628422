package com.scoreloop.client.android.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Scoreloop's score submission (a game service, not served): keeps the submitted
 * scores per game secret.
 */
public class ScoreController {
    private static final Map<String, List<Integer>> _scores = new HashMap<>();

    private final Client _client;

    public ScoreController(Client client) {
        _client = client;
    }

    public static synchronized List<Integer> scores(String gameSecret) {
        if (!_scores.containsKey(gameSecret))
            _scores.put(gameSecret, new ArrayList<Integer>());
        return _scores.get(gameSecret);
    }

    public void submitScore(int score) {
        scores(_client.gameSecret).add(score);
    }
}
