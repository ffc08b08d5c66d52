/*
 * Runs the update check and download as a scheduled background job on the shared AppUpdater
 * executor, then reports completion to the scheduler, asking for a retry when the check throws.
 */
package ru.brimera.mftraining;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.Future;

public class UpdateCheckJob extends JobService {
    private Future<?> task;

    @Override
    public boolean onStartJob(JobParameters params) {
        task = AppUpdater.IO.submit(() -> {
            boolean retry = true;
            try {
                AppUpdater.checkAndDownload(getApplicationContext(), true);
                retry = false;
            } catch (Exception ignored) {
            }
            jobFinished(params, retry);
        });
        // Returning true keeps the job open until the worker calls jobFinished; onStopJob cancels
        // that worker and requests rescheduling.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (task != null) task.cancel(true);
        return true;
    }
}
