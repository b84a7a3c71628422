/*
 * Sets up every client test in the same order. It starts a fresh process and the backend, installs
 * the app with a fix at 40.7, -74.0, and builds a Game Activity; connect then attaches a client to
 * that game. The helpers wait on Robolectric's shadows for dialogs to appear and close, and read
 * the game's recorded events, newest last.
 */
package co.prilanex.android.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;

import co.prilanex.stubs.Backend;
import co.prilanex.stubs.Device;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A signed app with a location fix, the game server up, and a game Activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ClientTestBase {
    protected Application app;
    protected Backend backend;
    protected Game game;

    @Before
    public void startDevice() throws Exception {
        Device.newProcess();
        app = RuntimeEnvironment.getApplication();
        backend = Backend.start();
        Device.install(app);
        Device.giveLocation(app, 40.7, -74.0);
        // setup() takes the activity through create, start and resume, so it is live before any
        // test connects.
        game = Robolectric.buildActivity(Game.class).setup().get();
    }

    protected Prilanex connect(String gameId, boolean noCash, boolean alternativeResultDelivery, Extension... extensions) {
        // The game is passed twice, and the client is stored on it as game.client as well as
        // returned.
        game.client = new Prilanex(game, game, gameId, "secret", true, true, extensions, noCash, alternativeResultDelivery);
        return game.client;
    }

    /** Waits for the dialog that says this. */
    protected AlertDialog dialog(String message) throws InterruptedException {
        // Matches only the latest alert dialog, and only while it shows exactly this message, so
        // an older dialog still on screen doesn't count.
        Device.waitFor(message, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected void press(AlertDialog dialog, int button) throws InterruptedException {
        // Clicks the button and returns only once the dialog has closed.
        dialog.getButton(button).performClick();
        Device.waitFor("the dialog to close", () -> !dialog.isShowing());
    }

    protected String last() {
        // Returns null when no event has been recorded yet.
        return game.events.isEmpty() ? null : game.events.get(game.events.size() - 1);
    }

    /** The match that the last event started. */
    protected String startedMatch() {
        // String.valueOf turns a missing event into the text "null", so the assertion fails with a
        // message instead of throwing. For "started m1" the method returns "m1".
        assertTrue(String.valueOf(last()), String.valueOf(last()).startsWith("started "));
        return last().substring("started ".length());
    }
}
