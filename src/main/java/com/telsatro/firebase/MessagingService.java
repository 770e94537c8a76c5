/*
 * Handles Firebase data messages and token refreshes, forwarding each new token through
 * Utils.sendToken. On a message it first applies the launcher badge count and cancels any
 * notification groups named in delete_event_type, then, unless TelsatroActivity is running, shows
 * a notification for event_id. Messages with an image or icon URL are handed to
 * MessagingJobService through JobScheduler with their fields in a PersistableBundle, and all
 * others are shown directly. If notifications are disabled, none of these steps run.
 */
package com.telsatro.firebase;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telsatro.TelsatroActivity;
import com.telsatro.NotificationUtils;
import com.telsatro.Utils;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MessagingService extends FirebaseMessagingService {

    /**
     * Fetched on first use in scheduleJob and reused for later messages handled by this instance.
     */
    private JobScheduler jobScheduler;

    @Override
    public void onNewToken(String token){
        super.onNewToken(token);
        Utils.log("onNewToken: "+token);
        TelsatroActivity.sendToken = true;
        Utils.sendToken(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Returning here also skips the badge update and group deletions below.
        if(!NotificationUtils.areNotificationsEnabled(getApplicationContext())) return;
        Utils.log("Firebase message: " + remoteMessage.getMessageId());
        Map<String,String> data = remoteMessage.getData();
        if(Utils.isDebuggable()) {
            Utils.log(new JSONObject(data).toString());
        }
        String body = data.get("body");
        String eventId = data.get("event_id");
        String imageUrl = data.get("image_url");
        String iconUrl = data.get("icon_url");
        String eventType = data.get("event_type");
        String deleteNotifName = data.get("delete_event_type");
        // Only the presence of the key counts, so "sound":"0" still turns sound on.
        boolean hasSound = data.containsKey("sound");

        boolean hasBadge = data.containsKey("badge");
        if (hasBadge) {
            try {
                // A missing or non-numeric value throws and is caught below, which leaves the
                // badge unchanged.
                int count = Integer.parseInt(data.get("badge"));
                ShortcutBadger.applyCount(getApplicationContext(), count);
            } catch (Exception ex) {
                // Probably NumberFormatException
                ex.printStackTrace();
            }
        }

        if( deleteNotifName != null ){
            try {
                // The value may be a single group name or a JSON array of names: ["chat","call"]
                // cancels both groups, and a bare chat parses as the string "chat". Numbers and
                // objects match neither branch and are ignored.
                Object deleteValue = new JSONTokener(deleteNotifName).nextValue();
                if(deleteValue instanceof String) {
                    NotificationUtils.cancelNotificationGroup(getApplicationContext(), (String) deleteValue, true);
                }else if (deleteValue instanceof JSONArray){
                    for(int i = 0;i < ((JSONArray) deleteValue).length(); i++){
                        String notifName = ((JSONArray) deleteValue).getString(i);
                        NotificationUtils.cancelNotificationGroup(getApplicationContext(), notifName, true);
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON only skips the deletions, and the message is still processed.
                e.printStackTrace();
            }
        }

        // No notification while TelsatroActivity is running
        if(TelsatroActivity.isRunning) return;

        // A message without event_id only updates the badge and deletions.
        if(eventId != null){
            // Empty URL strings count as absent, so such messages are shown at once.
            if((imageUrl != null && !imageUrl.isEmpty()) || (iconUrl != null && !iconUrl.isEmpty())){
                scheduleJob(eventId, eventType, body, imageUrl, iconUrl, hasSound);
            }else{
                NotificationUtils.showNotification(this, eventId, eventType, body, imageUrl, iconUrl, hasSound);
            }
        }
    }

    private void scheduleJob(String eventId, String eventType, String body, String imageUrl, String iconUrl, boolean hasSound){

        if(jobScheduler == null){
            jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }

        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("eventId", eventId);
        bundle.putString("body", body);
        bundle.putString("imageUrl", imageUrl );
        bundle.putString("iconUrl", iconUrl );
        bundle.putInt("playSound", hasSound ? 1 : 0 );
        bundle.putString("eventType", eventType );

        // Each call takes a new id, so a pending job is not reused for a later message.
        MessagingJobService.jobId += 1;
        ComponentName componentName = new ComponentName(this, MessagingJobService.class);
        // Run the job almost immediately
        JobInfo jobInfo = new JobInfo.Builder(MessagingJobService.jobId, componentName)
                .setExtras(bundle)
                .setMinimumLatency(1)
                .setOverrideDeadline(1)
                .build();
        jobScheduler.schedule(jobInfo);
    }
}
