/*
 * Hosts the backend's web pages in a WebView and turns them into results for the app that launched
 * this activity. onCreate reads the server, action and player details from Intent extras and
 * restores the stored session cookie. It then loads a page, posts a form, or runs a PUT through
 * HttpRequestTask, depending on the action. Every navigation passes through CustomWebViewClient
 * into checkExitMarkers, which may download an APK, start a picture flow that onActivityResult
 * uploads, open settings, or finish with a result code. reportResult lets only the first result
 * through, and finish(Intent) either broadcasts and stashes that result or sets it as the activity
 * result.
 */
package co.prilanex.android.client;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one request. The Intent that started it fixes the server, the action and the
 * result delivery mode for its whole lifetime.
 */
public class WebUi extends Activity {

	static final String TAG = "PrilaNexWebUi";
	public static final String PRILANEX_MARKER = "prilanex://";
	public static final String PRILANEX_MARKER_WAITING_ROOM = PRILANEX_MARKER + "waiting-room";
	public static final String PRILANEX_MARKER_PLAY = PRILANEX_MARKER + "play";
	public static final String PRILANEX_MARKER_PLAY_AGAIN = PRILANEX_MARKER + "play-again";
	public static final String PRILANEX_MARKER_PLAY_FOR_FUN = PRILANEX_MARKER + "play-for-fun";
	public static final String PRILANEX_MARKER_CANNOT_PROLONG_MATCH = PRILANEX_MARKER + "cannot-prolong-match";
	public static final String PRILANEX_MARKER_CUSTOM_MATCH_RESULTS_MARKER = PRILANEX_MARKER + "custom-results-redirect";
	public static final String PRILANEX_MARKER_SILENT_RESULTS_MARKER = PRILANEX_MARKER + "silent-results";
	public static final String PRILANEX_MARKER_CUSTOM_PLAY_AGAIN_MARKER = PRILANEX_MARKER + "custom-play-again-redirect";
	public static final String PRILANEX_MARKER_CLOSE = PRILANEX_MARKER + "close";
	public static final String PRILANEX_MARKER_NOT_ENOUGH_FUNDS = PRILANEX_MARKER + "not-enough-funds";
	public static final String PRILANEX_MARKER_OPEN_CASH_GAME = PRILANEX_MARKER + "open-cash-game";
	public static final String PRILANEX_MARKER_LOCATION_DENIED = PRILANEX_MARKER + "location-denied";
	public static final String PRILANEX_MARKER_XMPP_ONLINE = PRILANEX_MARKER + "xmpp-online";
	public static final String PRILANEX_MARKER_XMPP_OFFLINE = PRILANEX_MARKER + "xmpp-offline";
	public static final String PRILANEX_MARKER_OPEN_CAMERA = PRILANEX_MARKER + "open-camera";
    public static final String PRILANEX_MARKER_OPEN_SETTINGS = PRILANEX_MARKER + "open-settings";

	/**
	 * Name of the preferences file and key that carry the session id across launches.
	 * updateSessionId writes them and recoverSessionId reads them back in onCreate.
	 */
	public static final String PRILANEX_PREFERENCES = "PrilaNexPrefs";
	public static final String STASHED_SESSION_ID = "SessionId";

	/**
	 * Values of the "PrilaNexServer" extra. getHost maps them to a host, and any value not listed
	 * here falls back to the integration host.
	 */
	public static final int SERVER_INTEGRATION = 0;
	public static final int SERVER_SANDBOX = 1;
	public static final int SERVER_PRODUCTION = 2;
	public static final int SERVER_QA = 3;


	/**
	 * Carried in the "Result" extra. When results are not delivered by broadcast they are also the
	 * activity result code, and RESULT_CLOSED (0) then equals Activity.RESULT_CANCELED.
	 */
	public static final int RESULT_CLOSED = 0;
	public static final int RESULT_ASYNC_GAME_READY = 1;
	public static final int RESULT_PAGE_LOAD_ERROR = 2;
	public static final int RESULT_LOCATION_DENIED = 3;
	public static final int RESULT_CANNOT_PROLONG_GAME = 4;
	public static final int RESULT_PLAY_AGAIN = 5;
	public static final int RESULT_PLAY_FOR_FUN = 6;
	public static final int RESULT_OPEN_CASH_GAME = 7;
	public static final int RESULT_SYNC_GAME_FOUND = 8;

	/**
	 * Distinct request codes let onActivityResult tell the package installer's return apart from
	 * the picture capture's return.
	 */
	private static final int REQUEST_SELECT_PICTURE = 8227;
	private static final int REQUEST_CASH_INSTALLATION = 8228;

	/**
	 * Sent as the "page" argument only when cash play is off and no cash extension is installed.
	 */
	public static final String PAGE_DOWNLOAD = "download";
	public static final String ORIENTATION_TABLET = "tablet";

    /**
     * Replaced in onCreate by the "PrilaNexAlternativeResultDelivery" extra, which defaults to
     * true. When true, results go out as a local broadcast and are also stashed in preferences;
     * when false they go through setResult.
     */
    private boolean _alternativeResultDelivery = true;

	/**
	 * Query argument names appended by makeUrl. PRILANEX_ARG_XMPP_USERNAME holds the same string
	 * as PRILANEX_ARG_USERNAME, and the bracketed device names go into the query unencoded because
	 * makeUrl encodes only values.
	 */
	public static final String PRILANEX_ARG_USERNAME = "username";
	public static final String PRILANEX_ARG_ANDROID_SIGNATURE = "android_signature";
	public static final String PRILANEX_ARG_BUNDLE_ID = "bundle_id";
	public static final String PRILANEX_ARG_MATCH_ID = "match_id";
	public static final String PRILANEX_ARG_SECRET = "secret";
	public static final String PRILANEX_ARG_PLAYER_NAME = "player_name";
	public static final String PRILANEX_ARG_PLAYER_INDEX = "player_index";
	public static final String PRILANEX_ARG_MAX_PLAYERS = "max_players";
	public static final String PRILANEX_ARG_SILENT = "silent";
	public static final String PRILANEX_ARG_XMPP_USERNAME = "username";
	public static final String PRILANEX_ARG_XMPP_PASSWORD = "password";
	public static final String PRILANEX_ARG_URL = "url";
    public static final String PRILANEX_ARG_INSTALLED_CASH_GAME = "installed_cash_game";
	public static final String PRILANEX_ARG_CASH = "cash";
    public static final String PRILANEX_ARG_PAGE = "page";
    public static final String PRILANEX_ARG_ORIENTATION = "orientation";
	public static final String PRILANEX_ARG_DEVICE_PHONE_NUMBER = "device[phone_number]";
	public static final String PRILANEX_ARG_DEVICE_ANDROID_ID = "device[android_id]";
	public static final String PRILANEX_ARG_GCM_REG_ID = "device[gcm_reg_id]";
	public static final String PRILANEX_ARG_ADM_REG_ID = "device[adm_reg_id]";
	public static final String PRILANEX_ARG_NOTIFICATION_ID = "notification_id";
	public static final String PRILANEX_ARG_PUSH_TOKEN = "push_token";
	public static final String PRILANEX_ARG_FIRST_NAME = "first_name";
	public static final String PRILANEX_ARG_LAST_NAME = "last_name";
	public static final String PRILANEX_ARG_EMAIL = "email";
	public static final String PRILANEX_ARG_MOBILE_PHONE = "mobile_phone";
	public static final String PRILANEX_ARG_DATE_OF_BIRTH = "date_of_birth";
	public static final String PRILANEX_ARG_TYPE = "type";
	public static final String PRILANEX_ARG_DOCUMENT = "document";

