/*
 * Runs the updater end to end under Robolectric. Each test publishes a manifest and an APK into a
 * temporary folder served over HTTP, and registers matching archive info with the shadow package
 * manager. It then drives MainActivity, UpdateCheckJob, UpdateResultReceiver or
 * UpdateInstallActivity, and checks staged files, AppUpdater preferences, job 74021, installer
 * sessions and dialogs. settle drains the updater's IO executor and the main looper in turn. hold
 * parks IO on a latch so a test can act between a background step and its main-thread reply. The
 * installed app is signed with key 1 unless a test swaps it.
 */
package ru.brimera.mftraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    static final String PACKAGE = "ru.brimera.mftraining";

    @Rule public TemporaryFolder temp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    /**
     * 4096 bytes of 0x5a, filled in setUp; the size lies within the bounds that UpdatePolicyTest
     * pins.
     */
    final byte[] apk = new byte[4096];
    File site;
    UpdateServer server;
    /**
     * Starts at count zero, so tearDown's countDown does nothing in tests that never call hold.
     */
    CountDownLatch held = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        Arrays.fill(apk, (byte) 0x5a);
        site = temp.newFolder();
        server = new UpdateServer(site);
        // Key 1 matches the signer of every published archive, so the signer check passes by
        // default.
        packages.getInternalMutablePackageInfo(PACKAGE).signingInfo = signer(1);
    }

    @After
    public void tearDown() {
        held.countDown();
        server.close();
    }

    static SigningInfo signer(int key) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        // The signature bytes are {key, 2, 3}, so different keys give different signers.
        shadowOf(info).setSignatures(new Signature[] {new Signature(new byte[] {(byte) key, 2, 3})});
        return info;
    }

    /** Publishes latest.json and the APK; the archive holds the release the manifest names. */
    void publish(int code, String name, String sha256) throws Exception {
        // The URL is built on BuildConfig.UPDATE_ORIGIN, which UpdateServer routes to the local
        // folder. The bytes and sha256 fields describe the apk array.
        write("download/android/latest.json", ("{\"schema\":1,\"packageId\":\"" + PACKAGE + "\",\"versionName\":\"" + name
            + "\",\"versionCode\":" + code + ",\"minSdk\":24,\"bytes\":" + apk.length + ",\"sha256\":\"" + sha256
            + "\",\"url\":\"" + BuildConfig.UPDATE_ORIGIN + "/download/android/releases/Svyazka-Android-" + name + ".apk\"}")
            .getBytes(StandardCharsets.UTF_8));
        write("download/android/releases/Svyazka-Android-" + name + ".apk", apk);
        PackageInfo archive = new PackageInfo();
        archive.packageName = PACKAGE;
        archive.versionName = name;
        archive.setLongVersionCode(code);
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.minSdkVersion = 24;
        archive.signingInfo = signer(1);
        // The same archive info is answered for both the partial download and the final staged
        // file name, whichever path the updater inspects.
        for (String file : new String[] {"download.part", "release-" + code + ".apk"}) {
            packages.setPackageArchiveInfo(new File(AppUpdater.folder(app), file).getPath(), archive);
        }
    }

    void publish(int code, String name) throws Exception {
        // The correct lowercase SHA-256 of apk, so the download passes the digest check.
        publish(code, name, UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(apk)));
    }

    void write(String path, byte[] data) throws Exception {
        File file = new File(site, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    File staged(String name) {
        return new File(AppUpdater.folder(app), name);
    }

    /** Lets the updater's background work and the main thread's replies run out. */
    static void settle() throws Exception {
        // Each round waits on a no-op task submitted to IO, then runs pending main-looper
        // messages. Three rounds cover work that passes back and forth between the two.
        for (int round = 0; round < 3; round++) {
            AppUpdater.IO.submit(() -> {}).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    long prefsLong(String key) {
        return AppUpdater.prefs(app).getLong(key, 0);
    }

    JobScheduler jobs() {
        return (JobScheduler) app.getSystemService(JobScheduler.class);
    }

    @Test
    public void launchShowsScreenSchedulesCheckAndRecordsCurrentManifest() throws Exception {
        publish(2, "0.1.1");
        AppUpdater.folder(app).mkdirs();
        Files.write(staged("release-1.apk").toPath(), apk);
        var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals("Связка", activity.getTitle().toString());
        JobInfo job = jobs().getPendingJob(74021);
        // The check is periodic, survives reboot and waits for a battery that isn't low, every six
        // hours on any network.
        assertTrue(job.isPeriodic() && job.isPersisted() && job.isRequireBatteryNotLow());
        assertEquals(6 * AppUpdater.HOUR, job.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        // checkedAt is written only after a successful check; assertRefused expects it to stay 0.
        assertTrue(prefsLong("checkedAt") > 0);
        assertFalse(staged("release-1.apk").exists());
    }

    @Test
    public void checkStagesNewerReleaseAndRemovesOlderApks() throws Exception {
        publish(3, "0.1.2");
        AppUpdater.folder(app).mkdirs();
        Files.write(staged("release-2.apk").toPath(), apk);
        AppUpdater.checkAndDownload(app, false);
        assertTrue(staged("release-3.apk").isFile() && staged("staged.json").isFile());
        // Both the older staged APK and the partial download are gone once release-3.apk and
        // staged.json exist.
        assertFalse(staged("release-2.apk").exists() || staged("download.part").exists());
        assertTrue(prefsLong("checkedAt") > 0);
    }

    @Test
    public void archiveChecksRefuseTamperedDownloads() throws Exception {
        // The manifest states the digest of 4096 zero bytes, but the server sends 0x5a bytes, so
        // the digest check fails.
        publish(3, "0.1.2", UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(new byte[4096])));
        assertRefused();
        publish(3, "0.1.2");
        // The installed app now has key 9 while the archive has key 1, so the signer check fails.
        packages.getInternalMutablePackageInfo(PACKAGE).signingInfo = signer(9);
        assertRefused();
        packages.getInternalMutablePackageInfo(PACKAGE).signingInfo = signer(1);
        // The served file is one byte longer than the manifest's bytes field.
        write("download/android/releases/Svyazka-Android-0.1.2.apk", Arrays.copyOf(apk, apk.length + 1));
        assertRefused();
    }

    void assertRefused() {
        // With true, checkAndDownload throws on refusal; nothing stays staged and checkedAt isn't
        // recorded.
        assertThrows(Exception.class, () -> AppUpdater.checkAndDownload(app, true));
        assertFalse(staged("release-3.apk").exists() || staged("download.part").exists());
        assertEquals(0, prefsLong("checkedAt"));
    }

    @Test
    public void parseRefusesUnknownSchemaBadCodesAndMissingFields() {
        // The four cases are an unknown schema, a versionCode of 0, a versionCode of 2147483648
        // (one past Integer.MAX_VALUE) and a manifest with only a packageId.
        for (String text : new String[] {"{\"schema\":2,\"versionCode\":3}", "{\"schema\":1,\"versionCode\":0}",
                "{\"schema\":1,\"versionCode\":2147483648}", "{\"schema\":1,\"versionCode\":3,\"packageId\":\"p\"}"}) {
            assertThrows(Exception.class, () -> AppUpdater.parse(text));
        }
    }

    @Test
    public void backgroundJobStagesAndAsksRetryOnlyWhenCheckThrows() throws Exception {
        publish(3, "0.1.2");
        var job = Robolectric.buildService(UpdateCheckJob.class).create().get();
        var params = new JobParameters(null, null, 74021, new PersistableBundle(), new Bundle(), null, 0, false, false, false, null, null, null);
        // onStartJob returns true because the check continues on IO and finishes the job later.
        assertTrue(job.onStartJob(params));
        settle();
        assertTrue(shadowOf(job).getIsJobFinished() && staged("release-3.apk").isFile());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        // Without latest.json the server answers 404, so the check throws and the job asks to be
        // rescheduled.
        new File(site, "download/android/latest.json").delete();
        job.onStartJob(params);
        settle();
        assertTrue(shadowOf(job).getIsRescheduleNeeded());
    }

    ActivityController<MainActivity> launchWithStaged(boolean mayInstall) throws Exception {
        publish(3, "0.1.2");
        // Stages release 3 on the test thread before the activity exists, so the launch finds it
        // already staged.
        AppUpdater.checkAndDownload(app, true);
        packages.setCanRequestPackageInstalls(mayInstall);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Holds the updater's background thread until held is counted down (at the latest by tearDown). */
    void hold() {
        // The lambda needs an effectively final copy, and the field lets tearDown release the
        // latch if the test doesn't.
        CountDownLatch latch = held = new CountDownLatch(1);
        AppUpdater.IO.execute(() -> {
            try { latch.await(); } catch (InterruptedException ignored) {}
        });
    }

    @Test
    public void freshLaunchInstallsStagedReleaseAndFailedResultDefers() throws Exception {
        launchWithStaged(true);
        settle();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Обновляем Связку", shadowOf(progress).getTitle().toString());
        var session = app.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals(PACKAGE, session.getAppPackageName());
        assertEquals(3, AppUpdater.prefs(app).getInt("installCode", 0));
        assertTrue(prefsLong("installAt") > 0);
        // The stand-in installer reports no status, which the receiver takes as a failure.
        assertFalse(progress.isShowing());
        // The deferral lasts at least about a day from now.
        assertTrue(prefsLong("deferUntil") > System.currentTimeMillis() + 23 * AppUpdater.HOUR);
    }

    @Test
    public void installThatFailsVerificationAbandonsSessionAndDefers() throws Exception {
        // IO is held through the launch, so its queued work waits. After one drain, the staged APK
        // is zeroed before the main looper runs, and the install step meets an APK that fails
        // verification.
        hold();
        launchWithStaged(true);
        held.countDown();
        AppUpdater.IO.submit(() -> {}).get();
        Files.write(staged("release-3.apk").toPath(), new byte[apk.length]);
        settle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // No installer session remains and installCode was never recorded.
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertEquals(0, AppUpdater.prefs(app).getInt("installCode", 0));
        assertTrue(prefsLong("deferUntil") > 0);
    }

    @Test
    public void offerWaitsOutDeferralAndRecentAttempt() throws Exception {
        // First case: a deferral one hour ahead blocks the offer.
        AppUpdater.prefs(app).edit().putLong("deferUntil", System.currentTimeMillis() + AppUpdater.HOUR).commit();
        launchWithStaged(true);
        settle();
        // Second case: no deferral, but an attempt at code 3 recorded just now, which also blocks
        // the offer.
        AppUpdater.prefs(app).edit().remove("deferUntil").putInt("installCode", 3)
            .putLong("installAt", System.currentTimeMillis()).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // Null means neither launch showed any dialog during this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void withoutPermissionLaterDefersForADay() throws Exception {
        launchWithStaged(false);
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Автообновления Связки", shadowOf(dialog).getTitle().toString());
        // The negative button is the "later" choice, which defers.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefsLong("deferUntil") > System.currentTimeMillis() + 23 * AppUpdater.HOUR);
    }

    @Test
    public void backFromSettingsWithPermissionInstalls() throws Exception {
        var controller = launchWithStaged(false);
        settle();
        // The positive button opens the system screen that grants this app permission to install.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + PACKAGE, settings.getDataString());
        packages.setCanRequestPackageInstalls(true);
        // Pausing and resuming after permission is granted triggers the install offer again.
        controller.pause().resume();
        settle();
        assertEquals(3, AppUpdater.prefs(app).getInt("installCode", 0));
    }

    @Test
    public void interactionSuppressesOfferAndDestroyDropsProgress() throws Exception {
        hold();
        var controller = launchWithStaged(true);
        // User interaction before the background reply arrives suppresses the offer.
        controller.get().onUserInteraction();
        held.countDown();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Holding IO again keeps the second launch's work queued until it is released and drained
        // once.
        hold();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        held.countDown();
        AppUpdater.IO.submit(() -> {}).get();
        // A third hold stalls the next IO step, so the progress dialog stays up while the test
        // destroys the activity.
        hold();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
        held.countDown();
        settle();
    }

    @Test
    public void successfulResultClearsInstallStateAndSchedulesCheck() throws Exception {
        // Sets install state from an earlier attempt, including a deferral.
        AppUpdater.prefs(app).edit().putInt("installCode", 3).putLong("installAt", 1).putLong("deferUntil", 1).commit();
        app.sendBroadcast(result(PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        // Success removes every key, deferUntil included, and schedules the check again.
        assertTrue(AppUpdater.prefs(app).getAll().isEmpty());
        assertNotNull(jobs().getPendingJob(74021));
    }

    Intent result(int status) {
        return new Intent(app, UpdateResultReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    @Test
    public void pendingUserActionOpensConfirmationOrDefers() throws Exception {
        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        assertEquals(confirmation.getAction(), confirm(result(PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirmation)).getAction());
        assertEquals(0, prefsLong("deferUntil"));
        // Without EXTRA_INTENT the screen starts nothing and defers instead.
        assertNull(confirm(result(PackageInstaller.STATUS_PENDING_USER_ACTION)));
        assertTrue(prefsLong("deferUntil") > System.currentTimeMillis() + 23 * AppUpdater.HOUR);
    }

    /** Delivers an install result and runs the screen it opens; returns what that screen starts. */
    Intent confirm(Intent result) {
        app.sendBroadcast(result);
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // Pending user action always goes through UpdateInstallActivity, whether or not an intent
        // is attached.
        assertEquals(UpdateInstallActivity.class.getName(), opened.getComponent().getClassName());
        var screen = Robolectric.buildActivity(UpdateInstallActivity.class, opened).setup().get();
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity();
    }
}
