package co.prilanex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import co.prilanex.android.client.WebUi;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the device's part around the client under Robolectric (a device is not rebuilt):
 * what Android does for an installed app (its signature and version, its meta-data, a location
 * fix, starting WebUi and handing its result back, running a service) and a wait for the client's
 * background work.
 */
public class Device {
    private static final long WAIT_MILLIS = 10000;

    /** Installs the app as a signed package of version 1. */
    public static void install(Context context) {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[] {new Signature("0a1b2c3d4e5f")};
        info.versionCode = 1;
    }

    /** The app's meta-data, as its manifest would give it. */
    public static Bundle metaData(Context context) {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        if (info.applicationInfo.metaData == null)
            info.applicationInfo.metaData = new Bundle();
        return info.applicationInfo.metaData;
    }

    public static void giveLocation(Context context, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The app's process starts anew: what the last one held in memory is gone. */
    public static void newProcess() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** Starts the WebUi that the game started last. */
    public static WebUi open(Activity game) throws InterruptedException {
        waitFor("WebUi to start", () -> {
            Intent started = shadowOf(game).peekNextStartedActivity();
            return started != null && started.getComponent() != null && started.getComponent().getClassName().equals(WebUi.class.getName());
        });
        return Robolectric.buildActivity(WebUi.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    /** Waits for the WebUi to finish and hands its result, if it set one, to the game. */
    public static void finish(Activity game, WebUi webUi) throws InterruptedException {
        waitFor("WebUi to finish", webUi::isFinishing);
        if (shadowOf(webUi).getResultIntent() != null)
            shadowOf(game).receiveResult(webUi.getIntent(), shadowOf(webUi).getResultCode(), shadowOf(webUi).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static WebUi run(Activity game) throws InterruptedException {
        WebUi webUi = open(game);
        finish(game, webUi);
        return webUi;
    }

    /** The WebUi's WebView, once its page has loaded. */
    public static ShadowRenderingWebView page(WebUi webUi) throws InterruptedException {
        ViewGroup content = webUi.findViewById(android.R.id.content);
        ShadowRenderingWebView webView = Shadow.extract(content.getChildAt(0));
        waitFor("the page to load", () -> webView.getPage() != null);
        return webView;
    }

    /** The device's media store, as far as the camera needs it: a scanned file keeps its Uri. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Runs the service that the app started last, as Android does, until it stops itself. */
    public static void runService(Context context) throws ReflectiveOperationException, InterruptedException {
        Intent started = shadowOf((Application) context.getApplicationContext()).getNextStartedService();
        ComponentName component = started.getComponent() != null ? started.getComponent()
                : context.getPackageManager().resolveService(started, 0).getComponentInfo().getComponentName();
        Class<? extends IntentService> service = Class.forName(component.getClassName()).asSubclass(IntentService.class);
        IntentService running = Robolectric.buildService(service, started).create().startCommand(0, 1).get();
        waitFor(component.getShortClassName() + " to stop", () -> shadowOf(running).getStopSelfId() == 1);
    }
}
