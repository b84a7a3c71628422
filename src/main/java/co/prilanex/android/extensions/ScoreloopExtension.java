/*
 * Forwards each reported score to a Scoreloop ScoreController. The controller is built once, from
 * the activity and the secret, and reused for every score.
 */
package co.prilanex.android.extensions;

import android.app.Activity;

import co.prilanex.android.client.LeaderboardExtension;

import com.scoreloop.client.android.core.Client;
import com.scoreloop.client.android.core.ScoreController;

/**
 * Submits every reported score to the game's Scoreloop leaderboard.
 */
public class ScoreloopExtension extends LeaderboardExtension {
    private ScoreController _scoreController;

    public ScoreloopExtension(Activity activity, String secret) {
        // One Client and one controller per extension, created eagerly in the constructor.
        _scoreController = new ScoreController(new Client(activity, secret));
    }

    @Override
    public void submitScore(int score) {
        _scoreController.submitScore(score);
    }
}