	public static final String HEADER_COOKIE = "Cookie";
	public static final String HEADER_PRILANEX_SDK = "Prilanex-SDK";
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	public static final String COOKIE_SESSION_ID = "_session_id";

	/**
	 * Sent as the score value in place of a number when a game is forfeited.
	 */
	public static final String FORFEIT = "forfeit";
	public static final String POST_ARGUMENT_SCORE = "match_score[score]";
	public static final String POST_ARGUMENT_USERDATA = "match_score[userdata]";
	public static final String POST_ARGUMENT_SECRET = "match_score[secret]";

	public static final String INTEGRATION_HOST = "http://integration.backend.example";
	public static final String SANDBOX_HOST = "https://app.sandbox.backend.example";
	public static final String PRODUCTION_HOST = "https://app.backend.example";
	public static final String QA_HOST = "http://app.qa.backend.example";

	public static final String ROUTES_PATH = "/mobile/routes";

	/**
	 * Keys looked up in the routes JSON from the "WebUiUrls" extra. A key missing from that JSON
	 * leaves the bare host as the URL. PATH_KEY_PLAY_FOR_CASH and PATH_KEY_HOME hold the same
	 * string, so both select the same route entry.
	 */
	public static final String PATH_KEY_SILENT_PLAY_AGAIN = "silent_play_again_path";
	public static final String PATH_KEY_READY = "play_mobile_waiting_room_path";
	public static final String PATH_KEY_MATCH_PROLONG = "match_prolong_path";
	public static final String PATH_KEY_MATCH_RESULT = "match_result_path";
	public static final String PATH_KEY_VIEW_LEADERBOARD = "view_leaderboard_path";
	public static final String PATH_KEY_DEPOSIT = "deposit_path";
	public static final String PATH_KEY_CAMPAIGNS = "campaigns_path";
	public static final String PATH_KEY_UPLOAD_DOCUMENT = "upload_document";
	public static final String PATH_KEY_HOME = "home_path";
	public static final String PATH_KEY_PLAY_FOR_CASH = "home_path";

	/**
	 * Placeholders starting with ':' are swapped textually inside the route path. They are never
	 * appended as query arguments.
	 */
	public static final String ARG_KEY_MATCH_ID = ":match_id";
	public static final String ARG_KEY_GAME_ID = ":game_id";
	public static final String ARG_KEY_GPS_LATITUDE = ":gps_latitude";
	public static final String ARG_KEY_GPS_LONGITUDE = ":gps_longitude";

	/**
	 * Starts false and is flipped once by reportResult. It stays true for the rest of the
	 * activity's life.
	 */
	private boolean _resultReported;
	private Context _context;
	private WebView _webView;
	private JSONObject _urls;
	private String _sessionId;
	/**
	 * Id returned by DownloadManager.enqueue. The completion receiver queries by this field and
	 * not by the id carried in the broadcast, so only the most recently enqueued download is
	 * examined.
	 */
	private long _downloadId;
	/**
	 * Non-null only while the download dialog is showing. It is cleared when the download
	 * completes or the user cancels the dialog.
	 */
	private ProgressDialog _downloadProgress = null;

	private BroadcastReceiver _downloadReceiver;

	private boolean _verbose;
	private int _server;

	/**
	 * Set when the camera flow starts in checkExitMarkers. onActivityResult uses it as the
	 * fallback image location and then resets it together with _documentType.
	 */
	private Uri _documentImageUri;
	private String _documentType;

	/**
	 * Kept in a field so the dialog's own button and cancel listeners can dismiss it.
	 */
	private AlertDialog _noCameraForKyc;

    /**
     * Home URL built in onCreate. Both HttpRequestTask callbacks load it when the request fails
     * and the task yields null.
     */
    private String _fallbackUrl = "";

	/**
	 * The TAG parameter shadows the field. Messages reach CpLog.d only when the "PrilaNexVerbose"
	 * extra was true.
	 */
	private void LogD(String TAG, String message) {
		if (_verbose)
			CpLog.d(_context, TAG, message);
	}

	/**
	 * Maps a server constant to its base URL; for example, 1 gives SANDBOX_HOST and 7 gives
	 * INTEGRATION_HOST through the default.
	 */
	public static String getHost(int server)
	{
		String host = INTEGRATION_HOST;
		switch(server)
		{
			case SERVER_SANDBOX: host = SANDBOX_HOST; break;
			case SERVER_PRODUCTION: host = PRODUCTION_HOST; break;
			case SERVER_QA: host = QA_HOST; break;
		}
		return host;
	}

	private String getHost() {

		return getHost(_server);
	}

	/**
	 * Returns true on the first call only. Every result path calls it before finishing, so when a
	 * marker has already finished the activity, the later onDestroy does not send a second
	 * RESULT_CLOSED.
	 */
	private boolean reportResult() {
		if (_resultReported)
			return false;
		else {
			_resultReported = true;
			return true;
		}
	}

	/**
	 * Builds an ACTION_SEND intent that carries the request action and the result code under the
	 * "Action" and "Result" extras. The same intent object is either broadcast or passed to
	 * setResult.
	 */
	private static Intent makeResult(int action,
			int result) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra("Action", action);
		intent.putExtra("Result", result);

