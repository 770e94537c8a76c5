/*
 * Checks where links go: deep links at cold start through start and while running through
 * onNewIntent, the excluded-page rule, link clicks inside the WebView, and openURL. Own-host links
 * load over https in the WebView unless they are excluded, and excluded pages open a chooser.
 * Links to other hosts are never loaded in the WebView.
 */
package com.telsatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

public class LinksTest extends PageTest {
    @Test
    public void coldDeepLinks() {
        // A MailConfirmation link loads the server root instead of the link, marks the launch
        // source as link and keeps the activity open.
        TelsatroActivity activity = start(view("https://webapp.example/MailConfirmation.do?x=1"));
        assertEquals("https://webapp.example/", shadowOf(activity.mWebView).getLastLoadedUrl());
        assertEquals("link", activity.launchSource.toString());
        assertFalse(activity.isFinishing());

        // http is raised to https, with the path and query kept.
        activity = start(view("http://webapp.example/path?q=1"));
        assertEquals("https://webapp.example/path?q=1", shadowOf(activity.mWebView).getLastLoadedUrl());

        // An excluded page opens a chooser and finishes the cold-started activity. A link to
        // another host also finishes it.
        activity = start(view("https://webapp.example/privacy"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        activity = start(view("https://elsewhere.example/"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void warmDeepLinks() {
        TelsatroActivity activity = start(intent(Intent.ACTION_MAIN));
        // The fragment survives the switch to https.
        activity.onNewIntent(view("http://webapp.example/path#top"));
        assertEquals("https://webapp.example/path#top", shadowOf(activity.mWebView).getLastLoadedUrl());

        // A warm excluded link also opens a chooser but leaves the activity running.
        activity.onNewIntent(view("https://webapp.example/en/help"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());

        // A warm link to another host loads nothing and starts nothing.
        activity.onNewIntent(view("https://elsewhere.example/a"));
        assertEquals("https://webapp.example/path#top", shadowOf(activity.mWebView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Percent escapes such as %2F and %26 are passed on unchanged rather than decoded.
        activity.onNewIntent(view("http://webapp.example/a%2Fb?q=%26"));
        assertEquals("https://webapp.example/a%2Fb?q=%26", shadowOf(activity.mWebView).getLastLoadedUrl());
    }

    @Test
    public void excludedPages() {
        // The rule compares against the static serverUrl, so it is set before the check.
        TelsatroActivity.serverUrl = Uri.parse("https://webapp.example/");
        for (String path : new String[]{"/e/1", "/en/", "/cs/x", "/privacy", "/terms"}) {
            assertTrue(path, Utils.isTelsatroExcludedPage(Uri.parse("https://webapp.example" + path)));
        }
        // /privacy matches only exactly, and the same path on another host is not excluded.
        assertFalse(Utils.isTelsatroExcludedPage(Uri.parse("https://webapp.example/privacy/more")));
        assertFalse(Utils.isTelsatroExcludedPage(Uri.parse("https://elsewhere.example/terms")));
    }

    @Test
    public void linkClicksInThePage() {
        TelsatroActivity activity = start(intent(Intent.ACTION_MAIN));
        WebView webView = activity.mWebView;
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Returning false lets the WebView load the own-host page itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://webapp.example/feed"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://webapp.example/terms"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        // Another host opens a custom tab, recognised by its session extra.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/a"));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://elsewhere.example/a", tab.getDataString());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        // With no app resolving mailto, the click is still consumed but nothing starts. Once an
        // app resolves smsto or tel, SENDTO or DIAL is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@b.example"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:123")), app("org.sms"));
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123")), app("org.dialer"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "smsto:123"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void outsideTheAppPrefersTheOneCustomTabBrowser() {
        TelsatroActivity activity = start(intent(Intent.ACTION_MAIN));
        Uri url = Uri.parse("https://elsewhere.example/");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // Both browsers answer the view intent, but at first only org.tabs offers a custom tabs
        // service, so the tab is pinned to it.
        for (String browser : new String[]{"org.tabs", "org.plain"}) {
            packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, url), app(browser));
        }
        addCustomTabsService(packages, "org.tabs");

        bridge(activity).openURL(url.toString());
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.tabs", tab.getPackage());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        // With two custom tab browsers there is no single choice, so a chooser lists both as
        // initial intents.
        addCustomTabsService(packages, "org.plain");
        bridge(activity).openURL(url.toString());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(2, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    /**
     * Registers a service that answers the custom tabs connection action for one package, which is
     * how a browser is seen as supporting custom tabs here.
     */
    private static void addCustomTabsService(ShadowPackageManager packages, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = packageName;
        packages.addResolveInfoForIntent(new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName), info);
    }
}
