/*
 * Hosts the app's bridge screen and creates one AppUpdater for each created activity. It passes
 * resume, user touches and destroy on to that updater.
 */
package ru.brimera.mftraining;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends BridgeActivity {

    private static final AtomicBoolean FIRST_PROCESS_LAUNCH = new AtomicBoolean(true);
    private AppUpdater updater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean firstLaunch = FIRST_PROCESS_LAUNCH.getAndSet(false);
        // The flag is shared by the whole process and flips only once. An activity recreated from
        // saved state later in the same process therefore gets no install offer.
        boolean freshContent = savedInstanceState == null
            || firstLaunch;
        updater = new AppUpdater(this, freshContent);
        updater.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (updater != null) updater.onResume();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (updater != null) updater.onInteraction();
    }

    @Override
    public void onDestroy() {
        if (updater != null) updater.close();
        super.onDestroy();
    }
}
