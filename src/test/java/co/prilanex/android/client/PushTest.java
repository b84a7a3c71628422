/*
 * Checks Google Cloud Messaging registration and push handling. A client starts the registration
 * service unless a fresh registration is stored; the service keeps the id in the match
 * preferences, and the lobby receives it. Pushes arrive as broadcasts and are shown as
 * notifications. Tapping one opens the notification's results page in the running client, or
 * launches the game so that its new client opens that page.
 */
package co.prilanex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import co.prilanex.stubs.Device;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends ClientTestBase {
    /**
     * One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000, used for timestamps relative to
     * now.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private SharedPreferences prefs() {
        // The preferences that hold the registration id, the version code and the timestamp;
        // MatchTest keeps the match in progress in the same file.
        return app.getSharedPreferences("PrilaNexMatchInProgressPrefs", Context.MODE_PRIVATE);
    }

    /** A push about match m1 arrives, and the player taps its notification. */
    private void pushAndTap() throws Exception {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Your match")
                .putExtra("text", "The results are in").putExtra("match_id", "m1").putExtra("notification_id", "n1").putExtra("push_token", "t1"));
        // The receiver runs only when the main looper idles, so the notification exists only after
        // this call.
        shadowOf(Looper.getMainLooper()).idle();
        // getNotification(0) looks up the notification posted with id 0, and the title check shows
        // that it is this push.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Your match", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Sending the content intent is the tap; idling again lets the activity it starts be
        // recorded.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertShowsTheNotificationsResults(Game game) throws Exception {
        WebUi results = Device.open(game);
        assertEquals(Ui.ACTION_SHOW_NOTIFICATION, results.getIntent().getIntExtra("Action", Ui.ACTION_NONE));
        assertEquals("m1", results.getIntent().getStringExtra("MatchId"));
        assertEquals("n1", results.getIntent().getStringExtra("NotificationId"));
        assertEquals("t1", results.getIntent().getStringExtra("PushToken"));
        assertTrue(Device.page(results).getPage().contains("Results of notification n1"));
    }

    @Test
    public void aNewClientRegistersWithGcmAndTheLobbyGetsTheId() throws Exception {
        connect("integration:solo", false, false);
        // Connecting only queues the registration service. Device.runService then runs it, after
        // which an id starting with gcm- and version code 1 are stored.
        assertEquals(GcmRegistrationService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        Device.runService(app);
        String regId = prefs().getString("GcmRegId", "");
        assertTrue(regId, regId.startsWith("gcm-"));
        assertEquals(1, prefs().getInt("GcmRegVersionCode", 0));

        game.client.findGame();
        assertEquals(regId, Device.open(game).getIntent().getStringExtra("PrilaNexGcmRegId"));
    }

    @Test
    public void aFailedGcmRegistrationStoresNothing() throws Exception {
        connect("integration:solo", false, false);
        // With no active network, registration fails and the stored id stays empty.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Device.runService(app);
        assertEquals("", prefs().getString("GcmRegId", ""));
    }

    @Test
    public void aStoredGcmIdIsReusedUnderTheSameVersionWithinSevenDaysOnly() {
        long now = System.currentTimeMillis();
        // An id stored six days ago under version 1 is reused, and no service starts. At eight
        // days old, or under version 2 even at one day old, the client registers anew.
        prefs().edit().putString("GcmRegId", "gcm-stored").putInt("GcmRegVersionCode", 1).putLong("GcmRegTimeStamp", now - 6 * DAY).commit();
        connect("integration:solo", false, false);
        assertNull(shadowOf(app).getNextStartedService());

        prefs().edit().putLong("GcmRegTimeStamp", now - 8 * DAY).commit();
        connect("integration:solo", false, false);
        assertNotNull(shadowOf(app).getNextStartedService());

        prefs().edit().putInt("GcmRegVersionCode", 2).putLong("GcmRegTimeStamp", now - DAY).commit();
        connect("integration:solo", false, false);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aPushTappedWithTheClientRunningShowsTheNotificationsResults() throws Exception {
        connect("integration:solo", false, false);
        pushAndTap();
        assertShowsTheNotificationsResults(game);
    }

    @Test
    public void aTapShowsItsOwnPushNotAnEarlierOne() throws Exception {
        connect("integration:solo", false, false);
        // This earlier push is not idled on its own, so both pushes are handled together; the tap
        // must still show n1, not n0.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Earlier")
                .putExtra("match_id", "m0").putExtra("notification_id", "n0").putExtra("push_token", "t0"));
        pushAndTap();
        assertShowsTheNotificationsResults(game);
    }

    @Test
    public void silentResultsAfterATapDuringAMatchAreThatMatchs() throws Exception {
        connect("integration:solo", false, false).findGame();
        Device.run(game);
        String matchId = startedMatch();
        pushAndTap();
        // A tap on a push during a match must not change where the match's silent results go: they
        // name the running match, not m1.
        game.client.setBackgroundMode(true);
        game.client.reportGameFinish(7);
        Device.waitFor("the results", () -> last().startsWith("results "));
        assertEquals("results " + matchId + " " + Prilanex.GAME_RESULT_BEST_GLOBAL_SCORE, last());
    }

    @Test
    public void withAlternativeDeliveryATapsResultsCloseWithOneCancel() throws Exception {
        connect("integration:solo", false, true);
        pushAndTap();
        WebUi results = Device.open(game);
        results.onBackPressed();
        Device.finish(game, results);
        // With alternative delivery, closing the results page gives exactly one cancel event, and
        // every activity the game started is the game itself.
        assertEquals(Arrays.asList("canceled"), game.events);
        for (Intent started; (started = shadowOf(game).getNextStartedActivity()) != null; )
            assertEquals(Game.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aPushTappedWithNoClientLaunchesTheGameWhoseNewClientShowsTheResults() throws Exception {
        ComponentName launcher = new ComponentName(app, Game.class);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering Game as the launcher activity lets the tapped push start it when no client
        // exists.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        pushAndTap();

        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(launcher, launch.getComponent());
        // A launch with mode 1 makes the game's new client, built on the launched intent, open the
        // notification's results page.
        assertEquals(1, launch.getIntExtra("PrilaNexLaunchMode", -1));
        Game launched = Robolectric.buildActivity(Game.class, launch).setup().get();
        launched.client = new Prilanex(launched, launched, "integration:solo", "secret", true, true, null);
        assertShowsTheNotificationsResults(launched);
    }
}
