package com.nextpeer.android;

/**
 * Stand-in (Nextpeer's SDK is not served): what a game hears of its tournaments.
 */
public interface NextpeerListener {
    void onTournamentStart(NextpeerTournamentStartData startData);

    void onTournamentEnd(NextpeerTournamentEndData endData);
}
