/*
 * Checks a remote release manifest, downloads and verifies the matching APK into app-private
 * storage, and installs it through a PackageInstaller session. start runs first: it schedules the
 * periodic background check, then on the IO thread either offers an already staged release or
 * downloads a newer one. Staged state lives in two places. The files are staged.json plus
 * release-<code>.apk in the verified-updates folder. The preference keys are checkedAt,
 * deferUntil, installCode and installAt. Work that touches files runs on the IO executor. The
 * dialogs and the installing, closed and progress fields are used from the UI thread. onResume
 * completes an install after the user returns from the permission screen, and installFailed
 * reports a failure without needing an instance.
 */
package ru.brimera.mftraining;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdater {

    static final long HOUR = 60 * 60 * 1_000L;
    static final String PREFS = "svyazka-native-updates";
    /**
     * A single thread runs every task submitted here one at a time, in submission order.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Weak, so the static installFailed can reach the current updater without keeping its activity
     * alive. Each constructor overwrites it, so only the most recently built instance gets failure
     * reports.
     */
    private static WeakReference<AppUpdater> active = new WeakReference<>(null);

    private final Activity activity;
    /**
     * Cleared by offerInstall, so one instance offers an install at most once.
     */
    private boolean freshLaunch;
    private boolean interacted;
    private boolean waitingPermission;
    private boolean installing;
    private boolean closed;
    private AlertDialog progress;

    AppUpdater(Activity activity, boolean freshLaunch) {
        this.activity = activity;
        this.freshLaunch = freshLaunch;
        active = new WeakReference<>(this);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static File folder(Context context) {
        return new File(context.getFilesDir(), "verified-updates");
    }

    static File apk(Context context, UpdatePolicy.Release release) {
        return new File(folder(context), "release-" + release.code + ".apk");
    }

    static int installed(Context context) throws Exception {
        var info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // The long code is narrowed to int, matching parse, which only accepts codes from 1 to
        // Integer.MAX_VALUE.
        return Build.VERSION.SDK_INT >= 28 ? (int) info.getLongVersionCode() : info.versionCode;
    }

    static long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * The offer is decided on the UI thread only after ready has finished reading and hashing the
     * staged APK. Touching the screen, closing the activity or reaching the end of a fresh launch
     * before then suppresses it. With nothing staged, a check runs, throttled to once an hour by
     * checkedAt.
     */
    void start() {
        schedule(activity);
        IO.execute(() -> {
            UpdatePolicy.Release ready = ready(activity);
            activity.runOnUiThread(() -> {
                if (!closed && freshLaunch && !interacted && ready != null) offerInstall(ready);
            });
            if (ready == null) {
                try { checkAndDownload(activity, false); } catch (Exception ignored) {}
            }
        });
    }

    void onInteraction() { interacted = true; }

    /**
     * Sets closed so pending UI callbacks stop showing or dismissing dialogs. The static reference
     * is cleared only if it still points here, so a newer instance keeps its registration.
     */
    void close() {
        closed = true;
        if (progress != null) progress.dismiss();
        if (active.get() == this) active.clear();
    }

    /**
     * Hops to the UI thread because installing and progress are only changed there.
     */
    static void installFailed() {
        AppUpdater updater = active.get();
        if (updater == null) return;
        updater.activity.runOnUiThread(() -> {
            updater.installing = false;
            if (!updater.closed && updater.progress != null) updater.progress.dismiss();
        });
    }

    void onResume() {
        // The commit failure path calls defer, so a deferUntil in the future while installing
        // means that attempt ended. The progress dialog is then dropped.
        if (installing && prefs(activity).getLong("deferUntil", 0) > System.currentTimeMillis()) {
            installing = false;
            if (progress != null) progress.dismiss();
        }
        if (!waitingPermission) return;
        waitingPermission = false;
        // waitingPermission is set only when the settings screen was opened. Returning without the
        // permission postpones offers for 24 hours. Returning with it re-verifies the staged file
        // on IO before committing.
        if (!canInstall(activity)) {
            defer(activity);
            return;
        }
        IO.execute(() -> {
            UpdatePolicy.Release ready = ready(activity);
            activity.runOnUiThread(() -> {
                if (!closed && ready != null) commit(ready);
            });
        });
    }

    static void schedule(Context context) {
        var scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job id is fixed, so an already pending job is left alone and its period is not
        // restarted on every launch.
        if (scheduler == null || scheduler.getPendingJob(74021) != null) return;
        var job = new JobInfo.Builder(74021, new ComponentName(context, UpdateCheckJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(6 * HOUR)
            .setPersisted(true)
            .setBackoffCriteria(30 * 60_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        // Every 6 hours on any network, kept across reboots, with exponential retry starting at 30
        // minutes. Battery-not-low is only available from API 26.
        if (Build.VERSION.SDK_INT >= 26) job.setRequiresBatteryNotLow(true);
        scheduler.schedule(job.build());
    }

    private static boolean canInstall(Context context) {
        // Before API 26 there is no per-app install permission, so this is true there.
        return Build.VERSION.SDK_INT < 26 || context.getPackageManager().canRequestPackageInstalls();
    }

    private void offerInstall(UpdatePolicy.Release release) {
        if (installing || !freshLaunch || activity.isFinishing()) return;
        freshLaunch = false;
        SharedPreferences preferences = prefs(activity);
        // deferUntil is written by defer as now plus 24 hours, so "Later", cancelling the dialog
        // or a failed install silences offers for a day.
        if (preferences.getLong("deferUntil", 0) > System.currentTimeMillis()) return;
        // Do not retry the same release within six hours of the last install attempt
        if (preferences.getInt("installCode", 0) == release.code
            && System.currentTimeMillis() - preferences.getLong("installAt", 0) < 6 * HOUR) return;
        // With permission already granted, the install starts without asking.
        if (canInstall(activity)) {
            commit(release);
            return;
        }
        new AlertDialog.Builder(activity)
            .setTitle("Автообновления Связки")
            .setMessage("Новая версия уже скачана. Разрешите Связке устанавливать обновления — искать и скачивать их вручную больше не понадобится.")
            .setPositiveButton("Разрешить", (dialog, which) -> {
                // Set before leaving for settings so the next onResume knows to check the
                // permission. If no activity handles the settings intent, the offer is deferred
                // instead.
                waitingPermission = true;
                try {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception error) {
                    waitingPermission = false;
                    defer(activity);
                }
            })
            .setNegativeButton("Позже", (dialog, which) -> defer(activity))
            .setOnCancelListener(dialog -> defer(activity))
            .show();
    }

    /**
     * Shared by the dialog buttons, the permission check in onResume and the failure path of
     * commit.
     */
    static void defer(Context context) {
        prefs(context).edit().putLong("deferUntil", System.currentTimeMillis() + 24 * HOUR).apply();
    }

    private void commit(UpdatePolicy.Release release) {
        // installing prevents overlapping sessions. It stays true until this method's failure path
        // or installFailed resets it.
        if (installing || activity.isFinishing()) return;
        installing = true;
        // The dialog is not cancelable. It stays until the failure path or installFailed dismisses
        // it, or the activity closes.
        progress = new AlertDialog.Builder(activity)
            .setTitle("Обновляем Связку")
            .setMessage("После установки откройте приложение снова. Ваш вход и данные сохранятся.")
            .setCancelable(false)
            .create();
        progress.show();
        IO.execute(() -> {
            var installer = activity.getPackageManager().getPackageInstaller();
            int sessionId = -1;
            try {
                File file = apk(activity, release);
                // The staged file is checked again (size, hash, package and signer) right before
                // it is copied into the session.
                if (!validApk(activity, release, file)) throw new IOException("Update verification failed");
                var parameters = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                parameters.setAppPackageName(activity.getPackageName());
                // validApk has just confirmed the file length equals release.bytes, so the session
                // size and the write length match the copied bytes.
                parameters.setSize(release.bytes);
                // From API 31 this asks the platform to install without a confirmation prompt.
                // Whether a prompt appears is still the platform's choice.
                if (Build.VERSION.SDK_INT >= 31) parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                sessionId = installer.createSession(parameters);
                try (var session = installer.openSession(sessionId);
                     var input = new FileInputStream(file);
                     var output = session.openWrite("base.apk", 0, release.bytes)) {
                    byte[] buffer = new byte[32 * 1024];
                    for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
                    // Flushes the written bytes to storage before the session is committed.
                    session.fsync(output);
                }
                // The session id goes into both the action and the request code, so each session
                // has its own PendingIntent. FLAG_UPDATE_CURRENT would otherwise overwrite an
                // earlier one.
                var intent = new Intent(activity, UpdateResultReceiver.class)
                    .setAction(activity.getPackageName() + ".UPDATE_RESULT." + sessionId);
                // The installer fills in the status extras, so the intent must stay mutable on 31+
                int mutable = Build.VERSION.SDK_INT >= 31
                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT;
                var pending = PendingIntent.getBroadcast(activity, sessionId, intent, mutable);
                // Uses a synchronous commit rather than apply, so the attempt record used by the
                // six-hour rule is on disk before session.commit. Replacing the package can end
                // this process.
                prefs(activity).edit().putInt("installCode", release.code)
                    .putLong("installAt", System.currentTimeMillis()).commit();
                try (var session = installer.openSession(sessionId)) {
                    session.commit(pending.getIntentSender());
                }
            } catch (Exception error) {
                // The session is abandoned only if one was created (the id starts at -1). Any
                // failure, including failed verification, defers offers for 24 hours.
                if (sessionId >= 0) try { installer.abandonSession(sessionId); } catch (Exception ignored) {}
                defer(activity);
                activity.runOnUiThread(() -> {
                    installing = false;
                    if (!closed && progress != null) progress.dismiss();
                });
            }
        });
    }

    static void checkAndDownload(Context context, boolean force) throws Exception {
        SharedPreferences preferences = prefs(context);
        // Without force, a check done within the last hour is skipped. For example, checkedAt 30
        // minutes ago returns at once.
        if (!force && System.currentTimeMillis() - preferences.getLong("checkedAt", 0) < HOUR) return;
        String text;
        // connection throws on anything but 200, and readBounded caps the manifest size. parse
        // throws on a malformed manifest, so release below is never null.
        try (InputStream stream = connection(BuildConfig.UPDATE_ORIGIN + "/download/android/latest.json").getInputStream()) {
            text = new String(readBounded(stream, UpdatePolicy.MAX_MANIFEST_BYTES), StandardCharsets.UTF_8);
        }
        UpdatePolicy.Release release = parse(text);
        int installed = installed(context);
        // An invalid manifest only records the check when it names this package at a version that
        // is not newer. Staged APKs up to the installed code are then removed. Other invalid
        // manifests leave checkedAt alone, so the next call fetches again.
        if (!UpdatePolicy.valid(release, BuildConfig.UPDATE_ORIGIN, context.getPackageName(), installed,
            Build.VERSION.SDK_INT, BuildConfig.DEBUG)) {
            if (release.packageId.equals(context.getPackageName())
                && release.code <= installed) {
                preferences.edit().putLong("checkedAt", System.currentTimeMillis()).apply();
                cleanup(context, installed);
            }
            return;
        }
        UpdatePolicy.Release staged = ready(context);
        // A staged release that is the same or newer makes downloading pointless, so only the
        // check time is recorded.
        if (staged != null && staged.code >= release.code) {
            preferences.edit().putLong("checkedAt", System.currentTimeMillis()).apply();
            return;
        }
        File folder = folder(context);
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("No private update directory");
        // The download goes to a fixed partial name. The finally block deletes it whenever it was
        // not renamed into place.
        File partial = new File(folder, "download.part");
        // The whole download has to finish within two minutes
        long total = 0, started = SystemClock.elapsedRealtime(), deadline = started + 120_000;
        HttpURLConnection connection = connection(release.url);
        try {
            long declared = connection.getContentLengthLong();
            // A missing Content-Length reads as -1 and is accepted here. The byte count in the
            // loop then enforces the size.
            if (declared >= 0 && declared != release.bytes) throw new IOException("Unexpected update length");
            var digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[32 * 1024];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    total += count;
                    // Oversized bodies stop as soon as they pass the expected size. With bytes =
                    // 1000 and reads of 600 and 600, total reaches 1200 and the second chunk is
                    // never written.
                    if (Thread.currentThread().isInterrupted() || total > release.bytes
                        || SystemClock.elapsedRealtime() > deadline) throw new IOException("Update interrupted");
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                }
                // Synced before verification and rename so the staged APK's contents are on disk.
                output.getFD().sync();
            }
            // The streamed bytes must match the exact length and hash. validApk then re-reads the
            // file and checks the package name, version, minSdk, debuggable flag and signer.
            if (total != release.bytes || !release.sha256.equals(UpdatePolicy.hex(digest.digest()))
                || !validApk(context, release, partial)) throw new IOException("Untrusted update");
            // The APK is put in place before staged.json is written, so the manifest never names
            // an APK that was not yet renamed.
            if (!partial.renameTo(apk(context, release))) throw new IOException("Cannot stage update");
            // AtomicFile keeps the previous staged.json if this write fails. failWrite discards
            // the partial write before the error is rethrown.
            var descriptor = new AtomicFile(new File(folder, "staged.json"));
            var manifestOutput = descriptor.startWrite();
            try {
                manifestOutput.write(text.getBytes(StandardCharsets.UTF_8));
                descriptor.finishWrite(manifestOutput);
            } catch (Exception error) {
                descriptor.failWrite(manifestOutput);
                throw error;
            }
            preferences.edit().putLong("checkedAt", System.currentTimeMillis()).apply();
            // Keeps the new release and deletes every staged APK with a lower code.
            cleanup(context, release.code - 1);
        } finally {
            connection.disconnect();
            if (partial.exists()) partial.delete();
        }
    }

    /**
     * Returns the staged release only if its manifest still passes UpdatePolicy.valid against the
     * currently installed code and its APK passes validApk. Any error returns null, such as a
     * missing staged.json, a bad manifest or an unreadable file. Each call re-hashes the whole
     * APK, so it belongs on the IO thread.
     */
    static UpdatePolicy.Release ready(Context context) {
        try {
            UpdatePolicy.Release release;
            try (InputStream input = new AtomicFile(new File(folder(context), "staged.json")).openRead()) {
                release = parse(new String(readBounded(input, UpdatePolicy.MAX_MANIFEST_BYTES), StandardCharsets.UTF_8));
            }
            return UpdatePolicy.valid(release, BuildConfig.UPDATE_ORIGIN, context.getPackageName(), installed(context),
                Build.VERSION.SDK_INT, BuildConfig.DEBUG)
                && validApk(context, release, apk(context, release)) ? release : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    static UpdatePolicy.Release parse(String text) throws Exception {
        JSONObject manifest = new JSONObject(text);
        // Only schema 1 is understood. The JSONObject getters throw when a field is missing or has
        // the wrong type.
        if (manifest.getInt("schema") != 1) throw new IOException("Unknown update schema");
        long version = manifest.getLong("versionCode");
        // Read as a long and range-checked before narrowing. For example, 2147483648 is rejected
        // instead of wrapping to a negative int.
        if (version < 1 || version > Integer.MAX_VALUE) throw new IOException("Invalid version code");
        return new UpdatePolicy.Release(manifest.getString("packageId"), manifest.getString("versionName"),
            (int) version, manifest.getInt("minSdk"), manifest.getLong("bytes"),
            manifest.getString("sha256"), manifest.getString("url"));
    }

    private static boolean validApk(Context context, UpdatePolicy.Release release, File file) throws Exception {
        // The size check runs first so a wrong-sized file is rejected without hashing it.
        if (!file.isFile() || file.length() != release.bytes) return false;
        var digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            for (int count; (count = input.read(buffer)) != -1; ) digest.update(buffer, 0, count);
        }
        if (!release.sha256.equals(UpdatePolicy.hex(digest.digest()))) return false;
        // From API 28 the signing certificates are read. Older versions use the legacy signatures
        // field.
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        PackageManager manager = context.getPackageManager();
        var candidate = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        var installed = manager.getPackageInfo(context.getPackageName(), flags);
        // The minSdk must both fit this device and equal the manifest value. The APK must not be
        // debuggable. The candidate must share a signer with the installed app, as decided by
        // UpdatePolicy.sameSigner.
        return candidate != null && context.getPackageName().equals(candidate.packageName)
            && version(candidate) == release.code && candidate.applicationInfo != null
            && candidate.applicationInfo.minSdkVersion <= Build.VERSION.SDK_INT
            && candidate.applicationInfo.minSdkVersion == release.minSdk
            && release.versionName.equals(candidate.versionName)
            && (candidate.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0
            && UpdatePolicy.sameSigner(signers(installed), signers(candidate));
    }

    /**
     * Returns the raw signer certificates as byte arrays, or null when the package reports no
     * signing information. From API 28 these are the current APK content signers.
     */
    private static byte[][] signers(PackageInfo info) {
        Signature[] signatures = Build.VERSION.SDK_INT >= 28
            ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()) : info.signatures;
        if (signatures == null) return null;
        byte[][] result = new byte[signatures.length][];
        for (int index = 0; index < signatures.length; index += 1) result[index] = signatures[index].toByteArray();
        return result;
    }

    private static HttpURLConnection connection(String url) throws Exception {
        var connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        // Redirects are not followed, so a 3xx response fails the non-200 check below.
        // getResponseCode sends the request, so the connection comes back already connected.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "Svyazka-Android-Updater/" + BuildConfig.VERSION_NAME);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Update endpoint unavailable");
        }
        return connection;
    }

    private static byte[] readBounded(InputStream input, int maximum) throws IOException {
        var output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = input.read(buffer)) != -1; ) {
            // The check runs before each write, so input of exactly maximum bytes is accepted and
            // one byte more throws. With a maximum of 4096, 4096 bytes pass.
            if (output.size() + count > maximum) throw new IOException("Manifest too large");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * keepUpTo is inclusive. Only names matching the release pattern are touched.
     */
    private static void cleanup(Context context, int keepUpTo) {
        File[] files = folder(context).listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.getName().matches("release-[0-9]+\\.apk")) {
                try {
                    // Strips the 8-character "release-" prefix and the ".apk" suffix, so
                    // release-12.apk gives 12. A number too large for an int throws, and that file
                    // is left in place.
                    int code = Integer.parseInt(file.getName().substring(8, file.getName().length() - 4));
                    if (code <= keepUpTo) file.delete();
                } catch (NumberFormatException ignored) {}
            }
        }
    }
}
