/*
 * Routes WebView navigation and serves shared media. shouldOverrideUrlLoading keeps non-excluded
 * http and https pages of domains that Utils.isTelsatroDomain accepts inside the WebView, opens
 * other web links outside it, and sends mail, message and phone schemes to intents.
 * shouldInterceptRequest answers requests to telsatroShareHost from TelsatroActivity.shareUris
 * through the ContentResolver. onReceivedError replaces the WebView with the error layout.
 */
package com.telsatro;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/*
 * This class handles all HTML viewing related events, including:
 * - link clicking
 * - deciding which program should handle the clicked link
 * - serving shared media to the page
 * - Error handling
 */
class TelsatroClient extends WebViewClient {
    private final TelsatroActivity mActivity;

    public TelsatroClient(TelsatroActivity activity) {
        super();
        mActivity = activity;
    }

    /**
     * Requests to this host for a path in shareUris are answered from it instead of the network.
     */
    public static final String telsatroShareScheme = "https";
    public static final String telsatroShareHost = "webview.app.example";

    // OS URL override
    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String uriString) {
        Uri uri = Uri.parse(uriString);
        String scheme = uri.getScheme();

        Utils.log("shouldOverrideUrlLoading: " + uri);

        // Returning true keeps the URL out of the WebView. Only Telsatro pages that are not excluded
        // load in place. Other web links open in a Custom Tab.
        if (scheme.equals("http") || scheme.equals("https")) {
            if (Utils.isTelsatroDomain(uri)) {
                if (Utils.isTelsatroExcludedPage(uri)) {
                    Utils.openUrlNotInTelsatro(mActivity, uri);
                } else {
                    // Defers to the default, which returns false and lets the WebView load the
                    // page.
                    return super.shouldOverrideUrlLoading(view, uriString);
                }
            } else {
                Utils.openUrlCustomTab(mActivity, uri, null);
            }
        } else if (scheme.equals("mailto") ||
            scheme.equals("sms") || scheme.equals("smsto") ||
            scheme.equals("mms") || scheme.equals("mmsto")) {
            // Mail and messaging schemes open with ACTION_SENDTO and phone ones with ACTION_DIAL;
            // both reach the true return, so the WebView does not load them.
            Utils.handleSchemeClick(mActivity, uri, Intent.ACTION_SENDTO);
        } else if (scheme.equals("voicemail") || scheme.equals("tel")) {
            Utils.handleSchemeClick(mActivity, uri, Intent.ACTION_DIAL);
        } else {
            // Any other scheme also gets the default handling.
            return super.shouldOverrideUrlLoading(view, uriString);
        }

        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String uriHost = uri.getHost();
        String uriPath = uri.getPath();

        // Objects.equals allows a request with no host. The path must match a shareUris key
        // exactly: a key "/img1" matches only that path, not "/img1/".
        if (Objects.equals(uriHost, telsatroShareHost) &&
            TelsatroActivity.shareUris != null && TelsatroActivity.shareUris.containsKey(uriPath)) {

            Uri mediaUri = TelsatroActivity.shareUris.get(uriPath);
            InputStream mediaInputStream;
            String mime;

            try {
                ContentResolver cr = mActivity.getContentResolver();
                mime = cr.getType(mediaUri);
                mediaInputStream = cr.openInputStream(mediaUri);

                // The wildcard header lets pages from any origin read the media.
                Map<String, String> headers = new HashMap<String, String>() {{
                    put("Access-Control-Allow-Origin", "*");
                }};
                // Answers with status 200, the content type the ContentResolver reports and no
                // encoding; the WebView reads the body from the stream.
                return new WebResourceResponse(mime, null, 200, "OK", headers, mediaInputStream);
            } catch (IOException e) {
                // An IOException, such as a missing file, falls through to the default request
                // handling.
                e.printStackTrace();
            }
        }

        return super.shouldInterceptRequest(view, request);
    }

    // Error page
    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        Utils.log("onReceivedError: " + errorCode + ", " + description + ", " + failingUrl);
        mActivity.loadLayout.setVisibility(View.GONE);
        mActivity.mWebView.setVisibility(View.GONE);
        mActivity.errorLayout.setVisibility(View.VISIBLE);
        // Only a host-lookup failure on the main serverUrl switches the text to the connection
        // error; other failures show the error layout with whatever text it already holds.
        if (failingUrl.equals(TelsatroActivity.serverUrl.toString()) &&
            errorCode == ERROR_HOST_LOOKUP) {
            mActivity.errorText.setText(mActivity.getText(R.string.error_connection));
        }

        super.onReceivedError(webView, errorCode, description, failingUrl);
    }
}
