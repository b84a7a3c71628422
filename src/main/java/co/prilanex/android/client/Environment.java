/*
 * Runs the checks that come before each server job, as one chain of steps. access tests
 * connectivity and collects the enabled location providers. fetchLocation takes a last known fix
 * or waits up to 30 seconds for one update. fetchRoutes then downloads the routes JSON on an
 * AsyncTask. A failed check shows a non-cancelable two-button dialog whose buttons either restart
 * a step, skip ahead to fetchRoutes or end the job through IReturn. A completed chain ends in
 * IContinue.OnContinue with the location, which may be null, and the routes. Dialogs, a Handler
 * and an AsyncTask are created directly, so the calls belong on the main thread.
 */
package co.prilanex.android.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * What every server job needs first: a network, the device's location and the server's routes.
 * Each check that fails asks the player, in a dialog, to retry, skip or return.
 */
public class Environment {
    private static final String TAG = "PrilaNexEnvironment";
    private static final String DIALOG_TITLE = "PrilaNex";
    /**
     * 30 * 1000 ms is 30 seconds; EnvironmentTest idles the looper for 31 seconds to get past it.
     */
    private static final long LOCATION_FETCH_TIMEOUT = 30 * 1000;

    public interface IContinue {
        /**
         * Location is null when the player skipped the location step, either with providers
         * disabled or after the timeout.
         */
        void OnContinue(Location location, JSONObject routes);
    }

    public interface IReturn {
        /**
         * Called when the player gives up on a routes fetch that failed.
         */
        void OnRoutesFailure();

        /**
         * Called when the player leaves at the network check or cancels the location wait.
         */
        void OnCancel();
    }

    private Activity _context;
    private int _server;
    private boolean _verbose;
    private Location _location;
    /**
     * Starts as an empty object and is replaced only by a successfully parsed response. getRoutes
     * therefore never returns null, and it keeps the previous routes after a failed fetch.
     */
    private JSONObject _routes = new JSONObject();

    public Environment(Activity context, int server, boolean verbose) {
        _context = context;
        _server = server;
        _verbose = verbose;
    }

    /**
     * Goes through CpLog, to logcat and the log file, and only when the client was made verbose.
     */
    private void LogD(String TAG, String message) {
        if (_verbose) {
            CpLog.d(_context, TAG, message);
        }
    }

    public Location getLocation() {
        return _location;
    }

    public JSONObject getRoutes() {
        return _routes;
    }

