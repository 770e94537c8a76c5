/*
 * Checks the cold start from the launcher: the loaded server URL, the _webView bridge object and
 * the user agent suffix. It also checks that earlier notifications are cleared and how page
 * progress switches from the loading view to the WebView. PageEventsTest also uses visibility to
 * compare view states in one string.
 */
package com.telsatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import androidx.core.app.NotificationCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: resolves the launcher activity as a launcher would, starts it to resumed and prints
 * what it shows.
 */
public class LauncherTest extends PageTest {
    @Test
    public void launcherStartsTheAppOnTheServerPage() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // A notification posted on the im channel before launch must be gone once the activity is
        // up.
        notifications.notify(7, new NotificationCompat.Builder(app, "im")
                .setSmallIcon(R.drawable.ic_vector_notification_95).build());

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        // Starts the resolved class the way a launcher does, as a new task.
        Intent launch = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() takes the activity through create, start and resume.
        TelsatroActivity activity = Robolectric.buildActivity(TelsatroActivity.class, launch).setup().get();

        ShadowWebView web = shadowOf(activity.mWebView);
        String userAgent = activity.mWebView.getSettings().getUserAgentString();
        System.out.println("launcher activity: " + info.activityInfo.name);
        System.out.println("loaded: " + web.getLastLoadedUrl());
        System.out.println("bridge: _webView -> " + web.getJavascriptInterface("_webView"));
        System.out.println("user agent: " + userAgent);
        System.out.println(visibility(activity));

        assertEquals(TelsatroActivity.class.getName(), info.activityInfo.name);
        assertEquals("https://webapp.example/", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("_webView") instanceof JavaScript);
        assertTrue(userAgent.endsWith(" Telsatro/0.97"));
        assertEquals("load=visible error=gone webview=gone", visibility(activity));
        assertEquals(0, notifications.getActiveNotifications().length);

        // Progress 10 keeps the loading view, and 11 is the first value that shows the WebView.
        web.getWebChromeClient().onProgressChanged(activity.mWebView, 10);
        assertEquals("load=visible error=gone webview=gone", visibility(activity));
        web.getWebChromeClient().onProgressChanged(activity.mWebView, 11);
        System.out.println("after progress 11: " + visibility(activity));
        assertEquals("load=gone error=gone webview=visible", visibility(activity));
    }

    /**
     * Any state other than VISIBLE, INVISIBLE included, prints as gone.
     */
    static String visibility(TelsatroActivity activity) {
        return "load=" + shown(activity.loadLayout) + " error=" + shown(activity.errorLayout)
                + " webview=" + shown(activity.mWebView);
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "visible" : "gone";
    }
}
