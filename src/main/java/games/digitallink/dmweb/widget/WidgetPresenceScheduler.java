/*
 * Registers or cancels the persisted periodic job that runs WidgetPresenceJobService every 15
 * minutes on any network, identified by JOB_ID. schedule cancels instead when no widget is
 * installed. If the job is already pending it does nothing, so repeated calls leave an existing
 * schedule and its timing untouched.
 */
package games.digitallink.dmweb.widget;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.TimeUnit;

/** Schedules the periodic widget presence job. */
public final class WidgetPresenceScheduler {
    static final int JOB_ID = 1145919233;
    static final long INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(15);

    private WidgetPresenceScheduler() {}

    public static void schedule(Context context) {
        Context appContext = context.getApplicationContext();
        if (!WidgetSessionPoller.hasInstalledWidget(appContext)) {
            cancel(appContext);
            return;
        }
        JobScheduler scheduler = appContext.getSystemService(JobScheduler.class);
        // A missing JobScheduler service skips scheduling without error.
        if (scheduler == null || isScheduled(scheduler)) return;
        scheduler.schedule(new JobInfo.Builder(
                JOB_ID,
                new ComponentName(appContext, WidgetPresenceJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(INTERVAL_MILLIS)
                .setPersisted(true)
                .build());
    }

    public static void cancel(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) scheduler.cancel(JOB_ID);
    }

    static boolean isScheduled(JobScheduler scheduler) {
        // Matched by ID alone, so any pending job with JOB_ID counts as scheduled.
        for (JobInfo pending : scheduler.getAllPendingJobs()) {
            if (pending.getId() == JOB_ID) return true;
        }
        return false;
    }
}
