/*
 * Bridges the activity's WebView and its page in both directions. Native code reports to the page
 * through the public notify methods, which quote string arguments with JSONObject.quote and pass
 * the call to doCall. The page calls in through the @JavascriptInterface methods, which WebView
 * runs on a background thread, so replies that reach doCall are posted with runOnUiThread.
 * postEvent drives the session: the started event pushes pending insets and referrer, user login
 * replays the pending view URI, push token, share and launch notification and starts billing, and
 * logout stops billing. Static flags on TelsatroActivity, such as sendToken, mark work still owed
 * to the page.
 */
package com.telsatro;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class JavaScript {
    private static final String PREFIX = "telsatro.webView";
    private final TelsatroActivity mActivity;
    /**
     * Same object as this; handed to ShareUtils.share from the login block in postEvent.
     */
    private final JavaScript javaScript;

    public JavaScript(TelsatroActivity activity) {
        mActivity = activity;
        javaScript = this;
    }

    /**
     * The text is URL-encoded before it goes into the string literal, so quotes or backslashes in
     * it cannot end the literal early, and the page receives the encoded form: "hi there" arrives
     * as "hi+there". A null text is sent as an empty string.
     */
    public void composePost(String text) throws UnsupportedEncodingException {
        doCall("composePost(\"" + URLEncoder.encode(text == null ? "" : text, "UTF-8") + "\");");
    }

    /**
     * media is inserted without quoting, so it must already be a valid JavaScript expression such
     * as a JSON literal; the first argument is left undefined.
     */
    public void composeMediaPost(String media) {
        doCall("composeMediaPost(undefined," + media + ");");
    }

    public void setPushNotificationToken() {
        setPushNotificationToken(null);
    }

    /**
     * A null token means the current one is fetched from FirebaseMessaging first; a given token is
     * sent at once.
     */
    public void setPushNotificationToken(String token) {
        if (token == null) {
            // The listener runs on the main thread, where doCall can use the WebView. On failure
            // nothing is sent and sendToken keeps its value, so a pending send stays pending.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    return;
                }
                doSetPushNotificationToken(task.getResult());
            });
        } else {
            doSetPushNotificationToken(token);
        }
    }

    private void doSetPushNotificationToken(String token) {
        Utils.log("WebView setPushNotificationToken: " + token);
        // The page receives the token with an FCM: prefix, the same form
        // requestPushNotificationToken returns.
        doCall("setPushNotificationToken(" + JSONObject.quote("FCM:" + token) + ");");
        // Cleared so the next user-login event does not send the token again.
        TelsatroActivity.sendToken = false;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void showEventFromIntent() {
        // Only a launch intent still holding EXTRA_EVENT_ID counts, and clearing mLaunchIntent
        // afterwards means the event is shown once even though every user-login event calls this.
        if ((TelsatroActivity.mLaunchIntent != null) && TelsatroActivity.mLaunchIntent.hasExtra("EXTRA_EVENT_ID")) {
            onPushNotificationSelected(TelsatroActivity.mLaunchIntent.getStringExtra("EXTRA_EVENT_ID"));
            TelsatroActivity.mLaunchIntent = null;
        }
    }

    private void onPushNotificationSelected(String eventId) {
        Utils.log("WebView onPushNotificationSelected: " + eventId);
        doCall("onPushNotificationSelected(" + JSONObject.quote(eventId) + ");");
    }

    @SuppressWarnings("unused")
    public void onSkuDetailsResponse(int code, String json) {
        // The status code goes in as a number, and json arrives on the page as a string, not as a
        // parsed object.
        doCall("onSkuDetailsResponse(" + code + ", " + JSONObject.quote(json) + ");");
    }

    public void onSkuPurchaseUpdate(int code, String sku, String orderId, String token) {
        doCall("onSkuPurchaseUpdate(" + code + ", " + JSONObject.quote(sku) + ", " + JSONObject.quote(orderId) + ", " + JSONObject.quote(token) + ");");
    }

    public void onInsetsChange(String json) {
        doCall("onInsetsChange(" + JSONObject.quote(json) + ");");
    }

    public void onVisibilityChange(boolean isVisible) {
        doCall("onVisibilityChange(" + isVisible + ");");
    }

    public void noticeReferrer(JSONObject referrer) {
        // Needs a non-null referrer; it is serialized and then quoted, so the page gets JSON text
        // to parse.
        doCall("noticeReferrer(" + JSONObject.quote(referrer.toString()) + ");");
    }

    public void noticeReferrer() {
        if (TelsatroActivity.referrer != null) {
            noticeReferrer(TelsatroActivity.referrer);
        }
    }

    /**
     * Builds {connected, token, userId, expiration, error}, leaving out the token fields when
     * there is no token and error when there is none. expiration is the expiry in whole seconds,
     * e.g. 1700000000999 ms becomes 1700000000.
     */
    public void onFacebookLoginStatus(boolean connected, AccessToken token, String error) {
        JSONObject result = new JSONObject();
        try {
            result.put("connected", connected);
            if (token != null) {
                result.put("token", token.getToken());
                result.put("userId", token.getUserId());
                result.put("expiration", token.getExpires().getTime() / 1000);
            }
            if (error != null) {
                result.put("error", error);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The object is sent as a quoted JSON string, so the page must parse it.
        doCall("onFacebookLoginStatus(" + JSONObject.quote(result.toString()) + ")");
    }

    /**
     * Same payload as onFacebookLoginStatus, with success in place of connected.
     */
    public void onFacebookLoginResult(boolean success, AccessToken token, String error) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", success);
            if (token != null) {
                result.put("token", token.getToken());
                result.put("userId", token.getUserId());
                result.put("expiration", token.getExpires().getTime() / 1000);
            }
            if (error != null) {
                result.put("error", error);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        doCall("onFacebookLoginResult(" + JSONObject.quote(result.toString()) + ")");
    }

    /**
     * Consumes the pending view URI once: it is forwarded only when Utils.isTelsatroHandledUri
     * accepts it, and it is cleared either way so a later login event cannot replay it.
     */
    public void handleWebRequest() {
        if (mActivity.viewUri != null) {
            if (Utils.isTelsatroHandledUri(mActivity.viewUri)) {
                doCall("handleWebRequest(" + JSONObject.quote(mActivity.viewUri.toString()) + ")");
            }
            mActivity.viewUri = null;
        }
    }

    /**
     * The code runs as the body of an immediately invoked function, with telsatro.webView as the
     * prefix. For example, "onVisibilityChange(true);" runs as "(function() {
     * telsatro.webView.onVisibilityChange(true);})();". evaluateJavascript must run on the UI thread.
     * Calls are dropped silently while there is no WebView, and their results are ignored.
     */
    private void doCall(String code) {
        if (mActivity.getWebView() != null) {
            mActivity.getWebView().evaluateJavascript("(function() { " + PREFIX + "." + code + "})();", null);
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void postEvent(int eventType) {
        Utils.log("WebView postEvent: " + eventType);
        // Runs on the WebView's bridge thread, so work that calls back into the page goes through
        // runOnUiThread because doCall needs the UI thread. Codes with no case here, such as
        // EVENT_CONNECTED, are only logged.
        switch (eventType) {
            case EVENT_STARTED:
                mActivity.started = true;
                mActivity.runOnUiThread(() -> {
                    // Insets and referrer are pushed only when their static flags are set.
                    if (TelsatroActivity.sendInsets) {
                        onInsetsChange(Utils.buildJsonFromInsets(mActivity, mActivity.mInsets).toString());
                    }
                    if (TelsatroActivity.sendReferrer) {
                        noticeReferrer();
                    }
                });
                break;
            case EVENT_USER_LOGGED_IN:
                mActivity.userLoggedIn = true;
                // Runs in this order on the UI thread: pending view URI, push token if still owed,
                // pending share, then the event from the launching notification.
                mActivity.runOnUiThread(() -> {
                    handleWebRequest();
                    if (TelsatroActivity.sendToken) {
                        setPushNotificationToken();
                    }
                    ShareUtils.share(mActivity, javaScript);
                    showEventFromIntent();
                });
                // Billing starts right away on the bridge thread, not inside the posted block, so
                // it may begin before those page calls run.
                mActivity.getBillingManager().start();
                break;
            case EVENT_USER_LOGGED_OUT:
                mActivity.userLoggedIn = false;
                // Logout only stops billing; the other flags and pending state are left as they
                // are.
                mActivity.getBillingManager().stop();
                break;
            case EVENT_INFO_LOGGED_IN:
                mActivity.infoLoggedIn = true;
                // Info login replays only the pending view URI.
                mActivity.runOnUiThread(this::handleWebRequest);
                break;
        }
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @JavascriptInterface
    public String requestPushNotificationToken() {
        Utils.log("WebView requestPushNotificationToken");
        Task<String> taskInstance = FirebaseMessaging.getInstance().getToken();
        try {
            Tasks.await(taskInstance, 15, TimeUnit.SECONDS);
            if (taskInstance.isSuccessful()) {
                String token = taskInstance.getResult();
                // A delivered token clears sendToken, the same as doSetPushNotificationToken does.
                TelsatroActivity.sendToken = false;
                Utils.log("token=" + token);
                return "FCM:" + token;
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }

        // Reached when the fetch fails, is interrupted or times out: returns null to the page and
        // sets sendToken so the next user-login event pushes the token through
        // setPushNotificationToken.
        TelsatroActivity.sendToken = true;
        return null;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @JavascriptInterface
    public void requestSkuDetails(String skusString) {
        Utils.log("Webview requestSkuDetails: " + skusString);
        // The list is split on commas with no trimming: "a,b" gives two ids, and "a, b" gives "a"
        // and " b".
        mActivity.getBillingManager().requestSkuDetails(skusString.split(","));
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @JavascriptInterface
    public int startPurchaseSku(String sku) {
        Utils.log("Webview startPurchaseSku: " + sku);
        // The billing manager's int result goes back to the page as the return value.
        return mActivity.getBillingManager().startPurchaseSku(sku);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @JavascriptInterface
    public void onSkuPurchaseRecorded(String orderId, String sku, String token) {
        Utils.log("Webview onSkuPurchaseRecorded: " + sku);
        // Consumes the purchase by its token once the page reports it has been recorded.
        mActivity.getBillingManager().consumeSku(token);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @JavascriptInterface
    public String requestConfiguration() {
        Utils.log("Webview requestConfiguration");
        // The no-argument form turns varargs on; the one-argument form reads it from the page's
        // configuration. Both return the same manifest.
        useVarargs = true;
        return Utils.buildJsonManifest(mActivity, mActivity.mInsets).toString();
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @JavascriptInterface
    public String requestConfiguration(String configurationJson) {
        Utils.log("Webview requestConfiguration: " + configurationJson);
        try {
            JSONObject json = new JSONObject(configurationJson);
            // Reads manifest.capabilities.varargs, e.g.
            // {"manifest":{"capabilities":{"varargs":false}}} turns it off. If the JSON or any key
            // is missing, useVarargs keeps its previous value and the manifest is still returned.
            useVarargs = json.getJSONObject("manifest").getJSONObject("capabilities").getBoolean("varargs");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Utils.buildJsonManifest(mActivity, mActivity.mInsets).toString();
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @JavascriptInterface
    public String getCells() {
        Utils.log("Webview getCells");
        return Utils.buildJsonCells(mActivity);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @JavascriptInterface
    public void shareText(String text) {
        Utils.log("Webview shareText");
        ShareUtils.androidShareText(mActivity, text, null);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @JavascriptInterface
    public void shareText(String text, String title) {
        Utils.log("Webview shareText");
        ShareUtils.androidShareText(mActivity, text, title);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @JavascriptInterface
    public void getFacebookLoginStatus() {
        Utils.log("Webview getFacebookLoginStatus");
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A missing or expired token is reported as not connected without a network call.
        if ((accessToken == null) || accessToken.isExpired()) {
            mActivity.runOnUiThread(() -> onFacebookLoginStatus(false, null, null));
            return;
        }

        // A live token is refreshed first; both callbacks post to the UI thread because
        // onFacebookLoginStatus ends in doCall.
        AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
            @Override
            public void OnTokenRefreshed(AccessToken accessToken) {
                Utils.log("FacebookLogin: AccessTokenRefreshCallback.OnTokenRefreshed()");
                mActivity.runOnUiThread(() -> onFacebookLoginStatus(true, accessToken, null));
            }

            @Override
            public void OnTokenRefreshFailed(FacebookException exception) {
                Utils.log("FacebookLogin: AccessTokenRefreshCallback.OnTokenRefreshFailed()");
                // A failed refresh passes the exception message to the page as error.
                mActivity.runOnUiThread(() -> onFacebookLoginStatus(false, null, exception.getMessage()));
            }
        });
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @JavascriptInterface
    public void facebookLogin(String permissionsJson) {
        Utils.log("Webview facebookLogin");

        List<String> permissions = new ArrayList<>();
        try {
            // Expects {"permissions":[...]}, e.g. {"permissions":["email"]} yields one entry. On
            // malformed JSON the entries read so far are kept and login still starts, possibly
            // with an empty list.
            JSONArray json = new JSONObject(permissionsJson).getJSONArray("permissions");
            for (int i = 0; i < json.length(); i++) {
                permissions.add(json.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // initFB is called before facebookLoginLoginManager is used, here and in facebookLogout.
        mActivity.initFB();
        mActivity.facebookLoginLoginManager.logInWithReadPermissions(mActivity, permissions);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @JavascriptInterface
    public void facebookLogout() {
        Utils.log("Webview facebookLogout");
        mActivity.initFB();
        mActivity.facebookLoginLoginManager.logOut();
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @JavascriptInterface
    public void analyticsLogEvent(String key, String paramsJson) {
        Utils.log("Webview analyticsLogEvent");

        // Each analytics bridge call does nothing while mFirebaseAnalytics is null.
        if (mActivity.mFirebaseAnalytics != null) {
            mActivity.mFirebaseAnalytics.logEvent(key, Utils.jsonStringToBundle(paramsJson));
        }
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @JavascriptInterface
    public void analyticsSetUserProperty(String key, String value) {
        Utils.log("Webview analyticsSetUserProperty");

        if (mActivity.mFirebaseAnalytics != null) {
            mActivity.mFirebaseAnalytics.setUserProperty(key, value);
        }
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @JavascriptInterface
    public void analyticsSetUserId(String userId) {
        Utils.log("Webview analyticsSetUserId");

        if (mActivity.mFirebaseAnalytics != null) {
            mActivity.mFirebaseAnalytics.setUserId(userId);
        }
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @JavascriptInterface
    public void analyticsSetAnalyticsCollectionEnabled(boolean enabled) {
        Utils.log("Webview analyticsSetAnalyticsCollectionEnabled");

        if (mActivity.mFirebaseAnalytics != null) {
            mActivity.mFirebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
        }
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @JavascriptInterface
    public void analyticsSetDefaultEventParameters(String paramsJson) {
        Utils.log("Webview analyticsSetDefaultEventParameters");

        if (mActivity.mFirebaseAnalytics != null) {
            mActivity.mFirebaseAnalytics.setDefaultEventParameters(Utils.jsonStringToBundle(paramsJson));
        }
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @JavascriptInterface
    public void analyticsSetSessionTimeoutDuration(long milliseconds) {
        Utils.log("Webview analyticsSetSessionTimeoutDuration");

        if (mActivity.mFirebaseAnalytics != null) {
            mActivity.mFirebaseAnalytics.setSessionTimeoutDuration(milliseconds);
        }
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @JavascriptInterface
    public void analyticsResetAnalyticsData() {
        Utils.log("Webview analyticsResetAnalyticsData");

        if (mActivity.mFirebaseAnalytics != null) {
            mActivity.mFirebaseAnalytics.resetAnalyticsData();
        }
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @JavascriptInterface
    public void openURL(String url) {
        Utils.log("Webview openURL");
        // The URL is handed to Utils.openUrlNotInTelsatro instead of being loaded in the WebView.
        Utils.openUrlNotInTelsatro(mActivity, Uri.parse(url));
    }

    /**
     * Event codes the page passes to postEvent; the page and this class must use the same numbers.
     */
    @SuppressWarnings({"FieldCanBeLocal", "RedundantSuppression"})
    private final int EVENT_STARTED = 1;

    @SuppressWarnings({"FieldCanBeLocal", "RedundantSuppression"})
    private final int EVENT_CONNECTED = 10;

    @SuppressWarnings({"FieldCanBeLocal", "RedundantSuppression"})
    private final int EVENT_DISCONNECTED = 11;

    @SuppressWarnings({"FieldCanBeLocal", "RedundantSuppression"})
    private final int EVENT_INFO_LOGGED_IN = 15;

    @SuppressWarnings({"FieldCanBeLocal", "RedundantSuppression"})
    private final int EVENT_USER_LOGGED_IN = 20;

    @SuppressWarnings({"FieldCanBeLocal", "RedundantSuppression"})
    private final int EVENT_USER_LOGGED_OUT = 21;

    /**
     * Set by requestConfiguration: true for the no-argument call, otherwise the page's
     * manifest.capabilities.varargs value.
     */
    public boolean useVarargs = false;
}