		return intent;
	}

	/**
	 * Echoes the "Action" extra that launched this activity, so the receiver can match the result
	 * to the request that caused it.
	 */
	private Intent makeResult(int result) {
		return makeResult(getIntent().getIntExtra("Action", Ui.ACTION_INIT), result);
	}

	private Intent makeAsyncGameReadyResult(String matchId,
			String secret) {
		Intent intent = makeResult(RESULT_ASYNC_GAME_READY);
		intent.putExtra("MatchId", matchId);
		intent.putExtra("Secret", secret);

		return intent;
	}

	/**
	 * Only this result carries player name, index and player count. stashResults does not save
	 * them, so reSendResults cannot restore them.
	 */
	private Intent makeSyncGameFoundResult(String matchId, String secret, String playerName, int playerIndex, int maxPlayers) {
		Intent intent = makeResult(RESULT_SYNC_GAME_FOUND);
		intent.putExtra("MatchId", matchId);
		intent.putExtra("Secret", secret);
		intent.putExtra("PlayerName", playerName);
		intent.putExtra("PlayerIndex", playerIndex);
		intent.putExtra("MaxPlayers", maxPlayers);

		return intent;
	}

	/**
	 * Saves action, result, match id and secret in a separate preferences file so that
	 * reSendResults can rebuild the result later. apply writes to disk asynchronously.
	 */
	private void stashResults(Context context, Intent intent) {
		LogD(TAG, "Stashing WebUI results");
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("PrilaNexWebUiResultPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt("Action", intent.getIntExtra("Action", Ui.ACTION_NONE));
        editor.putInt("Result", intent.getIntExtra("Result", RESULT_CLOSED));
        editor.putString("MatchId", intent.getStringExtra("MatchId"));
        editor.putString("Secret", intent.getStringExtra("Secret"));

        editor.apply();
    }

    /**
     * Only Action is reset to ACTION_NONE. The other stored fields remain, but reSendResults
     * ignores them once Action is NONE.
     */
    public static void discardResults(Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("PrilaNexWebUiResultPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt("Action", Ui.ACTION_NONE);
        editor.apply();
    }

    /**
     * Rebroadcasts a stashed result unless it was discarded. Match id and secret that are missing
     * come back as empty strings and not as null.
     */
    public static void reSendResults(Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("PrilaNexWebUiResultPrefs", Context.MODE_PRIVATE);
        if (sharedPreferences.getInt("Action", Ui.ACTION_NONE) != Ui.ACTION_NONE) {

            Intent results = makeResult(sharedPreferences.getInt("Action", Ui.ACTION_NONE), sharedPreferences.getInt("Result", RESULT_CLOSED));
            results.putExtra("MatchId", sharedPreferences.getString("MatchId", ""));
            results.putExtra("Secret", sharedPreferences.getString("Secret", ""));

            LocalBroadcastManager.getInstance(context).sendBroadcast(results);
        }
    }

    /**
     * In broadcast mode the result is stashed before it is sent, so it survives even if no
     * receiver is registered. Otherwise the "Result" extra doubles as the activity result code.
     * Either way the activity then finishes.
     */
    private void finish(Intent resultIntent) {
		LogD(TAG, "WebUi finished: " + resultIntent.getIntExtra("Result", RESULT_CLOSED));
        if (_alternativeResultDelivery) {
            stashResults(_context, resultIntent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        }
		else
			setResult(resultIntent.getIntExtra("Result", RESULT_CLOSED), resultIntent);
		finish();
	}

	/**
	 * Malformed JSON yields an empty object, so every later makeUrl call then falls back to the
	 * bare host.
	 */
	private static JSONObject initUrls(String urls) {
		JSONObject urlsObject;
		try {
			urlsObject = new JSONObject(urls);
		} catch (JSONException e) {
			urlsObject = new JSONObject();
		}

		return urlsObject;
	}

	/**
	 * Static so callers can build URLs without an activity instance. For example, with routes
	 * {"play_mobile_waiting_room_path":"/m/:match_id"}, server 2 and match "42", the result is the
	 * production host followed by "/m/42".
	 */
	public static String makeStartGameUrl(JSONObject urls, int server, String matchId) {
		return makeUrl(getHost(server),
				urls,
				PATH_KEY_READY,
				ARG_KEY_MATCH_ID, matchId);
	}

	public static String makePlayAgainUrl(JSONObject urls, int server, String matchId) {
		return makeUrl(getHost(server),
				urls,
				PATH_KEY_SILENT_PLAY_AGAIN,
				ARG_KEY_MATCH_ID, matchId);
	}

	public static String makeReportGameFinishUrl(JSONObject urls, int server, String matchId) {
		return makeUrl(getHost(server),
				urls,
				PATH_KEY_MATCH_RESULT,
				ARG_KEY_MATCH_ID, matchId);
	}

	private String makeUrl(String pathKey, String... args) {
		return makeUrl(getHost(), _urls, pathKey, args);
	}

	/**
	 * Appends the route path, then reads args as key/value pairs; an odd trailing argument is
	 * ignored. Keys starting with ':' replace that text in the URL raw and unencoded, and a null
	 * value there makes String.replace throw NullPointerException. Other keys become query
	 * arguments only when their value is non-empty, encoded with Uri.encode. For example, path
	 * "/g/:game_id" with (":game_id","7","email","a b","cash","") gives host+"/g/7?email=a%20b".
	 */
	private static String makeUrl(String host,
			JSONObject urls,
			String pathKey, String... args) {
		if (urls.has(pathKey)) {
			String path = "";
			try {
				path = (String) urls.get(pathKey);
			} catch (JSONException e) {

			}
			host += path;
		}
		// The separator is chosen per argument, so a route path that already contains '?' is
		// extended with '&'.
		for (int i = 0; i < args.length / 2; ++i) {
			if (args[i * 2].startsWith(":"))
				host = host.replace(args[i * 2], args[i * 2 + 1]);
			else if (args[i * 2 + 1] != null && args[i * 2 + 1].length() > 0)
				host += (host.contains("?") ? "&" : "?") + args[i * 2] + "="
						+ Uri.encode(args[i * 2 + 1]);
		}

		return host;
	}

	/**
	 * Pairs with a null or empty value are skipped and nothing is encoded. For example,
	 * ("a","1","b","","c","x y") gives "a=1&c=x y".
	 */
	public static String makeArgsString(String... args) {
		String url = "";
		for (int i = 0; i < args.length / 2; ++i) {
			if (args[i * 2 + 1] != null && args[i * 2 + 1].length() > 0)
				url += (url.length() == 0 ? "" : "&") + args[i * 2]
						+ "=" + args[i * 2 + 1];
		}

		return url;
	}

	/**
	 * Same as makeArgsString but with form encoding, so a space becomes '+'. For example, ("c","x
	 * y") gives "c=x+y". UTF-8 is always supported, so the catch does no more than log.
	 */
	public static String makeUrlEncodedArgsString(String... args) {
		String url = "";
		for (int i = 0; i < args.length / 2; ++i) {
			if (args[i * 2 + 1] != null && args[i * 2 + 1].length() > 0)
				try {
					url += (url.length() == 0 ? "" : "&") + args[i * 2]
							+ "="
							+ URLEncoder.encode(args[i * 2 + 1], "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
		}

		return url;
	}

	/**
	 * Unlike the builders above, it keeps empty and null values as "key=", so every field is
	 * always sent. Keys are not encoded. For example, (score,"forfeit",secret,"s1") gives
	 * "match_score[score]=forfeit&match_score[secret]=s1". With no arguments it yields an empty
	 * array, which the PUT uses as its body.
	 */
	private static byte[] makeUrlEncodedPostData(String... args) {
		byte[] result = null;
		try {
			String post = "";
			for (int i = 0; i < args.length / 2; ++i) {
				if (i > 0)
					post += "&";
				post += args[i * 2] + "=" + (args[i * 2 + 1] == null ? "" : URLEncoder.encode(args[i * 2 + 1], "UTF-8"));
			}
			result = post.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {

		}

		return result;
	}

	/**
	 * Appends the session id to a fixed prefix. With no session id, the boundary is the prefix
	 * alone.
	 */
	private String makeBoundary() {
		return "0xKhTmLbOuNdArYx" + _sessionId;
	}

	/**
	 * Falls back to an empty array, so a failed conversion writes nothing instead of throwing.
	 */
	private static byte[] utf8(String string) {
		byte[] bytes;
		try {
			bytes = string.getBytes("UTF-8");
		} catch (Exception e) {
			bytes = new byte[0];
		}

		return bytes;
	}

	/**
	 * Args come in groups of four: key, content type, file name and value. An empty type makes a
	 * text part whose value must be a String. A non-empty type makes a binary part whose value
	 * must be a byte[], and a null value there leaves only the disposition line. Any exception,
	 * including a wrong value type, yields an empty body.
	 */
	private static byte[] makeMultipartFormPostData(String boundary, Object... args)
	{
		byte[] result;
		try
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();

			for (int i = 0; i < args.length / 4; ++i)
			{
				String key = (String)args[i * 4];
				String type = (String)args[i * 4 + 1];
				String fileName = (String)args[i * 4 + 2];
				Object value = args[i * 4 + 3];

				// Every part, the first included, is preceded by CRLF and the boundary line, and
				// the body ends with the closing "--boundary--" delimiter.
				output.write(utf8("\r\n--" + boundary + "\r\n"));
				if (fileName != null && fileName.length() > 0)
					output.write(utf8("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + fileName + "\"\r\n"));
				else
					output.write(utf8("Content-Disposition: form-data; name=\"" + key + "\"\r\n"));
				if (type != null && type.length() > 0)
				{
                    if (value != null)
                    {
                        output.write(utf8("Content-Type: " + type + "\r\n"));
                        output.write(utf8("Content-Transfer-Encoding: binary\r\n\r\n"));
                        output.write((byte[])value);
                    }
				}
				else
				{
					output.write(utf8("\r\n"));
					output.write(utf8((String)value));
				}
			}

			output.write(utf8("\r\n--" + boundary + "--\r\n"));
			result = output.toByteArray();
		}
		catch(Exception e)
		{
			result = new byte[0];
		}

		return result;
	}

	private void recoverSessionId()
	{
		// Gives "" when nothing is stored. setWebViewSessionId and HttpRequestTask treat "" as
		// having no session.
		_sessionId = _context.getSharedPreferences(PRILANEX_PREFERENCES, Context.MODE_PRIVATE).getString(STASHED_SESSION_ID, "");
	}

	/**
	 * Puts the stored id into WebView's cookie store, scoped to the host's domain, before any page
	 * loads. sync pushes it to persistent storage.
	 */
	private void setWebViewSessionId() {

		if (_sessionId.length() != 0) {
			String cookieString = COOKIE_SESSION_ID + "=" + _sessionId + "; domain=" + Uri.parse(getHost()).getHost();
			CookieManager.getInstance().setCookie(getHost(), cookieString);
			LogD(TAG, "Setting session cookie for " + getHost());
			CookieSyncManager.getInstance().sync();
		}
	}

	/**
	 * Parses the header string that CookieManager returns, "a=b; c=d". Tokens keep their leading
	 * space after split(";"), so the name is matched with contains. Any cookie whose name includes
	 * "_session_id" matches, and the last one wins. Values are cut at a second '=', so
	 * "_session_id=ab=c" stores "ab". Empty values never clear the stored id.
	 */
	private void updateSessionId() {
		String cookieString = CookieManager.getInstance().getCookie(
				getHost());
		if (cookieString != null) {
			String[] tokens = cookieString.split(";");
			for (String token : tokens) {
				String[] keyValuePair = token.split("=");
				if (keyValuePair.length >= 2) {
					String key = keyValuePair[0];
					if (key.contains(COOKIE_SESSION_ID)) {
						String value = keyValuePair[1];
						value = value.trim();
						if (value.length() > 0) {
							_sessionId = value;
							SharedPreferences preferences = _context.getSharedPreferences(PRILANEX_PREFERENCES, Context.MODE_PRIVATE);
							SharedPreferences.Editor preferencesEditor = preferences.edit();
							preferencesEditor.putString(STASHED_SESSION_ID, value);
							preferencesEditor.apply();
						}
					}
				}
			}
		}
	}

	/**
	 * super is not called, so back never navigates the WebView. It closes with RESULT_CLOSED once,
	 * and after a result has been reported it does nothing.
	 */
	@Override
	public void onBackPressed() {
		if (reportResult())
			finish(makeResult(RESULT_CLOSED));
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, which runs at the end of onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		_context = this;
		Intent intent = getIntent();
		_server = intent.getIntExtra("PrilaNexServer", SERVER_INTEGRATION);
		_verbose = intent.getBooleanExtra("PrilaNexVerbose", false);
        _alternativeResultDelivery = intent.getBooleanExtra("PrilaNexAlternativeResultDelivery", true);
		int action = intent.getIntExtra("Action", Ui.ACTION_INIT);
		String gameId = intent.getStringExtra("GameId");
		String bundleId = intent.getStringExtra("BundleId");
		boolean noCash = intent.getBooleanExtra("NoCash", false);
		boolean hasCashExtension = intent.getBooleanExtra("HasCashExtension", false);
		String fingerprint = intent.getStringExtra("Fingerprint");
		// Read as a Parcelable; when it is absent the GPS placeholders are replaced with empty
		// strings.
		Location location = (Location)intent.getExtras().get("Location");
		String gcmRegId = intent.getStringExtra("PrilaNexGcmRegId");
		String admRegId = intent.getStringExtra("PrilaNexAdmRegId");
		String deviceId = intent.getStringExtra("PrilaNexDeviceId");
		String phoneNumber = intent.getStringExtra("PrilaNexPhoneNumber");
        boolean isTablet = Ui.isTablet(_context);

		LogD(TAG, "WebUi.GCM regID: " + gcmRegId);
		
		// Order matters here. CookieSyncManager must exist before setWebViewSessionId calls
		// getInstance, and recoverSessionId must fill _sessionId before it is copied into the
		// cookie.
		_urls = initUrls(intent.getStringExtra("WebUiUrls"));
		CookieSyncManager.createInstance(_context);
		recoverSessionId();
		setWebViewSessionId();
		// Registered here and unregistered in onDestroy, so it covers the whole activity lifetime.
		registerDownloadsReceiver();

		// Reset so that the first marker or error of this instance can report.
		_resultReported = false;
		_webView = new WebView(_context);
		_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.getSettings().setBuiltInZoomControls(false);
		_webView.setVerticalScrollBarEnabled(false);
		_webView.setHorizontalScrollBarEnabled(false);
		_webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        CookieManager.getInstance().setAcceptCookie(true);
        // Routes every navigation through checkExitMarkers.
        _webView.setWebViewClient(new CustomWebViewClient(this));
		_webView.setWebChromeClient(new CustomWebChromeClient());

		LogD(TAG, "Started webUi, cookie present: " + (CookieManager.getInstance().getCookie(getHost()) != null));
		LogD(TAG, "AllowFileAccess = " + _webView.getSettings().getAllowFileAccess());
		LogD(TAG, "BlockNetworkImage = " + _webView.getSettings().getBlockNetworkImage());
		LogD(TAG, "BlockNetworkLoads = " + _webView.getSettings().getBlockNetworkLoads());
		LogD(TAG, "DatabaseEnabled = " + _webView.getSettings().getDatabaseEnabled());
		LogD(TAG, "DatabasePath = " + _webView.getSettings().getDatabasePath());
		LogD(TAG, "DomStorageEnabled = " + _webView.getSettings().getDomStorageEnabled());
		LogD(TAG, "JavaScriptCanOpenWindowsAutomatically = " + _webView.getSettings().getJavaScriptCanOpenWindowsAutomatically());
		LogD(TAG, "JavaScriptEnabled = " + _webView.getSettings().getJavaScriptEnabled());
		LogD(TAG, "LoadWithOverviewMode = " + _webView.getSettings().getLoadWithOverviewMode());
		LogD(TAG, "LoadsImagesAutomatically = " + _webView.getSettings().getLoadsImagesAutomatically());
		LogD(TAG, "UseWideViewPort = " + _webView.getSettings().getUseWideViewPort());
		LogD(TAG, "UserAgentString = " + _webView.getSettings().getUserAgentString());
		LogD(TAG, "PluginState = " + _webView.getSettings().getPluginState());

		// These stay empty unless an override extra is set, and makeUrl then leaves them out of
		// the query.
		String firstName = "";
		String lastName = "";
		String username = "";
		String dateOfBirth = "";
		String email = "";

		// Overrides
		String firstNameOverride = intent.getStringExtra("PrilaNexFirstNameOverride");
		if (firstNameOverride != null && firstNameOverride.length() > 0) {
			firstName = firstNameOverride;
		}
		String lastNameOverride = intent.getStringExtra("PrilaNexLastNameOverride");
		if (lastNameOverride != null && lastNameOverride.length() > 0) {
            lastName = lastNameOverride;
		}
		String usernameOverride = intent.getStringExtra("PrilaNexUsernameOverride");
		if (usernameOverride != null && usernameOverride.length() > 0) {
            username = usernameOverride;
		}
		String dateOfBirthOverride = intent.getStringExtra("PrilaNexDateOfBirthOverride");
		if (dateOfBirthOverride != null && dateOfBirthOverride.length() > 0) {
            dateOfBirth = dateOfBirthOverride;
		}
		String emailOverride = intent.getStringExtra("PrilaNexEmailOverride");
		if (emailOverride != null && emailOverride.length() > 0) {
            email = emailOverride;
		}
		String phoneNumberOverride = intent.getStringExtra("PrilaNexPhoneNumberOverride");
		if (phoneNumberOverride != null && phoneNumberOverride.length() > 0) {
            phoneNumber = phoneNumberOverride;
		}

		// Same arguments as the home route but without notification data. fingerprint must be
		// non-null; its colons are removed, so "AB:CD" becomes "ABCDEF". cash is "false" only when
		// NoCash is set.
		_fallbackUrl = makeUrl(PATH_KEY_HOME,
                ARG_KEY_GAME_ID, gameId,
                ARG_KEY_GPS_LATITUDE, location == null ? "" : Double.toString(location.getLatitude()),
                ARG_KEY_GPS_LONGITUDE, location == null ? "" : Double.toString(location.getLongitude()),
                PRILANEX_ARG_FIRST_NAME, firstName,
                PRILANEX_ARG_LAST_NAME, lastName,
                PRILANEX_ARG_USERNAME, username,
                PRILANEX_ARG_DATE_OF_BIRTH, dateOfBirth,
                PRILANEX_ARG_MOBILE_PHONE, phoneNumber,
                PRILANEX_ARG_EMAIL, email,
				PRILANEX_ARG_DEVICE_PHONE_NUMBER, phoneNumber,
				PRILANEX_ARG_DEVICE_ANDROID_ID, deviceId,
				PRILANEX_ARG_GCM_REG_ID, gcmRegId,
				PRILANEX_ARG_ADM_REG_ID, admRegId,
				PRILANEX_ARG_ORIENTATION, isTablet ? ORIENTATION_TABLET : "",
				PRILANEX_ARG_BUNDLE_ID, bundleId,
				PRILANEX_ARG_ANDROID_SIGNATURE,
				fingerprint.replaceAll(":", ""),
				PRILANEX_ARG_CASH, noCash ? "false" : "true",
                PRILANEX_ARG_INSTALLED_CASH_GAME, hasCashExtension ? "true" : "false",
                PRILANEX_ARG_PAGE, noCash && !hasCashExtension ? PAGE_DOWNLOAD : "");

		// An action not listed here loads nothing, and the WebView stays blank.
		switch (action) {
			case Ui.ACTION_FIND_GAME:
            // Notification id and push token are read only when a MatchId extra is present.
            // Otherwise they stay empty and makeUrl drops them.
            case Ui.ACTION_SHOW_NOTIFICATION: {
                boolean playForCash = intent.getBooleanExtra("PrilaNexForCash", false);
				String notificationId = "";
				String pushToken = "";
				if (intent.hasExtra("MatchId"))
				{
					notificationId = intent.getStringExtra("NotificationId");
					pushToken = intent.getStringExtra("PushToken");
				}

				String url = makeUrl(playForCash ? PATH_KEY_PLAY_FOR_CASH : PATH_KEY_HOME,
						ARG_KEY_GAME_ID, gameId,
						ARG_KEY_GPS_LATITUDE, location == null ? "" : Double.toString(location.getLatitude()),
						ARG_KEY_GPS_LONGITUDE, location == null ? "" : Double.toString(location.getLongitude()),
						PRILANEX_ARG_FIRST_NAME, firstName,
						PRILANEX_ARG_LAST_NAME, lastName,
						PRILANEX_ARG_USERNAME, username,
						PRILANEX_ARG_DATE_OF_BIRTH, dateOfBirth,
						PRILANEX_ARG_MOBILE_PHONE, phoneNumber,
						PRILANEX_ARG_EMAIL, email,
						PRILANEX_ARG_DEVICE_PHONE_NUMBER, phoneNumber,
						PRILANEX_ARG_DEVICE_ANDROID_ID, deviceId,
						PRILANEX_ARG_GCM_REG_ID, gcmRegId,
						PRILANEX_ARG_ADM_REG_ID, admRegId,
						PRILANEX_ARG_ORIENTATION, isTablet ? ORIENTATION_TABLET : "",
						PRILANEX_ARG_BUNDLE_ID, bundleId,
						PRILANEX_ARG_ANDROID_SIGNATURE,
						fingerprint.replaceAll(":", ""),
						PRILANEX_ARG_CASH, noCash ? "false" : "true",
						PRILANEX_ARG_INSTALLED_CASH_GAME, hasCashExtension ? "true" : "false",
						PRILANEX_ARG_PAGE, noCash && !hasCashExtension ? PAGE_DOWNLOAD : "",
						PRILANEX_ARG_NOTIFICATION_ID, notificationId,
						PRILANEX_ARG_PUSH_TOKEN, pushToken);
				LogD(TAG, "Looking for matches: " + url);

				_webView.loadUrl(url);
                break;
			}
			// Posted through the WebView, so the response page and any markers it redirects to
			// pass through the client like normal navigation. postUrl sends the body as form data.
			case Ui.ACTION_FORFEIT_GAME: {
				/*
				 * POST: score=forfeit, secret
				 */
				String matchId = getIntent().getStringExtra("MatchId");
                String secret = getIntent().getStringExtra("Secret");
				String url = makeUrl(PATH_KEY_MATCH_RESULT, ARG_KEY_MATCH_ID,
						matchId);

                byte[] data = makeUrlEncodedPostData(
						POST_ARGUMENT_SCORE, FORFEIT,
						POST_ARGUMENT_SECRET, secret);
				LogD(TAG, "Reporting forfeit: " + url);

				_webView.postUrl(url, data);
				break;
			}
			// Uses HttpRequestTask because WebView offers only GET (loadUrl) and POST (postUrl).
			// The body is empty and no content type is set.
			case Ui.ACTION_PROLONG_GAME: {
				/*
				 * PUT with an empty body
				 */

				String matchId = getIntent().getStringExtra("MatchId");
				String url = makeUrl(PATH_KEY_MATCH_PROLONG, ARG_KEY_MATCH_ID, matchId);
				byte[] data = makeUrlEncodedPostData();
				LogD(TAG, "Trying to prolong game: " + url);

				HttpRequestTask task = new HttpRequestTask() {
					@Override
					public void onPostExecute(HttpRequestTask.Result result) {
						// A null result means the request threw, so the home page is shown. A 302
						// Location is checked for markers before it is loaded. Any other
						// response's body is shown directly with loadData.
						if (result == null) {
                            LogD(TAG, "Fallback to home: " + _fallbackUrl);
							_webView.loadUrl(_fallbackUrl);
						} else {
							if (result.redirect != null && result.redirect.length() > 0) {
								boolean exit = checkExitMarkers(result.redirect);
								if (!exit)
									_webView.loadUrl(result.redirect);
							} else {
								_webView.loadData(result.loadedPage, "text/html", "UTF-8");
							}
						}
					}
				};
				task.execute("PUT", url, new ByteArrayEntity(data));
				break;
			}
			case Ui.ACTION_REPORT_GAME_FINISH: {
				/*
				 * POST: score, secret, userdata
				 */
				String matchId = getIntent().getStringExtra("MatchId");
				// Score defaults to 0 when the extra is missing. A missing Userdata extra is still
				// sent as an empty "match_score[userdata]=" field.
				int score = getIntent().getIntExtra("Score", 0);
				String secret = getIntent().getStringExtra("Secret");
				String userdata = intent.getStringExtra("Userdata");
				String url = makeUrl(PATH_KEY_MATCH_RESULT, ARG_KEY_MATCH_ID,
						matchId);
				byte[] data = makeUrlEncodedPostData(
						POST_ARGUMENT_SCORE, Integer.toString(score),
						POST_ARGUMENT_SECRET, secret,
						POST_ARGUMENT_USERDATA, userdata);
				LogD(TAG, "Reporting score: " + url);

				_webView.postUrl(url, data);
				break;
			}
			case Ui.ACTION_VIEW_LEADERBOARD: {
				/*
				 * GET
				 */
				String matchId = getIntent().getStringExtra("MatchId");
				String url = makeUrl(PATH_KEY_VIEW_LEADERBOARD, ARG_KEY_MATCH_ID,
						matchId);
				LogD(TAG, "Viewing leaderboard: " + url);

				_webView.loadUrl(url);
				break;
			}
			case Ui.ACTION_DEPOSIT: {
				String url = makeUrl(PATH_KEY_DEPOSIT);
				LogD(TAG, "Depositing: " + url);

				_webView.loadUrl(url);
				break;
			}
			case Ui.ACTION_CAMPAIGNS: {
				String url = makeUrl(PATH_KEY_CAMPAIGNS);
				LogD(TAG, "Campaigns: " + url);

				_webView.loadUrl(url);
				break;
			}
			// The "Url" extra must be non-null. A path starting with '/' is resolved against the
			// current host, and any other value is loaded as given.
			case Ui.ACTION_CUSTOM_URL: {
				String url = getIntent().getStringExtra("Url");
				if (url.startsWith("/"))
					url = getHost() + url;
				LogD(TAG, "Depositing: " + url);

				_webView.loadUrl(url);
				break;
			}
		}

		setContentView(_webView);
	}

	/**
	 * Looks only at completion broadcasts. The dialog is dismissed whatever the download status,
	 * and on success the file is opened with the package-archive type for result, so
	 * onActivityResult can react after installation. An empty cursor does nothing beyond closing
	 * it.
	 */
	private void registerDownloadsReceiver()
	{
		_downloadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					long downloadId = intent.getLongExtra(
							DownloadManager.EXTRA_DOWNLOAD_ID, 0);
					LogD(TAG, "Download completed, id: " + downloadId);
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(_downloadId);
					DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
					Cursor c = dm.query(query);
					if (c.moveToFirst()) {
						if (_downloadProgress != null) {
							_downloadProgress.dismiss();
							_downloadProgress = null;
						}
						int columnIndex = c
								.getColumnIndex(DownloadManager.COLUMN_STATUS);
						if (DownloadManager.STATUS_SUCCESSFUL == c
								.getInt(columnIndex)) {
							String uriString = c
									.getString(c
											.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
							LogD(TAG, "Local downloaded file to localURI: "
									+ uriString);
							Intent installationIntent = new Intent(
									Intent.ACTION_VIEW);
							installationIntent.setDataAndType(Uri
									.parse(uriString),
									"application/vnd.android.package-archive");
							startActivityForResult(installationIntent,
									REQUEST_CASH_INSTALLATION);
						}
					}
					c.close();
				}
			}
		};
		registerReceiver(_downloadReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	/**
	 * After installation, the activity finishes with RESULT_OPEN_CASH_GAME only if the
	 * Ui.isCashIntentAvailable check passes and no result was reported yet; otherwise the page
	 * stays open.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogD(TAG, "onActivityResult " + requestCode + " -> " + resultCode);
		if (requestCode == REQUEST_CASH_INSTALLATION) {
			if (Ui.isCashIntentAvailable(_context) && reportResult()) {
				finish(makeResult(RESULT_OPEN_CASH_GAME));
			}
		} else if (requestCode == REQUEST_SELECT_PICTURE) {
			LogD(TAG, "Image selected, data: " + data);

			byte[] imageData = new byte[0];

			Uri imageUri = _documentImageUri;
			if (data != null && data.getData() != null) {
				LogD(TAG, "Using image returned by intent: " + imageUri);
				imageUri = data.getData();
			} else {
				LogD(TAG, "Falling back to image: " + _documentImageUri);
			}

			if (imageUri != null) {
				Bitmap bm;
				try {
					// -8227 is reported when no camera could be used
					if (resultCode == -8227)
					{
						LogD(TAG, "Camera was not available");
					}
					else
					{
                        // The image is recompressed as JPEG at quality 100. recycle releases the
                        // bitmap memory once the bytes are copied.
                        bm = MediaStore.Images.Media.getBitmap(_context.getContentResolver(), imageUri);
                        if (bm != null) {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                            bm.recycle();
                            imageData = bytes.toByteArray();
                            LogD(TAG, "JPG image size: " + imageData.length);
                        }
                    }

                    final String boundary = makeBoundary();
                    // The file name comes from the document type; for example, type "photo" gives
                    // "photo.jpeg".
                    String fileName = _documentType + ".jpeg";

					String url = makeUrl(PATH_KEY_UPLOAD_DOCUMENT);
					// Two parts: a text "type" field and the binary "document" field carrying the
					// JPEG bytes.
					byte[] postData = makeMultipartFormPostData(boundary,
							PRILANEX_ARG_TYPE, "", "", _documentType,
                            PRILANEX_ARG_DOCUMENT, "image/jpeg", fileName, imageData);
					String contentType = "multipart/form-data; boundary=" + boundary;

					HttpRequestTask task = new HttpRequestTask() {
						@Override
						public void onPostExecute(HttpRequestTask.Result result) {
							if (result == null) {
                                LogD(TAG, "Fallback to home: " + _fallbackUrl);
								_webView.loadUrl(_fallbackUrl);
							} else {
								if (result.redirect != null && result.redirect.length() > 0) {
									boolean exit = checkExitMarkers(result.redirect);
									if (!exit)
										_webView.loadUrl(result.redirect);
								} else {
									_webView.loadData(result.loadedPage, "text/html", "UTF-8");
								}
							}
						}
					};
					// The content type must carry the same boundary used in the body, or the parts
					// cannot be split.
					task.execute("POST", url, new ByteArrayEntity(postData), contentType);
				} catch (IOException ex) {
					LogD(TAG, "Failed to read image data:\n" + ex);
				}
			}

			// Cleared on every path, including failures, so a later picture result without a fresh
			// camera flow has no fallback URI.
			_documentImageUri = null;
			_documentType = null;
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * If the activity is destroyed before any result, for example by the system, the caller still
	 * gets RESULT_CLOSED.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(_downloadReceiver);
		if (reportResult())
			finish(makeResult(RESULT_CLOSED));
	}

	public static String getUrlScheme(String url) {
		String scheme;
		if (url == null)
			scheme = "";
		else {
			String[] schemeAndArgs = url.split("\\?");
			scheme = schemeAndArgs.length == 0 ? "" : schemeAndArgs[0];
		}
		return scheme;
	}

	/**
	 * Values are not URL-decoded. A pair without '=' or with an empty value is dropped, a later
	 * duplicate wins, and a value is cut at a second '='. For example, "x?a=1&b&c=2&a=3" gives
	 * {a=3, c=2}.
	 */
	public static Map<String, String> getUrlArgs(String url) {
		Map<String, String> args = new HashMap<>();
		if (url != null) {
			String[] schemeAndArgs = url.split("\\?");
			if (schemeAndArgs.length >= 2) {
				String[] argPairs = schemeAndArgs[1].split("&");
				for (String argPair : argPairs) {
					String[] argNameValuePair = argPair.split("=");
					if (argNameValuePair.length >= 2) {
						String argName = argNameValuePair[0];
						String argValue = argNameValuePair[1];
						args.put(argName, argValue);
					}
				}
			}
		}

		return args;
	}

	/**
	 * Returns true when the URL was handled here and must not be loaded. Every branch that
	 * finishes is guarded by reportResult. When that guard fails, control falls through to the
	 * final prefix test, which still swallows the marker.
	 */
	private boolean checkExitMarkers(String url) {
		LogD(TAG, "Checking: " + url);
		boolean exit = false;
        // Any URL ending in ".apk", whatever its case, is downloaded instead of loaded. An earlier
        // copy under the fixed name is deleted first, so the new download takes its place.
        if (url.toLowerCase().endsWith(".apk")) {
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            File f = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), "CashExtension.apk");
            LogD(TAG, "Cleaning up existing download: " + f.getAbsolutePath());
            if (f.exists() && !f.delete())
                LogD(TAG, "Failed to delete " + f);
            request.setDestinationInExternalPublicDir(
                    android.os.Environment.DIRECTORY_DOWNLOADS,
                    "CashExtension.apk");
            _downloadId = dm.enqueue(request);
            LogD(TAG, "Started download from: " + url);

            _downloadProgress = ProgressDialog.show(this, "",
                    "Downloading PrilaNex extension...", true, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog removes the queued download, so no completion
                            // broadcast leads to an install.
                            dm.remove(_downloadId);
                            _downloadProgress = null;
                        }
                    });
            exit = true;
        } else {
            String urlScheme = getUrlScheme(url);
            urlScheme = urlScheme.replace('_', '-');
            Map<String, String> urlArgs = getUrlArgs(url);

            // Runs on every non-APK navigation so the session id is saved even when a marker
            // finishes the activity right away.
            updateSessionId();

            // The camera flow needs a "type" argument; without one, the marker falls to the prefix
            // test and is only swallowed.
            if (urlScheme.equals(PRILANEX_MARKER_OPEN_CAMERA) && urlArgs.containsKey(PRILANEX_ARG_TYPE)) {
                _documentType = urlArgs.get(PRILANEX_ARG_TYPE);

                Intent photoPickerIntent = new Intent();
                photoPickerIntent.setType("image/*");
                photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);

                // Creates an empty file in the external cache as the camera's output target and
                // registers it with MediaStore. Failures are only printed, and the URI is still
                // kept for onActivityResult.
                File imagesFolder = _context.getExternalCacheDir();
                File image = new File(imagesFolder, "prilanex_kyc_" + _documentType);
                try {
                    FileOutputStream fos = new FileOutputStream(image);
                    fos.flush();
                    fos.close();

                    MediaStore.Images.Media.insertImage(
                            _context.getContentResolver(),
                            image.getAbsolutePath(),
                            image.getName(),
                            image.getName()
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }

                _documentImageUri = Uri.fromFile(image);

                // Only type "photo" asks for the front camera, and only the camera that is asked
                // for is checked.
                boolean front =  _documentType.equals("photo");
                LogD(TAG, front ? "Using front facing camera" : "Using back facing camera");

                boolean androidHasCamera = true;
                String requiredCamera = front ? PackageManager.FEATURE_CAMERA_FRONT : PackageManager.FEATURE_CAMERA;

                PackageManager pm = _context.getPackageManager();
                // A missing camera permission or a missing camera feature both lead to the
                // no-camera dialog.
                if (pm.checkPermission(
                        Manifest.permission.CAMERA,
                        _context.getPackageName()) != PackageManager.PERMISSION_GRANTED
                        || !pm.hasSystemFeature(requiredCamera))
                    androidHasCamera = false;

                Intent takePictureIntent= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, _documentImageUri);
                takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);

                Intent chooserIntent = Intent.createChooser(photoPickerIntent,
                        androidHasCamera ? "Select or take a new picture" : "Select a picture");

                if (androidHasCamera)
                    chooserIntent.putExtra
                            (
                                    Intent.EXTRA_INITIAL_INTENTS,
                                    new Intent[] { takePictureIntent }
                            );

                // Both the button and cancelling feed the no-camera code into onActivityResult, so
                // the upload and the state reset still happen. setCancelable(true) makes the
                // cancel path reachable.
                if (!androidHasCamera) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(
                            _context);
                    alert.setMessage("You need camera for this action");
                    alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            onActivityResult(REQUEST_SELECT_PICTURE, -8227, null);
                            _noCameraForKyc.dismiss();
                        }
                    });
                    alert.setCancelable(true);
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onActivityResult(REQUEST_SELECT_PICTURE, -8227, null);
                            _noCameraForKyc.dismiss();
                        }
                    });

                    _noCameraForKyc = alert.create();
                    _noCameraForKyc.show();
                } else
                    startActivityForResult(takePictureIntent, REQUEST_SELECT_PICTURE);

                exit = true;
            } else if (urlScheme.equals(PRILANEX_MARKER_OPEN_CASH_GAME)
                    && reportResult()) {
                finish(makeResult(RESULT_OPEN_CASH_GAME));
                exit = true;
            } else if (urlScheme.equals(PRILANEX_MARKER_OPEN_SETTINGS)) {
                Intent intentSettings = new Intent();
                // Versions above Honeycomb open the security settings; older ones open the
                // application settings.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
                    intentSettings.setAction(Settings.ACTION_SECURITY_SETTINGS);
                else
                    intentSettings.setAction(Settings.ACTION_APPLICATION_SETTINGS);
                startActivity(intentSettings);
                exit = true;
            } else if (urlScheme.equals(PRILANEX_MARKER_LOCATION_DENIED)
					&& reportResult()) {
				finish(makeResult(RESULT_LOCATION_DENIED));
				exit = true;
			} else if (urlScheme.equals(PRILANEX_MARKER_CANNOT_PROLONG_MATCH)
					&& reportResult()) {
				finish(makeResult(RESULT_CANNOT_PROLONG_GAME));
				exit = true;
			} else if (urlScheme.equals(PRILANEX_MARKER_CLOSE) && reportResult()) {
				finish(makeResult(RESULT_CLOSED));
				exit = true;
			} else if (urlScheme.equals(PRILANEX_MARKER_PLAY_AGAIN)
					&& reportResult()) {
				finish(makeResult(RESULT_PLAY_AGAIN));
				exit = true;
			} else if (urlScheme.equals(PRILANEX_MARKER_PLAY_FOR_FUN)
					&& reportResult()) {
				finish(makeResult(RESULT_PLAY_FOR_FUN));
				exit = true;
			} else if (urlScheme.equals(PRILANEX_MARKER_WAITING_ROOM)) {
				if (urlArgs.containsKey(PRILANEX_ARG_MATCH_ID)
						&& urlArgs.containsKey(PRILANEX_ARG_SECRET)
						&& urlArgs.containsKey(PRILANEX_ARG_PLAYER_NAME)
						&& urlArgs.containsKey(PRILANEX_ARG_PLAYER_INDEX)
						&& urlArgs.containsKey(PRILANEX_ARG_MAX_PLAYERS)) {
					String matchId = urlArgs.get(PRILANEX_ARG_MATCH_ID);
					String secret = urlArgs.get(PRILANEX_ARG_SECRET);
					String playerName = urlArgs.get(PRILANEX_ARG_PLAYER_NAME);
					int playerIndex = Integer.parseInt(urlArgs.get(PRILANEX_ARG_PLAYER_INDEX));
					int maxPlayers = Integer.parseInt(urlArgs.get(PRILANEX_ARG_MAX_PLAYERS));

					if (reportResult())
						finish(makeSyncGameFoundResult(matchId, secret, playerName, playerIndex, maxPlayers));
				} else if (reportResult()) {
					finish(makeResult(RESULT_PAGE_LOAD_ERROR));
				}
				exit = true;
			} else if (urlScheme.equals(PRILANEX_MARKER_PLAY)) {
				if (urlArgs.containsKey(PRILANEX_ARG_MATCH_ID)
						&& urlArgs.containsKey(PRILANEX_ARG_SECRET)) {
					String matchId = urlArgs.get(PRILANEX_ARG_MATCH_ID);
					String secret = urlArgs.get(PRILANEX_ARG_SECRET);

					if (reportResult())
						finish(makeAsyncGameReadyResult(matchId, secret));
				} else if (reportResult()) {
					finish(makeResult(RESULT_PAGE_LOAD_ERROR));
				}
				exit = true;
			} else if (urlScheme.equals(PRILANEX_MARKER_XMPP_ONLINE)) {
				String username = null;
				String password = null;
				if (urlArgs.containsKey(PRILANEX_ARG_XMPP_USERNAME)
						&& urlArgs.containsKey(PRILANEX_ARG_XMPP_PASSWORD)) {
					username = urlArgs.get(PRILANEX_ARG_XMPP_USERNAME);
					password = urlArgs.get(PRILANEX_ARG_XMPP_PASSWORD);
				}

				exit = true;
			} else if (urlScheme.equals(PRILANEX_MARKER_XMPP_OFFLINE)) {
				exit = true;
			} else {
				exit = urlScheme.startsWith(PRILANEX_MARKER);
			}
		}
		return exit;
	}

	private void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		LogD(TAG, "Web View ("+view.toString()+") error: " + errorCode + " / " +description + " / " + failingUrl);

		// Blanks the view so the WebView's own error page is not shown, then reports the failure
		// once.
		_webView.loadUrl("about:blank");
		if (reportResult())
			finish(makeResult(RESULT_PAGE_LOAD_ERROR));
	}

	/**
	 * Takes the arguments [method, url, optional HttpEntity body, optional content type] and
	 * yields a Result with the body and the 302 redirect target, or null on any exception. Results
	 * are posted on the UI thread, where the anonymous subclasses load them into the WebView.
	 */
	private class HttpRequestTask extends AsyncTask<Object, Void, HttpRequestTask.Result> {
		public class Result {
			public HttpResponse response;
			public String loadedPage;
			public String redirect;

			public Result(HttpResponse r, String lp, String re) {
				response = r;
				loadedPage = lp;
				redirect = re;
			}
		}

		@Override
		protected Result doInBackground(Object... args) {
			String method = (String)args[0];
			String url = (String)args[1];
			HttpEntity postBody;
			String postContentType;

			try
			{
				// A wrongly typed argument throws ClassCastException here, and the task then
				// yields null.
				if (args.length > 2)
					postBody = (HttpEntity)args[2];
				else
					postBody = null;
					
				if (args.length > 3)
					postContentType = (String)args[3];
				else
					postContentType = null;
			}
			catch(Exception e)
			{
				LogD(TAG, e.toString());
				return null;
			}

			LogD(TAG, "HttpRequest Method: " + method + ", Url: " + url + ", SessionId: " + (_sessionId.length() > 0 ? "set" : "none"));
			
			HttpResponse response = null;
			try
			{
				String responseString = "";
				String redirectString = "";

				// Redirects are turned off so a 302 Location reaches the caller, which can check
				// it for markers. The client keeps its own cookie store, so the session cookie is
				// added by hand to each request.
				HttpClient httpclient = new DefaultHttpClient();
				httpclient.getParams().setParameter("http.protocol.handle-redirects", false);

				// A method other than GET, POST or PUT sends nothing. response then stays null,
				// and the Result holds an empty page and no redirect.
				if (method.equals("GET"))
				{
					HttpGet httpget = new HttpGet(url);
					if (_sessionId.length() > 0)
						httpget.setHeader(HEADER_COOKIE, COOKIE_SESSION_ID + "=" + _sessionId);
					response = httpclient.execute(httpget);
				}
				else if (method.equals("POST"))
				{
					HttpPost httppost = new HttpPost(url);
					httppost.setEntity(postBody);
					if (_sessionId.length() > 0)
						httppost.setHeader(HEADER_COOKIE, COOKIE_SESSION_ID + "=" + _sessionId);
					if (postContentType != null)
						httppost.setHeader(HEADER_CONTENT_TYPE, postContentType);
					response = httpclient.execute(httppost);
				}
				else if (method.equals("PUT"))
				{
					HttpPut httpput = new HttpPut(url);
					httpput.setEntity(postBody);
					if (_sessionId.length() > 0)
						httpput.setHeader(HEADER_COOKIE, COOKIE_SESSION_ID + "=" + _sessionId);
					if (postContentType != null)
						httpput.setHeader(HEADER_CONTENT_TYPE, postContentType);
					response = httpclient.execute(httpput);
				}

				// Defaults give request URL and HTTP_OK for the log when there is no response.
				String location = url;
				int code = HttpURLConnection.HTTP_OK;
				String reason = "";
				
				if (response != null)
				{
					HttpEntity entity = response.getEntity();
	
					if (entity != null) {
	
						InputStream instream = entity.getContent();
						// Read with the platform default charset. Each line gets "\n" added, so
						// line endings come out normalized.
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(instream));
						String line = null;
						while ((line = reader.readLine()) != null) {
							responseString += line + "\n";
						}
						reader.close();
					}
					
					if (response.getFirstHeader("Location") != null)
						location = response.getFirstHeader("Location").getValue();
					
					code = response.getStatusLine().getStatusCode();
					reason = response.getStatusLine().getReasonPhrase();
					
					// Only 302 counts as a redirect. A 301 or 303 leaves the redirect empty, and
					// its body is shown instead.
					if (code == HttpURLConnection.HTTP_MOVED_TEMP)
						redirectString = location;
				}
				
				LogD(TAG, "HttpResponse Code: " + code + ", Reason: " + reason + ", Location: " + location + ", Content: " + responseString);

				return new Result(response, responseString, redirectString);
			}
			catch(Exception e)
			{
				LogD(TAG, e.toString());
				return null;
			}
		}
	}

	private class CustomWebViewClient extends WebViewClient {

		/**
		 * Holds the activity so the client can reach its private checkExitMarkers and
		 * onReceivedError.
		 */
		private WebUi _context;

		public CustomWebViewClient(WebUi context) {
			_context = context;
		}

		static final String TAG = "PrilaNexWebUi";

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			LogD(TAG, "### shouldInterceptRequest");
			// Returning null lets the WebView fetch every resource itself; the method only logs.
			return null;
		}

		/**
		 * Always returns true, so the WebView never navigates on its own. A URL that is not a
		 * marker is loaded explicitly.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean exit = _context.checkExitMarkers(url);
			if (!exit) {
				LogD(TAG, "Loading url: " + url);
				view.loadUrl(url);
			}

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Cookies are synced first so the session id read next is the latest one the page set.
			CookieSyncManager.getInstance().sync();
			updateSessionId();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Forwards to the activity, which blanks the page and reports RESULT_PAGE_LOAD_ERROR.
			_context.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			LogD(TAG, "Ssl error: " + error);
			
			// The default handling cancels the load; this override only logs the error first.
			super.onReceivedSslError(view, handler, error);
		}
	}

	/**
	 * Only forwards page console output to the verbose log, with its source and line. The default
	 * handling still runs.
	 */
	private class CustomWebChromeClient extends WebChromeClient {

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			LogD(TAG, consoleMessage.message() + " -- From line "
					+ consoleMessage.lineNumber() + " of "
					+ consoleMessage.sourceId());
			return super.onConsoleMessage(consoleMessage);
		}
	}
}
