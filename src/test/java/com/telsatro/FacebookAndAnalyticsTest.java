/*
 * Covers the Facebook sign-in bridge and the analytics bridge. The sign-in test starts a sign-in
 * screen through facebookLogin, answers it with signIn and reads the page callbacks. The analytics
 * test checks each bridge call by the line it writes under the FirebaseAnalytics log tag.
 */
package com.telsatro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class FacebookAndAnalyticsTest extends PageTest {
    private static final String DISCONNECTED = "onFacebookLoginStatus(\"{\\\"connected\\\":false}\")";

    /** Answers the sign-in screen the app started, and gives back the permissions it asked for. */
    private static List<String> signIn(TelsatroActivity activity, int resultCode, Intent result) {
        // Takes the screen the activity started for a result and feeds its answer straight back to
        // the activity.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(screen, resultCode, result);
        return screen.getStringArrayListExtra("permissions");
    }

    @Test
    public void facebookLoginStatusAndLogout() {
        TelsatroActivity activity = start(intent(Intent.ACTION_MAIN));
        JavaScript page = bridge(activity);
        calls();
        page.getFacebookLoginStatus();
        assertEquals(Arrays.asList(DISCONNECTED), calls());

        page.facebookLogin("{\"permissions\":[\"email\",\"public_profile\"]}");
        assertEquals(Arrays.asList("email", "public_profile"), signIn(activity, Activity.RESULT_OK,
                new Intent().putExtra("token", "tok").putExtra("user_id", "u1").putExtra("expires", 4102444800123L)));
        // The expires extra is in milliseconds, so 4102444800123 comes out as expiration
        // 4102444800, the whole seconds.
        String session = "\\\"token\\\":\\\"tok\\\",\\\"userId\\\":\\\"u1\\\",\\\"expiration\\\":4102444800}\")";
        assertEquals(Arrays.asList("onFacebookLoginResult(\"{\\\"success\\\":true," + session), calls());
        page.getFacebookLoginStatus();
        assertEquals(Arrays.asList("onFacebookLoginStatus(\"{\\\"connected\\\":true," + session), calls());

        page.facebookLogout();
        page.getFacebookLoginStatus();
        // A token that expired one second after the epoch still counts as disconnected, as does
        // the state right after logout.
        AccessToken.setCurrentAccessToken(new AccessToken("old", "u1", new Date(1000)));
        page.getFacebookLoginStatus();
        assertEquals(Arrays.asList(DISCONNECTED, DISCONNECTED), calls());

        // Text that is not JSON still opens the sign-in screen, with an empty permission list. A
        // cancelled answer gives success false with no error, and an error extra is passed on as
        // error.
        page.facebookLogin("bad");
        assertEquals(Collections.emptyList(), signIn(activity, Activity.RESULT_CANCELED, null));
        page.facebookLogin("{\"permissions\":[]}");
        signIn(activity, Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
        assertEquals(Arrays.asList("onFacebookLoginResult(\"{\\\"success\\\":false}\")",
                "onFacebookLoginResult(\"{\\\"success\\\":false,\\\"error\\\":\\\"denied\\\"}\")"), calls());
    }

    @Test
    public void analyticsCallsReachTheStandIn() {
        JavaScript page = bridge(start(intent(Intent.ACTION_MAIN)));
        // The expected log line lists the parameters in key order rather than in the order of the
        // JSON. Passing "undefined" as the parameters logs null.
        page.analyticsLogEvent("purchase", "{\"value\":1.5,\"count\":2,\"currency\":\"EUR\",\"items\":[{\"id\":\"a\"}],\"shop\":{\"open\":true}}");
        page.analyticsLogEvent("tap", "undefined");
        page.analyticsSetUserProperty("level", "3");
        page.analyticsSetUserId("u1");
        page.analyticsSetAnalyticsCollectionEnabled(false);
        page.analyticsSetDefaultEventParameters(null);
        page.analyticsSetSessionTimeoutDuration(60000);
        page.analyticsResetAnalyticsData();
        StringBuilder lines = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            lines.append(item.msg).append('\n');
        }
        assertEquals("logEvent purchase {count=2, currency=EUR, items=[{id=a}], shop={open=true}, value=1.5}\n"
                + "logEvent tap null\nsetUserProperty level=3\nsetUserId u1\nsetAnalyticsCollectionEnabled false\n"
                + "setDefaultEventParameters null\nsetSessionTimeoutDuration 60000\nresetAnalyticsData\n", lines.toString());
    }
}