    /**
     * Checks the network, then the location, then fetches the routes, and continues with both.
     */
    public void access(final IContinue onContinue, final IReturn onReturn) {
        // Cleared so that a skip later in this pass hands on no location, rather than a fix from
        // an earlier access.
        _location = null;

        NetworkInfo network = ((ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A null network, meaning none is active, and one that exists but isn't connected get the
        // same dialog.
        if (network == null || !network.isConnected()) {
            LogD(TAG, "No network");
            messageBox(Ui.ERROR_MESSAGE_NO_INTERNET,
                    Ui.BUTTON_NO_INTERNET_RETRY, new Runnable() {
                        public void run() {
                            // Retry re-runs the whole chain, starting again from the network
                            // check.
                            access(onContinue, onReturn);
                        }
                    },
                    Ui.BUTTON_NO_INTERNET_RETURN, new Runnable() {
                        public void run() {
                            onReturn.OnCancel();
                        }
                    });
            return;
        }

        LocationManager locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<>();
        // Only the GPS and network providers are tried, in that order. The order decides whose
        // last known fix wins in fetchLocation.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider))
                providers.add(provider);
        }

        if (providers.isEmpty()) {
            LogD(TAG, "No location provider enabled");
            messageBox(Ui.ERROR_MESSAGE_LOCATION_DISABLED,
                    Ui.BUTTON_LOCATION_DISABLED_ACTIVATE, new Runnable() {
                        public void run() {
                            // Activate only opens the system location settings; this access stops
                            // here, and the job has to be started again to check once more.
                            _context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    },
                    Ui.BUTTON_LOCATION_DISABLED_SKIP, new Runnable() {
                        public void run() {
                            // Skip goes straight to the routes with _location still null.
                            fetchRoutes(onContinue, onReturn);
                        }
                    });
            return;
        }

        fetchLocation(locationManager, providers, onContinue, onReturn);
    }

    /**
     * An enabled provider's last known fix is taken at once; without one, a single update is
     * awaited behind a progress dialog.
     */
    private void fetchLocation(final LocationManager locationManager, List<String> providers, final IContinue onContinue, final IReturn onReturn) {
        // The first provider with a last known fix wins: with fixes from both, GPS is used and
        // fetchRoutes starts at once.
        for (String provider : providers) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                LogD(TAG, "Last known location from " + provider + ": " + location);
                _location = location;
                fetchRoutes(onContinue, onReturn);
                return;
            }
        }

        // new Handler() binds to the calling thread's looper, which runs the timeout posted below.
        final Handler handler = new Handler();
        final ProgressDialog progress = new ProgressDialog(_context);
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                LogD(TAG, "Location update: " + location);
                // removeUpdates drops this listener from every provider, so an update from a
                // second provider can't start fetchRoutes twice. Clearing the handler cancels the
                // pending timeout.
                locationManager.removeUpdates(this);
                handler.removeCallbacksAndMessages(null);
                progress.dismiss();
                _location = location;
                fetchRoutes(onContinue, onReturn);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        progress.setTitle(DIALOG_TITLE);
        progress.setMessage(Ui.PROGRESS_MESSAGE_LOCATION_FETCH);
        progress.setIndeterminate(true);
        // Back can close the wait; the cancel listener then removes the updates and the timeout
        // and ends the job with OnCancel.
        progress.setCancelable(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                locationManager.removeUpdates(listener);
                handler.removeCallbacksAndMessages(null);
                onReturn.OnCancel();
            }
        });
        progress.show();

        for (String provider : providers) {
            // Makes one single-update request per enabled provider, all sharing one listener and
            // delivered on the main looper; the first to arrive is used.
            locationManager.requestSingleUpdate(provider, listener, _context.getMainLooper());
        }

        // Runs only if no update came first: it drops the updates, then Retry restarts the whole
        // chain and Skip fetches the routes without a location.
        handler.postDelayed(new Runnable() {
            public void run() {
                LogD(TAG, "No location fix");
                locationManager.removeUpdates(listener);
                progress.dismiss();
                messageBox(Ui.ERROR_MESSAGE_LOCATION_UNAVAILABLE,
                        Ui.BUTTON_LOCATION_UNAVAILABLE_RETRY, new Runnable() {
                            public void run() {
                                access(onContinue, onReturn);
                            }
                        },
                        Ui.BUTTON_LOCATION_UNAVAILABLE_SKIP, new Runnable() {
                            public void run() {
                                fetchRoutes(onContinue, onReturn);
                            }
                        });
            }
        }, LOCATION_FETCH_TIMEOUT);
    }

    private void fetchRoutes(final IContinue onContinue, final IReturn onReturn) {
        // The host comes from the server id given at construction, with ROUTES_PATH appended.
        final String url = WebUi.getHost(_server) + WebUi.ROUTES_PATH;
        LogD(TAG, "Fetching routes: " + url);

        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... args) {
                try {
                    HttpGet httpGet = new HttpGet(url);
                    // Each routes request names the client version, followed by /Android, in this
                    // header.
                    httpGet.setHeader(WebUi.HEADER_PRILANEX_SDK, Prilanex.VERSION + "/Android");
                    HttpResponse response = new DefaultHttpClient().execute(httpGet);
                    // The body is read for any status but parsed only on HTTP 200. A non-200
                    // answer, a connection failure or invalid JSON all end in null, and the null
                    // is caught by the dialog below.
                    String body = EntityUtils.toString(response.getEntity());
                    if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK)
                        return new JSONObject(body);
                    LogD(TAG, "Routes answered " + response.getStatusLine());
                } catch (Exception e) {
                    LogD(TAG, "Failed to fetch routes: " + e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject routes) {
                // onPostExecute runs on the main thread. Retry here refetches only the routes and
                // keeps the location already taken.
                if (routes == null) {
                    messageBox(Ui.ERROR_MESSAGE_PRILANEX_UNAVAILABLE,
                            Ui.BUTTON_PRILANEX_UNAVAILABLE_RETRY, new Runnable() {
                                public void run() {
                                    fetchRoutes(onContinue, onReturn);
                                }
                            },
                            Ui.BUTTON_PRILANEX_UNAVAILABLE_RETURN, new Runnable() {
                                public void run() {
                                    onReturn.OnRoutesFailure();
                                }
                            });
                } else {
                    LogD(TAG, "Routes: " + routes);
                    _routes = routes;
                    // _location may still be null here if the player skipped the location step.
                    onContinue.OnContinue(_location, routes);
                }
            }
        }.execute();
    }

    /**
     * Not cancelable, so back can't close the dialog without a choice. Each button runs its
     * Runnable, and the dialog closes.
     */
    private void messageBox(String message, String positive, final Runnable onPositive, String negative, final Runnable onNegative) {
        new AlertDialog.Builder(_context)
                .setTitle(DIALOG_TITLE)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onPositive.run();
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onNegative.run();
                    }
                })
                .show();
    }
}
