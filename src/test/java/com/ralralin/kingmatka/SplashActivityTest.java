/*
 * Covers SplashActivity against SERVER: the splash visuals, referral links, the installed-version
 * event, the config check, and the in-app update from dialog to download, verification, install
 * and relaunch. setUp only clears the app singletons and sets the server's version_code back to 1,
 * so a test that wants an update raises it to 2 through openUpdateDialog. The download tests drive
 * DownloadManager through Robolectric's shadow: they fetch the enqueued request, set its status
 * and sizes, and send the completion broadcast themselves through finishDownload. Events that
 * reached the server are read from SERVER.events under its lock.
 */
package com.ralralin.kingmatka;

import static com.ralralin.kingmatka.AppTestSupport.SERVER;
import static com.ralralin.kingmatka.AppTestSupport.waitFor;
import static com.ralralin.kingmatka.AppTestSupport.waitForNextActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Given to both the installed package and the downloaded archive, so their signatures match
     * during verification.
     */
    private static final Signature APP_SIGNATURE = new Signature("0a1b2c3d");

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
    }

    @Test
    public void splashShowsVersionFooterLogoAndProgressTo100() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Version 1.0 (1)", text(splash, R.id.version_text));
        assertEquals(splash.getString(R.string.splash_footer_text), text(splash, R.id.copyright_text));
        // The logo's entrance has played and handed over to the endless spin
        assertTrue(splash.findViewById(R.id.logo_container).getAnimation() instanceof RotateAnimation);
        RainbowProgressBar bar = splash.findViewById(R.id.rainbow_progress_bar);
        // Progress advances over time, so waitFor runs the main looper until the bar reaches 100.
        waitFor("progress 100", () -> bar.getProgress() == 100);
        assertEquals("100%", text(splash, R.id.splash_progress_percent));
        assertEquals("Launching", text(splash, R.id.splash_progress_label));
    }

    @Test
    public void referralCodeFromLinkIsStoredUpperCasedOnCreateAndNewIntent() {
        ActivityController<SplashActivity> controller =
                Robolectric.buildActivity(SplashActivity.class, link("https://service.example/join?code=abc")).setup();
        SharedPreferences prefs = controller.get().getSharedPreferences("user_session", Context.MODE_PRIVATE);
        assertEquals("ABC", prefs.getString("pending_referral_code", null));

        // newIntent delivers a second link to the same running activity, and the new code replaces
        // the stored one.
        controller.newIntent(link("https://service.example/join?code=xy7"));
        assertEquals("XY7", prefs.getString("pending_referral_code", null));
        // An empty code leaves the stored one
        controller.newIntent(link("https://service.example/join?code="));
        assertEquals("XY7", prefs.getString("pending_referral_code", null));
    }

    @Test
    public void installedEventIsReportedOnlyForAHigherVersionCode() throws Exception {
        SharedPreferences track = RuntimeEnvironment.getApplication()
                .getSharedPreferences("app_update_track", Context.MODE_PRIVATE);
        // Events already recorded by earlier tests are counted first, so only new ones are
        // compared.
        int before = installedEvents();
        // First run: the running version is only stored
        waitForNextActivity(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // The stored value equals the app's version code, 1.
        assertEquals(1, track.getInt("last_version", -1));
        // Same version again: nothing to report
        waitForNextActivity(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(before, installedEvents());

        // Storing 0 makes the next launch see a rise from version 0 to 1, and that rise is what
        // gets reported.
        track.edit().putInt("last_version", 0).commit();
        // This launch is not awaited for a next screen. waitFor runs the looper until the event
        // reaches the server.
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("installed event", () -> installedEvents() == before + 1);
        JSONObject event = SERVER.events.get(SERVER.events.size() - 1);
        assertEquals(0, event.getInt("from_version"));
        assertEquals(1, event.getInt("to_version"));
        assertEquals(1, track.getInt("last_version", -1));
    }

    @Test
    public void newerServerVersionOpensUpdateDialogAndStoresHash() throws Exception {
        // The server now answers with version_code 2, above the app's 1, so the dialog opens
        // instead of the next screen.
        SplashActivity splash = openUpdateDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Available", text(dialog, R.id.update_title));
        assertEquals("Bug fixes and improvements", text(dialog, R.id.update_message));
        assertEquals("Update Now", text(dialog, R.id.btn_update));
        JSONObject sent = SERVER.lastRequest("get_config").getJSONObject("body");
        assertEquals(1, sent.getInt("app_version"));
        // No hash was stored before this request, so none is sent. The hash from the answer is
        // stored afterwards.
        assertFalse(sent.has("hash"));
        assertEquals("cfg-hash-0001", AppConfig.getInstance(splash).getHash());
        // While the update dialog shows, the splash starts no other screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void sameServerVersionSendsStoredHashAndGoesOnToNextScreen() throws Exception {
        // A stored hash is sent with the config request. With matching versions the splash moves
        // on, here to OnboardingActivity.
        AppConfig.getInstance(RuntimeEnvironment.getApplication()).setHash("old-hash");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = waitForNextActivity(splash);
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("old-hash", SERVER.lastRequest("get_config").getJSONObject("body").getString("hash"));
        // The stored hash is replaced by the one in the answer.
        assertEquals("cfg-hash-0001", AppConfig.getInstance(splash).getHash());
    }

    @Test
    public void downloadShowsProgressAndCompletionInstallsVerifiedApkThenRelaunches() throws Exception {
        SplashActivity splash = startDownload();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowDownloadManager.ShadowRequest request = enqueuedRequest(splash);
        assertEquals("Downloading...", text(dialog, R.id.btn_update));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.update_progress).getVisibility());
        assertEquals("app-update", request.getTitle().toString());
        waitFor("download_started", () -> hasEvent("download_started"));

        // Trace: 3,000,000 of 12,000,000 bytes is 25%, which the dialog shows as "Downloading...
        // 25%" once the main looper runs.
        request.setTotalSize(12_000_000);
        request.setBytesSoFar(3_000_000);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        waitFor("progress text", () -> "Downloading... 25%".equals(text(dialog, R.id.update_progress_text)));

        // The download lands, signed like the installed app
        File apk = splash.downloadedApkFile;
        // The next test writes the same file without archive info and the file is refused. So the
        // archive info registered below decides the check, not the file's bytes.
        writeFile(apk);
        PackageManager pm = splash.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(splash.getPackageName()).signatures = new Signature[]{APP_SIGNATURE};
        PackageInfo archive = new PackageInfo();
        archive.packageName = splash.getPackageName();
        archive.signatures = new Signature[]{APP_SIGNATURE};
        // setPackageArchiveInfo makes the package manager report this package name and signature
        // for the file's path.
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        finishDownload(splash, request, DownloadManager.STATUS_SUCCESSFUL);

        Intent install = waitForNextActivity(splash);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The APK is handed over through a content URI under the app's FileProvider authority,
        // with read permission granted to the installer.
        assertEquals("com.ralralin.kingmatka.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(dialog.isShowing());
        waitFor("download_completed", () -> hasEvent("download_completed"));

        // The relaunch check comes 15 s later, and waits while the running version is still installed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
        // Raising the installed version code to 2 lets the next check see the update as installed,
        // so the splash starts itself again and finishes.
        shadowOf(pm).getInternalMutablePackageInfo(splash.getPackageName()).setLongVersionCode(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Intent relaunch = shadowOf(splash).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void apkFailingPackageAndSignatureCheckIsNotInstalled() throws Exception {
        SplashActivity splash = startDownload();
        ShadowDownloadManager.ShadowRequest request = enqueuedRequest(splash);
        writeFile(splash.downloadedApkFile);
        finishDownload(splash, request, DownloadManager.STATUS_SUCCESSFUL);
        // No archive info or signatures were registered for the file, so verification fails, a
        // toast says so, and no install intent is started.
        assertEquals("Downloaded update could not be verified", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void failedDownloadOffersRetry() throws Exception {
        SplashActivity splash = startDownload();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        finishDownload(splash, enqueuedRequest(splash), DownloadManager.STATUS_FAILED);
        // No failure reason was set on the request, so the dialog reports Unknown error.
        assertEquals("Download failed: Unknown error", text(dialog, R.id.update_progress_text));
        assertEquals("Retry", text(dialog, R.id.btn_update));
        // The update button becomes an enabled Retry, and the progress bar is hidden.
        assertTrue(dialog.findViewById(R.id.btn_update).isEnabled());
        assertEquals(View.GONE, dialog.findViewById(R.id.update_progress).getVisibility());
    }

    @Test
    public void storageAndInstallPermissionDetoursResumeTheDownload() throws Exception {
        // Installs start out not allowed and the media permission is not granted, so the tap must
        // take both detours.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        SplashActivity splash = openUpdateDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.btn_update).performClick();
        // Storage permission first
        assertEquals(1002, shadowOf(splash).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The permission result is delivered by calling the callback directly with 1002, the
        // request code the activity asked with.
        splash.onRequestPermissionsResult(1002, new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Then the install permission, asked in the same dialog
        assertEquals("Install Permission Required", text(dialog, R.id.update_title));
        dialog.findViewById(R.id.btn_update).performClick();
        // The settings screen is started for a result, and no download is enqueued yet, as the
        // zero request count shows.
        Intent settings = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(0, shadowOf((DownloadManager) splash.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

        shadowOf(splash.getPackageManager()).setCanRequestPackageInstalls(true);
        // Returning from settings with installs allowed brings back the update dialog and enqueues
        // the download. enqueuedRequest below asserts that there is exactly one.
        splash.onActivityResult(1001, Activity.RESULT_OK, null);
        assertEquals("Update Available", text(dialog, R.id.update_title));
        finishDownload(splash, enqueuedRequest(splash), DownloadManager.STATUS_FAILED);
    }

    @Test
    public void simpleUpdateDialogOpensLinkInBrowser() throws Exception {
        grantUpdatePermissions();
        SplashActivity splash = openUpdateDialog();
        // showSimpleUpdateDialog is private, so it is reached by reflection and called with a
        // download link and a message.
        java.lang.reflect.Method showSimple =
                SplashActivity.class.getDeclaredMethod("showSimpleUpdateDialog", String.class, String.class);
        showSimple.setAccessible(true);
        showSimple.invoke(splash, "https://service.example/downloads/app-update.apk", "Fixes");
        // Idling lets the dialog show before its positive button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent browser = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://service.example/downloads/app-update.apk", browser.getDataString());
        // Opening the link in a browser also finishes the splash.
        assertTrue(splash.isFinishing());
    }

    private static SplashActivity openUpdateDialog() throws Exception {
        // Raising the server's version_code above the app's 1 triggers the update dialog. resetApp
        // sets it back to 1 for the next test.
        SERVER.config.put("version_code", 2);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The dialog appears only after the config answer arrives, so the looper is pumped until
        // it shows.
        waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return splash;
    }

    /** With both permissions granted, taps Update Now in the update dialog. */
    private static SplashActivity startDownload() throws Exception {
        grantUpdatePermissions();
        SplashActivity splash = openUpdateDialog();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_update).performClick();
        return splash;
    }

    /**
     * Grants the media read permission and allows package installs, so tapping Update Now goes
     * straight to the download.
     */
    private static void grantUpdatePermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    private static ShadowDownloadManager.ShadowRequest enqueuedRequest(SplashActivity splash) {
        DownloadManager downloadManager = (DownloadManager) splash.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one enqueued download is expected. Shadow.extract turns the request into its
        // shadow so the test can set status and sizes.
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
        return Shadow.extract(shadowOf(downloadManager).getRequest(splash.downloadId));
    }

    /** Sets the download's final status and sends DownloadManager's completion broadcast. */
    private static void finishDownload(SplashActivity splash, ShadowDownloadManager.ShadowRequest request, int status)
            throws InterruptedException {
        // The status is set before the broadcast, so the activity reads the final status when it
        // handles completion.
        request.setStatus(status);
        splash.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, splash.downloadId));
        // Idling runs the broadcast receiver and anything it posts on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void writeFile(File file) throws Exception {
        // The parent directories may not exist yet, so they are created before the file is opened.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{'P', 'K', 3, 4});
        }
    }

    private static int installedEvents() {
        // The list is read while holding its lock, since the server may add events while the app
        // runs.
        synchronized (SERVER.events) {
            // Only events named installed are counted; download events and others are ignored.
            return (int) SERVER.events.stream().filter(e -> "installed".equals(e.optString("event"))).count();
        }
    }

    private static boolean hasEvent(String event) {
        synchronized (SERVER.events) {
            return SERVER.events.stream().anyMatch(e -> event.equals(e.optString("event")));
        }
    }

    /**
     * Builds the VIEW intent a tapped link would deliver.
     */
    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
