/*
 * Checks that fun matches go to a Nextpeer extension and cash scores go to a Scoreloop extension,
 * and that fun play with no extension ends in an error. Each test connects a client and drives the
 * lobby through Device. It then compares the game's last recorded event with the tournaments and
 * scores that the libraries recorded.
 */
package co.prilanex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import co.prilanex.android.extensions.NextpeerExtension;
import co.prilanex.android.extensions.ScoreloopExtension;
import co.prilanex.stubs.Device;

import com.nextpeer.android.Nextpeer;
import com.nextpeer.android.NextpeerTournamentEndData;
import com.scoreloop.client.android.core.ScoreController;

import java.util.Arrays;

import org.junit.Test;

public class ExtensionsTest extends ClientTestBase {
    /** The lobby of a game without cash play, where the player taps Play for fun. */
    private void playForFun() throws Exception {
        // findGame starts the lobby, and Device.open brings it up so that the play-for-fun marker
        // on its page can be tapped before Device.finish closes it on the game.
        game.client.findGame();
        WebUi lobby = Device.open(game);
        Device.page(lobby).tap("prilanex://play-for-fun");
        Device.finish(game, lobby);
    }

    private NextpeerTournamentEndData lastTournament() {
        // Reads the newest entry of Nextpeer's ended tournaments, so at least one must have ended;
        // each round below checks the tournament that its own match just ended.
        return Nextpeer.endedTournaments.get(Nextpeer.endedTournaments.size() - 1);
    }

    @Test
    public void aFunMatchIsANextpeerTournamentThatGetsTheScoreOrTheForfeit() throws Exception {
        Prilanex client = connect("integration:solo", true, false, new NextpeerExtension("np-key"));
        playForFun();
        String tournament = startedMatch();
        // A reported score of 9 shows up twice: as the game's finished event and as the
        // tournament's player score.
        client.reportGameFinish(9);
        assertEquals("finished " + tournament, last());
        assertEquals(tournament, lastTournament().tournamentUuid);
        assertEquals(Integer.valueOf(9), lastTournament().playerScore);

        playForFun();
        String forfeited = startedMatch();
        // A forfeit also ends the tournament, but with no player score, and the null check below
        // tells that apart from a reported score.
        client.forfeitGame();
        assertEquals("finished " + forfeited, last());
        assertEquals(forfeited, lastTournament().tournamentUuid);
        assertNull(lastTournament().playerScore);
    }

    @Test
    public void withoutAFunExtensionPlayForFunIsAnError() throws Exception {
        connect("integration:solo", true, false);
        playForFun();
        // With no extension given, the tap gives ERROR_FUN_GAME_NOT_CONFIGURED instead of a
        // started match.
        assertEquals("error " + Prilanex.ERROR_FUN_GAME_NOT_CONFIGURED, last());
    }

    @Test
    public void aReportedCashScoreReachesScoreloop() throws Exception {
        Prilanex client = connect("integration:solo", false, false, new ScoreloopExtension(game, "scoreloop-secret"));
        client.findGame();
        Device.run(game);
        startedMatch();
        client.reportGameFinish(42);
        // Exactly one score, 42, is recorded under the extension's secret, so the cash report
        // reaches Scoreloop once.
        assertEquals(Arrays.asList(42), ScoreController.scores("scoreloop-secret"));
    }
}
