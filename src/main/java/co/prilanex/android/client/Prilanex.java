package co.prilanex.android.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.amazon.device.messaging.ADM;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class Prilanex {
    public static final String VERSION = "1.1.0";

    private static final String TAG = "PrilaNexClient";
    /**
     * Request code passed to startActivityForResult; onActivityResult ignores any other code, and
     * the alternative delivery receiver passes this same code in itself so its results take the
     * same path.
     */
    private static final int REQUEST_CODE = 8229;

    /**
     * Choices for messageBox: FIX_NOTHING shows only the Return button, while FIX_LOCATION adds a
     * button that opens the system location settings.
     */
    private static final int FIX_NOTHING = 0;
    private static final int FIX_LOCATION = 1;

    // public error codes
    public static final int SUCCESS = 0;
    /**
     * Codes passed to EventsListener.onError. SUCCESS is also the default read for a missing
     * Result extra, so a result intent without one is treated as code 0.
     */
    public static final int ERROR_UNKNOWN = 1;
    public static final int ERROR_NETWORK = 2;
    public static final int ERROR_LOCATION_UNAVAILABLE = 3;
    public static final int ERROR_LOCATION_DENIED = 4;
    public static final int ERROR_CONFIG = 5;
    public static final int ERROR_NOT_IN_GAME = 6;
    public static final int ERROR_ALREADY_IN_GAME = 7;
    public static final int ERROR_CANNOT_PROLONG_GAME = 8;
    public static final int ERROR_FUN_GAME_NOT_CONFIGURED = 9;
    public static final int ERROR_NOT_ENOUGH_FUNDS = 10;
    public static final int ERROR_DROPPED_FOR_INACTIVITY = 11;

    /**
     * Outcomes carried in GameInfo.result; background score reporting only ever sets
     * GAME_RESULT_BEST_GLOBAL_SCORE.
     */
    public static final int GAME_RESULT_LOSE = 0;
    public static final int GAME_RESULT_WIN = 1;
    public static final int GAME_RESULT_DRAW = 2;
    public static final int GAME_RESULT_UNKNOWN = 3;
    public static final int GAME_RESULT_BEST_GLOBAL_SCORE = 4;
    public static final int GAME_RESULT_BEST_PRIVATE_SCORE = 5;
    public static final int GAME_RESULT_NOT_BEST_PRIVATE_SCORE = 6;

    private static final String SUPPORT_EMAIL = "logs@mail.example";
    private static final int LOG_MAX_TEXT_LENGTH = 10000;
    /**
     * Lifetime of a cached GCM id in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000, which
     * still fits in an int before it widens to long.
     */
    private static final long GCM_REG_ID_EXPIRATION_TIME = 7 * 24 * 60 * 60 * 1000; // 7 days
    /**
     * Uppercase hex digits indexed by bytesToHex with a 4-bit value from 0 to 15.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * A gameId starting with one of these prefixes has the prefix stripped and picks another
     * server index: integration picks 0 and qa picks 3, instead of 1 in test mode or 2 otherwise.
     */
    private static final String INTEGRATION_PREFIX = "integration:";
    private static final String QA_PREFIX = "qa:";

    /**
     * These values travel in the PrilaNexLaunchMode extra between the main game and its cash
     * extension.
     */
    static final int LAUNCH_MODE_REGULAR = 0;
    static final int LAUNCH_MODE_FROM_NOTIFICATION = 1;
    static final int LAUNCH_MODE_FIND_GAME = 2;

    /**
     * The host activity; it is also the Context for prefs, services, dialogs, broadcasts and the
     * activity results.
     */
    private Activity _context;
    private String _gameId;
    private String _gameSecret;
    /**
     * _secret and _matchId describe the match in progress; both are empty when there is none, and
     * _secret is also empty for fun matches.
     */
    private String _secret;
    private String _matchId = "";
    /**
     * Created last in the constructor; makeIntent and the background tasks read its location and
     * routes, so it must exist before any WebUi flow starts.
     */
    private Environment _environment;

    private String _bundleId;
    private int _versionCode;
    /**
     * Colon-separated SHA-1 hex of the APK signing certificate, filled by readPackageInfo and sent
     * to WebUi.
     */
    private String _fingerprint;
    private String _deviceId;
    private String _androidId;
    private String _phoneNumber;
    /**
     * Push registration ids copied into every WebUi intent; either may stay null or empty until a
     * registration broadcast arrives.
     */
    private String _gcmRegId;
    private String _admRegId;
    /**
     * Match prefs holding the stashed async MatchId and the cached GCM id, its version code and
     * its timestamp.
     */
    private SharedPreferences _prefs;

    /**
     * Guards against starting a second match: set by setCurrentMatch and setCurrentFunMatch,
     * cleared only by resetCurrentMatch.
     */
    private boolean _playingGame;
    /**
     * _noCash together with _hasCashExtension makes cash flows hand over to a separate cash
     * extension app; _isCashExtension is true when this package itself is that extension.
     */
    private boolean _noCash;
    private boolean _hasCashExtension;
    private boolean _isCashExtension;
    /**
     * Latest notification, match and push token, taken from the launch intent, a notification
     * broadcast or a started match, and forwarded to WebUi or to the cash extension.
     */
    private String _latestNotificationId;
    private String _latestMatchId;
    private String _latestPushToken;
    /**
     * Set from a silent-results reply of background score reporting; playAgain proceeds only when
     * it is non-empty.
     */
    private String _playAgainPrompt;

    private boolean _funGame;
    /**
     * Built in the constructor from _funGameExtension after the passed extensions are added, so a
     * FunGameExtension given by the caller replaces the default before makeClient runs.
     */
    private FunGameClient _funGameClient;
    private ArrayList<LeaderboardExtension> _leaderboardExtensions = new ArrayList<>();
    private FunGameExtension _funGameExtension = new FunGameExtension();

    /**
     * Server index chosen in the constructor and passed to Environment and to every WebUi URL
     * builder.
     */
    private int _server;
    private EventsListener _eventsListener;

    /**
     * _verbose gates LogD; _backgroundMode makes reportGameFinish post the score over HTTP instead
     * of opening WebUi; _alternativeResultDelivery starts WebUi without expecting a result and
     * takes results from broadcasts.
     */
    private boolean _verbose;
    private boolean _backgroundMode;
    private boolean _alternativeResultDelivery;

    /**
     * Writes through CpLog only when verbose, which the constructor forces off outside test mode.
     * The TAG parameter shadows the class constant, so nested tasks pass their own tags.
     */
    private void LogD(String TAG, String message) {
        if (_verbose) {
            CpLog.d(_context, TAG, message);
        }
    }

    /**
     * Shared failure handler for every Environment.access call: a route failure becomes
     * ERROR_NETWORK and a cancel becomes onCanceled.
     */
    private Environment.IReturn _onEnvironmentReturn = new Environment.IReturn() {
        public void OnRoutesFailure() {
            _eventsListener.onError(ERROR_NETWORK);
        }

        public void OnCancel() {
            _eventsListener.onCanceled();
        }
    };

    /**
     * Override extras from setUserInfo; makeIntent copies each one into WebUi intents, sending
     * null values as empty strings.
     */
    private Map<String, String> _userInfo = new HashMap<>();
    /**
     * The receivers that this client registers; they go with its host activity.
     */
    private ArrayList<BroadcastReceiver> _receivers = new ArrayList<>();

    /**
     * Formats bytes as uppercase hex pairs joined by colons, three chars per byte minus the
     * missing trailing separator: {0x0A, 0xFF} gives "0A:FF" in 2 × 3 − 1 = 5 chars.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 3 - 1];
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns the signed byte into 0 to 255, so byte −1 becomes 255, whose high and
            // low nibbles both index F.
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            if (j < bytes.length - 1)
                hexChars[j * 3 + 2] = ':';
        }
        return new String(hexChars);
    }

    /**
     * Fills _bundleId, _versionCode and _fingerprint from the package manager. A null context
     * leaves them unset, and a missing package name only logs.
     */
    private void readPackageInfo(Context context) {
        if (context != null) {
            try {
                PackageManager packageManager = context.getPackageManager();

                _bundleId = context.getPackageName();
                LogD(TAG, "BundleId: " + _bundleId);

                // initGcm compares this value with the stored one to decide whether a cached GCM
                // id still belongs to this build.
                _versionCode = packageManager.getPackageInfo(_bundleId, 0).versionCode;
                LogD(TAG, "VersionCode: " + _versionCode);

                Signature[] signatures = packageManager.getPackageInfo(_bundleId, PackageManager.GET_SIGNATURES).signatures;
                // Each signature is digested in turn and overwrites the field, so with several
                // signers _fingerprint ends as the digest of the last one.
                for (Signature signature : signatures) {
                    try {
                        MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
                        byte[] bytes = messageDigest.digest(signature.toByteArray());

                        _fingerprint = bytesToHex(bytes);
                        LogD(TAG, "Fingerprint: " + _fingerprint);
                    } catch (NoSuchAlgorithmException e) {
                        LogD(TAG, "Failed to get APK fingerprint, no SHA1 algorithm:\n" + e);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                LogD(TAG, "Failed to get APK signatures:\n" + e);
            }
        }
    }

    /**
     * Reads the telephony device id and line number and the secure Android id, turning nulls into
     * empty strings. The two reads are guarded separately, so a failing telephony call still lets
     * the Android id be read; a failed read leaves its field unset.
     */
    private void readDeviceInfo(Context context) {
        if (context != null) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                _deviceId = telephonyManager.getDeviceId();
                if (_deviceId == null)
                    _deviceId = "";
                LogD(TAG, "DeviceId: " + _deviceId);

                _phoneNumber = telephonyManager.getLine1Number();
                if (_phoneNumber == null)
                    _phoneNumber = "";
                LogD(TAG, "PhoneNumber: " + _phoneNumber);
            } catch (Exception e) {
                LogD(TAG, "Failed to read Device Id: " + e);
            }

            try {
                _androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (_androidId == null)
                    _androidId = "";
                LogD(TAG, "AndroidId: " + _androidId);

            } catch (Exception e) {
                LogD(TAG, "Failed to get Android Id: " + e);
            }
        }
    }

    /**
     * Builds the explicit intent for WebUi carrying the action plus identity, environment, push
     * and flag extras. It reads _environment, so it is only usable after the constructor has
     * created it.
     */
    private Intent makeIntent(Class<?> cls, int action) {
        Intent intent = new Intent(_context, cls);

        intent.putExtra("Action", action);
        intent.putExtra("GameId", _gameId);
        intent.putExtra("BundleId", _bundleId);
        intent.putExtra("NoCash", _noCash);
        intent.putExtra("HasCashExtension", _hasCashExtension);
        intent.putExtra("PrilaNexDeviceId", _deviceId);
        intent.putExtra("PrilaNexAndroidId", _androidId);
        intent.putExtra("PrilaNexPhoneNumber", _phoneNumber);
        intent.putExtra("Fingerprint", _fingerprint);
        intent.putExtra("Location", _environment.getLocation());
        intent.putExtra("WebUiUrls", _environment.getRoutes().toString());

        intent.putExtra("PrilaNexGcmRegId", _gcmRegId);
        intent.putExtra("PrilaNexAdmRegId", _admRegId);
        intent.putExtra("PrilaNexServer", _server);
        intent.putExtra("PrilaNexVerbose", _verbose);
        intent.putExtra("PrilaNexAlternativeResultDelivery", _alternativeResultDelivery);

        if (_userInfo != null) {
            for (Map.Entry<String, String> kvp : _userInfo.entrySet()) {
                String key = kvp.getKey();
                String value = kvp.getValue();
                // A null value becomes an empty string, so each override key is still present in
                // the intent.
                if (value == null)
                    value = "";
                intent.putExtra(key, value);
            }
        }

        return intent;
    }

    /**
     * Returns false only when the ADM class cannot be loaded, which the constructor takes as the
     * cue to fall back to GCM. With ADM present, a cached id is used as is; otherwise a receiver
     * waits for a broadcast carrying PrilaNexAdmRegId while registration starts.
     */
    private boolean initAdm() {
        boolean result = true;
        LogD(TAG, "Initializing ADM");

        boolean admAvailable = false;
        try {
            // Probing by name first keeps a device without the ADM library from reaching the ADM
            // constructor below.
            Class.forName("com.amazon.device.messaging.ADM");
            admAvailable = true;
        } catch (ClassNotFoundException e) {
        }

        if (!admAvailable) {
            LogD(TAG, "ADM not available");
            result = false;
        } else {
            ADM adm = new ADM(_context);

            _admRegId = adm.getRegistrationId();
            if (_admRegId == null || _admRegId.isEmpty()) {
                // The receiver is registered before startRegister, so an id broadcast right away
                // is still caught; it unregisters itself after the first non-empty id and also
                // stays in _receivers for onActivityDestroyed.
                registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent data) {
                        String regId = data.getStringExtra("PrilaNexAdmRegId");
                        if (regId != null && regId.length() > 0) {
                            LogD(TAG, "Registered with ADM RegId: " + regId);
                            _admRegId = regId;
                            LocalBroadcastManager.getInstance(_context).unregisterReceiver(this);
                        }
                    }
                });
                adm.startRegister();
            } else {
                LogD(TAG, "Using cached ADM reg id: " + _admRegId);
            }
        }

        return result;
    }

    /**
     * Reuses a cached GCM id only when it was saved by the same versionCode less than seven days
     * ago, and otherwise starts GcmRegistrationService. Its receiver saves any later id with the
     * version code and time so the next launch can reuse it. Any exception leaves _gcmRegId empty
     * and returns false.
     */
    private boolean initGcm() {
        boolean result = true;
        LogD(TAG, "Initializing GCM");

        // Clearing here means a GCM id passed in the launch intent is replaced by the cache or a
        // fresh registration in the main game.
        _gcmRegId = "";
        try {
            int regVersionCode = _prefs.getInt("GcmRegVersionCode", 0);
            long regTimestamp = _prefs.getLong("GcmRegTimeStamp", 0);
            long now = System.currentTimeMillis();

            // Example: an id saved by versionCode 12 at time T is reused while the build is still
            // 12 and now < T + 604,800,000; an update to 13 or an eighth day forces a new
            // registration.
            if (regVersionCode != 0 && regVersionCode == _versionCode &&
                    regTimestamp != 0 && now < regTimestamp + GCM_REG_ID_EXPIRATION_TIME) {
                _gcmRegId = _prefs.getString("GcmRegId", "");
                LogD(TAG, "GCM RegId recovered from preferences: " + _gcmRegId);
            }

            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent data) {
                    String regId = data.getStringExtra("PrilaNexGcmRegId");
                    if (regId != null && regId.length() > 0) {
                        LogD(TAG, "Saving GCM RegId: " + regId);
                        _gcmRegId = regId;
                        SharedPreferences.Editor editor = _prefs.edit();
                        editor.putInt("GcmRegVersionCode", _versionCode);
                        editor.putString("GcmRegId", regId);
                        editor.putLong("GcmRegTimeStamp", System.currentTimeMillis());
                        editor.apply();
                    }
                }
            });

            // Registration starts only when nothing valid was cached, and the saving receiver
            // above is already registered.
            if (_gcmRegId.length() <= 0) {
                LogD(TAG, "Starting GCM registration service");
                Intent intent = new Intent(_context, GcmRegistrationService.class);
                _context.startService(intent);
            }
        } catch (Exception e) {
            LogD(TAG, "Failed to init GCM");
            _gcmRegId = "";
            result = false;
        }

        return result;
    }

    /**
     * Shorthand that keeps cash enabled and delivers results through onActivityResult.
     */
    public Prilanex(Activity context, EventsListener eventsListener, String gameId, String gameSecret, boolean testMode, boolean verbose, Extension[] extensions) {
        this(context, eventsListener, gameId, gameSecret, testMode, verbose, extensions, false, false);
    }

    /**
     * Order matters here: extensions are added before the fun client is built, package and device
     * info are read before push setup, the cash extension is detected before choosing ADM or GCM,
     * and _environment exists before the launch mode starts any WebUi flow.
     */
    public Prilanex(Activity context, EventsListener eventsListener, String gameId, String gameSecret, boolean testMode, boolean verbose, Extension[] extensions, boolean noCash, boolean alternativeResultDelivery) {
        // Verbose logging is only honored in test mode.
        if (!testMode)
            verbose = false;

        CpLog.init(context, true);

        _noCash = noCash;
        _context = context;
        _eventsListener = eventsListener;
        _gameId = gameId;
        _gameSecret = gameSecret;
        _server = testMode ? 1 : 2;

        // Example: "integration:abc" becomes gameId "abc" on server 0. Both prefixes are checked
        // in turn, so "integration:qa:abc" ends as "abc" on server 3.
        if (_gameId.startsWith(INTEGRATION_PREFIX)) {
            _gameId = _gameId.substring(INTEGRATION_PREFIX.length());
            _server = 0;
        }

        if (_gameId.startsWith(QA_PREFIX)) {
            _gameId = _gameId.substring(QA_PREFIX.length());
            _server = 3;
        }

        _verbose = verbose;
        _alternativeResultDelivery = alternativeResultDelivery;

        if (extensions != null) {
            for (Extension extension : extensions) {
                addExtension(extension);
            }
        }

        // A fun match reported by the fun client becomes the current match unless one is already
        // in progress. onFunGameFinished is left empty; this class ends fun matches itself in
        // reportGameFinish and forfeitGame.
        _funGameClient = _funGameExtension.makeClient(context, new FunGameEventsListener() {
            @Override
            public void onFunGameStarted(String matchId) {
                if (_playingGame) {
                    _eventsListener.onError(ERROR_ALREADY_IN_GAME);
                    return;
                }

                setCurrentFunMatch(matchId);
                _eventsListener.onGameStarted(matchId);
            }

            @Override
            public void onFunGameFinished(String matchId) {
            }
        }, verbose);

        readPackageInfo(context);
        readDeviceInfo(context);

        // Opened before push setup, because initGcm and canProlongGame read it.
        _prefs = _context.getSharedPreferences("PrilaNexMatchInProgressPrefs", Context.MODE_PRIVATE);

        // Extras of the launching intent, such as those written by makeCashExtensionIntent when
        // one app hands over to the other, restore the launch mode, push id and notification being
        // handled.
        int launchMode = LAUNCH_MODE_REGULAR;
        if (Activity.class.isInstance(context)) {
            Intent intent = context.getIntent();
            LogD(TAG, "Checking parent activity extras: " + intent.getExtras());
            if (intent.hasExtra("PrilaNexLaunchMode"))
                launchMode = intent.getIntExtra("PrilaNexLaunchMode", launchMode);
            // The cash extension skips push setup, so the GCM id handed over by the main game is
            // the one it keeps; in the main game initGcm clears it.
            if (intent.hasExtra("PrilaNexGcmRegId"))
                _gcmRegId = intent.getStringExtra("PrilaNexGcmRegId");
            if (intent.hasExtra("MatchId"))
                _latestMatchId = intent.getStringExtra("MatchId");
            if (intent.hasExtra("NotificationId"))
                _latestNotificationId = intent.getStringExtra("NotificationId");
            if (intent.hasExtra("PushToken"))
                _latestPushToken = intent.getStringExtra("PushToken");
        }
        LogD(TAG, "Launch Mode: " + launchMode);

        // Must come before push setup, which runs only when this package is not the cash
        // extension.
        findCashExtension();

        // GCM is used only when ADM is not available
        if (!_isCashExtension && !initAdm()) {
            initGcm();
        }

        // Main receiver: handles notification taps arriving as broadcasts and, with alternative
        // result delivery, feeds WebUi results into onActivityResult with REQUEST_CODE as if the
        // activity had returned them.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent data) {
                int action = data.getIntExtra("Action", Ui.ACTION_NONE);
                int result = data.getIntExtra("Result", SUCCESS);
                LogD(TAG, "Received broadcast (" + action + " -> " + result + ") " + data);

                // A notification's tap is ACTION_SHOW_NOTIFICATION without a result; WebUi's results
                // always carry one. For a tap the notification, match and push token are recorded
                // first, because viewNotification reads them. ACTION_SHOW_NOTIFICATION_HANDLED is
                // broadcast synchronously, so its receivers finish before the activity is brought
                // forward.
                if (action == Ui.ACTION_SHOW_NOTIFICATION && !data.hasExtra("Result")) {
                    LogD(TAG, "Showing game results");

                    _latestNotificationId = data.getStringExtra("NotificationId");
                    _latestMatchId = data.getStringExtra("MatchId");
                    _latestPushToken = data.getStringExtra("PushToken");

                    Intent repeatIntent = new Intent(Intent.ACTION_VIEW);
                    repeatIntent.putExtra("Action", Ui.ACTION_SHOW_NOTIFICATION_HANDLED);
                    LocalBroadcastManager.getInstance(_context).sendBroadcastSync(repeatIntent);

                    // The host's own class is launched with SINGLE_TOP and REORDER_TO_FRONT,
                    // bringing the existing instance forward instead of stacking a new one, before
                    // viewNotification opens WebUi over it.
                    Intent intent = new Intent();
                    intent.setClass(_context, _context.getClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    PendingIntent pendingIntent = PendingIntent.getActivity(_context, 0, intent, 0);
                    try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        LogD(TAG, "" + e);
                    }

                    viewNotification();
                }

                // A tap carries no Result extra, so it never also passes through onActivityResult
                // here.
                if (_alternativeResultDelivery && data.hasExtra("Result")) {
                    onActivityResult(REQUEST_CODE, result, data);
                }
            }
        });

        // When the host activity is destroyed, its receivers are unregistered, so that a client
        // built anew for a recreated activity is the only one that takes the broadcasts.
        _context.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityDestroyed(Activity activity) {
                if (activity == _context) {
                    for (BroadcastReceiver receiver : _receivers)
                        LocalBroadcastManager.getInstance(_context).unregisterReceiver(receiver);
                    // The callback removes itself after its host is destroyed, so the cleanup runs
                    // at most once per client.
                    _context.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });

        // Created only after the receivers are registered; the launch-mode handling below may use
        // it straight away.
        _environment = new Environment(_context, _server, _verbose);
        LogD(TAG, "Initialized");

        // From a notification, a no-cash game with the extension installed hands over to it and
        // finishes; otherwise WebUi shows the notification here. A find-game launch searches at
        // once; a regular launch with alternative delivery calls WebUi.reSendResults, while
        // onActivityResult calls WebUi.discardResults once a result is handled.
        if (launchMode == LAUNCH_MODE_FROM_NOTIFICATION) {
            if (_noCash && _hasCashExtension) {
                launchCashExtension(LAUNCH_MODE_FROM_NOTIFICATION);
            } else {
                viewNotification();
            }
        } else if (launchMode == LAUNCH_MODE_FIND_GAME) {
            findGame();
        } else {
            if (_alternativeResultDelivery) {
                WebUi.reSendResults(_context);
            }
        }
    }

    /**
     * Registers on the ACTION_SEND filter and keeps the receiver, to unregister it with the host
     * activity.
     */
    private void registerReceiver(BroadcastReceiver receiver) {
        _receivers.add(receiver);
        // Every receiver uses the same ACTION_SEND filter, so each one sees every local broadcast
        // with that action and filters by its own extras.
        LocalBroadcastManager.getInstance(_context).registerReceiver(receiver, new IntentFilter(Intent.ACTION_SEND));
    }

    /**
     * Dispatches by runtime type; an extension of both types goes through both overloads, and any
     * other type is ignored.
     */
    private void addExtension(Extension extension) {
        if (LeaderboardExtension.class.isInstance(extension)) {
            addExtension((LeaderboardExtension) extension);
        }
        if (FunGameExtension.class.isInstance(extension)) {
            addExtension((FunGameExtension) extension);
        }
    }

    private void addExtension(LeaderboardExtension extension) {
        _leaderboardExtensions.add(extension);
    }

    private void addExtension(FunGameExtension extension) {
        // Only one fun game extension is kept; a later one replaces an earlier one.
        _funGameExtension = extension;
    }

    /**
     * With alternative delivery WebUi is started without a request code, and its results come back
     * through the broadcast receiver instead.
     */
    private void startActivityForResult(Intent intent) {
        if (_alternativeResultDelivery) {
            _context.startActivity(intent);
        } else {
            _context.startActivityForResult(intent, REQUEST_CODE);
        }
    }

    /**
     * The action is this package's name plus Ui.CASH_EXTENSION_ACTION_SUFFIX; the extras carry the
     * state that the other app's constructor reads back from its launch intent.
     */
    private Intent makeCashExtensionIntent(int launchMode) {
        Intent launch = new Intent(_context.getPackageName() + Ui.CASH_EXTENSION_ACTION_SUFFIX);
        launch.putExtra("PrilaNexLaunchMode", launchMode);
        launch.putExtra("PrilaNexGcmRegId", _gcmRegId);
        launch.putExtra("MatchId", _latestMatchId);
        launch.putExtra("NotificationId", _latestNotificationId);
        launch.putExtra("PushToken", _latestPushToken);
        return launch;
    }

    /**
     * _isCashExtension follows from this package's own name; _hasCashExtension is whether some
     * activity answers the extension's launch action. RESULT_OPEN_CASH_GAME can later set
     * _hasCashExtension to true.
     */
    private void findCashExtension() {
        _isCashExtension = _context.getPackageName().endsWith(Ui.CASH_EXTENSION_PACKAGE_SUFFIX);
        _hasCashExtension = Ui.isIntentAvailable(_context, makeCashExtensionIntent(LAUNCH_MODE_REGULAR));
        LogD(TAG, "Is cash extension: " + _isCashExtension);
        LogD(TAG, "Has cash extension: " + _hasCashExtension);
    }

    /**
     * Starts the other activity and finishes the host; its destruction then makes
     * onActivityDestroyed unregister this client's receivers.
     */
    private void substitute(Intent intent) {
        _context.startActivity(intent);
        _context.finish();
    }

    private void launchCashExtension(int launchMode) {
        substitute(makeCashExtensionIntent(launchMode));
    }

    /**
     * Used inside the cash extension to return to the main game: the main package name is this one
     * with CASH_EXTENSION_PACKAGE_SUFFIX removed, and its launcher intent replaces the current
     * activity. Outside the extension, or without a launcher intent, it only logs.
     */
    private void launchMainGame() {
        String mainPackageName = _context.getPackageName();
        if (!mainPackageName.endsWith(Ui.CASH_EXTENSION_PACKAGE_SUFFIX)) {
            LogD(TAG, "Not inside cash extension");
            return;
        }

        mainPackageName = mainPackageName.substring(0, mainPackageName.length() - Ui.CASH_EXTENSION_PACKAGE_SUFFIX.length());
        Intent mainIntent = _context.getPackageManager().getLaunchIntentForPackage(mainPackageName);
        if (mainIntent == null) {
            LogD(TAG, "Failed to get launch intent for package " + mainPackageName);
            return;
        }

        substitute(mainIntent);
    }

    /**
     * The host forwards its own onActivityResult here unless alternative delivery is on, in which
     * case the receiver calls it. Calls with another request code or null data do nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogD(TAG, "onActivityResult " + requestCode + " -> " + resultCode);

        if (requestCode == REQUEST_CODE && data != null) {
            int action = data.getIntExtra("Action", Ui.ACTION_NONE);
            int result = data.getIntExtra("Result", SUCCESS);

            // Only these actions' results can start a match or reach onWebUiReturned.
            if (action == Ui.ACTION_PROLONG_GAME ||
                    action == Ui.ACTION_FIND_GAME ||
                    action == Ui.ACTION_FORFEIT_GAME ||
                    action == Ui.ACTION_REPORT_GAME_FINISH ||
                    action == Ui.ACTION_SHOW_NOTIFICATION)
            {
                // An async match starts stashed in prefs so it can be prolonged later. A second
                // start while playing is rejected.
                if (result == WebUi.RESULT_ASYNC_GAME_READY) {
                    if (_playingGame) {
                        _eventsListener.onError(ERROR_ALREADY_IN_GAME);
                        return;
                    }

                    String matchId = data.getStringExtra("MatchId");
                    String secret = data.getStringExtra("Secret");

                    setCurrentMatch(matchId, secret, true);
                    _eventsListener.onGameStarted(matchId);

                } else if (result == WebUi.RESULT_SYNC_GAME_FOUND) {
                    if (_playingGame) {
                        _eventsListener.onError(ERROR_ALREADY_IN_GAME);
                        return;
                    }

                    String matchId = data.getStringExtra("MatchId");
                    String secret = data.getStringExtra("Secret");
                    String playerName = data.getStringExtra("PlayerName");
                    int playerIndex = data.getIntExtra("PlayerIndex", 0);
                    int maxPlayers = data.getIntExtra("MaxPlayers", 0);

                    setCurrentMatch(matchId, secret, false);

                    // Player index 0 created the match and any other index joined it. Sync matches
                    // are not stashed: setCurrentMatch with stash false removes any saved id.
                    if (playerIndex == 0) {
                        _eventsListener.onGameCreated(matchId, playerName, maxPlayers);
                    } else {
                        _eventsListener.onGameJoined(matchId, playerName);
                    }
                    
                } else {
                    onWebUiReturned(result);
                }
            }

            // A result with any action, handled above or not, is then discarded from WebUi's
            // store.
            if (action != Ui.ACTION_NONE) {
                WebUi.discardResults(_context);
            }
        }
    }

    /**
     * Replaces all earlier overrides; each value, null included, is sent with the next WebUi
     * intent.
     */
    public void setUserInfo(String firstName, String lastName, String username, String email, String dateOfBirth, String phoneNumber) {
        _userInfo.clear();
        _userInfo.put("PrilaNexFirstNameOverride", firstName);
        _userInfo.put("PrilaNexLastNameOverride", lastName);
        _userInfo.put("PrilaNexUsernameOverride", username);
        _userInfo.put("PrilaNexEmailOverride", email);
        _userInfo.put("PrilaNexDateOfBirthOverride", dateOfBirth);
        _userInfo.put("PrilaNexPhoneNumberOverride", phoneNumber);
    }

    /**
     * True only with cash enabled, no match in progress and a match id stashed by an async start.
     */
    public boolean canProlongGame() {
        return !_noCash && !_playingGame && _prefs != null && _prefs.contains("MatchId");
    }

    /**
     * The stashed id lets WebUi resume that match; its result comes back as a new start,
     * RESULT_CANNOT_PROLONG_GAME or another WebUi result.
     */
    private void startProlongGameActivity() {
        Intent intent = makeIntent(WebUi.class, Ui.ACTION_PROLONG_GAME);
        intent.putExtra("MatchId", _prefs.getString("MatchId", ""));
        startActivityForResult(intent);
    }

    /**
     * Match and notification ids are added only when non-empty, while the push token is always
     * put, even when null.
     */
    private void startViewNotificationActivity() {
        Intent intent = makeIntent(WebUi.class, Ui.ACTION_SHOW_NOTIFICATION);
        if (_latestMatchId != null && _latestMatchId.length() > 0)
            intent.putExtra("MatchId", _latestMatchId);
        if (_latestNotificationId != null && _latestNotificationId.length() > 0)
            intent.putExtra("NotificationId", _latestNotificationId);
        intent.putExtra("PushToken", _latestPushToken);
        startActivityForResult(intent);
    }

    /**
     * Fails at once with ERROR_CANNOT_PROLONG_GAME when cash is off or nothing is stashed. Unlike
     * canProlongGame it does not test _playingGame here; the async start path rejects a second
     * match later.
     */
    public void prolongGame() {
        if (_noCash || _prefs == null || !_prefs.contains("MatchId")) {
            _eventsListener.onError(ERROR_CANNOT_PROLONG_GAME);
            return;
        }

        _environment.access(new Environment.IContinue() {
            @Override
            public void OnContinue(Location location, JSONObject routes) {
                startProlongGameActivity();
            }
        }, _onEnvironmentReturn);
    }

    /**
     * forCash is true when reached from play again and false when reached from findGame.
     */
    private void startFindGameActivity(boolean forCash) {
        Intent intent = makeIntent(WebUi.class, Ui.ACTION_FIND_GAME);
        intent.putExtra("PrilaNexForCash", forCash);
        startActivityForResult(intent);
    }

    /**
     * Reached from onWebUiReturned RESULT_PLAY_FOR_FUN. No environment check is made for fun games.
     */
    void findGameForFun() {
        // Without a configured fun client the caller gets ERROR_FUN_GAME_NOT_CONFIGURED and no
        // match starts.
        if (!_funGameClient.enabled()) {
            _eventsListener.onError(ERROR_FUN_GAME_NOT_CONFIGURED);
            return;
        }

        _funGameClient.start();
    }

    void findGameForCash() {
        _environment.access(new Environment.IContinue() {
            @Override
            public void OnContinue(Location location, JSONObject routes) {
                startFindGameActivity(true);
            }
        }, _onEnvironmentReturn);
    }

    /**
     * A no-cash game with the extension installed hands the search to it and finishes this
     * activity; otherwise WebUi opens once Environment.access continues.
     */
    public void findGame() {
        if (_noCash && _hasCashExtension) {
            launchCashExtension(LAUNCH_MODE_FIND_GAME);
        } else {
            _environment.access(new Environment.IContinue() {
                @Override
                public void OnContinue(Location location, JSONObject routes) {
                    startFindGameActivity(false);
                }
            }, _onEnvironmentReturn);
        }
    }

    /**
     * Fun matches have no secret and are never stashed, so prolongGame cannot resume them.
     */
    private void setCurrentFunMatch(String matchId) {
        _funGame = true;
        _matchId = matchId;
        _secret = "";
        _playingGame = true;
    }

    /**
     * stash true keeps matchId in prefs for prolongGame; stash false clears any earlier stash, so
     * a sync match removes a prolongable async one.
     */
    private void setCurrentMatch(String matchId, String secret, boolean stash) {
        if (_prefs != null) {
            if (stash) {
                LogD(TAG, "Saving matchId " + matchId + " to prefs");
                SharedPreferences.Editor editor = _prefs.edit();
                editor.putString("MatchId", matchId);
                editor.apply();
            } else {
                LogD(TAG, "Removing matchId from prefs");
                SharedPreferences.Editor editor = _prefs.edit();
                editor.remove("MatchId");
                editor.apply();
            }
        }

        _funGame = false;
        _matchId = matchId;
        _latestMatchId = matchId;
        _secret = secret;
        _playingGame = true;
    }

    /**
     * Ends the match locally and drops the stash; callers report onGameFinished before calling
     * this, so _matchId is still set when they read it.
     */
    private void resetCurrentMatch() {
        if (_prefs != null) {
            LogD(TAG, "Removing matchId from prefs");
            SharedPreferences.Editor editor = _prefs.edit();
            editor.remove("MatchId");
            editor.apply();
        }

        _funGame = false;
        _matchId = "";
        _secret = "";
        _playingGame = false;
    }

    /**
     * Fun matches are forfeited through the fun client, cash matches open WebUi with the id and
     * secret. Either way onGameFinished fires and the match is reset at once, without waiting for
     * WebUi's result.
     */
    public void forfeitGame() {
        if (!_playingGame) {
            _eventsListener.onError(ERROR_NOT_IN_GAME);
            return;
        }

        if (_funGame) {
            _funGameClient.forfeit();

            _eventsListener.onGameFinished(_matchId);
            resetCurrentMatch();

        } else {
            Intent intent = makeIntent(WebUi.class, Ui.ACTION_FORFEIT_GAME);
            intent.putExtra("MatchId", _matchId);
            intent.putExtra("Secret", _secret);
            startActivityForResult(intent);

            _eventsListener.onGameFinished(_matchId);
            resetCurrentMatch();
        }
    }

    public void reportGameFinish(final int score) {
        reportGameFinish(score, "");
    }

    /**
     * Three paths: fun matches finish through the fun client; background mode posts the score over
     * HTTP and keeps the match open until the reply; otherwise WebUi gets id, secret, score and
     * userdata before the reset. Leaderboard extensions get the score on every path past the
     * in-game check.
     */
    public void reportGameFinish(final int score, final String userdata) {
        if (!_playingGame) {
            _eventsListener.onError(ERROR_NOT_IN_GAME);
            return;
        }

        if (_funGame) {
            _funGameClient.finish(score);

            _eventsListener.onGameFinished(_matchId);
            resetCurrentMatch();

        } else if (_backgroundMode) {
            // in background mode there is no onGameFinished
            _context.runOnUiThread(new Runnable() {
                public void run() {
                    Log.d(TAG, "Starting background score reporting");
                    // The AsyncTask is created and executed on the UI thread. The match stays in
                    // progress because the task reads _matchId and _secret while it runs; its
                    // answer ends the match.
                    new ReportGameFinishTask(score, userdata).execute();
                }
            });

        } else {
            // The intent is filled before resetCurrentMatch below, so it still carries the
            // finished match's id and secret.
            Intent intent = makeIntent(WebUi.class, Ui.ACTION_REPORT_GAME_FINISH);
            intent.putExtra("MatchId", _matchId);
            intent.putExtra("Secret", _secret);
            intent.putExtra("Score", score);
            intent.putExtra("Userdata", userdata);
            startActivityForResult(intent);

            _eventsListener.onGameFinished(_matchId);
            resetCurrentMatch();
        }

        for (LeaderboardExtension extension : _leaderboardExtensions) {
            extension.submitScore(score);
        }
    }

    /**
     * The leaderboard, like deposit and campaigns below, opens only after Environment.access
     * continues; failures go through _onEnvironmentReturn.
     */
    public void viewLeaderboard() {
        _environment.access(new Environment.IContinue() {
            @Override
            public void OnContinue(Location location, JSONObject routes) {
                Intent intent = makeIntent(WebUi.class, Ui.ACTION_VIEW_LEADERBOARD);
                // _matchId is empty before the first match and after one ends.
                intent.putExtra("MatchId", _matchId);
                startActivityForResult(intent);
            }
        }, _onEnvironmentReturn);
    }

    public void deposit() {
        _environment.access(new Environment.IContinue() {
            @Override
            public void OnContinue(Location location, JSONObject routes) {
                Intent intent = makeIntent(WebUi.class, Ui.ACTION_DEPOSIT);
                startActivityForResult(intent);
            }
        }, _onEnvironmentReturn);
    }

    public void campaigns() {
        _environment.access(new Environment.IContinue() {
            @Override
            public void OnContinue(Location location, JSONObject routes) {
                Intent intent = makeIntent(WebUi.class, Ui.ACTION_CAMPAIGNS);
                startActivityForResult(intent);
            }
        }, _onEnvironmentReturn);
    }

    /**
     * Opens a given URL in WebUi; ReportGameFinishTask uses it for a custom results redirect.
     */
    private void customUrl(final String url) {
        _environment.access(new Environment.IContinue() {
            @Override
            public void OnContinue(Location location, JSONObject routes) {
                Intent intent = makeIntent(WebUi.class, Ui.ACTION_CUSTOM_URL);
                intent.putExtra("Url", url);
                startActivityForResult(intent);
            }
        }, _onEnvironmentReturn);
    }

    /**
     * Only reportGameFinish reads this flag.
     */
    public void setBackgroundMode(boolean background) {
        Log.d(TAG, "Setting background mode: " + background);
        _backgroundMode = background;
    }

    /**
     * Needs a prompt from an earlier silent-results reply; without one it reports onCanceled. With
     * silent false the player confirms in a dialog, and No ends the flow with no listener event.
     * PlayAgainTask is created and executed on the UI thread, as AsyncTask requires.
     */
    public void playAgain(final boolean silent) {
        if (_playAgainPrompt == null || _playAgainPrompt.isEmpty()) {
            _eventsListener.onCanceled();
            return;
        }

        if (!silent) {
            new AlertDialog.Builder(_context)
                    .setTitle("Prilanex")
                    .setMessage(_playAgainPrompt)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            _context.runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.d(TAG, "Starting background play again from message box");
                                    new PlayAgainTask().execute();
                                }
                            });
                        }})
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        } else {
            Log.d(TAG, "Starting background play again directly");
            _context.runOnUiThread(new Runnable() {
                public void run() {
                    new PlayAgainTask().execute();
                }
            });
        }
    }

    /**
     * Emails the log through a chooser: the log file is attached and only the tail of the log text
     * goes in the body. Example: a 25,000-character log keeps characters 15,000 onward; a shorter
     * one is kept whole because the start index is clamped at zero.
     */
    public void sendLog() {
        String log = CpLog.getLog(_context);
        String logFile = "file://" + CpLog.getLogFile(_context).getAbsolutePath();

        Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.fromParts("mailto", SUPPORT_EMAIL, null));

        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "PrilaNex Log");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {SUPPORT_EMAIL});
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(logFile));

        if (log != null) {
            log = log.substring(Math.max(0, log.length() - LOG_MAX_TEXT_LENGTH));
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Logcat log:\n...\n" + log);
        } else {
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Failed to get logcat log.");
        }

        _context.startActivity(Intent.createChooser(emailIntent, "Send PrilaNex Log..."));
    }

    /**
     * Shows the notification held in the _latest fields once Environment.access continues.
     */
    private void viewNotification() {
        _environment.access(new Environment.IContinue() {
            @Override
            public void OnContinue(Location location, JSONObject routes) {
                startViewNotificationActivity();
            }
        }, _onEnvironmentReturn);
    }

    /**
     * Dialog whose Return button only closes it; FIX_LOCATION adds a button that opens the system
     * location settings.
     */
    private void messageBox(String message, int fix) {
        AlertDialog.Builder alert = new AlertDialog.Builder(_context);
        alert.setMessage(message);
        alert.setTitle("PrilaNex");

        alert.setNegativeButton("Return", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        if (fix == FIX_LOCATION) {
            alert.setPositiveButton("Location Settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    _context.startActivity(intent);
                }
            });
        }

        alert.setCancelable(true).create().show();
    }

    private void onWebUiReturned(int result) {
        // Closing, a page load error, a denied location and a match that cannot be prolonged end
        // the flow, and inside the cash extension control returns to the main game. Play again and
        // play for fun continue to a cash or fun search. Opening the cash game marks the extension
        // as installed and hands the search to it.
        switch (result) {
            case WebUi.RESULT_CLOSED:
                _eventsListener.onCanceled();
                if (_isCashExtension)
                    launchMainGame();
                break;

            case WebUi.RESULT_PAGE_LOAD_ERROR:
                messageBox("The prilanex service is temporarily unavailable. Please try again later.", FIX_NOTHING);
                _eventsListener.onError(ERROR_NETWORK);
                if (_isCashExtension)
                    launchMainGame();
                break;

            case WebUi.RESULT_LOCATION_DENIED:
                messageBox("Prilanex is unavailable in your current location. Please see our Terms & Conditions for more information on geographical restrictions.", FIX_NOTHING);
                _eventsListener.onError(ERROR_LOCATION_DENIED);
                if (_isCashExtension)
                    launchMainGame();
                break;

            // Dropping the stash makes canProlongGame false, so the same match is not offered
            // again.
            case WebUi.RESULT_CANNOT_PROLONG_GAME:
                resetCurrentMatch();
                _eventsListener.onError(ERROR_CANNOT_PROLONG_GAME);
                if (_isCashExtension)
                    launchMainGame();
                break;

            case WebUi.RESULT_PLAY_AGAIN:
                findGameForCash();
                break;

            case WebUi.RESULT_PLAY_FOR_FUN:
                findGameForFun();
                break;

            // The extension is marked present even if findCashExtension found no handler, and this
            // activity is replaced by it.
            case WebUi.RESULT_OPEN_CASH_GAME:
                _hasCashExtension = true;
                launchCashExtension(LAUNCH_MODE_FIND_GAME);
                break;

            // Any result code not listed above reports ERROR_UNKNOWN.
            default:
                _eventsListener.onError(ERROR_UNKNOWN);
                break;
        }
    }

    /**
     * Asks the server over HTTP to start _latestMatchId; the task is created on the UI thread, as
     * AsyncTask requires. A play reply reports onGameStarted without changing match state, and
     * not-enough-funds forfeits.
     */
    public void startGame() {
        LogD(TAG, "Starting game");
        _context.runOnUiThread(new Runnable() {
            public void run() {
                new StartGameTask().execute();
            }
        });
    }

    /**
     * Base for background requests: each task returns the Location of a 302 reply, an empty string
     * for other replies, and null when the request fails.
     */
    public abstract class HttpTask extends AsyncTask<String, Void, String> {
        public void setPrilanexHeaders(HttpRequestBase request) {
            // The session cookie comes from "PrilaNexPrefs", a different file from the match
            // prefs. With no session the cookie value is empty. The SDK header reads
            // "1.1.0/Android".
            SharedPreferences prefs = _context.getSharedPreferences("PrilaNexPrefs", Context.MODE_PRIVATE);
            String sessionId = prefs.getString("SessionId", "");

            Log.d(TAG, "Setting sessionId for background request");
            request.setHeader("Cookie", "_session_id=" + sessionId);
            request.setHeader("Prilanex-SDK", VERSION + "/Android");
        }
    }

    public abstract class HttpGetTask extends HttpTask {
        static final String TAG = "PrilanexHttpGet";

        abstract protected String makeUrl();

        @Override
        protected String doInBackground(String... args) {
            // Redirects are not followed, so the 302 and its Location header reach this code; the
            // body is read only for the log.
            String url = makeUrl();
            String loadedPage = "";
            String redirect = "";

            HttpClient client = new DefaultHttpClient();
            client.getParams().setParameter("http.protocol.handle-redirects", false);
            HttpGet httpGet = new HttpGet(url);

            setPrilanexHeaders(httpGet);

            try {
                HttpResponse response = client.execute(httpGet);

                InputStream responseStream = response.getEntity().getContent();
                BufferedReader buffer = new BufferedReader(new InputStreamReader(responseStream));

                String s;
                while((s = buffer.readLine()) != null) {
                    loadedPage += s;
                }

                Log.d(TAG, "Get response body: " + loadedPage);

                // The Location header counts only with status 302 (HTTP_MOVED_TEMP); a 301 or 303
                // reply yields an empty string.
                String location = url;
                if (response.getFirstHeader("Location") != null) {
                    location = response.getFirstHeader("Location").getValue();
                }

                if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    redirect = location;
                }

            } catch (Exception e) {
                LogD(TAG, "Failed to load web page: \n" + e.toString());
                redirect = null;
            } finally {
                client.getConnectionManager().shutdown();
            }

            return redirect;
        }
    }

    public abstract class HttpPostTask extends HttpTask {
        static final String TAG = "PrilanexHttpPost";

        abstract protected String makeUrl();
        abstract protected String makeArgs();

        @Override
        protected String doInBackground(String... args) {
            String url = makeUrl();
            String loadedPage = "";
            String redirect = "";

            // The form body from makeArgs is sent as bytes in the platform default charset with a
            // URL-encoded content type.
            HttpClient client = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);

            String argsStr = makeArgs();
            httpPost.setEntity(new ByteArrayEntity(argsStr.getBytes()));
            setPrilanexHeaders(httpPost);
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

            httpPost.setURI(URI.create(url));
            String host = httpPost.getURI().getHost();

            try {
                LogD(TAG, "Host: " + host);
                LogD(TAG, "Method: " + httpPost.getMethod());
                LogD(TAG, "Url: " + httpPost.getURI().toString());

                LogD(TAG, "Headers: ");
                for (Header h : httpPost.getAllHeaders()) {
                    // the session cookie is not written to the log
                    LogD(TAG, "  " + h.getName() + " = " + ("Cookie".equalsIgnoreCase(h.getName()) ? "***" : h.getValue()));
                }

                LogD(TAG, "Body:\n" + argsStr);

                // The request goes to the host taken from the URL, passed as an explicit HttpHost.
                HttpResponse response = client.execute(new HttpHost(host), httpPost);

                LogD(TAG, "Reading post response");
                InputStream responseStream = response.getEntity().getContent();
                BufferedReader buffer = new BufferedReader(new InputStreamReader(responseStream));

                String s;
                while((s = buffer.readLine()) != null) {
                    loadedPage += s;
                }

                LogD(TAG, "Post response body: " + loadedPage);

                String location = url;
                if (response.getFirstHeader("Location") != null) {
                    location = response.getFirstHeader("Location").getValue();
                }

                // As in the GET task, only a 302 turns the Location into the result; any other
                // status returns an empty string.
                if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    redirect = location;
                }

            } catch (Exception e) {
                LogD(TAG, "Failed to load web page: \n" + e.getMessage());
                e.printStackTrace();
                // A failure returns null at once, skipping the redirect log below.
                return null;
            } finally {
                client.getConnectionManager().shutdown();
            }

            LogD(TAG, "Redirect: " + redirect);
            return redirect;
        }
    }

    /**
     * Posts an empty body to the play-again URL for _latestMatchId. A play reply with match_id and
     * secret starts a new stashed async match unless one is in progress; a not-enough-funds reply
     * resets the match and reports ERROR_NOT_ENOUGH_FUNDS.
     */
    public class PlayAgainTask extends HttpPostTask {
        @Override
        protected String makeUrl() {
            return WebUi.makePlayAgainUrl(_environment.getRoutes(), _server, _latestMatchId);
        }

        @Override
        protected String makeArgs() {
            return "";
        }

        @Override
        protected void onPostExecute(String url) {
            super.onPostExecute(url);
            LogD(TAG, "Background play again finished: " + url);

            String scheme = WebUi.getUrlScheme(url).replace('_', '-');
            Map<String, String> args = WebUi.getUrlArgs(url);

            if (scheme.equals("prilanex://play") &&
                    args.containsKey("match_id") &&
                    args.containsKey("secret"))
            {
                String matchId = args.get("match_id");
                String secret = args.get("secret");

                if (_playingGame) {
                    _eventsListener.onError(ERROR_ALREADY_IN_GAME);
                    return;
                }

                setCurrentMatch(matchId, secret, true);
                _eventsListener.onGameStarted(matchId);
            }

            if (scheme.equals("prilanex://not-enough-funds")) {
                resetCurrentMatch();
                _eventsListener.onError(ERROR_NOT_ENOUGH_FUNDS);
            }
        }
    }

    /**
     * Unlike the POST tasks, it compares the scheme as returned, without turning underscores into
     * hyphens.
     */
    public class StartGameTask extends HttpGetTask {
        @Override
        protected String makeUrl() {
            return WebUi.makeStartGameUrl(_environment.getRoutes(), _server, _latestMatchId);
        }

        @Override
        protected void onPostExecute(String url) {
            super.onPostExecute(url);

            String scheme = WebUi.getUrlScheme(url);
            if (scheme.equals("prilanex://play")) {
                _eventsListener.onGameStarted(_latestMatchId);
            }

            if (scheme.equals("prilanex://not-enough-funds")) {
                // With no match in progress, forfeitGame reports ERROR_NOT_IN_GAME instead of
                // finishing anything.
                forfeitGame();
            }
        }
    }

    /**
     * Result summary passed to onGameResults; background reporting fills only result.
     */
    public class GameInfo {
        public int result;
        public int playersCount;
        public String entryFee;
        public String winningAmount;
    }

    /**
     * One player's row for onGameResults; background reporting passes an empty list.
     */
    public class PlayerScore {
        public String name;
        public String country;
        public String score;
        public boolean me;
    }

    /**
     * Posts the score of the current match. makeUrl and makeArgs read _matchId and _secret on the
     * worker thread, so reportGameFinish leaves the match open until onPostExecute resets it.
     */
    public class ReportGameFinishTask extends HttpPostTask {
        String _score;
        String _userdata;
        // The results are for this match; onPostExecute resets _matchId before they are reported.
        String _reportedMatchId = _matchId;

        public ReportGameFinishTask(Integer score, String userdata) {
            super();
            // The score travels as a decimal string, so 1500 becomes "1500".
            _score = Integer.toString(score);
            _userdata = userdata;
        }

        @Override
        protected String makeUrl() {
            return WebUi.makeReportGameFinishUrl(_environment.getRoutes(), _server, _matchId);
        }

        @Override
        protected String makeArgs() {
            // silent=1 is sent together with the score, secret and userdata as URL-encoded form
            // fields.
            return WebUi.makeUrlEncodedArgsString(
                    "match_score[score]", _score, "match_score[secret]", _secret,
                    "match_score[userdata]", _userdata, "silent", "1");
        }

        @Override
        protected void onPostExecute(String url) {
            super.onPostExecute(url);
            // The match ends before the reply is examined, whatever the scheme, so callbacks below
            // can start a new match.
            resetCurrentMatch();

            LogD(TAG, "Background score reporting finished: " + url);

            String scheme = WebUi.getUrlScheme(url).replace('_', '-');
            Map<String, String> args = WebUi.getUrlArgs(url);

            // Silent results set _playAgainPrompt for playAgain and report
            // GAME_RESULT_BEST_GLOBAL_SCORE with an empty player list for the match captured when
            // the task was built.
            if (scheme.equals("prilanex://silent-results")) {
                LogD(TAG, "Parsing silent results marker");

                GameInfo gameInfo = new GameInfo();
                ArrayList<PlayerScore> playersScore = new ArrayList<>();

                try {
                    _playAgainPrompt = URLDecoder.decode(args.get("play_again_prompt"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }

                gameInfo.result = GAME_RESULT_BEST_GLOBAL_SCORE;
                _eventsListener.onGameResults(_reportedMatchId, gameInfo, playersScore);
            }

            else if (scheme.equals("prilanex://custom-results-redirect")) {
                LogD(TAG, "Parsing redirect marker");

                String redirect = args.get("url");

                try {
                    // UTF-8 is always supported, so the decode does not fail. The decoded URL is
                    // then opened in WebUi as ACTION_CUSTOM_URL.
                    redirect = URLDecoder.decode(redirect, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }

                customUrl(redirect);
            }

            else {
                // Any other scheme only ends the match and logs; no listener event follows.
                LogD(TAG, "Unknown scheme: " + scheme);
            }
        }
    }
}
