/*
 * Tests Environment through Prilanex.findGame along each path of its chain: success, no network,
 * disabled providers, no fix until a timeout or a simulated update, and routes unreachable. Each
 * test sets up the failing condition on Robolectric's shadows or the backend, waits for the
 * matching dialog and presses a button. It then checks the last event or the extras of the lobby
 * Intent.
 */
package co.prilanex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;

import co.prilanex.stubs.Backend;
import co.prilanex.stubs.Device;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class EnvironmentTest extends ClientTestBase {
    @Test
    public void findGameOpensTheLobbyWithTheRoutesTheLocationAndTheAppsIdentity() throws Exception {
        connect("integration:solo", false, false).findGame();

        Intent lobby = Device.open(game).getIntent();
        assertEquals(Ui.ACTION_FIND_GAME, lobby.getIntExtra("Action", Ui.ACTION_NONE));
        // The routes JSON reaches the lobby as the WebUiUrls string; match_result_path is one of
        // its keys.
        assertEquals("/mobile/matches/:match_id/result", new JSONObject(lobby.getStringExtra("WebUiUrls")).getString("match_result_path"));
        // 40.7 is the latitude that ClientTestBase gave the device.
        assertEquals(40.7, ((Location) lobby.getParcelableExtra("Location")).getLatitude(), 0);
        // From the game id integration:solo, the lobby gets GameId solo and the integration
        // server.
        assertEquals("solo", lobby.getStringExtra("GameId"));
        assertEquals(WebUi.SERVER_INTEGRATION, lobby.getIntExtra("PrilaNexServer", -1));
        assertEquals(app.getPackageName(), lobby.getStringExtra("BundleId"));
        // Only the fingerprint's length is checked.
        assertEquals(59, lobby.getStringExtra("Fingerprint").length());
    }

    @Test
    public void withoutNetworkReturnCancels() throws Exception {
        // With no active network, access stops at its first check.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        connect("integration:solo", false, false).findGame();

        press(dialog(Ui.ERROR_MESSAGE_NO_INTERNET), AlertDialog.BUTTON_NEGATIVE);
        // Return calls OnCancel, which the game records as canceled.
        assertEquals("canceled", last());
    }

    @Test
    public void withoutLocationProviderActivateOpensSettingsAndSkipGoesOnWithoutLocationWhichTheCashLobbyDenies() throws Exception {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Prilanex client = connect("integration:solo", false, false);

        client.findGame();
        press(dialog(Ui.ERROR_MESSAGE_LOCATION_DISABLED), AlertDialog.BUTTON_POSITIVE);
        // Activate does nothing beyond opening the settings, so findGame is called again to test
        // the skip.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());

        client.findGame();
        press(dialog(Ui.ERROR_MESSAGE_LOCATION_DISABLED), AlertDialog.BUTTON_NEGATIVE);
        WebUi lobby = Device.open(game);
        assertNull(lobby.getIntent().getExtras().get("Location"));
        Device.finish(game, lobby);
        // Skipping opens the lobby without a Location. When the lobby finishes, the game gets
        // ERROR_LOCATION_DENIED and the denial dialog appears.
        assertEquals("error " + Prilanex.ERROR_LOCATION_DENIED, last());
        dialog(Ui.ERROR_MESSAGE_LOCATION_DENIED);
    }

    @Test
    public void withoutFixTheNextUpdateIsAwaitedAndAfterTimeoutSkipped() throws Exception {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Without a last known GPS fix, fetchLocation waits for an update behind a progress
        // dialog.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Prilanex client = connect("integration:solo", false, false);

        client.findGame();
        // 31 seconds passes the 30-second LOCATION_FETCH_TIMEOUT, so the unavailable dialog
        // appears.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        press(dialog(Ui.ERROR_MESSAGE_LOCATION_UNAVAILABLE), AlertDialog.BUTTON_NEGATIVE);
        assertNull(Device.run(game).getIntent().getExtras().get("Location"));

        client.findGame();
        // There is still no fix, so the second attempt waits again behind the progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        // The simulated GPS fix reaches the listener, which carries latitude 51.5 through to the
        // lobby.
        shadowOf(locationManager).simulateLocation(fix);
        assertEquals(51.5, ((Location) Device.open(game).getIntent().getParcelableExtra("Location")).getLatitude(), 0);
    }

    @Test
    public void backendDownReturnIsANetworkErrorAndRetryGoesOnOnceItIsUp() throws Exception {
        // With the backend down, the routes fetch yields null and the unavailable dialog shows.
        Backend.stop();
        Prilanex client = connect("integration:solo", false, false);

        client.findGame();
        press(dialog(Ui.ERROR_MESSAGE_PRILANEX_UNAVAILABLE), AlertDialog.BUTTON_NEGATIVE);
        // Return calls OnRoutesFailure, which the game sees as ERROR_NETWORK.
        assertEquals("error " + Prilanex.ERROR_NETWORK, last());

        client.findGame();
        AlertDialog unavailable = dialog(Ui.ERROR_MESSAGE_PRILANEX_UNAVAILABLE);
        // The backend is started while the dialog waits; Retry refetches only the routes, which
        // now succeed.
        Backend.start();
        press(unavailable, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Ui.ACTION_FIND_GAME, Device.open(game).getIntent().getIntExtra("Action", Ui.ACTION_NONE));
    }
}
