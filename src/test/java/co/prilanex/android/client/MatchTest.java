/*
 * Drives whole matches through the client. Each test connects a client to a game on the
 * integration server and runs or opens the web UI through Device. It then checks the game's
 * recorded events against what the server kept for the match, such as its score, userdata and
 * reporting session. Several tests restart the process with Device.newProcess and reconnect, to
 * check what the client keeps across restarts in shared preferences. Order matters throughout: a
 * match must be found and started before it can be reported, forfeited or prolonged.
 */
package co.prilanex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import co.prilanex.stubs.Device;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MatchTest extends ClientTestBase {
    @Test
    public void findPlayReportThenViewTheLeaderboard() throws Exception {
        Prilanex client = connect("integration:solo", false, false);
        client.findGame();
        Device.run(game);
        String matchId = startedMatch();

        // The second argument is userdata sent with the score, and the server keeps it exactly as
        // given, ampersand included.
        client.reportGameFinish(42, "level=3&lives=0");
        assertEquals("finished " + matchId, last());
        Device.open(game);
        // The finished event comes at once, but the score reaches the server only after the UI
        // opened above has run, so the test waits for it instead of reading it directly.
        Device.waitFor("the score", () -> "42".equals(backend.match(matchId).score));
        assertEquals("level=3&lives=0", backend.match(matchId).userdata);

        client.viewLeaderboard();
        WebUi leaderboard = Device.open(game);
        assertEquals(Ui.ACTION_VIEW_LEADERBOARD, leaderboard.getIntent().getIntExtra("Action", Ui.ACTION_NONE));
        // No username was given, so the only player is named player1; the leaderboard row prints
        // the players list, which makes the row read "[player1]: 42".
        assertTrue(Device.page(leaderboard).getPage().contains("[player1]: 42"));
    }

    @Test
    public void syncMatchIsCreatedJoinedAndStartedOnceFull() throws Exception {
        // Matches of this game take two players, so the first client lands in a waiting room
        // instead of starting.
        backend.addGame("duel", 2);
        Prilanex first = connect("integration:duel", false, false);
        first.setUserInfo("Mary Ann", "Smith", "alice", "alice+duel@mail.example", "1990-01-01", "5550100");
        first.findGame();
        Device.run(game);
        assertEquals("Mary Ann", backend.lobbyArgs.get("first_name"));
        assertEquals("alice+duel@mail.example", backend.lobbyArgs.get("email"));
        // The created event carries the match id, the username set above and the player count, as
        // in "created ID alice 2"; the id is its second word.
        assertTrue(last(), last().matches("created \\S+ alice 2"));
        String matchId = last().split(" ")[1];
        // Starting before the second player joins must not start the match: after the join below,
        // the first client's last event is still the created one.
        first.startGame();

        Game second = Robolectric.buildActivity(Game.class).setup().get();
        // The second player's client is built on its own activity, so its events stay apart from
        // the first game's.
        second.client = new Prilanex(second, second, "integration:duel", "secret", true, true, null);
        second.client.findGame();
        Device.run(second);
        assertEquals("joined " + matchId + " alice", second.events.get(0));
        assertTrue(last(), last().startsWith("created "));

        // Once the match is full, the first client's start goes through; the started event arrives
        // asynchronously, hence the wait.
        first.startGame();
        Device.waitFor("the match to start", () -> ("started " + matchId).equals(last()));
    }

    @Test
    public void alternativeDeliveryStashesResultsResendsThemOnTheNextStartAndDiscardsThemOnceHandled() throws Exception {
        // In a new process, the lobby's result is not delivered to the game at once, so no events
        // are recorded; it is stashed instead.
        connect("integration:solo", false, true).findGame();
        Device.newProcess();
        Device.run(game);
        assertTrue(game.events.isEmpty());

        connect("integration:solo", false, true);
        // The next client delivers the stashed result on its own, and startedMatch then shows that
        // it was the match start.
        Device.waitFor("the stashed result", () -> last() != null);
        startedMatch();

        Device.newProcess();
        game.events.clear();
        connect("integration:solo", false, true);
        // Idling the main looper lets any pending delivery run, so an empty list proves that the
        // handled result was discarded rather than resent.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.events.isEmpty());
    }

    @Test
    public void aClientWhoseActivityWasDestroyedNoLongerTakesResults() throws Exception {
        ActivityController<Game> destroyed = Robolectric.buildActivity(Game.class).setup();
        // This nine-argument constructor builds a client whose activity is then destroyed; a later
        // match run by a new client must leave that activity's events empty.
        destroyed.get().client = new Prilanex(destroyed.get(), destroyed.get(), "integration:solo", "secret", true, true, null, false, true);
        destroyed.destroy();
        connect("integration:solo", false, true).findGame();
        Device.run(game);
        startedMatch();
        assertTrue(destroyed.get().events.isEmpty());
    }

    @Test
    public void backgroundReportGivesResultsAndPlayAgainStartsANewMatchOnTheSameSession() throws Exception {
        Prilanex client = connect("integration:solo", false, false);
        // Playing again before any match has been played only cancels.
        client.playAgain(true);
        assertEquals("canceled", last());

        client.findGame();
        Device.run(game);
        String matchId = startedMatch();
        client.setBackgroundMode(true);
        client.reportGameFinish(7, "level=3&lives=0");
        Device.waitFor("the results", () -> last().startsWith("results "));
        // In background mode, the report gives a results event with the code
        // GAME_RESULT_BEST_GLOBAL_SCORE instead of opening a page.
        assertEquals("results " + matchId + " " + Prilanex.GAME_RESULT_BEST_GLOBAL_SCORE, last());
        assertEquals("level=3&lives=0", backend.match(matchId).userdata);
        // The client stores its session id in the WebUi preferences. That id must be a session the
        // server knows, and the same one that reported the score of 7.
        String session = app.getSharedPreferences(WebUi.PRILANEX_PREFERENCES, Context.MODE_PRIVATE).getString(WebUi.STASHED_SESSION_ID, "");
        assertTrue(backend.sessions.containsKey(session));
        assertEquals("7", backend.match(matchId).score);
        assertEquals(session, backend.match(matchId).reportSession);

        // Playing again reuses that session and starts a match with a new id.
        client.playAgain(true);
        Device.waitFor("a new match", () -> last().startsWith("started "));
        assertNotEquals(matchId, startedMatch());
    }

    @Test
    public void forfeitEndsTheMatchOnTheServer() throws Exception {
        Prilanex client = connect("integration:solo", false, false);
        client.forfeitGame();
        // Forfeiting outside a match fails with ERROR_NOT_IN_GAME.
        assertEquals("error " + Prilanex.ERROR_NOT_IN_GAME, last());

        client.findGame();
        Device.run(game);
        String matchId = startedMatch();
        client.forfeitGame();
        // The finished event comes at once, but the server records "forfeit" as the score only
        // after the opened UI runs.
        assertEquals("finished " + matchId, last());
        Device.open(game);
        Device.waitFor("the forfeit", () -> "forfeit".equals(backend.match(matchId).score));
    }

    @Test
    public void aMatchLeftByARestartIsProlongedWhileTheServerStillPlaysIt() throws Exception {
        connect("integration:solo", false, false).findGame();
        Device.run(game);
        String matchId = startedMatch();

        // After a restart, the new client can prolong the match that was left unfinished.
        // Prolonging restarts that same match, and afterwards it cannot be prolonged again.
        Device.newProcess();
        Prilanex client = connect("integration:solo", false, false);
        assertTrue(client.canProlongGame());
        client.prolongGame();
        assertEquals(Ui.ACTION_PROLONG_GAME, Device.run(game).getIntent().getIntExtra("Action", Ui.ACTION_NONE));
        assertEquals("started " + matchId, last());
        assertFalse(client.canProlongGame());

        client.reportGameFinish(3);
        Device.open(game);
        Device.waitFor("the score", () -> "3".equals(backend.match(matchId).score));
        // Writing the match id back into the preferences makes the client try to prolong a match
        // that already has a score; the server refuses, which gives ERROR_CANNOT_PROLONG_GAME.
        app.getSharedPreferences("PrilaNexMatchInProgressPrefs", Context.MODE_PRIVATE).edit().putString("MatchId", matchId).commit();
        client.prolongGame();
        Device.run(game);
        assertEquals("error " + Prilanex.ERROR_CANNOT_PROLONG_GAME, last());
        assertFalse(client.canProlongGame());
    }

    @Test
    public void aCustomResultsGamesBackgroundReportOpensItsResultsPage() throws Exception {
        backend.addCustomResultsGame("custom");
        Prilanex client = connect("integration:custom", false, false);
        client.findGame();
        Device.run(game);
        String matchId = startedMatch();
        client.setBackgroundMode(true);
        client.reportGameFinish(8);

        WebUi results = Device.open(game);
        // A game with its own results page has that page opened as a custom URL, and its content
        // names the match, the game and the score 8.
        assertEquals(Ui.ACTION_CUSTOM_URL, results.getIntent().getIntExtra("Action", Ui.ACTION_NONE));
        assertTrue(Device.page(results).getPage().contains("Match " + matchId + " of custom: 8"));
    }

    @Test
    public void closingTheLobbyCancels() throws Exception {
        connect("integration:solo", true, false).findGame();
        WebUi lobby = Device.open(game);
        Device.page(lobby);
        // Pressing back in the lobby ends it as a cancel.
        lobby.onBackPressed();
        Device.finish(game, lobby);
        assertEquals("canceled", last());
    }

    @Test
    public void campaignsAndTheLeaderboardOpenTheirPagesBeforeAnyMatch() throws Exception {
        // With no match played yet, both pages are titled by the game of the client's session.
        Prilanex client = connect("integration:solo", false, false);
        client.campaigns();
        WebUi campaigns = Device.open(game);
        assertEquals(Ui.ACTION_CAMPAIGNS, campaigns.getIntent().getIntExtra("Action", Ui.ACTION_NONE));
        assertTrue(Device.page(campaigns).getPage().contains("Campaigns of"));

        client.viewLeaderboard();
        assertTrue(Device.page(Device.open(game)).getPage().contains("Leaderboard of"));
    }

    @Test
    public void launchedToFindAGameTheClientOpensTheLobby() throws Exception {
        // The launch-mode extra must be on the intent before connecting. With it, the client opens
        // the lobby with no findGame call.
        game.setIntent(new Intent().putExtra("PrilaNexLaunchMode", 2));
        connect("integration:solo", false, false);
        assertEquals(Ui.ACTION_FIND_GAME, Device.open(game).getIntent().getIntExtra("Action", Ui.ACTION_NONE));
    }

    @Test
    public void sendLogOffersTheLogAndItsFileByMail() {
        // sendLog offers a chooser that wraps a mail intent; the mail's text includes the package
        // name as BundleId, and its stream is the log file.
        connect("integration:solo", false, false).sendLog();
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("BundleId: " + app.getPackageName()));
        assertEquals(Uri.fromFile(CpLog.getLogFile(app)), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
