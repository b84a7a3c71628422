package com.nextpeer.android;

/**
 * Stand-in (Nextpeer's SDK is not served): a tournament that starts.
 */
public class NextpeerTournamentStartData {
    public final String tournamentUuid;

    NextpeerTournamentStartData(String tournamentUuid) {
        this.tournamentUuid = tournamentUuid;
    }
}
