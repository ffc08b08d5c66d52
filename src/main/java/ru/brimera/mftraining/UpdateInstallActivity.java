/*
 * Starts the installer confirmation passed in EXTRA_INTENT and finishes at once; a missing intent
 * or a failed start defers the update and reports the install as failed.
 */
package ru.brimera.mftraining;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UpdateInstallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the installer's confirmation screen; when it can't be opened, the attempt is given
        // up as the receiver does.
        Intent confirmation = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        try {
            // Throwing here sends a missing extra down the same defer-and-fail path as a start
            // that throws.
            if (confirmation == null) throw new IllegalStateException("No confirmation to open");
            startActivity(confirmation);
        } catch (Exception ignored) {
            AppUpdater.defer(this);
            AppUpdater.installFailed();
        }
        finish();
    }
}
