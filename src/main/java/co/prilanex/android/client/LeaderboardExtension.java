package co.prilanex.android.client;

/**
 * Receives every score the game reports.
 */
public abstract class LeaderboardExtension implements Extension {
    public abstract void submitScore(int score);
}
