/*
 * Checks the Unity adapter, which builds a client from the app's meta-data and passes each client
 * event to Unity as a message. Each message holds the object name, the callback name and its
 * arguments. Before every test, the adapter's static client and the recorded messages are reset,
 * because both outlive a test.
 */
package co.prilanex.android.unityadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import co.prilanex.android.client.ClientTestBase;
import co.prilanex.android.client.Prilanex;
import co.prilanex.android.client.WebUi;
import co.prilanex.example.ExampleUnityActivity;
import co.prilanex.stubs.Device;

import com.scoreloop.client.android.core.ScoreController;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class UnityAdapterTest extends ClientTestBase {
    @Before
    public void startUnity() throws Exception {
        // _client is static, so without this reset a client from an earlier test would be reused.
        Field client = UnityAdapter.class.getDeclaredField("_client");
        client.setAccessible(true);
        client.set(null, null);
        UnityPlayer.messages.clear();
        // Lobbies open on this activity, as the Device calls in the tests show, so it must be set
        // before any adapter is made.
        UnityPlayer.currentActivity = Robolectric.buildActivity(ExampleUnityActivity.class).setup().get();
    }

    private String lastMessage() {
        // Needs at least one message to have been sent.
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    @Test
    public void theMetaDataMakeTheClientAndItsScoreloopExtensionAndEventsBecomeMessages() throws Exception {
        Bundle metaData = Device.metaData(app);
        metaData.putString("co.prilanex.GAME_ID", "integration:unity");
        metaData.putBoolean("co.prilanex.NO_CASH", false);
        metaData.putString("co.prilanex.SCORELOOP_SECRET", "unity-scoreloop");
        // The adapter reads the meta-data when it is constructed, so the keys are set first.
        UnityAdapter adapter = new UnityAdapter("Bridge", true);

        adapter.forfeitGame();
        assertEquals("Bridge onError " + Prilanex.ERROR_NOT_IN_GAME, lastMessage());
        adapter.findGame();
        WebUi lobby = Device.run(UnityPlayer.currentActivity);
        // The integration: prefix picks the integration server and is left out of the game id that
        // the lobby gets.
        assertEquals("unity", lobby.getIntent().getStringExtra("GameId"));
        assertEquals(WebUi.SERVER_INTEGRATION, lobby.getIntent().getIntExtra("PrilaNexServer", -1));
        assertTrue(lastMessage(), lastMessage().startsWith("Bridge onGameStarted "));
        String matchId = lastMessage().substring("Bridge onGameStarted ".length());

        adapter.reportGameFinish(5);
        assertEquals("Bridge onGameFinished " + matchId, lastMessage());
        // The reported score of 5 goes to Scoreloop under the secret from the meta-data.
        assertEquals(Arrays.asList(5), ScoreController.scores("unity-scoreloop"));
    }

    @Test
    public void absentKeysTakeTheirDefaultsAndTheNextpeerKeyMakesFunMatches() throws Exception {
        Bundle metaData = Device.metaData(app);
        metaData.putString("co.prilanex.GAME_ID", "integration:unity");
        // NO_CASH, verbose and alternative delivery are absent here, so the lobby shows their
        // defaults; the integer Nextpeer key alone is enough for fun play to start a match.
        metaData.putInt("co.prilanex.NEXTPEER_GAME_KEY", 12345);
        new UnityAdapter("Bridge", true).findGame();

        WebUi lobby = Device.open(UnityPlayer.currentActivity);
        assertTrue(lobby.getIntent().getBooleanExtra("NoCash", false));
        assertTrue(lobby.getIntent().getBooleanExtra("PrilaNexVerbose", false));
        assertFalse(lobby.getIntent().getBooleanExtra("PrilaNexAlternativeResultDelivery", true));
        Device.page(lobby).tap("prilanex://play-for-fun");
        Device.finish(UnityPlayer.currentActivity, lobby);
        assertTrue(lastMessage(), lastMessage().startsWith("Bridge onGameStarted "));
    }

    @Test
    public void aResultThatArrivesBeforeTheAdapterIsReplayedToItsClientOnce() {
        Intent result = new Intent().putExtra("Action", 1).putExtra("Result", 1).putExtra("MatchId", "m1").putExtra("Secret", "s1");
        // A result that arrives with no adapter yet is held. The first adapter passes it on as
        // "onGameStarted m1", and a second adapter gets nothing more.
        UnityAdapter.onActivityResult(8229, 1, result);
        new UnityAdapter("Bridge", true);
        assertEquals(Arrays.asList("Bridge onGameStarted m1"), UnityPlayer.messages);

        new UnityAdapter("Bridge", true);
        assertEquals(1, UnityPlayer.messages.size());
    }
}
