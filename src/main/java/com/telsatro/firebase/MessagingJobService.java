/*
 * Runs a job, scheduled by MessagingService for messages that carry an image or icon URL, that
 * reads the message fields back from the job extras and shows the notification. The extras keys
 * here must match those written in MessagingService.scheduleJob.
 */
package com.telsatro.firebase;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import com.telsatro.NotificationUtils;
import com.telsatro.Utils;

public class MessagingJobService extends JobService {

    /**
     * Shared counter that MessagingService increments before each job it schedules, so the first
     * job gets id 1.
     */
    public static int jobId = 0;

    @Override
    public boolean onStartJob(JobParameters params){
        Utils.log("onStartJob");
        PersistableBundle bundle = params.getExtras();
        String body = bundle.getString("body");
        String eventId = bundle.getString("eventId");
        String imageUrl = bundle.getString("imageUrl");
        String iconUrl = bundle.getString("iconUrl");
        // The scheduler stores sound as 1 or 0, so any positive value means play sound.
        boolean hasSound = bundle.getInt("playSound") > 0;
        String eventType = bundle.getString("eventType");

        NotificationUtils.showNotification(this, eventId, eventType, body, imageUrl, iconUrl, hasSound);
        // Returning false reports the work as finished, so no jobFinished call is needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params){
        Utils.log("onStopJob");
        return false;
    }
}
