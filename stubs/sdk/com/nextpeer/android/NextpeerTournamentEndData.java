package com.nextpeer.android;

/**
 * Stand-in (Nextpeer's SDK is not served): a tournament that ended, with the player's score, or
 * none for a forfeit.
 */
public class NextpeerTournamentEndData {
    public final String tournamentUuid;
    public final Integer playerScore;

    NextpeerTournamentEndData(String tournamentUuid, Integer playerScore) {
        this.tournamentUuid = tournamentUuid;
        this.playerScore = playerScore;
    }
}
