/*
 * Handles the package installer's status broadcast: success clears stored install bookkeeping and
 * reschedules checks, a pending user confirmation opens UpdateInstallActivity with the installer's
 * extras, and any other status, or failure to open that screen, defers the update and records the
 * failure.
 */
package ru.brimera.mftraining;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public class UpdateResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_SUCCESS) {
            AppUpdater.prefs(context).edit().remove("installCode").remove("installAt").remove("deferUntil").apply();
            AppUpdater.schedule(context);
            return;
        }
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            try {
                // NEW_TASK is required because the activity is started from a receiver context,
                // not an activity.
                context.startActivity(new Intent(context, UpdateInstallActivity.class)
                        .putExtras(intent)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (Exception ignored) {
                AppUpdater.defer(context);
                AppUpdater.installFailed();
                return;
            }
        }
        AppUpdater.defer(context);
        AppUpdater.installFailed();
    }
}
