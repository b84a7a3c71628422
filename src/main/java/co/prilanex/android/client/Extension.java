package co.prilanex.android.client;

/**
 * Marks what a game can add to the client; the client dispatches on LeaderboardExtension and
 * FunGameExtension.
 */
public interface Extension {
}
