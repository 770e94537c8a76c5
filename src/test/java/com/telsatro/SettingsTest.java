/*
 * Tests SettingsActivity as the system opens it from app info, and the preferences its fragment
 * serves. It checks that the activity resolves for the preferences action and shows the general
 * fragment, that the token preference copies its summary to the clipboard, and that the log
 * preference writes the app's error log to a cache file and opens it in a viewer. It then shows
 * that turning off the back switch makes a back press finish TelsatroActivity, and that the home
 * menu item finishes settings.
 */
package com.telsatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends PageTest {
    @Test
    public void settingsOpenFromAppInfoAndServeTheirPreferences() throws Exception {
        // This action, limited to the app's package, must resolve through the manifest to
        // SettingsActivity.
        Intent preferences = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage("com.telsatro");
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(preferences, 0);
        assertEquals(SettingsActivity.class.getName(), resolved.activityInfo.name);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                preferences.setClassName("com.telsatro", resolved.activityInfo.name)).setup().get();
        idle();
        // The fragment is looked up in the content container after idle lets its transaction run.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment instanceof SettingsActivity.GeneralPreferenceFragment);
        assertTrue(settings.isValidFragment(SettingsActivity.GeneralPreferenceFragment.class.getName()));
        // Fragment names other than the general fragment are refused.
        assertFalse(settings.isValidFragment(SettingsTest.class.getName()));

        Preference token = fragment.findPreference("token");
        // The summary shows the bare Firebase token, without the "FCM:" prefix the page gets.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), token.getSummary());
        token.getOnPreferenceClickListener().onPreferenceClick(token);
        assertEquals(token.getSummary(), settings.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals(settings.getString(R.string.toast_clipboard), ShadowToast.getTextOfLatestToast());

        Preference log = fragment.findPreference("log");
        TelsatroActivity.log.add("first error");
        TelsatroActivity.log.add("second error");
        log.getOnPreferenceClickListener().onPreferenceClick(log);
        File file = new File(settings.getCacheDir(), "log/msg.txt");
        // Each log entry ends with a newline, e.g. two entries give "first error\nsecond error\n".
        assertEquals("first error\nsecond error\n", new String(Files.readAllBytes(file.toPath())));
        Intent viewer = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/html", viewer.getType());
        assertEquals("com.telsatro.fileprovider", viewer.getData().getAuthority());
        assertEquals("com.android.htmlviewer", viewer.getPackage());
        // The viewer gets a content Uri from the app's FileProvider and read permission for it.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        TelsatroActivity.log.clear();
        // With the log empty, clicking still opens the same Uri while the file exists.
        log.getOnPreferenceClickListener().onPreferenceClick(log);
        assertEquals(viewer.getData(), shadowOf(settings).getNextStartedActivity().getData());
        assertTrue(file.delete());
        // Once the file is gone, the click starts nothing.
        log.getOnPreferenceClickListener().onPreferenceClick(log);
        assertNull(shadowOf(settings).getNextStartedActivity());

        ((SwitchPreference) fragment.findPreference("back_moves_task_back")).setChecked(false);
        TelsatroActivity activity = start(intent(Intent.ACTION_MAIN));
        activity.onBackPressed();
        // The back press asks the page through a script; answering "false" to its callback
        // finishes the activity since the switch is off.
        shadowOf(activity.mWebView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());

        fragment.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
    }
}
