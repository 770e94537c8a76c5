/*
 * Test base that drives TelsatroActivity under Robolectric and reads back what the app tells its
 * page. Each test starts from a reset of the app's and libraries' static state, launches the
 * activity with a built intent, then calls the object registered as "_webView". The shadow WebView
 * records every evaluated script, and calls() turns those scripts into short "name(args)" strings
 * that tests compare. Helpers also answer permission requests, run queued main-looper work and
 * build ResolveInfo entries for faked apps.
 */
package com.telsatro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.facebook.AccessToken;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the page: starts TelsatroActivity from the intent Android would give it, calls the
 * _webView bridge and reads every call the app made on telsatro.webView.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTest {
    /** Keeps every script the app evaluates, not only the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static and shared by every WebView in the process, so scripts from all activities a test
         * starts collect here until resetProcess or calls() empties the list.
         */
        static final List<String> scripts = new ArrayList<>();

        /**
         * Replaces the shadow's evaluateJavascript so each script is appended to the list before
         * the usual handling.
         */
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // The super call keeps the shadow's own last-script and last-callback state, which
            // SettingsTest reads back through getLastEvaluatedJavascriptCallback.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Kept so tests can drive later lifecycle steps, such as pause().stop(), on the activity
     * started last.
     */
    protected ActivityController<TelsatroActivity> controller;

    /** The app keeps its state in static fields; each test starts as a new process would. */
    @Before
    public void resetProcess() throws Exception {
        RecordingWebView.scripts.clear();
        // These flags start false; a test that needs one set, as PushTest does with sendToken,
        // sets it itself after start.
        TelsatroActivity.sendReferrer = TelsatroActivity.sendInsets = TelsatroActivity.sendToken = false;
        TelsatroActivity.referrer = null;
        TelsatroActivity.isRunning = TelsatroActivity.mGeolocationEnabled = false;
        // Unlike the flags above, these two begin true.
        TelsatroActivity.tryGetReferrer = TelsatroActivity.backMovesTaskBack = true;
        TelsatroActivity.mLaunchIntent = null;
        TelsatroActivity.shareUris = null;
        TelsatroActivity.log.clear();
        // Resets every static field of NotificationUtils by type: maps are emptied, booleans set
        // false, and reference fields other than String set null; Strings and non-boolean
        // primitives keep their values.
        for (Field field : NotificationUtils.class.getDeclaredFields()) {
            field.setAccessible(true);
            if (Map.class.isAssignableFrom(field.getType())) {
                ((Map<?, ?>) field.get(null)).clear();
            } else if (field.getType() == boolean.class) {
                field.set(null, false);
            } else if (!field.getType().isPrimitive() && field.getType() != String.class) {
                field.set(null, null);
            }
        }
        // FileProvider keeps a static map keyed by authority; emptying it makes the next
        // getUriForFile build its entry again for this test's application.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // Nulling the singleton makes the next getInstance create a new LocalBroadcastManager, so
        // receivers from an earlier test are gone.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        AccessToken.setCurrentAccessToken(null);
        BillingClient.clearStore();
    }

    protected TelsatroActivity start(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible in that order, so the page
        // bridge exists when this returns.
        controller = Robolectric.buildActivity(TelsatroActivity.class, intent).setup();
        return controller.get();
    }

    protected static Intent intent(String action) {
        // The explicit class name routes the intent to TelsatroActivity whatever its action.
        return new Intent(action).setClassName(RuntimeEnvironment.getApplication(), TelsatroActivity.class.getName());
    }

    protected static Intent view(String url) {
        return intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
    }

    protected static JavaScript bridge(TelsatroActivity activity) {
        // Fetches the object the activity registered under "_webView" through
        // addJavascriptInterface.
        return (JavaScript) shadowOf(activity.mWebView).getJavascriptInterface("_webView");
    }

    /** The calls made on telsatro.webView so far, as "name(args)", and forgets them. */
    protected static List<String> calls() {
        // Idling first runs queued main-thread work, so scripts the app posted rather than
        // evaluated directly are already recorded.
        idle();
        List<String> calls = new ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            // Strips the wrapper from both ends, for example "(function() {
            // telsatro.webView.composePost(\"x\");})();" becomes "composePost(\"x\")"; the regex
            // removes an optional semicolon before the closing "})();".
            calls.add(script.replace("(function() { telsatro.webView.", "").replaceAll(";?\\}\\)\\(\\);$", ""));
        }
        RecordingWebView.scripts.clear();
        return calls;
    }

    /** Answers the app's pending permission request as the user would, through the system's path. */
    protected static void answerPermission(Activity activity, boolean granted) {
        Intent request;
        // Skips any other activities started for a result until the permission request; if none is
        // queued, the null result makes request.intent throw a NullPointerException.
        do {
            request = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction()));
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting in the shadow application first means later permission checks by the app also
        // see the grant, not only the result below.
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        // Every requested name gets the same result, e.g. two names with granted false give
        // {DENIED, DENIED}.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** An app that the package manager resolves an intent to. */
    protected static ResolveInfo app(String packageName) {
        // For example app("org.camera") gives package "org.camera" and activity "org.camera.Main".
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    protected static void idle() {
        // Runs every main-looper task due now; tasks delayed into the future stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
