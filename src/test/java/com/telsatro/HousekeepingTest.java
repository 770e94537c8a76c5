/*
 * Checks three kinds of activity upkeep. Cache files older than twelve hours are deleted on
 * create. Console errors from the page are kept in the static TelsatroActivity.log, with at most
 * 2000 entries. A downward three-finger swipe reloads the page, and swipe builds those touch
 * events by hand and sends them through dispatchTouchEvent.
 */
package com.telsatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HousekeepingTest extends PageTest {
    @Test
    public void onCreatePurgesCacheFilesOlderThanTwelveHours() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getExternalCacheDir();
        // Thirteen hours back is 46,800,000 ms, one hour past the limit.
        long thirteenHoursAgo = System.currentTimeMillis() - 13 * 3600 * 1000L;
        File old = new File(cache, "old.jpg");
        File fresh = new File(cache, "fresh.jpg");
        File folder = new File(cache, "folder");
        assertTrue(old.createNewFile() && fresh.createNewFile() && folder.mkdir());
        // The folder is just as old but must survive, so only files are purged.
        assertTrue(old.setLastModified(thirteenHoursAgo) && folder.setLastModified(thirteenHoursAgo));

        start(intent(Intent.ACTION_MAIN));
        assertFalse(old.exists());
        assertTrue(fresh.exists());
        assertTrue(folder.exists());
    }

    @Test
    public void consoleErrorsAreKeptUpTo2000() {
        TelsatroActivity activity = start(intent(Intent.ACTION_MAIN));
        WebChromeClient chrome = shadowOf(activity.mWebView).getWebChromeClient();
        // The LOG-level message is not stored; only the ERROR one is.
        chrome.onConsoleMessage(new ConsoleMessage("info", "page.js", 1, ConsoleMessage.MessageLevel.LOG));
        chrome.onConsoleMessage(new ConsoleMessage("boom", "page.js", 2, ConsoleMessage.MessageLevel.ERROR));
        assertEquals(Arrays.asList("boom"), Arrays.asList(TelsatroActivity.log.toArray()));

        for (int i = 0; i < 2000; i++) {
            chrome.onConsoleMessage(new ConsoleMessage("error " + i, "page.js", 3, ConsoleMessage.MessageLevel.ERROR));
        }
        assertEquals(2000, TelsatroActivity.log.size());
        // With 2001 errors sent, the log stays at 2000 and its head is error 0, so the oldest
        // entry, boom, was dropped.
        assertEquals("error 0", TelsatroActivity.log.peek());
    }

    @Test
    public void threeFingerSwipeDownReloads() {
        TelsatroActivity activity = start(intent(Intent.ACTION_MAIN));
        // xdpi is pixels per inch, and dividing by 25.4 gives pixels per millimetre.
        float millimetre = activity.getResources().getDisplayMetrics().xdpi / 25.4f;
        // An upward 12 mm swipe and a downward 8 mm swipe leave the page alone; only the downward
        // 12 mm swipe reloads.
        swipe(activity, -12 * millimetre);
        swipe(activity, 8 * millimetre);
        assertEquals(0, shadowOf(activity.mWebView).getReloadInvocations());
        swipe(activity, 12 * millimetre);
        assertEquals(1, shadowOf(activity.mWebView).getReloadInvocations());
    }

    private static void swipe(TelsatroActivity activity, float deltaY) {
        long now = SystemClock.uptimeMillis();
        activity.mWebView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[3];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[3];
        for (int i = 0; i < 3; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 50 * i;
            coords[i].y = 100 + deltaY;
        }
        // Encodes pointer index 2 in the action. The third finger lifts while all three are at y =
        // 100 + deltaY, 100 ms after the first touch at y = 100.
        int action = MotionEvent.ACTION_POINTER_UP | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        activity.mWebView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, action, 3, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
