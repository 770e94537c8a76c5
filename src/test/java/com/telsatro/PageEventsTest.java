/*
 * Checks how the activity and the page talk while it runs: error and loading views, the
 * requestConfiguration handshake, events the page posts with postEvent, the back key, cell lookup
 * and text sharing. Several tests set static TelsatroActivity fields such as referrer,
 * sendReferrer and sendToken. They then post an event and read the resulting page calls with
 * calls(). The controller field from PageTest drives the lifecycle steps.
 */
package com.telsatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.BillingClient;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;

public class PageEventsTest extends PageTest {
    @Test
    public void connectionErrorShowsErrorViewAndTapRetries() {
        TelsatroActivity activity = start(intent(Intent.ACTION_MAIN));
        WebViewClient client = shadowOf(activity.mWebView).getWebViewClient();

        // A timeout for a script shows the error view but leaves its text empty. A host lookup
        // failure on the page itself gives the connection message.
        client.onReceivedError(activity.mWebView, WebViewClient.ERROR_TIMEOUT, "timeout", "https://webapp.example/x.js");
        assertEquals("load=gone error=visible webview=gone", LauncherTest.visibility(activity));
        assertEquals("", activity.errorText.getText().toString());
        client.onReceivedError(activity.mWebView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "https://webapp.example/");
        assertEquals(activity.getString(R.string.error_connection), activity.errorText.getText().toString());
        // Progress does not hide an error view that is already shown.
        shadowOf(activity.mWebView).getWebChromeClient().onProgressChanged(activity.mWebView, 50);
        assertEquals("load=gone error=visible webview=gone", LauncherTest.visibility(activity));

        // A tap on the error view reloads once and goes back to the loading view, and later
        // progress replaces that with the WebView.
        activity.errorLayout.performClick();
        assertEquals("load=visible error=gone webview=gone", LauncherTest.visibility(activity));
        assertEquals(1, shadowOf(activity.mWebView).getReloadInvocations());
        shadowOf(activity.mWebView).getWebChromeClient().onProgressChanged(activity.mWebView, 50);
        assertEquals("load=gone error=gone webview=visible", LauncherTest.visibility(activity));
    }

    @Test
    public void handshakeReturnsManifestAndSendsPendingInsetsAndReferrer() throws Exception {
        TelsatroActivity activity = start(intent(Intent.ACTION_MAIN));
        JavaScript page = bridge(activity);

        // Called with no arguments, the handshake returns the manifest, the current insets (all
        // zero before any were applied) and no referrer yet. useVarargs starts out true.
        JSONObject configuration = new JSONObject(page.requestConfiguration());
        JSONObject manifest = configuration.getJSONObject("manifest");
        assertEquals(11, manifest.getJSONObject("protocol").getInt("version"));
        assertEquals("launcher", manifest.getString("launchSource"));
        assertEquals("android", manifest.getString("platform"));
        assertTrue(manifest.getJSONObject("features").getBoolean("googlePayments"));
        JSONObject android = manifest.getJSONObject("android");
        assertEquals("0.97", android.getJSONObject("app").getString("versionName"));
        assertEquals(35, android.getJSONObject("os").getInt("sdk"));
        assertTrue(android.getJSONObject("device").has("model"));
        assertTrue(android.getJSONObject("display").getInt("widthPixels") > 0);
        assertEquals("{\"units\":\"px\",\"top\":0,\"right\":0,\"bottom\":0,\"left\":0}", configuration.getJSONObject("insets").toString());
        assertFalse(configuration.has("referrer"));
        assertTrue(page.useVarargs);

        // The page can turn varargs off through its capabilities. Malformed JSON is ignored and
        // leaves the earlier value.
        page.requestConfiguration("{\"manifest\":{\"capabilities\":{\"varargs\":false}}}");
        assertFalse(page.useVarargs);
        page.requestConfiguration("{bad");
        assertFalse(page.useVarargs);

        // Insets.of takes left, top, right, bottom, so the expected JSON reads top 1, right 2,
        // bottom 3, left 4.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder().setSystemWindowInsets(Insets.of(4, 1, 2, 3)).build();
        ViewCompat.dispatchApplyWindowInsets(activity.mWebView, insets);
        TelsatroActivity.referrer = new JSONObject("{\"install_referrer\":\"utm_source=x\"}");
        TelsatroActivity.sendReferrer = true;
        calls();
        // Event 1 sends what was held back, first the insets and then the referrer, which
        // requestConfiguration also returns from then on.
        page.postEvent(1);
        assertEquals(Arrays.asList(
                "onInsetsChange(\"{\\\"units\\\":\\\"px\\\",\\\"top\\\":1,\\\"right\\\":2,\\\"bottom\\\":3,\\\"left\\\":4}\")",
                "noticeReferrer(\"{\\\"install_referrer\\\":\\\"utm_source=x\\\"}\")"), calls());
        assertEquals("utm_source=x", new JSONObject(page.requestConfiguration()).getJSONObject("referrer").getString("install_referrer"));

        // Once event 1 has come, new insets are sent at once as a single call.
        ViewCompat.dispatchApplyWindowInsets(activity.mWebView, insets);
        assertEquals(1, calls().size());
        // Stopping the activity tells the page it is hidden, and starting it again tells the page
        // it is visible.
        controller.pause().stop();
        assertEquals(Arrays.asList("onVisibilityChange(false)"), calls());
        controller.start();
        assertEquals(Arrays.asList("onVisibilityChange(true)"), calls());
    }

