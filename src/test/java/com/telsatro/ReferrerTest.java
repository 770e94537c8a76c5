/*
 * Tests the install referrer path by faking a store package with a bound referrer service.
 * installPlayStore() registers the package and a service that answers the bind intent with a stub
 * returning a fixed bundle, counting each call in asked. The tests check that the referrer is
 * fetched once, saved in default shared preferences and sent to the page, and that a referrer
 * missed at launch is fetched when the activity starts again.
 */
package com.telsatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The test plays the Play Store and its install referrer service. */
public class ReferrerTest extends PageTest {
    private static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    /**
     * Counts calls to the stub; a fresh test instance starts it at 0.
     */
    private int asked;

    private void installPlayStore() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        packages.installPackage(store);
        // The service must exist and carry the action's intent filter, so a bind by action finds
        // this component.
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter(ACTION));
        Bundle answer = new Bundle();
        answer.putString("install_referrer", "utm_source=test");
        answer.putLong("referrer_click_timestamp_seconds", 10);
        answer.putLong("install_begin_timestamp_seconds", 20);
        // Binds for this component return the stub below instead of a real service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setComponent(service), service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        // Each call counts once and returns the same bundle.
                        asked++;
                        return answer;
                    }
                });
    }

    @Test
    public void referrerIsAskedOnceSavedAndSentToThePage() throws Exception {
        installPlayStore();
        TelsatroActivity activity = start(intent(Intent.ACTION_MAIN));
        // Starting the activity asks the service exactly once.
        assertEquals(1, asked);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The stored flag is turned off after a successful fetch.
        assertFalse(preferences.getBoolean("try_get_referrer", true));
        JSONObject saved = new JSONObject(preferences.getString(Utils.KEY_REFERRER, null));
        assertEquals("utm_source=test", saved.getString("install_referrer"));
        assertEquals(10, saved.getLong("referrer_click_timestamp_seconds"));

        calls();
        // After event 1 the page receives the saved JSON, quoted as a string argument.
        bridge(activity).postEvent(1);
        assertTrue(calls().contains("noticeReferrer(" + JSONObject.quote(saved.toString()) + ")"));

        // Resets the statics as a new process would, while the preferences stay.
        TelsatroActivity.referrer = null;
        TelsatroActivity.tryGetReferrer = true;
        activity = start(intent(Intent.ACTION_MAIN));
        // Still 1: the second start reads the saved referrer instead of asking the service again.
        assertEquals(1, asked);
        JSONObject configuration = new JSONObject(bridge(activity).requestConfiguration());
        assertEquals("utm_source=test", configuration.getJSONObject("referrer").getString("install_referrer"));
        // The referrer already reached the page through the configuration, so it is not flagged to
        // be sent again.
        assertFalse(TelsatroActivity.sendReferrer);
    }

    @Test
    public void referrerMissedAtLaunchIsFetchedOnNextStartAndSentAtOnce() {
        TelsatroActivity activity = start(intent(Intent.ACTION_MAIN));
        // With no store installed the fetch fails and stays pending.
        assertTrue(TelsatroActivity.tryGetReferrer);
        bridge(activity).postEvent(1);
        calls();

        installPlayStore();
        // Stop then start again retries the fetch; the page already posted event 1, so the result
        // is sent without waiting for another event.
        controller.pause().stop().start();
        idle();
        assertEquals(1, asked);
        assertTrue(calls().contains("noticeReferrer(" + JSONObject.quote(TelsatroActivity.referrer.toString()) + ")"));
    }
}
