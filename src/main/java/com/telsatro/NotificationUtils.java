/*
 * Posts notifications from a background thread: showNotification downloads an optional picture and
 * large icon through one shared Volley queue, then createNotification builds and posts the
 * notification. Two static maps keep, per type, a running count and an InboxStyle. The first
 * notification of a type goes out under the type's tag with id 1, later ones under random UUID
 * tags, and from the second one on a group summary with id 0 under the type's tag lists every
 * line. cancelNotificationGroup and decreaseNotificationCounter keep those counts in step when
 * notifications go away. init must run before resources or notificationManagerCompat are read, and
 * on Android O and later the channels and their group are created once per process.
 */
package com.telsatro;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.telsatro.notification.NotificationType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NotificationUtils {

    /**
     * Number of notifications counted for each type since the last reset. A missing entry or 0
     * makes the next post start a new InboxStyle, and the value feeds both the plural summary
     * title and the summary's setNumber.
     */
    private static final Map<NotificationType, Integer> mNotificationCount
            = new HashMap<>(3);
    /**
     * One InboxStyle per type, which gains a line for every posted notification and becomes the
     * style of that type's group summary.
     */
    private static final Map<NotificationType, NotificationCompat.InboxStyle> notificationInboxStyle
            = new HashMap<>(3);
    /**
     * Applies to each download on its own, so a notification with both a picture and an icon can
     * wait up to 60 seconds before it is posted.
     */
    private static final int TIMEOUT_SEC = 30;
    private static final String NOTIFICATION_CHANNEL_GROUP = "notifications";
    /**
     * Created from the first context that downloads an image, then reused by every later download.
     */
    private static RequestQueue requestQueue;
    private static NotificationManagerCompat notificationManagerCompat;
    /**
     * Filled by init. Channel creation and the summary strings read it directly, so init has to
     * have run before them.
     */
    private static Resources resources;
    /**
     * Set only once the group and channels really exist, so a null NotificationManager leaves it
     * false and the next call tries again.
     */
    private static boolean notificationChannelCreated;

    public static void showNotification(final Context context, final String id, final String event,
                                        final String content, final String imageURL,
                                        final String iconURL, final boolean vibrateAndSound) {
        // The work runs on AsyncTask's background executor because downloadImage blocks on the
        // future. A null or empty URL skips the download, and a failed one also gives null, so the
        // notification is still posted, just without that bitmap.
        AsyncTask.execute(() -> {
            Bitmap image;
            if (imageURL != null && !imageURL.isEmpty()) {
                image = downloadImage(context, imageURL);
            } else {
                image = null;
            }
            Bitmap icon;
            if (iconURL != null && !iconURL.isEmpty()) {
                icon = downloadImage(context, iconURL);
            } else {
                icon = null;
            }
            createNotification(context, id, event, content, image, icon,
                    vibrateAndSound);
        });
    }

    private static Bitmap downloadImage(final Context context,
                                        final String url) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        // The future serves as both the success listener and the error listener. Max width and
        // height of 0 make Volley decode the image at full size.
        RequestFuture<Bitmap> future = RequestFuture.newFuture();
        ImageRequest request = new ImageRequest(url,
                future, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null, future);
        requestQueue.add(request);
        try {
            // Returns null on interruption, a Volley error wrapped in ExecutionException, or
            // timeout.
            return future.get(TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
            return null;
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private static void createNotificationChannel(NotificationManager notificationManager,
                                                  NotificationType type) {
        String name;
        int importance;
        // The channel id is the type string, the same string createBaseNotification passes to the
        // builder as its channel id, so the two must stay equal.
        final String id = type.getType();
        // IM and FRIENDSHIP get maximum importance and the other types default importance. The
        // default branch covers any type not listed here.
        switch (type) {
            case NOTIFICATIONS:
                name = resources.getString(R.string.notifications_channel_notifications_name);
                importance = NotificationManager.IMPORTANCE_DEFAULT;
                break;
            case FRIENDSHIP:
                name = resources.getString(R.string.notifications_channel_friendship_name);
                importance = NotificationManager.IMPORTANCE_MAX;
                break;
            case IM:
                name = resources.getString(R.string.notifications_channel_im_name);
                importance = NotificationManager.IMPORTANCE_MAX;
                break;
            default:
                name = resources.getString(R.string.notifications_channel_notifications_name);
                importance = NotificationManager.IMPORTANCE_DEFAULT;
                break;
        }
        // Android does not change the importance of a channel id that already exists, so changing
        // a value here does not affect channels already installed on a device.
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        channel.enableVibration(true);
        // The group has to exist already, which is why createNotificationChannelGroup creates it
        // before it calls createNotificationChannels.
        channel.setGroup(NOTIFICATION_CHANNEL_GROUP);
        notificationManager.createNotificationChannel(channel);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private static void createNotificationChannels(NotificationManager notificationManager) {
        // UNKNOWN gets no channel. createNotification maps it to NOTIFICATIONS before posting.
        for (NotificationType type : NotificationType.values()) {
            if (!type.equals(NotificationType.UNKNOWN)) {
                createNotificationChannel(notificationManager, type);
            }
        }
    }

    /**
     * createNotification calls this before every post, and the flag makes the real work happen
     * only once. Below O it does nothing at all, not even init.
     */
    public static void createNotificationChannelGroup(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!notificationChannelCreated) {
                // Needed because resources is read just below and inside
                // createNotificationChannel.
                init(context);
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    CharSequence name =
                            resources.getString(R.string.notifications_channel_notifications_name);
                    NotificationChannelGroup group = new NotificationChannelGroup(
                            NOTIFICATION_CHANNEL_GROUP, name);
                    notificationManager.createNotificationChannelGroup(group);
                    createNotificationChannels(notificationManager);
                    notificationChannelCreated = true;
                }
            }
        }
    }


    /**
     * Each static is filled only from the first context seen, and later contexts are ignored.
     * Every entry point that touches these statics calls this first.
     */
    private static void init(Context context) {
        if (notificationManagerCompat == null) {
            notificationManagerCompat = NotificationManagerCompat.from(context);
        }
        if (resources == null) {
            resources = context.getResources();
        }
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean areNotificationsEnabled(Context context) {
        init(context);
        return notificationManagerCompat.areNotificationsEnabled();
    }

    /**
     * With a null event, all counts and styles are reset, and notifications are cancelled only
     * when all is true. With all false, shown notifications stay but each type restarts at count 1
     * on its next post. With an event, only that type's first notification and its summary are
     * cancelled; those posted under UUID tags stay shown.
     */
    public static void cancelNotificationGroup(Context context, String event,
                                               boolean all) {
        init(context);
        if (event == null) {
            if (all) {
                notificationManagerCompat.cancelAll();
            }
            mNotificationCount.clear();
            notificationInboxStyle.clear();
        } else {
            NotificationType type = NotificationType.fromString(event);
            notificationInboxStyle.remove(type);
            mNotificationCount.remove(type);
            // These tag and id pairs match createNotification: id 0 is the summary and id 1 is the
            // first child.
            notificationManagerCompat.cancel(type.getType(), 0);
            notificationManagerCompat.cancel(type.getType(), 1);
        }
    }

    public static void decreaseNotificationCounter(String event) {
        Utils.log("decreaseNotificationCounter");

        NotificationType type = NotificationType.fromString(event);
        // Only a type already in the map is lowered, by one.
        if (mNotificationCount.containsKey(type)) {
            mNotificationCount.put(type, mNotificationCount.get(type) - 1);
        }
    }

    private static void createNotification(Context context, final String eventId,
                                           final String event, final String content,
                                           final Bitmap image, final Bitmap icon,
                                           final boolean vibrateAndSound) {
        Utils.log("createNotification: eventId=" + eventId + ", eventType=" + event
                + ", text=" + content);
        NotificationType eventType = NotificationType.fromString(event);
        // UNKNOWN has no channel, so it is posted under the NOTIFICATIONS channel and counter.
        if (eventType.equals(NotificationType.UNKNOWN)) {
            eventType = NotificationType.NOTIFICATIONS;
        }

        init(context);

        if (!mNotificationCount.containsKey(eventType)) {
            mNotificationCount.put(eventType, 0);
        }
        // This starts a new inbox for a fresh group, so the summary lists only lines posted since
        // the last reset.
        if (mNotificationCount.get(eventType) == 0) {
            notificationInboxStyle.put(eventType, new NotificationCompat.InboxStyle());
        }

        // On O and later, channels must exist before notify is called.
        createNotificationChannelGroup(context);

        // The count goes up before building, so a value of 1 below marks the first notification of
        // a group. For example, a third IM message raises the count from 2 to 3.
        mNotificationCount.put(eventType, mNotificationCount.get(eventType) + 1);
        NotificationCompat.Builder mNotificationBuilder =
                createBaseNotification(context, false,
                        eventId, eventType, content, vibrateAndSound);
        // Only below N is the app name set as the content title.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mNotificationBuilder.setContentTitle(resources.getString(R.string.app_name));
        }
        // A picture takes precedence. Without one, content longer than 32 characters gets
        // BigTextStyle so it can be expanded.
        if (image != null) {
            NotificationCompat.BigPictureStyle bigPictureStyle =
                    new NotificationCompat.BigPictureStyle()
                            .bigPicture(image);
            mNotificationBuilder.setStyle(bigPictureStyle);
        } else if (content.length() > 32) {
            NotificationCompat.BigTextStyle bigTextStyle =
                    new NotificationCompat.BigTextStyle().bigText(content);
            mNotificationBuilder.setStyle(bigTextStyle);
        }
        if (icon != null) {
            mNotificationBuilder.setLargeIcon(icon);
        }
        // The first of a type reuses the fixed type tag, which cancelNotificationGroup can cancel.
        // Each later one gets a random tag, so it stays as a separate notification in the group
        // rather than replacing an earlier one.
        if (mNotificationCount.get(eventType) == 1) {
            notificationManagerCompat.notify(eventType.getType(), 1,
                    mNotificationBuilder.build());
        } else {
            notificationManagerCompat.notify(UUID.randomUUID().toString(), 1,
                    mNotificationBuilder.build());
        }

        // getSummaryTitle picks the plural form for the current count, and format receives the
        // count and the app name as arguments. For example, the third IM gives 3.
        String summary = String.format(getSummaryTitle(eventType),
                mNotificationCount.get(eventType),
                resources.getString(R.string.app_name));
        // The InboxStyle setters return the same instance, so this keeps adding lines to the
        // stored style and refreshes its title with the latest count.
        notificationInboxStyle.put(eventType, notificationInboxStyle.get(eventType)
                .setBigContentTitle(summary)
                .addLine(content));

        // A summary appears only from the second notification on. It always uses id 0 under the
        // type tag, so each post replaces the previous summary. A null eventId gives it an intent
        // action of just the type string and no EXTRA_EVENT_ID.
        if (mNotificationCount.get(eventType) > 1) {
            NotificationCompat.Builder cluster =
                    createBaseNotification(context, true, null,
                            eventType,
                            getSummaryContent(eventType),
                            vibrateAndSound)
                            .setContentTitle(resources.getString(R.string.app_name))
                            .setGroupSummary(true)
                            .setNumber(mNotificationCount.get(eventType))
                            .setStyle(notificationInboxStyle.get(eventType));
            notificationManagerCompat.notify(eventType.getType(), 0, cluster.build());
        }
    }

    /**
     * Returns an empty string for any type not listed.
     */
    private static String getSummaryContent(NotificationType type) {
        String summary = "";
        switch (type) {
            case NOTIFICATIONS:
                summary = resources.getString(R.string.notifications_new_notifications);
                break;
            case FRIENDSHIP:
                summary = resources.getString(R.string.notifications_new_friendship);
                break;
            case IM:
                summary = resources.getString(R.string.notifications_new_im);
                break;
        }
        return summary;
    }

    /**
     * The count picks the plural quantity, so the title grammar follows the number of
     * notifications.
     */
    private static String getSummaryTitle(NotificationType type) {
        String summary = "";
        switch (type) {
            case NOTIFICATIONS:
                summary = resources.getQuantityString(
                        R.plurals.notifications_N_new_notifications_in_APP,
                        mNotificationCount.get(type));
                break;
            case FRIENDSHIP:
                summary = resources.getQuantityString(
                        R.plurals.notifications_N_new_friendship_in_APP,
                        mNotificationCount.get(type));
                break;
            case IM:
                summary = resources.getQuantityString(
                        R.plurals.notifications_N_new_im_in_APP,
                        mNotificationCount.get(type));
                break;
        }
        return summary;
    }

    /**
     * Builds what children and summaries share. The action is the type string, with ".eventId"
     * added when there is an id, for example type plus ".42". With request code 0 and
     * FLAG_UPDATE_CURRENT, intents that have the same action would share one PendingIntent and the
     * newest extras would overwrite the older ones, so distinct actions keep each notification's
     * tap target separate.
     */
    private static NotificationCompat.Builder createBaseNotification(Context context,
                                                                     boolean summary, String eventId,
                                                                     NotificationType eventType,
                                                                     String content,
                                                                     boolean vibrateAndSound) {
        String eventTypeUrl = eventType.getType();
        if (eventId != null)
            eventTypeUrl += "." + eventId;
        Intent intent = new Intent(eventTypeUrl, null, context, TelsatroActivity.class);
        intent.putExtra("EXTRA_EVENT_TYPE", eventType.getType());
        if (eventId != null && !summary)
            intent.putExtra("EXTRA_EVENT_ID", eventId);
        PendingIntent pIntent = PendingIntent.getActivity(context,
                0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Sent to NotificationCancelReceiver when the user dismisses the notification.
        // EXTRA_SUMMARY tells a dismissed summary apart from a dismissed child.
        Intent deleteIntent = new Intent(eventTypeUrl, null, context,
                NotificationCancelReceiver.class);
        deleteIntent.putExtra("EXTRA_EVENT_TYPE", eventType.getType());
        if (summary) {
            deleteIntent.putExtra("EXTRA_SUMMARY", true);
        }
        PendingIntent pDeleteIntent = PendingIntent.getBroadcast(context, 0,
                deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The channel id and the group key are both the type string. GROUP_ALERT_CHILDREN keeps
        // the summary silent so only children alert, and auto-cancel removes the notification on
        // tap.
        NotificationCompat.Builder mNotificationBuilder =
                new NotificationCompat.Builder(context, eventType.getType())
                        .setSmallIcon(R.drawable.ic_vector_notification_95)
                        .setContentText(content)
                        .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                        .setAutoCancel(true)
                        .setContentIntent(pIntent)
                        .setDeleteIntent(pDeleteIntent)
                        .setGroup(eventType.getType())
                        .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && (
                eventType.equals(NotificationType.IM) ||
                        eventType.equals(NotificationType.FRIENDSHIP))) {
            // Pre-O devices have no channels, so raise the priority per notification
            mNotificationBuilder.setPriority(5);
        }

        // On O and later, sound, vibration and lights come from the channel, so defaults are set
        // here only on older releases.
        if (vibrateAndSound && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mNotificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND
                    | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
        }
        return mNotificationBuilder;
    }
}