    @Test
    public void loginEventsHandOnDeepLinkTokenAndRunBilling() {
        BillingClient.addProduct(new ProductDetails("coins_100", BillingClient.ProductType.INAPP, "Coins", "100 coins", null));
        TelsatroActivity activity = start(view("https://webapp.example/MailConfirmation.do?x=1"));
        JavaScript page = bridge(activity);
        TelsatroActivity.sendToken = true;
        calls();

        // Event 20 hands the cold deep link to the page, with its slashes escaped as \/ by the
        // JSON quoting. It then sends the push token with an FCM: prefix and clears sendToken.
        page.postEvent(20);
        List<String> calls = calls();
        assertEquals("handleWebRequest(\"https:\\/\\/webapp.example\\/MailConfirmation.do?x=1\")", calls.get(0));
        assertTrue(calls.get(1).matches("setPushNotificationToken\\(\"FCM:.+\"\\)"));
        assertEquals(2, calls.size());
        assertFalse(TelsatroActivity.sendToken);
        page.requestSkuDetails("coins_100");
        assertTrue(calls().get(0).startsWith("onSkuDetailsResponse(0, "));

        // After event 21, product details fail with -1 and an empty list.
        page.postEvent(21);
        page.requestSkuDetails("coins_100");
        assertEquals(Arrays.asList("onSkuDetailsResponse(-1, \"{\\\"skus\\\":[]}\")"), calls());

        // A warm deep link is held until the page posts event 15.
        activity.onNewIntent(view("https://webapp.example/MailConfirmation.do?y=2"));
        assertEquals(0, calls().size());
        page.postEvent(15);
        assertEquals(Arrays.asList("handleWebRequest(\"https:\\/\\/webapp.example\\/MailConfirmation.do?y=2\")"), calls());
    }

    @Test
    public void backKeyIsOfferedToThePageFirst() {
        TelsatroActivity activity = start(intent(Intent.ACTION_MAIN));
        activity.onBackPressed();
        // The back key is first sent to the page as KEY_BACK. An answer of true means the page
        // handled it, so nothing else happens.
        assertTrue(shadowOf(activity.mWebView).getLastEvaluatedJavascript().contains("telsatro.webView.onKeyPressed(\"KEY_BACK\")"));
        shadowOf(activity.mWebView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // Any other answer, here null, moves the task to the back instead of finishing the
        // activity.
        shadowOf(activity.mWebView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void getCellsNeedsCoarseLocationAndListsRegisteredCells() {
        TelsatroActivity activity = start(intent(Intent.ACTION_MAIN));
        shadowOf(activity.getSystemService(TelephonyManager.class)).setAllCellInfo(Arrays.asList(
                CellInfoGsmBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityGsmBuilder.newBuilder()
                        .setMcc("230").setMnc("01").setLac(7).setCid(8).build()).build(),
                CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityLteBuilder.newBuilder()
                        .setMcc("230").setMnc("02").setTac(9).setCi(10).build()).build(),
                CellInfoGsmBuilder.newBuilder().setRegistered(false).build()));
        // Without coarse location permission the list is empty, even though cells are known.
        assertEquals("{\"cells\":[]}", bridge(activity).getCells());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only registered cells are listed, and the MNC text 01 becomes the number 1. LTE reports
        // its TAC and CI as locationAreaCode and cellId.
        assertEquals("{\"cells\":["
                + "{\"radioType\":\"gsm\",\"mobileCountryCode\":230,\"mobileNetworkCode\":1,\"locationAreaCode\":7,\"cellId\":8},"
                + "{\"radioType\":\"lte\",\"mobileCountryCode\":230,\"mobileNetworkCode\":2,\"locationAreaCode\":9,\"cellId\":10}]}",
                bridge(activity).getCells());
        shadowOf(activity.getSystemService(TelephonyManager.class)).setAllCellInfo(null);
        // No cell info at all also gives an empty list.
        assertEquals("{\"cells\":[]}", bridge(activity).getCells());
    }

    @Test
    public void shareTextLeavesThisAppOut() {
        TelsatroActivity activity = start(intent(Intent.ACTION_MAIN));
        // The subject "undefined" leaves out EXTRA_SUBJECT, and the chooser excludes this app's
        // own activity.
        bridge(activity).shareText("hello", "undefined");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("hello", share.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(share.hasExtra(Intent.EXTRA_SUBJECT));
        assertEquals(new ComponentName(activity, TelsatroActivity.class),
                ((ComponentName[]) chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, ComponentName.class))[0]);

        bridge(activity).shareText("hello", "Title");
        Intent titled = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Title", titled.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
