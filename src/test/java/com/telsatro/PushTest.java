/*
 * Tests push handling by starting MessagingService with intents shaped like push-service
 * deliveries and inspecting what the shadow NotificationManager holds afterward. push() turns
 * key/value pairs into extras, starts the service, then polls until the expected number of
 * notifications is posted and checks the count is exact. The tests cover the page's push token,
 * channel and summary grouping, image download through a scheduled job, launcher badge broadcasts,
 * when nothing is posted, and how tapping or dismissing a notification changes the summary and the
 * page calls.
 */
package com.telsatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.sun.net.httpserver.HttpServer;
import com.telsatro.firebase.MessagingJobService;
import com.telsatro.firebase.MessagingService;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends PageTest {
    /**
     * Both fields are read after resetProcess has run, and the shadow is the same one the services
     * post through.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    /** Delivers a push as the push service would, and waits for what it posts. */
    private void push(int expectedNotifications, String... data) throws Exception {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setClass(app, MessagingService.class);
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        // Flags 0 and start id 1 stand for a first plain start; any work the service hands to
        // other threads goes on after this returns.
        Robolectric.buildService(MessagingService.class, intent).create().startCommand(0, 1);
        // Polls at most 500 times, 10 ms apart (about 5 s), stopping as soon as enough
        // notifications are posted; with 0 expected it stops at once.
        for (int i = 0; i < 500 && notifications.size() < expectedNotifications; i++) {
            idle();
            Thread.sleep(10);
        }
        // The extra wait and idle let late posts land, so the exact assertEquals below also fails
        // when too many were posted.
        Thread.sleep(50);
        idle();
        assertEquals(expectedNotifications, notifications.size());
    }

    /** The latest post that stands under a random tag rather than its type's. */
    private Notification untyped() {
        Notification found = null;
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            // Only tags longer than 20 characters count; the last match in the manager's order
            // wins, and null is returned when none matches.
            if (posted.getTag().length() > 20) {
                found = posted.getNotification();
            }
        }
        return found;
    }

    private static String title(Notification notification) {
        // String.valueOf makes a missing title the text "null" rather than throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG));
    }

    @Test
    public void pushTokenReachesThePage() throws Exception {
        TelsatroActivity activity = start(intent(Intent.ACTION_MAIN));
        String[] answer = new String[1];
        // Page calls come to a JavaScript interface on a thread other than the main one, so the
        // bridge is called from its own thread and joined before checking.
        Thread page = new Thread(() -> answer[0] = bridge(activity).requestPushNotificationToken());
        page.start();
        page.join();
        // The page sees the Firebase token with an "FCM:" prefix.
        String token = "FCM:" + FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, answer[0]);

        // An intent with a "token" extra and no action is the new-token path.
        Intent newToken = new Intent().setClass(app, MessagingService.class).putExtra("token", "fresh");
        Robolectric.buildService(MessagingService.class, newToken).create().startCommand(0, 1);
        // Before the page has posted any event the token is only flagged for later; nothing is
        // sent yet.
        assertTrue(TelsatroActivity.sendToken);
        assertEquals(0, calls().size());
        bridge(activity).postEvent(1);
        calls();
        // Once the page has posted event 1, the same delivery sends the new token at once.
        Robolectric.buildService(MessagingService.class, newToken).create().startCommand(0, 1);
        assertEquals(Arrays.asList("setPushNotificationToken(\"FCM:fresh\")"), calls());
        // With the flag forced on, event 20 sends the current Firebase token, not the "fresh" one
        // given earlier.
        TelsatroActivity.sendToken = true;
        bridge(activity).postEvent(20);
        assertEquals(Arrays.asList("setPushNotificationToken(" + JSONObject.quote(token) + ")"), calls());
    }

    @Test
    public void messagesBecomeGroupedNotifications() throws Exception {
        // The first message is posted under its type as the tag ("im") and id 1, on the channel of
        // the same name.
        push(1, "event_id", "1", "event_type", "im", "body", "hi");
        Notification first = notifications.getNotification("im", 1);
        assertEquals("im", first.getChannelId());
        assertEquals("hi", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, notifications.getNotificationChannels().size());
        assertEquals("notifications", notifications.getNotificationChannels().get(0).getGroup());

        String longBody = "a message that is longer than thirty-two characters";
        // The count goes from 1 to 3: the second message under a long tag and a summary under
        // ("im", 0).
        push(3, "event_id", "2", "event_type", "im", "body", longBody);
        assertEquals(longBody, untyped().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Notification summary = notifications.getNotification("im", 0);
        assertEquals("2 new messages in Telsatro", title(summary));
        assertEquals(2, summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        // The summary's tap intent carries no event id, unlike the single messages.
        assertFalse(shadowOf(summary.contentIntent).getSavedIntent().hasExtra("EXTRA_EVENT_ID"));

        // Type "party" lands on the "notifications" channel with tag "notifications", bringing the
        // count to 4.
        push(4, "event_id", "3", "event_type", "party", "body", "x");
        assertEquals("notifications", notifications.getNotification("notifications", 1).getChannelId());
        // Without an event_id nothing is posted, so the count stays at 4.
        push(4, "event_type", "im", "body", "no id");
        // A JSON array removes both listed types, leaving 2; a plain string below removes one
        // type, leaving 1.
        push(2, "delete_event_type", "[\"im\",\"friendship\"]");
        push(1, "delete_event_type", "notifications");
    }

    @Test
    public void imagesAreDownloadedThroughTheJob() throws Exception {
        // Port 0 takes a free port, read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 20 PNG, so the width checked at the end proves this image was used.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/image.png";
            // A push with image URLs posts nothing at first; it schedules a job instead.
            push(0, "event_id", "5", "event_type", "friendship", "body", "x", "image_url", url, "icon_url", url, "sound", "1");
            JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
            assertEquals(new ComponentName(app, MessagingJobService.class), job.getService());
            // Builds parameters carrying the pending job's id and extras, as the scheduler would
            // hand them to the job.
            JobParameters parameters = new JobParameters(null, "", job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
            // onStartJob returns false, and push(1) with no data then waits for the notification
            // that the job's download leads to.
            assertFalse(Robolectric.buildService(MessagingJobService.class).create().get().onStartJob(parameters));
            push(1);
        } finally {
            server.stop(0);
        }
        Notification notification = notifications.getNotification("friendship", 1);
        assertEquals(40, ((Bitmap) notification.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void badgeAndQuietCases() throws Exception {
        // The home screen resolves to a launcher package whose receiver takes the counter action
        // below.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), app("org.adw.launcher"));
        ComponentName counter = new ComponentName("org.adw.launcher", "org.adw.launcher.Counter");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(counter);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(counter, new IntentFilter("org.adw.launcher.counter.SEND"));
        push(0, "badge", "3");
        // "many" is not a number, so only the first badge gives a broadcast, with COUNT 3.
        push(0, "badge", "many");
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals(3, shadowOf(app).getBroadcastIntents().get(0).getIntExtra("COUNT", 0));

        // While the activity is flagged running, a message posts nothing.
        TelsatroActivity.isRunning = true;
        push(0, "event_id", "1", "event_type", "im", "body", "hi");
        TelsatroActivity.isRunning = false;
        // With notifications disabled for the app, nothing is posted either.
        notifications.setNotificationsEnabled(false);
        push(0, "event_id", "1", "event_type", "im", "body", "hi");
    }

    @Test
    public void tapOpensTheAppAndDismissLowersTheCount() throws Exception {
        push(1, "event_id", "1", "event_type", "im", "body", "one");
        Intent tap = shadowOf(notifications.getNotification("im", 1).contentIntent).getSavedIntent();
        push(3, "event_id", "2", "event_type", "im", "body", "two");
        // Dismissing the second message lowers the count, so after the third message the summary
        // still reads 2 (2 - 1 + 1).
        untyped().deleteIntent.send();
        idle();
        push(4, "event_id", "3", "event_type", "im", "body", "three");
        assertEquals("2 new messages in Telsatro", title(notifications.getNotification("im", 0)));
        // Dismissing the summary removes it from the manager.
        notifications.getNotification("im", 0).deleteIntent.send();
        idle();
        assertNull(notifications.getNotification("im", 0));

        // Launching from the saved tap clears every posted notification.
        TelsatroActivity activity = start(tap);
        assertEquals("notification", activity.launchSource.toString());
        assertEquals(0, notifications.size());
        calls();
        bridge(activity).postEvent(20);
        // Two events give a single selection call; the event id from the tap is sent only once.
        bridge(activity).postEvent(20);
        assertEquals(Arrays.asList("onPushNotificationSelected(\"1\")"), calls());
        // The same tap again with window focus gives the selection call once more.
        activity.onNewIntent(tap);
        activity.onWindowFocusChanged(true);
        assertEquals(Arrays.asList("onPushNotificationSelected(\"1\")"), calls());

        // After the activity stops, pushes post notifications again.
        controller.pause().stop();
        push(1, "event_id", "4", "event_type", "im", "body", "after start");
        assertNotNull(notifications.getNotification("im", 1));
    }
}
