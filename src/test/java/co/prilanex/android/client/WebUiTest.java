/*
 * Exercises web UI pages that reach outside the page view: the deposit page's settings and KYC
 * camera markers, and the lobby's download and install of the cash extension. Each step taps a
 * link on the rendered page through Device. It then checks what the tap led to: intents, a dialog,
 * download requests or uploaded documents.
 */
package co.prilanex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import co.prilanex.stubs.Device;
import co.prilanex.stubs.ShadowRenderingWebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class WebUiTest extends ClientTestBase {
    private byte[] document(String type) {
        // The server's request handler holds the backend's lock while it stores documents, so
        // reading under the same lock sees a complete entry.
        synchronized (backend) {
            return backend.documents.get(type);
        }
    }

    @Test
    public void theDepositPageOpensSettingsAndUploadsKycPhotosWithOrWithoutCamera() throws Exception {
        connect("integration:solo", false, false).deposit();
        WebUi deposit = Device.open(game);
        assertEquals(Ui.ACTION_DEPOSIT, deposit.getIntent().getIntExtra("Action", Ui.ACTION_NONE));
        ShadowRenderingWebView page = Device.page(deposit);

        page.tap("prilanex://open-settings");
        // The settings marker opens the security settings screen.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(deposit).getNextStartedActivity().getAction());

        page.tap("prilanex://open-camera?type=passport");
        // With no camera, the page shows a warning; declining still uploads the passport, with no
        // bytes.
        press(dialog(Ui.ERROR_MESSAGE_NO_CAMERA_FOR_KYC), AlertDialog.BUTTON_NEGATIVE);
        Device.waitFor("the empty passport", () -> document("passport") != null);
        assertEquals(0, document("passport").length);
        Device.waitFor("the answer", () -> page.getLastLoadData() != null);
        // The page then shows the upload's answer: the server's reviewed notice followed by its
        // link back.
        assertTrue(page.getLastLoadData().data.contains("reviewed.</p>\n<a "));

        // Turning on the camera feature and a media store provider makes the same marker ask for a
        // photo instead.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Robolectric.setupContentProvider(Device.MediaStoreProvider.class, MediaStore.AUTHORITY);
        game.client.deposit();
        deposit = Device.open(game);
        Device.page(deposit).tap("prilanex://open-camera?type=passport");
        ShadowActivity.IntentForResult camera = shadowOf(deposit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test acts as the camera: it writes an 8 by 8 JPEG to the output that the intent
        // names and returns RESULT_OK, after which a non-empty passport is uploaded.
        FileOutputStream output = new FileOutputStream(photo.getPath());
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, output);
        output.close();
        shadowOf(deposit).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Device.waitFor("the photographed passport", () -> document("passport").length > 0);
    }

    @Test
    public void theCashExtensionIsDownloadedInstalledAndHandedTheSearch() throws Exception {
        connect("integration:solo", true, false).findGame();
        WebUi lobby = Device.open(game);
        Device.page(lobby).tap("/mobile/CashExtension.apk");
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Tapping the APK link enqueues one download of that path on the integration host.
        assertEquals(Uri.parse(WebUi.INTEGRATION_HOST + "/mobile/CashExtension.apk"), shadowOf(shadowOf(downloads).getRequest(0)).getUri());

        shadowOf(shadowOf(downloads).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Marking request 0 as successful and broadcasting its completion makes the lobby start
        // the package installer for a result.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult install = shadowOf(lobby).getNextStartedActivityForResult();
        assertEquals("application/vnd.android.package-archive", install.intent.getType());

        ResolveInfo extension = new ResolveInfo();
        extension.activityInfo = new ActivityInfo();
        extension.activityInfo.packageName = app.getPackageName() + ".cashextension";
        extension.activityInfo.name = "CashExtensionActivity";
        // Resolving the extension's MAIN action makes the extension appear installed. After the
        // install result, the game hands off to it with launch mode 2 and finishes itself.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(app.getPackageName() + ".cashextension.MAIN"), extension);
        shadowOf(lobby).receiveResult(install.intent, Activity.RESULT_OK, null);
        Device.finish(game, lobby);
        Intent handOff = shadowOf(game).getNextStartedActivity();
        assertEquals(app.getPackageName() + ".cashextension.MAIN", handOff.getAction());
        assertEquals(2, handOff.getIntExtra("PrilaNexLaunchMode", -1));
        assertTrue(game.isFinishing());

        connect("integration:solo", true, false).findGame();
        // Later searches go straight to the installed extension.
        assertEquals(app.getPackageName() + ".cashextension.MAIN", shadowOf(game).getNextStartedActivity().getAction());
    }
}
