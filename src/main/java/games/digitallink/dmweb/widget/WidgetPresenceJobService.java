/*
 * Runs the periodic presence job. On start it cancels the schedule if no widget is installed;
 * otherwise it polls the session on one background thread and reports completion, asking for a
 * retry when the poll failed.
 */
package games.digitallink.dmweb.widget;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public final class WidgetPresenceJobService extends JobService {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            task -> new Thread(task, "dmweb-widget-presence-job"));
    private final AtomicReference<JobParameters> activeJob = new AtomicReference<>();

    @Override
    public boolean onStartJob(JobParameters params) {
        if (!WidgetSessionPoller.hasInstalledWidget(this)) {
            WidgetPresenceScheduler.cancel(this);
            return false;
        }
        activeJob.set(params);
        executor.execute(() -> {
            boolean success = WidgetSessionPoller.pollNowBlocking(getApplicationContext());
            // jobFinished runs at most once, and not for a job that onStopJob or onDestroy already
            // cleared.
            if (activeJob.compareAndSet(params, null)) jobFinished(params, !success);
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        activeJob.compareAndSet(params, null);
        // Ask for a reschedule only while a widget remains installed.
        return WidgetSessionPoller.hasInstalledWidget(this);
    }

    @Override
    public void onDestroy() {
        activeJob.set(null);
        executor.shutdownNow();
        super.onDestroy();
    }
}
