/*
 * Holds the constants the client shares between its classes: integer action codes, dialog button
 * labels, error and progress messages, intent extra keys, stash keys and preference names. It also
 * has three lookups. isTablet reads the screen size class, and isIntentAvailable asks the package
 * manager whether any activity handles an intent. isCashIntentAvailable builds the cash extension
 * action from the host package name and checks it through isIntentAvailable.
 */
package co.prilanex.android.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.util.Log;

import java.util.List;

class Ui {

    /**
     * Action codes are plain ints, not an enum, so any code that reads one has to compare it
     * against these exact values.
     */
    public static final int ACTION_INIT = 0;
    public static final int ACTION_FIND_GAME = 1;
    public static final int ACTION_FORFEIT_GAME = 2;
    public static final int ACTION_REPORT_GAME_FINISH = 3;
    public static final int ACTION_PROLONG_GAME = 5;
    public static final int ACTION_SHOW_NOTIFICATION = 9;
    public static final int ACTION_SHOW_NOTIFICATION_HANDLED = 10;
    public static final int ACTION_VIEW_LEADERBOARD = 11;
    public static final int ACTION_DEPOSIT = 12;
    public static final int ACTION_CAMPAIGNS = 13;
    public static final int ACTION_CUSTOM_URL = 14;

    /**
     * Negative, so it cannot clash with any of the non-negative action codes above.
     */
    public static final int ACTION_NONE = -1;

    /**
     * Each button has its own constant even where the text is the same, such as the three "Retry"
     * labels, so one dialog's wording can change without touching the others.
     */
    public static final String BUTTON_NO_INTERNET_RETRY = "Retry";
    public static final String BUTTON_NO_INTERNET_RETURN = "Return";
    public static final String BUTTON_LOCATION_DISABLED_ACTIVATE = "Activate";
    public static final String BUTTON_LOCATION_DISABLED_SKIP = "Skip";
    public static final String BUTTON_LOCATION_UNAVAILABLE_RETRY = "Retry";
    public static final String BUTTON_LOCATION_UNAVAILABLE_SKIP = "Skip";
    public static final String BUTTON_PRILANEX_UNAVAILABLE_RETRY = "Retry";
    public static final String BUTTON_PRILANEX_UNAVAILABLE_RETURN = "Return";

    public static final String BUTTON_NO_CAMERA_OK = "OK";

    /**
     * Text shown to the user as-is; nothing here formats or localises it.
     */
    public static final String ERROR_MESSAGE_NO_INTERNET = "You failed to connect to the prilanex network. Please check your internet connection and try again.";
    public static final String ERROR_MESSAGE_LOCATION_DISABLED = "Location services are not active. Please be sure that location services are active on your phone to play for cash.";
    public static final String ERROR_MESSAGE_LOCATION_UNAVAILABLE = "Your location cannot be determined. Please be sure that location services are active on your phone to play for cash.";
    public static final String ERROR_MESSAGE_LOCATION_DENIED = "Prilanex is unavailable in your current location. Please see our Terms & Conditions for more information on geographical restrictions.";
    public static final String ERROR_MESSAGE_PRILANEX_UNAVAILABLE = "The prilanex service is temporarily unavailable. Please try again later.";

    public static final String ERROR_MESSAGE_NO_CAMERA_FOR_KYC = "You need camera for this action";

    public static final String PROGRESS_MESSAGE_LOCATION_FETCH = "Retrieving your location...";
    public static final String PROGRESS_MESSAGE_DOWNLOAD_CASH_EXTENSION = "Downloading PrilaNex extension...";

    /**
     * Keys for intent extras; a writer and a reader must use the same constant, as
     * NotificationSender does for the match id, notification id and push token.
     */
    public static final String EXTRA_LAUNCH_MODE = "PrilaNexLaunchMode";
    public static final String EXTRA_ACTION = "Action";
    public static final String EXTRA_BUNDLE_ID = "BundleId";
    public static final String EXTRA_RESULT = "Result";
    public static final String EXTRA_FINGERPRINT = "Fingerprint";
    public static final String EXTRA_USERDATA = "Userdata";
    public static final String EXTRA_MATCH_ID = "MatchId";
    public static final String EXTRA_PLAYER_NAME = "PlayerName";
    public static final String EXTRA_SCORE = "Score";
    public static final String EXTRA_LOCATION = "Location";
    public static final String EXTRA_HAS_CASH_EXTENSION = "HasCashExtension";
    public static final String EXTRA_PUSH_TOKEN = "PushToken";
    public static final String EXTRA_NOTIFICATION_ID = "NotificationId";
    public static final String EXTRA_PLAYER_INDEX = "PlayerIndex";
    public static final String EXTRA_GAME_ID = "GameId";
    public static final String EXTRA_MAX_PLAYERS = "MaxPlayers";
    public static final String EXTRA_URL = "Url";
    public static final String EXTRA_WEB_UI_URLS = "WebUiUrls";

