/*
 * Launches MainActivity against a local update folder, lets the updater's background check run to
 * the end, then prints the scheduled check job 74021, the checkedAt time, the updater folder's
 * files and the newest dialog. It reads AppUpdater's preferences and folder directly, so it prints
 * whatever the launch left behind.
 */
package ru.brimera.mftraining;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

/**
 * The start: the host creates the launcher activity while the stand-in update server serves the
 * folder named by -Dupdates, then this prints what the app did. Run by name, not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Without -Dupdates the folder is the relative path "example". Closing the server when the
        // try block ends stops it serving.
        try (var server = new UpdateServer(new File(System.getProperty("updates", "example")))) {
            var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Reading state before settle would show the launch before its check or reply had run.
            UpdaterTest.settle();
            JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(74021);
            System.out.println("screen: " + activity.getTitle());
            System.out.println("job: " + (job == null ? "none" : job.getId() + ", every " + job.getIntervalMillis()
                + " ms, persisted " + job.isPersisted()));
            // A value of 0 means no check finished successfully.
            System.out.println("checkedAt: " + AppUpdater.prefs(app).getLong("checkedAt", 0));
            String[] files = AppUpdater.folder(app).list();
            // File.list returns null when the folder was never created, which happens when nothing
            // was staged.
            System.out.println("verified-updates: " + Arrays.toString(files == null ? new String[0] : files));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) {
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            }
        }
    }
}
