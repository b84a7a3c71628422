/*
 * Sets up the device and backend in the same order as ClientTestBase, then drives the public API
 * the way a game would, printing each call before making it. The plain game calls its activity's
 * client and prints the pages that Device opens for the finish report and the leaderboard. The
 * Unity game puts its settings in the app's meta-data, builds UnityAdapter with an object name and
 * a flag, and prints the UnitySendMessage calls collected in UnityPlayer.messages.
 */
package co.prilanex.example;

import android.app.Application;
import android.os.Bundle;

import co.prilanex.android.unityadapter.UnityAdapter;
import co.prilanex.stubs.Backend;
import co.prilanex.stubs.Device;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example on Robolectric, over the game server stand-in: a game finds a match, reports
 * its score and views the leaderboard; then a Unity game does the same through the adapter.
 * `mvn test -Pexample` runs it; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private Application app;

    @Before
    public void startDevice() throws Exception {
        // Device.newProcess comes first, before the application is fetched and before anything is
        // installed.
        Device.newProcess();
        app = RuntimeEnvironment.getApplication();
        Backend.start();
        Device.install(app);
        // Coordinates 40.7, -74.0, the same fix that ClientTestBase gives.
        Device.giveLocation(app, 40.7, -74.0);
    }

    @Test
    public void game() throws Exception {
        // setup() runs onCreate, which builds game.prilanex before findGame is called on it.
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        System.out.println("> findGame()");
        game.prilanex.findGame();
        Device.run(game);

        System.out.println("> reportGameFinish(42)");
        game.prilanex.reportGameFinish(42);
        // Prints the page of the web view that reportGameFinish opened, as Device.page returns it.
        System.out.println(Device.page(Device.open(game)).getPage());

        System.out.println("> viewLeaderboard()");
        game.prilanex.viewLeaderboard();
        System.out.println(Device.page(Device.open(game)).getPage());
    }

    @Test
    public void unityGame() throws Exception {
        // These meta-data entries are put in before the adapter exists; unlike the Prilanex
        // constructor, UnityAdapter is given none of them directly.
        Bundle metaData = Device.metaData(app);
        metaData.putString("co.prilanex.GAME_ID", "integration:unity-example");
        metaData.putBoolean("co.prilanex.TEST_MODE", true);
        metaData.putBoolean("co.prilanex.NO_CASH", false);
        metaData.putString("co.prilanex.NEXTPEER_GAME_KEY", "example-nextpeer-key");
        metaData.putString("co.prilanex.SCORELOOP_SECRET", "example-scoreloop-secret");
        // UnityPlayer.currentActivity is static, so the adapter can find this activity without
        // being handed it.
        UnityPlayer.currentActivity = Robolectric.buildActivity(ExampleUnityActivity.class).setup().get();

        UnityAdapter adapter = new UnityAdapter("ExampleObject", true);
        System.out.println("> findGame()");
        adapter.findGame();
        Device.run(UnityPlayer.currentActivity);
        System.out.println("> reportGameFinish(7)");
        adapter.reportGameFinish(7);
        // The adapter's messages to Unity have been collected in UnityPlayer.messages and are
        // printed in the order they were sent.
        for (String message : UnityPlayer.messages)
            System.out.println("UnitySendMessage " + message);
    }
}