    /**
     * Most keys in this group carry a "PrilaNex" prefix, while Secret and NoCash do not, so a
     * rename has to follow each constant's actual string.
     */
    public static final String EXTRA_SERVER = "PrilaNexServer";
    public static final String EXTRA_SECRET = "Secret";
    public static final String EXTRA_FOR_CASH = "PrilaNexForCash";
    public static final String EXTRA_NO_CASH = "NoCash";
    public static final String EXTRA_VERBOSE = "PrilaNexVerbose";
    public static final String EXTRA_GCM_REG_ID = "PrilaNexGcmRegId";
    public static final String EXTRA_ADM_REG_ID = "PrilaNexAdmRegId";
    public static final String EXTRA_DEVICE_ID = "PrilaNexDeviceId";
    public static final String EXTRA_ANDROID_ID = "PrilaNexAndroidId";
    public static final String EXTRA_USERNAME_OVERRIDE = "PrilaNexUsernameOverride";
    public static final String EXTRA_FIRST_NAME_OVERRIDE = "PrilaNexFirstNameOverride";
    public static final String EXTRA_LAST_NAME_OVERRIDE = "PrilaNexLastNameOverride";
    public static final String EXTRA_EMAIL_OVERRIDE = "PrilaNexEmailOverride";
    public static final String EXTRA_DATE_OF_BIRTH_OVERRIDE = "PrilaNexDateOfBirthOverride";
    public static final String EXTRA_PHONE_NUMBER = "PrilaNexPhoneNumber";
    public static final String EXTRA_PHONE_NUMBER_OVERRIDE = "PrilaNexPhoneNumberOverride";
    public static final String EXTRA_ALTERNATIVE_RESULT_DELIVERY = "PrilaNexAlternativeResultDelivery";

    /**
     * STASHED_MATCH_ID has the same text as EXTRA_MATCH_ID, "MatchId", but is a separate constant,
     * so the two keys can change independently.
     */
    public static final String STASHED_GCM_REG_ID = "GcmRegId";
    public static final String STASHED_GCM_REG_VERSION_CODE = "GcmRegVersionCode";
    public static final String STASHED_GCM_REG_TIMESTAMP = "GcmRegTimeStamp";
    public static final String STASHED_MATCH_ID = "MatchId";

    public static final String PRILANEX_MATCH_IN_PROGRESS_PREFS = "PrilaNexMatchInProgressPrefs";

    public static final String PRILANEX_WEB_UI_RESULT_PREFS = "PrilaNexWebUiResultPrefs";

    public static final String CASH_EXTENSION_PACKAGE_SUFFIX = ".cashextension";

    /**
     * Built from the package suffix, so the action always reads ".cashextension.MAIN" and follows
     * any change to the suffix.
     */
    public static final String CASH_EXTENSION_ACTION_SUFFIX = CASH_EXTENSION_PACKAGE_SUFFIX + ".MAIN";

    public static final boolean ALLOW_GALLERY_IMAGES_FOR_KYC = false;

    /**
     * Masks out the size class from screenLayout; LARGE and XLARGE are the values at or above
     * SCREENLAYOUT_SIZE_LARGE, so both count as a tablet and SMALL or NORMAL do not.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the ones an
     * implicit startActivity could reach; true means at least one matched.
     */
    public static boolean isIntentAvailable(Context ctx, Intent intent) {
        final PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static boolean isCashIntentAvailable(Context ctx) {
        // With a host package "com.example.game" this gives the action
        // "com.example.game.cashextension.MAIN", so each game looks for its own extension.
        final String action = ctx.getPackageName() + Ui.CASH_EXTENSION_ACTION_SUFFIX;
        Log.d("PrilaNex", "Looking up " + action);
        return isIntentAvailable(ctx, new Intent(action));
    }
}
