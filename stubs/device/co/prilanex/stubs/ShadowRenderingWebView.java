/*
 * Makes WebView fetch http(s) pages on a background thread and report to the WebViewClient on the
 * main looper, keeping only the page's text and running none of its scripts, unlike a real
 * WebView.
 */
package co.prilanex.stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for a rendering WebView (a renderer, not rebuilt; Robolectric's loads nothing): it
 * requests each http(s) page, with its cookies through CookieManager, and tells the WebViewClient
 * on the main looper as a WebView does: a redirect to shouldOverrideUrlLoading, a page to
 * onPageFinished, a failure to onReceivedError. Other URLs are only recorded.
 */
@Implements(WebView.class)
public class ShadowRenderingWebView extends ShadowWebView {
    @RealObject
    private WebView _webView;
    private String _pageUrl;
    private String _page;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        request(url, null);
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        super.loadUrl(url, null);
        request(url, postData);
    }

    /** The page last loaded, null before one. */
    public String getPage() {
        return _page;
    }

    /** A player's tap on a link of the page. */
    public void tap(String href) {
        if (_page == null || !_page.contains("href=\"" + href + "\""))
            throw new AssertionError("No link to " + href + " on " + _pageUrl + ": " + _page);
        follow(URI.create(_pageUrl).resolve(href).toString());
    }

    private void follow(String url) {
        WebViewClient client = getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(_webView, url))
            _webView.loadUrl(url);
    }

    private void request(final String url, final byte[] postData) {
        // A data: or file: URL never reaches onPageFinished here, while a real WebView loads it.
        if (!url.startsWith("http:") && !url.startsWith("https:"))
            return;
        final String cookie = CookieManager.getInstance().getCookie(url);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                if (cookie != null)
                    connection.setRequestProperty("Cookie", cookie);
                if (postData != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream output = connection.getOutputStream();
                    output.write(postData);
                    output.close();
                }
                int code = connection.getResponseCode();
                final List<String> setCookies = new ArrayList<>();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if ("Set-Cookie".equalsIgnoreCase(header.getKey()))
                        setCookies.addAll(header.getValue());
                }
                final String location = connection.getHeaderField("Location");
                InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; input != null && (count = input.read(buffer)) != -1; )
                    body.write(buffer, 0, count);
                final String page = body.toString(StandardCharsets.UTF_8.name());
                main.post(() -> {
                    for (String setCookie : setCookies)
                        CookieManager.getInstance().setCookie(url, setCookie);
                    if (code / 100 == 3 && location != null) {
                        follow(URI.create(url).resolve(location).toString());
                    } else {
                        _pageUrl = url;
                        _page = page;
                        if (getWebViewClient() != null)
                            getWebViewClient().onPageFinished(_webView, url);
                    }
                });
            } catch (IOException e) {
                // Every IOException is reported as ERROR_CONNECT, while a real WebView picks a
                // code by cause, such as ERROR_HOST_LOOKUP.
                main.post(() -> {
                    if (getWebViewClient() != null)
                        getWebViewClient().onReceivedError(_webView, WebViewClient.ERROR_CONNECT, e.toString(), url);
                });
            }
        }).start();
    }
}
