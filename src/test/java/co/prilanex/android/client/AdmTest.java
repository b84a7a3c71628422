/*
 * Tests the ADM path end to end. Connecting starts the ADM registration service, whose id then
 * shows up in the lobby Intent as PrilaNexAdmRegId. A RECEIVE intent sent to the app results in a
 * posted notification with id 0.
 */
package co.prilanex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import co.prilanex.stubs.Device;

import org.junit.Test;

/**
 * An Amazon device: its own ADM classes are there (this class runs in the adm execution).
 */
public class AdmTest extends ClientTestBase {
    @Test
    public void theAdmHandlersIdReachesTheClientAndTheLobbyAndItsPushesBecomeNotifications() throws Exception {
        connect("integration:solo", false, false);
        // Peeks without removing, so Device.runService below still finds this intent.
        Intent registration = shadowOf(app).peekNextStartedService();
        assertEquals("com.amazon.device.messaging.intent.REGISTRATION", registration.getAction());
        Device.runService(app);
        // After the run, no further service has been started.
        assertNull(shadowOf(app).peekNextStartedService());

        game.client.findGame();
        // The id in the lobby must equal the registration_id extra of the registration intent.
        assertEquals(registration.getStringExtra("registration_id"), Device.open(game).getIntent().getStringExtra("PrilaNexAdmRegId"));

        // A push as ADM delivers it: a RECEIVE intent for this package, carrying title, match_id
        // and push_token extras.
        app.startService(new Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("title", "Your match").putExtra("match_id", "m1").putExtra("push_token", "t1"));
        Device.runService(app);
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
    }
}
