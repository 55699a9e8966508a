/*
 * Runs the launch screen: it animates the logo, drives a percentage bar from startup milestones,
 * saves deep-link referral codes, reports newly installed versions and sends the version code to
 * the config endpoint. showUpdateDialog leads an in-app update through storage and unknown-sources
 * permission screens, a DownloadManager job watched by a polling thread and a receiver, a
 * signature check, the system installer and relaunch checks, while navigateToMainActivity
 * refreshes the session and routes onward. The pending fields carry a paused update across
 * permission screens, and three flags stop duplicate downloads or installs. The bar reaches 100%
 * only after completeProgress sets navigationReadyTime.
 */
package com.ralralin.kingmatka;

import androidx.core.content.ContextCompat;
import app.shared.messaging.TopicSubscriptionManager;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.net.URLDecoder;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    /**
     * Assigned in initializeApp; reportAppUpdate fetches the instance itself if this is still null
     * when an event is sent.
     */
    private ApiService apiService;
    /**
     * Assigned in initializeApp and read by checkForAppUpdate for the hash sent with the config
     * request.
     */
    private AppConfig appConfig;
    
    // Download and installation tracking
    long downloadId = -1;
    /**
     * APK destination chosen before enqueue. checkAndInstallDownloadedApk swaps in the path
     * DownloadManager reports, and requestInstallPermission stores the file waiting for
     * permission. onActivityResult installs it when no pending download is stored.
     */
    File downloadedApkFile = null;
    /**
     * True from the moment the installer is launched until resetInstallingFlag runs two minutes
     * later. While it is set the update button ignores clicks, and onDestroy leaves it untouched.
     */
    private boolean isInstalling = false;
    /**
     * Request code for the unknown-sources settings screen, or the security settings before
     * Android 8.0. onActivityResult uses it to resume either a download or an install.
     */
    private static final int REQUEST_INSTALL_PERMISSION = 1001;

    /**
     * Set just before a download is queued, and cleared when it fails to start or when the poller
     * sees success or failure. The poller writes it from a background thread, while the update
     * button and downloadAndInstallApk read it on the UI thread.
     */
    boolean isDownloading = false; // Global flag to prevent duplicate downloads
    /**
     * Reset to false for each new download and set true just before checkAndInstallDownloadedApk
     * calls installApk. The poller's delayed fallback skips installation once it is set.
     */
    boolean isInstallationTriggered = false; // Global flag to prevent duplicate installations
    /**
     * Kept so onDestroy can unregister it; each download replaces the reference with a new
     * receiver.
     */
    private BroadcastReceiver downloadReceiver; // Store receiver for cleanup
    /**
     * Kept so onDestroy can interrupt it, which ends the loop at its next sleep.
     */
    private Thread downloadMonitorThread; // Store monitoring thread for cleanup
    // Splash screen timing configuration
    private static final int MIN_SPLASH_DELAY = 1500; // Minimum time splash should stay visible (milliseconds)
    /**
     * Request code for the runtime storage permission prompt, answered in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_UPDATE_STORAGE = 1002;
    /**
     * Request code for the App Info screen opened after a permanent denial. onActivityResult
     * checks the permission again because that screen returns no grant result.
     */
    private static final int REQUEST_UPDATE_STORAGE_SETTINGS = 1003;
    /**
     * Upper-cased referral code from the latest deep link. It is also written to preferences,
     * since this field is lost with the activity.
     */
    private String pendingReferralCode = null;
    /**
     * True only when the fallback update dialog asked for storage permission. It tells
     * continueUpdateAfterStorageGranted to open pendingDownloadUrl in a browser instead of
     * downloading it.
     */
    private boolean pendingBrowserUpdate = false;
    /**
     * Stamped at the start of each initialization; every progress phase is measured from it.
     */
    private long splashStartTime;
    /**
     * Zero until markApiCallComplete runs. Once it is set, calculateProgress leaves its 20–70%
     * phase.
     */
    private long apiCompleteTime = 0;
    /**
     * Zero until completeProgress runs. Only once it is set does calculateProgress move into the
     * final 95–100% phase.
     */
    private long navigationReadyTime = 0;

    // Pending download parameters (for resuming after permission grant)
    private String pendingDownloadUrl = null;
    /**
     * Progress views of the update dialog, saved together with pendingDownloadUrl. All four must
     * be non-null for onActivityResult or continueUpdateAfterStorageGranted to resume the
     * download.
     */
    private ProgressBar pendingProgressBar = null;
    private TextView pendingProgressText = null;
    private TextView pendingBtnUpdate = null;
    /**
     * Title and message views of the update dialog. They are saved so
     * continueUpdateAfterStorageGranted can pass them back into handleUpdateWithPermissionCheck,
     * and so restoreUpdateDialogForDownload can reset their text.
     */
    private TextView storedDialogTitle = null;
    private TextView storedDialogMessage = null;
    private String originalUpdateMessage = null; // Store original update message
    
    // App update tracking (for analytics)
    int pendingUpdateFromVersion = 0;
    /**
     * From and to version codes sent with the download_started and download_completed events. This
     * class never assigns them, so they stay 0 unless code in the same package sets them.
     */
    int pendingUpdateToVersion = 0;
    /**
     * Guard for reportDownloadCompletedOnce. It is never reset, so one activity instance sends
     * download_completed at most once, even across retries.
     */
    private boolean updateDownloadCompletedReported = false;
    
    // Update dialog reference to dismiss after installation trigger
    private Dialog updateDialog;

    // Progress bar animation
    private RainbowProgressBar rainbowProgressBar;
    /**
     * Percent text and phase label under the bar. Either may be missing from the layout, so
     * updateProgressUi null-checks both.
     */
    private TextView splashProgressPercent;
    private TextView splashProgressLabel;
    /**
     * Main-thread handler that reposts progressRunnable every 30 ms; onDestroy removes its pending
     * posts.
     */
    private Handler progressHandler;
    private Runnable progressRunnable;

    /**
     * Wraps the base context with the context LocaleHelper.setLocale returns, before any resource
     * is read, so strings loaded by this activity resolve through that context's configuration.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate layout safely — if anything fails here (e.g. a drawable OOM), show a minimal
        // fallback view so the user never sees a blank screen before the activity is destroyed.
        try {
            setContentView(R.layout.activity_splash);
        } catch (Throwable t) {
            Log.e(TAG, "Splash layout inflation failed, using fallback", t);
            // Build a plain fallback view in code — zero drawable dependencies
            View fallback = createFallbackSplashView();
            setContentView(fallback);
        }

        // A Throwable from initialization is logged and initializeApp runs a second time. That run
        // restamps splashStartTime, restarts the animations and the progress runnable, and sends
        // the config request again.
        try {
            initializeApp();
        } catch (Throwable t) {
            Log.e(TAG, "Error during app init, retrying", t);
            // Retry initialization once
            initializeApp();
        }
    }

    /**
     * Creates a plain splash fallback view built entirely in code with no drawable dependencies.
     */
    private View createFallbackSplashView() {
        // Uses only framework views and color ints, so it needs no layout or drawable resource
        // that could fail the way activity_splash did.
        android.widget.FrameLayout container = new android.widget.FrameLayout(this);
        int bgColor = 0xFF160407;
        container.setBackgroundColor(bgColor);
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        TextView label = new TextView(this);
        label.setText("Loading...");
        label.setTextSize(20);
        label.setTextColor(0xFFFFD600); // gold
        label.setGravity(android.view.Gravity.CENTER);

        android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = android.view.Gravity.CENTER;
        container.addView(label, params);
        return container;
    }

    /**
     * Order matters here. splashStartTime is stamped before the bar starts so that the phases
     * measure from this point. apiService and appConfig are fetched before
     * reportInstalledVersionIfNeeded and checkForAppUpdate use them.
     */
    private void initializeApp() {
        splashStartTime = System.currentTimeMillis();

        // Setup logo animations and version info
        setupLogoAnimation();
        setupDynamicCopyright();

        // Setup progress bar
        setupProgressBar();

        // Reads a referral code from the launch intent; onNewIntent repeats this for intents
        // delivered later.
        handleReferralDeepLink(getIntent());

        apiService = ApiService.getInstance(this);
        appConfig = AppConfig.getInstance(this);

        // Report installed version if this is first launch after update
        reportInstalledVersionIfNeeded();

        // Check for app updates
        checkForAppUpdate();
    }

    /**
     * Takes the code query parameter from the intent's data URI. An intent without data, or with a
     * missing or empty code, changes nothing.
     */
    private void handleReferralDeepLink(Intent intent) {
        if (intent == null || intent.getData() == null) return;

        Uri data = intent.getData();
        String code = data.getQueryParameter("code");
        if (code != null && !code.isEmpty()) {
            // Upper-casing makes ?code=ab12x and ?code=AB12X store the same value, AB12X, in both
            // the field and the preference.
            pendingReferralCode = code.toUpperCase();
            Log.d(TAG, "Referral code from deep link: " + pendingReferralCode);

            // Save to SharedPreferences
            SharedPreferences prefs = getSharedPreferences("user_session", MODE_PRIVATE);
            // apply writes asynchronously, and a later code overwrites the earlier
            // pending_referral_code.
            prefs.edit()
                .putString("pending_referral_code", pendingReferralCode)
                .apply();
        }
    }

    /**
     * Fills the footer and version texts when the layout has them. The fallback view has neither,
     * so both lookups return null and nothing is set.
     */
    private void setupDynamicCopyright() {
        try {
            TextView copyrightText = findViewById(R.id.copyright_text);
            if (copyrightText != null) {
                copyrightText.setText(getString(R.string.splash_footer_text));
            }
            TextView versionText = findViewById(R.id.version_text);
            if (versionText != null) {
                // With VERSION_NAME 2.1 and VERSION_CODE 21 this shows Version 2.1 (21).
                versionText.setText(String.format("Version %s (%d)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setting up dynamic copyright: " + e.getMessage());
        }
    }

    /**
     * Chains the animations. When the circle's entrance ends it starts the personal image's
     * entrance, and when the container's entrance ends it starts logo_spin. Any exception is
     * logged, and the splash then continues without animation.
     */
    private void setupLogoAnimation() {
        try {
            // Find logo views safely — use getIdentifier so a missing ID never crashes
            Context ctx = this; // capture for inner class use
            ImageView logoCircle = null;
            // getIdentifier returns 0 when the layout in use defines no such id, so the view is
            // looked up only when the id exists.
            int logoCircleId = getResources().getIdentifier("logo_circle", "id", getPackageName());
            if (logoCircleId != 0) logoCircle = findViewById(logoCircleId);

            View logoContainer = null;
            int logoContainerId = getResources().getIdentifier("logo_container", "id", getPackageName());
            if (logoContainerId != 0) logoContainer = findViewById(logoContainerId);

            ImageView personalImage = findViewById(R.id.personal_image);

            // Animate circular logo (outer border)
            if (logoCircle != null) {
                Animation logoEntrance = AnimationUtils.loadAnimation(this, R.anim.logo_entrance);
                logoEntrance.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (personalImage != null) {
                            Animation imageEntrance = AnimationUtils.loadAnimation(ctx, R.anim.logo_entrance);
                            personalImage.startAnimation(imageEntrance);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                logoCircle.startAnimation(logoEntrance);
            }

            // Animate circular logo container (may not exist on all screen configs)
            final View finalLogoContainer = logoContainer;
            if (finalLogoContainer != null) {
                Animation logoEntrance = AnimationUtils.loadAnimation(this, R.anim.logo_entrance);
                logoEntrance.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Animation logoSpin = AnimationUtils.loadAnimation(ctx, R.anim.logo_spin);
                        finalLogoContainer.startAnimation(logoSpin);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                logoContainer.startAnimation(logoEntrance);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error setting up logo animation: " + e.getMessage());
        }
    }
    

    /**
     * Sends the installed version code and the stored hash to the config endpoint, and gives
     * ConfigCallback this activity plus both values for handling the reply. This method only
     * starts the request: it neither navigates nor shows a dialog unless starting the request
     * throws.
     */
    private void checkForAppUpdate() {
        try {
            Log.d(TAG, "========================================");
            Log.d(TAG, "=== UPDATE CHECK - START ===");
            Log.d(TAG, "========================================");

            int currentVersionCode = BuildConfig.VERSION_CODE;
            Log.d(TAG, "Version code from BuildConfig (build.gradle.kts): " + currentVersionCode);

            // Get hash from AppConfig for API call
            String hash = appConfig != null ? appConfig.getHash() : null;
            // An empty hash is sent as null, so the request never carries an empty string.
            if (hash == null || hash.isEmpty()) {
                hash = null; // Use null if empty
            }

            // Masks the hash to its last four characters for logging; for example, abcdef12 logs
            // as ****ef12. A hash of four or fewer characters appears whole after the stars.
            String maskedHash = hash != null ? "****" + hash.substring(Math.max(0, hash.length() - 4)) : "null";
            Log.d(TAG, "--- API REQUEST DATA ---");
            Log.d(TAG, "API Endpoint: POST /api2/get_config");
            Log.d(TAG, "Request Parameter - app_version: " + currentVersionCode);
            Log.d(TAG, "Request Parameter - hash: " + maskedHash);
            Log.d(TAG, "Full Request JSON: {\"app_version\":" + currentVersionCode + ",\"hash\":" + (hash != null ? "\"" + maskedHash + "\"" : "null") + "}");

            Log.d(TAG, "--- Calling API Service ---");
            apiService.getConfig(currentVersionCode, hash, new ConfigCallback(this, currentVersionCode, hash));
            
        } catch (Exception e) {
            // If building or sending the request throws, startup still ends. The bar jumps to 95%,
            // and navigation waits 300 ms, which is the length of the bar's last 95–100% segment.
            Log.e(TAG, "========================================");
            Log.e(TAG, "=== ERROR IN checkForAppUpdate ===");
            Log.e(TAG, "========================================");
            Log.e(TAG, "Error: " + e.getMessage());
            Log.e(TAG, "Error class: " + e.getClass().getName());
            e.printStackTrace();
            // Complete progress so user isn't stuck waiting
            completeProgress();
            // Try to navigate anyway
            new Handler(Looper.getMainLooper()).postDelayed(() -> navigateToMainActivity(), 300);
        }
    }
    
    /**
     * Queues the APK at downloadUrl with DownloadManager into an updates folder in app storage. It
     * then hands the same dialog views to a completion receiver and to a polling thread, which
     * show progress and trigger installation. Repeated calls while a download runs are refused,
     * and a missing storage permission parks the request in the pending fields. An invalid URL or
     * a missing service puts the dialog button back to Update Now.
     */
    private void downloadAndInstallApk(String downloadUrl, ProgressBar progressBar, TextView progressText, TextView btnUpdate) {
        try {
            Log.d(TAG, "downloadAndInstallApk called - URL: " + downloadUrl);
            Log.d(TAG, "Android Version: " + Build.VERSION.SDK_INT + " (API " + Build.VERSION.SDK_INT + ")");
            
            // Check if download is already in progress
            if (isDownloading) {
                // Refuses a second download while isDownloading is set; the poller clears the flag
                // on success or failure.
                Log.w(TAG, "Download already in progress - ignoring duplicate request");
                Toast.makeText(this, "Download already in progress", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // Validate URL
            if (downloadUrl == null || downloadUrl.trim().isEmpty()) {
                // Null, blank and non-http(s) URLs throw IllegalArgumentException. The catch below
                // shows the message and restores the dialog.
                Log.e(TAG, "Download URL is null or empty");
                throw new IllegalArgumentException("Download URL cannot be null or empty");
            }

            if (!downloadUrl.startsWith("http://") && !downloadUrl.startsWith("https://")) {
                Log.e(TAG, "Invalid download URL format: " + downloadUrl);
                throw new IllegalArgumentException("Download URL must start with http:// or https://");
            }

            // Block download until storage permission is granted.
            if (!hasUpdateStoragePermission()) {
                // Without storage permission the request is parked in the pending fields, and
                // continueUpdateAfterStorageGranted resumes it after the prompt.
                // pendingBrowserUpdate is cleared so that the resume downloads the file instead of
                // opening a browser.
                Log.w(TAG, "Storage permission missing before download - requesting");
                pendingBrowserUpdate = false;
                pendingDownloadUrl = downloadUrl;
                pendingProgressBar = progressBar;
                pendingProgressText = progressText;
                pendingBtnUpdate = btnUpdate;
                requestUpdateStoragePermission();
                return;
            }
            
            // Set download flag to prevent duplicates
            isDownloading = true;
            // The flags are set before any UI or file work, so a click that arrives meanwhile is
            // refused. Installation is also re-armed for this download.
            isInstallationTriggered = false;
            Log.d(TAG, "Download state flags set - isDownloading: true, isInstallationTriggered: false");
            
            // Show progress UI - update dialog content, not main activity views
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            btnUpdate.setEnabled(false);
            btnUpdate.setText("Downloading...");
            Log.d(TAG, "Progress UI updated");
            
            // Create download directory
            File downloadsDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // getExternalFilesDir can return null when shared storage is unavailable, so a
            // downloads folder under internal files is used instead.
            if (downloadsDir == null) {
                Log.w(TAG, "External files dir is null, using internal files dir");
                downloadsDir = new File(getFilesDir(), "downloads");
            }
            Log.d(TAG, "Download directory: " + downloadsDir.getAbsolutePath());
            
            // All update APKs go into an updates subfolder. If mkdirs fails, the failure is only
            // logged and the download proceeds.
            File updateDir = new File(downloadsDir, "updates");
            if (!updateDir.exists()) {
                boolean created = updateDir.mkdirs();
                Log.d(TAG, "Updates directory created: " + created + ", Path: " + updateDir.getAbsolutePath());
            } else {
                Log.d(TAG, "Updates directory already exists: " + updateDir.getAbsolutePath());
            }
            
            // Extract filename from URL or use app name
            String appName = getString(R.string.app_name);
            // Default file name built from the app name, used when the URL's last path segment
            // contains no dot.
            String fileName = appName + ".apk";
            
            // Try to extract filename from URL
            if (downloadUrl.contains("/")) {
                String[] urlParts = downloadUrl.split("/");
                if (urlParts.length > 0) {
                    String lastPart = urlParts[urlParts.length - 1];
                    if (lastPart.contains(".")) {
                        String extractedFileName = lastPart.split("\\?")[0];
                        try {
                            // A decoding error keeps the still-encoded name rather than failing
                            // the download.
                            extractedFileName = URLDecoder.decode(extractedFileName, "UTF-8");
                        } catch (Exception e) {
                            Log.w(TAG, "Could not decode download filename", e);
                        }
                        Log.d(TAG, "Extracted filename from URL: " + extractedFileName);
                        fileName = extractedFileName;
                    }
                }
            }
            
            // Clean name (without .apk extension) for download description
            String cleanFileName;
            // A trailing .apk is dropped from the notification title in any letter case, so My
            // App.APK shows as My App. A name without .apk, or one that is only .apk, uses the app
            // name instead.
            if (fileName.toLowerCase().endsWith(".apk")) {
                cleanFileName = fileName.substring(0, fileName.length() - 4).trim();
            } else {
                cleanFileName = appName;
            }
            if (cleanFileName.isEmpty()) {
                cleanFileName = appName;
            }
            
            // Installation falls back to this path when the path DownloadManager reports cannot be
            // used.
            downloadedApkFile = new File(updateDir, fileName);
            Log.d(TAG, "APK file path: " + downloadedApkFile.getAbsolutePath());
            
            // Delete existing file if it exists
            if (downloadedApkFile.exists()) {
                // An old file with the same name is removed first, so the new download can take
                // this exact name.
                boolean deleted = downloadedApkFile.delete();
                Log.d(TAG, "Existing APK file deleted: " + deleted);
            }
            
            // Create Uri for download
            Uri downloadUri = Uri.parse(downloadUrl);
            Log.d(TAG, "Download URI created: " + downloadUri.toString());
            
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            
            // Configure download request
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ - use setDestinationInExternalFilesDir
                request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "updates/" + fileName);
                // On Android 10 and later DownloadManager resolves the destination itself, under
                // this app's external Downloads folder. That is the same updates/fileName path
                // built above whenever that folder exists. Older versions take the explicit file
                // URI.
                Log.d(TAG, "Using setDestinationInExternalFilesDir for Android 10+");
            } else {
                // Android 9 and below - use setDestinationUri
                request.setDestinationUri(Uri.fromFile(downloadedApkFile));
                Log.d(TAG, "Using setDestinationUri for Android 9 and below");
            }
            
            // Show notification in status bar with clean download description
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Set title to app name without extension
            request.setTitle(cleanFileName);
            // Set description without extension
            request.setDescription("Downloading " + cleanFileName);
            
            request.allowScanningByMediaScanner();
            
            Log.d(TAG, "Download request configured");
            
            // Get DownloadManager
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // A missing DownloadManager service throws NullPointerException, which is caught below
            // with its own message.
            if (downloadManager == null) {
                Log.e(TAG, "DownloadManager service is null");
                throw new NullPointerException("DownloadManager service not available");
            }

            // Enqueue download
            downloadId = downloadManager.enqueue(request);
            // downloadId identifies this job for the receiver, the poller and
            // checkAndInstallDownloadedApk. download_started is reported only after enqueue
            // succeeds.
            Log.d(TAG, "Download enqueued successfully - Download ID: " + downloadId);
            Log.d(TAG, "Download destination: " + downloadedApkFile.getAbsolutePath());
            // The receiver is registered before polling starts, and either one may be first to see
            // completion. The poller's fallback checks isInstallationTriggered before it installs
            // anything.
            reportAppUpdate("download_started", pendingUpdateFromVersion, pendingUpdateToVersion);
            
            // Register receiver for download completion with APK file and UI references
            registerDownloadReceiver(downloadedApkFile, progressBar, progressText, btnUpdate);
            
            // Start monitoring download progress
            monitorDownloadProgress(downloadManager, progressBar, progressText, btnUpdate);
            
        } catch (IllegalArgumentException e) {
            // Each catch clears isDownloading so the user can retry, hides the progress views and
            // puts the button back to Update Now.
            Log.e(TAG, "IllegalArgumentException in downloadAndInstallApk", e);
            Log.e(TAG, "Error message: " + e.getMessage());
            e.printStackTrace();
            isDownloading = false; // Reset flag on error
            // Reset UI on error - restore dialog
            runOnUiThread(() -> {
                Toast.makeText(this, "Invalid download URL: " + e.getMessage(), Toast.LENGTH_LONG).show();
                // Restore dialog UI
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                btnUpdate.setEnabled(true);
                btnUpdate.setText("Update Now");
            });
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException in downloadAndInstallApk", e);
            Log.e(TAG, "Error message: " + e.getMessage());
            e.printStackTrace();
            isDownloading = false; // Reset flag on error
            // Reset UI on error - restore dialog
            runOnUiThread(() -> {
                Toast.makeText(this, "Download service not available", Toast.LENGTH_LONG).show();
                // Restore dialog UI
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                btnUpdate.setEnabled(true);
                btnUpdate.setText("Update Now");
            });
        } catch (Exception e) {
            // Any other exception is handled the same way, with its message shown in the toast.
            Log.e(TAG, "Exception in downloadAndInstallApk", e);
            Log.e(TAG, "Error message: " + e.getMessage());
            Log.e(TAG, "Error class: " + e.getClass().getName());
            if (e.getCause() != null) {
                Log.e(TAG, "Cause: " + e.getCause().getMessage());
            }
            e.printStackTrace();
            isDownloading = false; // Reset flag on error
            // Reset UI on error - restore dialog
            runOnUiThread(() -> {
                Toast.makeText(this, "Failed to start download: " + e.getMessage(), Toast.LENGTH_LONG).show();
                // Restore dialog UI
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                btnUpdate.setEnabled(true);
                btnUpdate.setText("Update Now");
            });
        }
    }
    
    /**
     * Runs two minutes after the installer is launched. It cannot tell whether installation
     * finished or was cancelled, and it only clears isInstalling.
     */
    private void resetInstallingFlag() {
        isInstalling = false;
        Log.d(TAG, "Installation flag reset (assuming installation completed or user cancelled)");
    }

    /**
     * Registers a DownloadCompleteReceiver that holds the APK file and the dialog views, filtered
     * to ACTION_DOWNLOAD_COMPLETE. On Android 13 and later the RECEIVER_NOT_EXPORTED flag is
     * passed with the registration; earlier versions use the two-argument call.
     */
    private void registerDownloadReceiver(File apkFile, ProgressBar progressBar, TextView progressText, TextView btnUpdate) {
        Log.d(TAG, "Registering download receiver for download ID: " + downloadId);
        downloadReceiver = new DownloadCompleteReceiver(this, apkFile, progressBar, progressText, btnUpdate);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            Log.d(TAG, "Download receiver registered with RECEIVER_NOT_EXPORTED (Android 13+)");
            return;
        }
        registerReceiver(downloadReceiver, filter);
        Log.d(TAG, "Download receiver registered (Android 12 and below)");
    }

    /**
     * Turns COLUMN_REASON of a failed download into text for the dialog. Any value outside these
     * cases, including an HTTP status code that DownloadManager reports in that column, gives
     * Unknown error.
     */
    String getDownloadFailureReason(int reason) {
        switch (reason) {
            case DownloadManager.ERROR_FILE_ERROR:
                return "File error";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                return "Unhandled HTTP code";
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                return "HTTP data error";
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                return "Too many redirects";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return "Insufficient storage space";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                return "Device not found";
            case DownloadManager.ERROR_CANNOT_RESUME:
                return "Cannot resume download";
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                return "File already exists";
            default:
                return "Unknown error";
        }
    }
    
    /**
     * Polls DownloadManager for downloadId every 500 ms on a new thread and pushes percentages to
     * the dialog through runOnUiThread. Success or failure ends the loop. Paused, pending and
     * empty results keep it polling until onDestroy interrupts it.
     */
    private void monitorDownloadProgress(DownloadManager downloadManager, ProgressBar progressBar, TextView progressText, TextView btnUpdate) {
        Log.d(TAG, "Starting download progress monitoring for download ID: " + downloadId);
        
        // Start a background thread to track progress (polls every 500ms until the download finishes)
        downloadMonitorThread = new Thread(() -> {
            // Remembers the last logged percentage, so the log gets one line per percent while the
            // bar is updated on every poll.
            int lastLoggedProgress = -1;
            boolean monitoring = true;
            while (monitoring) {
                try {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor cursor = downloadManager.query(query);

                    if (cursor != null && cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        long bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long bytesTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            monitoring = false;
                            isDownloading = false;
                            // Sends download_completed at most once.
                            reportDownloadCompletedOnce();
                            Log.d(TAG, "Download completed successfully - Total bytes: " + bytesTotal);
                            Log.d(TAG, "Download status is SUCCESSFUL, triggering installation check");
                            Log.d(TAG, "Download flag reset - isDownloading: false");
                            Log.d(TAG, "Downloaded file URI from cursor: "
                                    + cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                            // If no installation has been triggered yet, a second check runs one
                            // second later. It re-reads the download row and installs through
                            // checkAndInstallDownloadedApk only if isInstallationTriggered is
                            // still false.
                            runOnUiThread(() -> {
                                progressBar.setProgress(100);
                                progressText.setText("Download complete! Installing...");
                                if (!isInstallationTriggered) {
                                    // Fallback in case the download receiver does not trigger installation
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                        if (!isInstallationTriggered) {
                                            checkAndInstallDownloadedApk(downloadManager, progressBar, progressText);
                                        } else {
                                            Log.d(TAG, "Installation already triggered by receiver - skipping fallback");
                                        }
                                    }, 1000);
                                } else {
                                    Log.d(TAG, "Installation already triggered - skipping fallback check");
                                }
                            });
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            // A failed download leaves the button enabled and labelled Retry. The
                            // click is handled by whatever listener the button already has.
                            monitoring = false;
                            isDownloading = false;
                            String failureReason = getDownloadFailureReason(reason);
                            Log.e(TAG, "Download failed - Status: " + status + ", Reason: " + reason + " (" + failureReason + ")");
                            Log.e(TAG, "Bytes downloaded: " + bytesDownloaded + " / " + bytesTotal);
                            Log.d(TAG, "Download flag reset on failure - isDownloading: false");
                            runOnUiThread(() -> {
                                progressBar.setVisibility(View.GONE);
                                progressText.setText("Download failed: " + failureReason);
                                btnUpdate.setEnabled(true);
                                btnUpdate.setText("Retry");
                            });
                        } else if (status == DownloadManager.STATUS_PAUSED) {
                            // Paused and pending states only log, and polling continues.
                            Log.w(TAG, "Download paused - Reason: " + reason);
                        } else if (status == DownloadManager.STATUS_PENDING) {
                            Log.d(TAG, "Download pending...");
                        } else if (status == DownloadManager.STATUS_RUNNING) {
                            // DownloadManager reports a total of -1 when the server sent no
                            // length. The bar is left untouched until the size is known.
                            if (bytesTotal > 0) {
                                // Multiplying by 100L first keeps precision and avoids int
                                // overflow. For 3,500,000 of 7,000,000 bytes this gives
                                // 350,000,000 / 7,000,000 = 50.
                                int progress = (int) ((100L * bytesDownloaded) / bytesTotal);
                                if (progress != lastLoggedProgress) {
                                    Log.d(TAG, "Download progress: " + progress + "% (" + bytesDownloaded + " / " + bytesTotal + " bytes)");
                                    lastLoggedProgress = progress;
                                }
                                runOnUiThread(() -> {
                                    progressBar.setProgress(progress);
                                    progressText.setText("Downloading... " + progress + "%");
                                });
                            } else {
                                Log.d(TAG, "Download running - Size unknown, Downloaded: " + bytesDownloaded + " bytes");
                            }
                        }
                    } else {
                        Log.w(TAG, "Download query returned no results for ID: " + downloadId);
                    }

                    // The cursor is closed on every poll in which the query returned one.
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error monitoring download progress", e);
                    Log.e(TAG, "Exception in monitorDownloadProgress - Message: " + e.getMessage());
                    e.printStackTrace();
                }

                // An interrupt from onDestroy lands in this sleep, and the loop then breaks. An
                // interrupt during the query sets the thread's flag instead, so the next sleep
                // throws at once.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log.d(TAG, "Download monitoring thread interrupted");
                    break;
                }
            }
            Log.d(TAG, "Download progress monitoring stopped");
        });
        downloadMonitorThread.start();
    }
    
    private void checkAndInstallDownloadedApk(DownloadManager downloadManager, ProgressBar progressBar, TextView progressText) {
        try {
            Log.d(TAG, "checkAndInstallDownloadedApk called - Checking download status directly");
            Log.d(TAG, "isInstallationTriggered: " + isInstallationTriggered);

            // Prevent duplicate installation
            if (isInstallationTriggered) {
                Log.w(TAG, "Installation already triggered - skipping duplicate installation");
                return;
            }

            // Query download status directly from DownloadManager
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);

            if (cursor != null && cursor.moveToFirst()) {
                int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int localUriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                int status = cursor.getInt(statusIndex);
                String downloadedUriString = cursor.getString(localUriIndex);

                Log.d(TAG, "Direct check - Download status: " + status + ", URI: " + downloadedUriString);

                // Only a successful row with a local URI is installed; any other status just logs.
                if (status == DownloadManager.STATUS_SUCCESSFUL && downloadedUriString != null && !isInstallationTriggered) {
                    File file = null;
                    try {
                        if (downloadedUriString.startsWith("file://")) {
                            file = new File(downloadedUriString.substring(7));
                        } else {
                            Uri downloadedUri = Uri.parse(downloadedUriString);
                            String path = downloadedUri.getPath();
                            if (path != null) {
                                file = new File(path);
                            }
                        }

                        // Double check before triggering
                        if (file != null && file.exists() && !isInstallationTriggered) {
                            Log.d(TAG, "Downloaded file found via direct check: " + file.getAbsolutePath());
                            Log.d(TAG, "File size: " + file.length() + " bytes");
                            downloadedApkFile = file;

                            // Set flag immediately to prevent duplicate
                            isInstallationTriggered = true;
                            Log.d(TAG, "Installation flag set - isInstallationTriggered: true");

                            installApk(file);
                        } else {
                            Log.e(TAG, "Downloaded file not found or path is null");
                            // Fallback: try using downloadedApkFile if available
                            if (downloadedApkFile != null && downloadedApkFile.exists() && !isInstallationTriggered) {
                                Log.d(TAG, "Using stored APK file path: " + downloadedApkFile.getAbsolutePath());
                                isInstallationTriggered = true;
                                installApk(downloadedApkFile);
                            }
                        }
                    } catch (Exception e) {
                        // Errors while resolving the path take the same fallback as a missing
                        // file.
                        Log.e(TAG, "Error resolving downloaded file path", e);
                        // Fallback: try using downloadedApkFile if available
                        if (downloadedApkFile != null && downloadedApkFile.exists() && !isInstallationTriggered) {
                            Log.d(TAG, "Using stored APK file path as fallback: " + downloadedApkFile.getAbsolutePath());
                            isInstallationTriggered = true;
                            installApk(downloadedApkFile);
                        }
                    }
                } else {
                    Log.w(TAG, "Download not successful or URI is null - Status: " + status);
                }
            } else {
                Log.e(TAG, "Direct check - Download query returned no results");
            }

            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception in checkAndInstallDownloadedApk", e);
            e.printStackTrace();
        }
    }
    
    /**
     * Launches the system package installer for apkFile. Before that it checks that the file
     * exists, is readable, and carries this app's package name and the installed app's signatures.
     * On Android 8.0+ without unknown-sources permission, it shows a dialog instead of installing.
     * After the installer starts, it dismisses the update dialog and schedules relaunch checks.
     * Failures only show a toast and leave the activity open.
     */
    void installApk(File apkFile) {
        try {
            Log.d(TAG, "installApk called - File: " + apkFile.getAbsolutePath());
            Log.d(TAG, "File exists: " + apkFile.exists());
            Log.d(TAG, "File size: " + (apkFile.exists() ? apkFile.length() : 0) + " bytes");
            Log.d(TAG, "File readable: " + (apkFile.exists() ? apkFile.canRead() : false));
            Log.d(TAG, "Android Version: " + Build.VERSION.SDK_INT + " (API " + Build.VERSION.SDK_INT + ")");
            
            // Validate APK file
            if (!apkFile.exists()) {
                Log.e(TAG, "APK file not found: " + apkFile.getAbsolutePath());
                Toast.makeText(this, "APK file not found", Toast.LENGTH_SHORT).show();
                return;
            }
            
            if (!apkFile.canRead()) {
                Log.e(TAG, "APK file is not readable: " + apkFile.getAbsolutePath());
                Toast.makeText(this, "Cannot read APK file", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // The downloaded package must be this app, signed with the same certificate
            if (!isSignedLikeInstalledApp(apkFile)) {
                // A file that fails the package or signature comparison is never handed to the
                // installer. The toast is the only feedback, and the flags stay as they are.
                Log.e(TAG, "APK package or signature does not match installed app: " + apkFile.getAbsolutePath());
                Toast.makeText(this, "Downloaded update could not be verified", Toast.LENGTH_LONG).show();
                return;
            }
            
            // Check if we can install from unknown sources (Android 8.0+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // canRequestPackageInstalls exists from Android 8.0; older versions go straight to
                // installing.
                boolean canInstall = getPackageManager().canRequestPackageInstalls();
                Log.d(TAG, "Can request package installs: " + canInstall);
                if (!canInstall) {
                    Log.w(TAG, "Install permission not granted - showing permission dialog");
                    // Show dialog to request install permission
                    showInstallPermissionDialog(apkFile);
                    return;
                }
            }
            
            // Mark that installation is in progress
            isInstalling = true;
            // The 120000 ms timer clears isInstalling even if the installer is still open.
            Log.d(TAG, "Installation started - isInstalling flag set to true");
            
            // Set a timeout to reset flag in case user cancels installation (2 minutes)
            new Handler(Looper.getMainLooper()).postDelayed(() -> resetInstallingFlag(), 120000); // 2 minutes
            
            Log.d(TAG, "Preparing install intent...");
            
            // Use FileProvider to build a content URI for the APK
            Uri apkUri;
            // The authority must match the provider declared for this package. getUriForFile
            // throws IllegalArgumentException when the file lies outside that provider's
            // configured paths; the error is logged and rethrown to the toast below.
            String authority = getPackageName() + ".fileprovider";
            Log.d(TAG, "Using FileProvider with authority: " + authority);
            
            try {
                apkUri = FileProvider.getUriForFile(this, authority, apkFile);
                Log.d(TAG, "FileProvider URI created: " + apkUri.toString());
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "FileProvider error - File path not configured in file_paths.xml", e);
                Log.e(TAG, "File path: " + apkFile.getAbsolutePath());
                throw e;
            }
            
            // Create install intent
            Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            installIntent.setData(apkUri);
            // The read grant lets the installer open this content URI. FLAG_ACTIVITY_NEW_TASK
            // starts the installer in its own task.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            Log.d(TAG, "Install intent configured for Android 7.0+");
            
            // Start installer
            startActivity(installIntent);
            // Once the installer is up, the update dialog is dismissed and scheduleAppLaunch
            // starts polling for the new version. The splash itself stays open.
            Log.d(TAG, "Install intent started successfully");
            
            // Dismiss the update dialog
            if (updateDialog != null) {
                updateDialog.dismiss();
                Log.d(TAG, "Update dialog dismissed");
            }
            
            // Automatically launch app after installation
            scheduleAppLaunch();
            
            // Activity remains open - will close when app launches after installation
            // Note: isInstalling flag will be reset after timeout
            // This prevents duplicate clicks but allows re-click if user cancels installation
            Log.d(TAG, "Activity will remain open to monitor installation");
            
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException in installApk", e);
            Log.e(TAG, "Error message: " + e.getMessage());
            Log.e(TAG, "This usually means FileProvider path is not configured correctly");
            e.printStackTrace();
            Toast.makeText(this, "Installation failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
            // DO NOT finish() on installation failure - let user see the error
        } catch (Exception e) {
            Log.e(TAG, "Exception in installApk", e);
            Log.e(TAG, "Error message: " + e.getMessage());
            Log.e(TAG, "Error class: " + e.getClass().getName());
            if (e.getCause() != null) {
                Log.e(TAG, "Cause: " + e.getCause().getMessage());
            }
            e.printStackTrace();
            Toast.makeText(this, "Failed to install: " + e.getMessage(), Toast.LENGTH_LONG).show();
            // DO NOT finish() on installation failure - let user see the error
        }
    }
    
    /**
     * Reads the package name and signatures from the APK archive with getPackageArchiveInfo, and
     * from the installed package. It accepts only when the names match, the archive has at least
     * one signature, and Arrays.equals finds both signature arrays equal element by element in the
     * same order. An unreadable archive, a null result or any exception counts as a mismatch.
     */
    private boolean isSignedLikeInstalledApp(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            android.content.pm.PackageInfo archiveInfo =
                    pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            android.content.pm.PackageInfo installedInfo =
                    pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archiveInfo.signatures != null && archiveInfo.signatures.length > 0
                    && installedInfo.signatures != null
                    && java.util.Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (Exception e) {
            Log.e(TAG, "Error reading APK signature", e);
            return false;
        }
    }
    
    /**
     * Each relaunch retry re-enters scheduleAppLaunch through here, so it waits another 15 s.
     */
    private void scheduleAppLaunchRetry() {
        scheduleAppLaunch();
    }
    
    /**
     * Relaunches this package with a cleared top and finishes the splash, once the installed version
     * code is above the running build's. An update not installed yet, a null launch intent or
     * NameNotFoundException schedules another check 5 s + 15 s = 20 s later, and any other error
     * 10 s + 15 s = 25 s later. These retries go on until the splash is destroyed.
     */
    private void checkInstalledAppLaunch() {
        // Stops the retry chain once the activity is destroyed, because every check otherwise
        // posts another.
        if (isDestroyed()) {
            return;
        }
        try {
            // Check if package is installed
            PackageManager pm = getPackageManager();
            String packageName = getPackageName();
            
            try {
                // The lookup is for this app's own package name, which the running build always
                // holds, so only a higher version code shows that the update was installed.
                android.content.pm.PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                Log.d(TAG, "App package found - Version: " + packageInfo.versionName);
                
                // Launch the app
                Intent launchIntent = packageInfo.versionCode > BuildConfig.VERSION_CODE
                        ? pm.getLaunchIntentForPackage(packageName) : null;
                // The launch intent is looked up only when the installed versionCode exceeds this
                // build's. That way the running old build never relaunches itself.
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(launchIntent);
                    Log.d(TAG, "App launched successfully after installation");
                    // Close SplashActivity
                    finish();
                } else {
                    Log.w(TAG, "Update not installed yet or launch intent is null, retrying...");
                    // Retry after another delay
                    new Handler(Looper.getMainLooper()).postDelayed(() -> scheduleAppLaunchRetry(), 5000);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Package not found yet, retrying...");
                // Retry after another delay
                new Handler(Looper.getMainLooper()).postDelayed(() -> scheduleAppLaunchRetry(), 5000);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error launching app after installation", e);
            // Retry after delay
            new Handler(Looper.getMainLooper()).postDelayed(() -> scheduleAppLaunchRetry(), 10000);
        }
    }
    
    /**
     * Posts checkInstalledAppLaunch 15 s later on the main looper. Every retry passes through
     * here, which adds 15 s to its own delay.
     */
    private void scheduleAppLaunch() {
        Log.d(TAG, "Scheduling app launch after installation");
        
        // Check if app is already installed and launch it
        new Handler(Looper.getMainLooper()).postDelayed(() -> checkInstalledAppLaunch(), 15000); // 15 seconds
        
        Log.d(TAG, "App launch scheduled - will check after 15 seconds");
    }
    
    /**
     * Opens this app's unknown-sources screen through a package: URI on Android 8.0+, or the
     * general security settings before that, then stores apkFile for onActivityResult. If opening
     * the screen throws, apkFile is not stored and a toast shows the error.
     */
    private void requestInstallPermission(File apkFile) {
        try {
            Log.d(TAG, "Requesting install permission - opening settings");
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                Uri packageUri = Uri.parse("package:" + getPackageName());
                intent.setData(packageUri);
                startActivityForResult(intent, REQUEST_INSTALL_PERMISSION);
                Log.d(TAG, "Opened install permission settings for package: " + getPackageName());
            } else {
                // Android 7.1 and below - open security settings
                Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                startActivityForResult(intent, REQUEST_INSTALL_PERMISSION);
                Log.d(TAG, "Opened security settings (Android 7.1 and below)");
            }
            
            // Store file for later use after permission is granted
            this.downloadedApkFile = apkFile;
            
        } catch (Exception e) {
            Log.e(TAG, "Error opening install permission settings", e);
            Toast.makeText(this, "Failed to open settings: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Like requestInstallPermission, but it parks the download parameters first, so that
     * onActivityResult restarts the download once permission is granted. The parameters are stored
     * even if the settings screen fails to open.
     */
    private void requestInstallPermissionBeforeDownload(String downloadUrl, ProgressBar progressBar, TextView progressText, TextView btnUpdate) {
        try {
            Log.d(TAG, "Requesting install permission before download - opening settings");
            
            // Store download parameters for later use after permission is granted
            this.pendingDownloadUrl = downloadUrl;
            this.pendingProgressBar = progressBar;
            this.pendingProgressText = progressText;
            this.pendingBtnUpdate = btnUpdate;
            
            Log.d(TAG, "Stored download parameters for resuming after permission grant");
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                Uri packageUri = Uri.parse("package:" + getPackageName());
                intent.setData(packageUri);
                startActivityForResult(intent, REQUEST_INSTALL_PERMISSION);
                Log.d(TAG, "Opened install permission settings for package: " + getPackageName());
            } else {
                // Android 7.1 and below - open security settings
                Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                startActivityForResult(intent, REQUEST_INSTALL_PERMISSION);
                Log.d(TAG, "Opened security settings (Android 7.1 and below)");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error opening install permission settings", e);
            Toast.makeText(this, "Failed to open settings: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Shows a non-cancelable dialog built from dialog_app_update, relabelled to ask for
     * unknown-sources permission, instead of launching the installer. Its button dismisses the
     * dialog and opens settings. If inflation or setup throws, the plain AlertDialog version is
     * shown.
     */
    private void showInstallPermissionDialog(File apkFile) {
        try {
            Log.d(TAG, "Showing install permission dialog");
            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogView = inflater.inflate(R.layout.dialog_app_update, null);
            
            TextView dialogTitle = dialogView.findViewById(R.id.update_title);
            TextView dialogMessage = dialogView.findViewById(R.id.update_message);
            ProgressBar progressBar = dialogView.findViewById(R.id.update_progress);
            TextView progressText = dialogView.findViewById(R.id.update_progress_text);
            TextView btnUpdate = dialogView.findViewById(R.id.btn_update);
            
            // Hide progress UI - we're showing permission request instead
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            
            // Update dialog to ask for install permission
            dialogTitle.setText("Install Permission Required");
            dialogMessage.setText("Update is available. Please enable 'Install from Unknown Sources' permission to install the update.");
            btnUpdate.setText("Enable Permission");
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            // Back-press cancel and outside touches are both turned off, so the button is the only
            // way out.
            builder.setCancelable(false);
            
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            
            if (dialog.getWindow() != null) {
                // The transparent window background leaves the inflated layout's own background as
                // the dialog's visible shape.
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            
            btnUpdate.setOnClickListener(v -> {
                Log.d(TAG, "User clicked to enable install permission");
                dialog.dismiss();
                requestInstallPermission(apkFile);
            });
            
            dialog.show();
            Log.d(TAG, "Install permission dialog shown");
            
        } catch (Exception e) {
            Log.e(TAG, "Error showing install permission dialog", e);
            e.printStackTrace();
            // Fallback: show simple dialog
            showSimpleInstallPermissionDialog(apkFile);
        }
    }
    
    /**
     * Permission dialog shown before any download. It displays its own freshly inflated views but
     * passes the caller's progress views on, so the resumed download reports into the original
     * update dialog.
     */
    private void showInstallPermissionDialogBeforeDownload(String downloadUrl, ProgressBar progressBar, TextView progressText, TextView btnUpdate) {
        try {
            Log.d(TAG, "Showing install permission dialog before download");
            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogView = inflater.inflate(R.layout.dialog_app_update, null);
            
            TextView dialogTitle = dialogView.findViewById(R.id.update_title);
            TextView dialogMessage = dialogView.findViewById(R.id.update_message);
            ProgressBar dialogProgressBar = dialogView.findViewById(R.id.update_progress);
            TextView dialogProgressText = dialogView.findViewById(R.id.update_progress_text);
            TextView dialogBtnUpdate = dialogView.findViewById(R.id.btn_update);
            
            // Hide progress UI - we're showing permission request instead
            dialogProgressBar.setVisibility(View.GONE);
            dialogProgressText.setVisibility(View.GONE);
            
            // Update dialog to ask for install permission
            dialogTitle.setText("Install Permission Required");
            dialogMessage.setText("Update is available. Please enable 'Install from Unknown Sources' permission to download and install the update.");
            dialogBtnUpdate.setText("Enable Permission");
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setCancelable(false);
            
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            
            dialogBtnUpdate.setOnClickListener(v -> {
                Log.d(TAG, "User clicked to enable install permission");
                dialog.dismiss();
                requestInstallPermissionBeforeDownload(downloadUrl, progressBar, progressText, btnUpdate);
            });
            
            dialog.show();
            Log.d(TAG, "Install permission dialog shown before download");
            
        } catch (Exception e) {
            Log.e(TAG, "Error showing install permission dialog before download", e);
            e.printStackTrace();
            // Fallback: show simple dialog
            showSimpleInstallPermissionDialogBeforeDownload(downloadUrl, progressBar, progressText, btnUpdate);
        }
    }
    
    /**
     * Plain AlertDialog fallback with one Enable Permission button. Errors while showing it are
     * only logged.
     */
    private void showSimpleInstallPermissionDialog(File apkFile) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Install Permission Required");
            builder.setMessage("Update is available. Please enable 'Install from Unknown Sources' permission to install the update.");
            builder.setCancelable(false);
            builder.setPositiveButton("Enable Permission", (di, which) -> requestInstallPermission(apkFile));
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {
            Log.e(TAG, "Error showing simple install permission dialog", e);
        }
    }
    
    /**
     * Plain fallback for the before-download permission dialog; its button parks the download and
     * opens settings.
     */
    private void showSimpleInstallPermissionDialogBeforeDownload(String downloadUrl, ProgressBar progressBar, TextView progressText, TextView btnUpdate) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Install Permission Required");
            builder.setMessage("Update is available. Please enable 'Install from Unknown Sources' permission to download and install the update.");
            builder.setCancelable(false);
            builder.setPositiveButton("Enable Permission", (dialog, which) -> {
                requestInstallPermissionBeforeDownload(downloadUrl, progressBar, progressText, btnUpdate);
            });
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {
            Log.e(TAG, "Error showing simple install permission dialog before download", e);
        }
    }

    /**
     * Fallback update dialog with only a button. Its update goes through the browser rather than
     * DownloadManager. If even this dialog fails, the activity finishes.
     */
    private void showSimpleUpdateDialog(String updateLink, String updateLog) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Update Required");
            // A null or empty log gets the default text.
            builder.setMessage((updateLog == null || updateLog.isEmpty())
                ? "A new version of the app is available. Please update to continue using the app."
                : updateLog);
            builder.setCancelable(false);
            // Click listener is attached on show so the button does not dismiss the dialog
            builder.setPositiveButton("Update Now", null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            // A null listener in setPositiveButton plus one attached on show replaces the default
            // click handling, which would dismiss the dialog. The dialog therefore stays up while
            // the permission prompt shows or if the browser fails to open.
            dialog.setOnShowListener(shownDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                // Missing storage permission parks the link with pendingBrowserUpdate set, so the
                // grant continues into openUpdateInBrowser instead of a download.
                if (!hasUpdateStoragePermission()) {
                    pendingBrowserUpdate = true;
                    pendingDownloadUrl = updateLink;
                    requestUpdateStoragePermission();
                    return;
                }
                reportAppUpdate("download_started", pendingUpdateFromVersion, pendingUpdateToVersion);
                openUpdateInBrowser(updateLink);
            }));
            dialog.show();
        } catch (Exception e) {
            Log.e(TAG, "Error showing simple update dialog", e);
            finish();
        }
    }
    
    /**
     * Handles returns from two settings screens. resultCode is ignored, and both cases check the
     * permission directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    
        // App Info returns no grant result, so the permission is checked again; a grant resumes
        // the parked update.
        if (requestCode == REQUEST_UPDATE_STORAGE_SETTINGS) {
            if (hasUpdateStoragePermission()) {
                Log.d(TAG, "Storage permission granted from app settings");
                continueUpdateAfterStorageGranted();
            } else {
                Log.w(TAG, "Storage permission still denied after app settings");
                Toast.makeText(this, "Storage permission is required to update the app", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_INSTALL_PERMISSION) {
            Log.d(TAG, "Returned from install permission settings");
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean canInstall = getPackageManager().canRequestPackageInstalls();
                Log.d(TAG, "Install permission check after returning from settings: " + canInstall);
                
                if (canInstall) {
                    Log.d(TAG, "Install permission granted");
                    
                    // Check if we have pending download parameters
                    if (pendingDownloadUrl != null && pendingProgressBar != null && 
                        pendingProgressText != null && pendingBtnUpdate != null) {
                        // The dialog gets its update text and progress views back before the
                        // parked download restarts, since showPermissionInUpdateDialog replaced
                        // them. The pending fields are cleared after the call.
                        Log.d(TAG, "Resuming download after permission grant - URL: " + pendingDownloadUrl);
                        
                        // Restore dialog for download
                        restoreUpdateDialogForDownload(pendingProgressBar, pendingProgressText, pendingBtnUpdate);
                        
                        // Resume download now that permission is granted
                        downloadAndInstallApk(pendingDownloadUrl, pendingProgressBar, pendingProgressText, pendingBtnUpdate);
                        
                        // Clear pending parameters
                        pendingDownloadUrl = null;
                        pendingProgressBar = null;
                        pendingProgressText = null;
                        pendingBtnUpdate = null;
                        
                    } else if (downloadedApkFile != null) {
                        Log.d(TAG, "Install permission granted - proceeding with installation");
                        // Retry installation now that permission is granted
                        installApk(downloadedApkFile);
                    } else {
                        Log.d(TAG, "Install permission granted but no pending download or file");
                    }
                } else {
                    // A refusal drops the parked download, and the user has to press the button
                    // again.
                    Log.w(TAG, "Install permission not granted - user may have cancelled");
                    Toast.makeText(this, "Install permission is required to update the app", Toast.LENGTH_LONG).show();
                    // Clear pending download parameters
                    pendingDownloadUrl = null;
                    pendingProgressBar = null;
                    pendingProgressText = null;
                    pendingBtnUpdate = null;
                }
            } else {
                // Android 7.1 and below - assume permission granted
                Log.d(TAG, "Android 7.1 and below - assuming permission granted");
                
                // Check if we have pending download parameters
                if (pendingDownloadUrl != null && pendingProgressBar != null && 
                    pendingProgressText != null && pendingBtnUpdate != null) {
                    // Before Android 8.0 there is no per-app check, so a return from security
                    // settings is treated as a grant, and the dialog text is not restored.
                    Log.d(TAG, "Resuming download (Android 7.1-) - URL: " + pendingDownloadUrl);
                    
                    // Resume download now
                    downloadAndInstallApk(pendingDownloadUrl, pendingProgressBar, pendingProgressText, pendingBtnUpdate);
                    
                    // Clear pending parameters
                    pendingDownloadUrl = null;
                    pendingProgressBar = null;
                    pendingProgressText = null;
                    pendingBtnUpdate = null;
                    
                } else if (downloadedApkFile != null) {
                    Log.d(TAG, "Android 7.1 and below - proceeding with installation");
                    installApk(downloadedApkFile);
                }
            }
        }
    }

    /**
     * Shows the non-cancelable update dialog from dialog_app_update with updateLog or a default
     * message, and saves its title, message and text for later restoring. Its button refuses
     * clicks while a download or installation is underway, or when the link is empty. Otherwise it
     * enters handleUpdateWithPermissionCheck. Any exception while building the dialog falls back
     * to showSimpleUpdateDialog.
     */
    void showUpdateDialog(String updateLink, String updateLog) {
        try {
            Log.d(TAG, "========================================");
            Log.d(TAG, "=== SHOW UPDATE DIALOG - START ===");
            Log.d(TAG, "========================================");
            Log.d(TAG, "--- Update Data Received ---");
            Log.d(TAG, "updateLink: " + (updateLink != null ? updateLink : "null"));
            Log.d(TAG, "updateLink length: " + (updateLink != null ? updateLink.length() : 0));
            Log.d(TAG, "updateLog: " + (updateLog != null ? updateLog : "null"));
            Log.d(TAG, "updateLog length: " + (updateLog != null ? updateLog.length() : 0));
            
            // Validate updateLink
            if (updateLink == null || updateLink.isEmpty()) {
                // The URL checks here only log. An empty link is refused at click time, and a
                // non-http link is refused by downloadAndInstallApk in the download path.
                Log.w(TAG, "WARNING: updateLink is null or empty!");
            } else if (!updateLink.startsWith("http://") && !updateLink.startsWith("https://")) {
                Log.w(TAG, "WARNING: updateLink does not start with http:// or https://");
            } else {
                Log.d(TAG, "updateLink validation: PASSED");
            }
            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogView = inflater.inflate(R.layout.dialog_app_update, null);
            Log.d(TAG, "Dialog layout inflated successfully");
            
            TextView dialogTitle = dialogView.findViewById(R.id.update_title);
            TextView dialogMessage = dialogView.findViewById(R.id.update_message);
            ProgressBar progressBar = dialogView.findViewById(R.id.update_progress);
            TextView progressText = dialogView.findViewById(R.id.update_progress_text);
            TextView btnUpdate = dialogView.findViewById(R.id.btn_update);

            // Validate dialog views initialization
            if (dialogTitle == null || dialogMessage == null || progressBar == null || 
                progressText == null || btnUpdate == null) {
                // A missing view throws here, so the catch below shows the simple dialog instead.
                Log.e(TAG, "Error: One or more dialog views are null");
                throw new NullPointerException("Dialog views initialization failed");
            }
            Log.d(TAG, "All dialog views initialized successfully");

            // Set update message
            String message = (updateLog != null && !updateLog.isEmpty()) 
                ? updateLog 
                : "A new version is available. Please update to continue.";
            dialogMessage.setText(message);
            
            // Store original message for later restoration
            originalUpdateMessage = message;
            
            Log.d(TAG, "--- Dialog Content Set ---");
            Log.d(TAG, "Display message: " + message);
            Log.d(TAG, "Using custom message: " + (updateLog != null && !updateLog.isEmpty()));

            // Store views for later updates
            storedDialogTitle = dialogTitle;
            storedDialogMessage = dialogMessage;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setCancelable(false);

            // Kept in a field so installApk can dismiss it once the installer starts.
            updateDialog = builder.create();
            updateDialog.setCanceledOnTouchOutside(false);
            
            // Make dialog background transparent for better appearance
            if (updateDialog.getWindow() != null) {
                updateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                Log.d(TAG, "Dialog background set to transparent");
            }

            btnUpdate.setOnClickListener(v -> {
                Log.d(TAG, "========================================");
                Log.d(TAG, "=== UPDATE BUTTON CLICKED ===");
                Log.d(TAG, "========================================");
                Log.d(TAG, "updateLink when clicked: " + (updateLink != null ? updateLink : "null"));
                Log.d(TAG, "updateLink is valid: " + (updateLink != null && !updateLink.isEmpty()));
                Log.d(TAG, "isDownloading: " + isDownloading);
                Log.d(TAG, "isInstalling: " + isInstalling);
                Log.d(TAG, "isInstallationTriggered: " + isInstallationTriggered);
                
                // Check if download is already in progress
                if (isDownloading) {
                    Log.w(TAG, "Download already in progress - ignoring click");
                    Toast.makeText(this, "Download already in progress", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // Check if installation is in progress
                if (isInstalling || isInstallationTriggered) {
                    // Either flag blocks the click: isInstalling for two minutes after the
                    // installer starts, and isInstallationTriggered from the moment an install is
                    // triggered.
                    Log.w(TAG, "Installation already in progress - ignoring click");
                    Toast.makeText(this, "Installation already in progress", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // Validate updateLink before proceeding
                if (updateLink == null || updateLink.isEmpty()) {
                    Log.e(TAG, "ERROR: Update link is empty or null - cannot start download");
                    Toast.makeText(this, "Update link not available", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                Log.d(TAG, "Proceeding with update download...");
                handleUpdateWithPermissionCheck(updateLink, progressBar, progressText, btnUpdate, 
                    dialogTitle, dialogMessage, updateDialog);
            });

            updateDialog.show();
            Log.d(TAG, "--- Dialog Displayed ---");
            Log.d(TAG, "Dialog is showing: " + updateDialog.isShowing());
            Log.d(TAG, "Dialog cancelable: false (set via builder.setCancelable(false))");
            Log.d(TAG, "========================================");
            Log.d(TAG, "=== SHOW UPDATE DIALOG - END ===");
            Log.d(TAG, "========================================");
        } catch (Exception e) {
            Log.e(TAG, "Error showing update dialog", e);
            Log.e(TAG, "Exception details - Message: " + e.getMessage() + 
                  ", Cause: " + (e.getCause() != null ? e.getCause().getMessage() : "null"));
            e.printStackTrace();
            // Fallback: show simple dialog
            showSimpleUpdateDialog(updateLink, updateLog);
        }
    }
    
    /**
     * Parks the request in the pending fields, then gates on storage permission and, on Android
     * 8.0+, on unknown-sources permission before calling downloadAndInstallApk. A missing
     * permission ends this call. The storage grant re-enters here through
     * continueUpdateAfterStorageGranted, and the install grant resumes the download from
     * onActivityResult.
     */
    private void handleUpdateWithPermissionCheck(String downloadUrl, ProgressBar progressBar, 
                                                 TextView progressText, TextView btnUpdate,
                                                 TextView dialogTitle, TextView dialogMessage, Dialog dialog) {
        // Parking happens before any check, so whichever permission screen returns finds the same
        // URL and views.
        pendingBrowserUpdate = false;
        pendingDownloadUrl = downloadUrl;
        pendingProgressBar = progressBar;
        pendingProgressText = progressText;
        pendingBtnUpdate = btnUpdate;

        if (!hasUpdateStoragePermission()) {
            Log.w(TAG, "Storage permission not granted - requesting before update");
            requestUpdateStoragePermission();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstall = getPackageManager().canRequestPackageInstalls();
            Log.d(TAG, "Checking install permission before download - Can install: " + canInstall);

            if (!canInstall) {
                // Permission not granted - show permission request in the update dialog
                Log.w(TAG, "Install permission not granted - updating dialog to show permission request");
                showPermissionInUpdateDialog(downloadUrl, progressBar, progressText, btnUpdate, 
                                            dialogTitle, dialogMessage, dialog);
                return;
            }
        }

        // Permission already granted or not required - start download
        Log.d(TAG, "Install permission already granted or not required - starting download");
        downloadAndInstallApk(downloadUrl, progressBar, progressText, btnUpdate);
    }

    /**
     * Turns the open update dialog into a permission request. It hides the progress views,
     * rewrites the title, message and button, and replaces the button's click listener with one
     * that parks the download and opens settings.
     */
    private void showPermissionInUpdateDialog(String downloadUrl, ProgressBar progressBar,
                                             TextView progressText, TextView btnUpdate,
                                             TextView dialogTitle, TextView dialogMessage, Dialog dialog) {
        try {
            Log.d(TAG, "Updating dialog to show permission request");
            
            // Hide progress UI
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            
            // Update dialog to ask for install permission
            dialogTitle.setText("Install Permission Required");
            dialogMessage.setText("Update is available. Please enable 'Install from Unknown Sources' permission to download and install the update.");
            btnUpdate.setText("Enable Permission");
            
            // Update button click to request permission
            btnUpdate.setOnClickListener(v -> {
                Log.d(TAG, "User clicked to enable install permission");
                requestInstallPermissionBeforeDownload(downloadUrl, progressBar, progressText, btnUpdate);
            });
            
            Log.d(TAG, "Dialog updated to show permission request");
            
        } catch (Exception e) {
            Log.e(TAG, "Error updating dialog for permission request", e);
            e.printStackTrace();
        }
    }
    
    /**
     * Shows the progress views and resets the button, title and message after a permission detour.
     * The title is always set to Update Available.
     */
    private void restoreUpdateDialogForDownload(ProgressBar progressBar, TextView progressText, TextView btnUpdate) {
        try {
            Log.d(TAG, "Restoring dialog for download");
            
            // Show progress UI
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            btnUpdate.setText("Update Now");
            btnUpdate.setEnabled(true);
            
            // Restore dialog title and message
            if (storedDialogTitle != null) {
                storedDialogTitle.setText("Update Available");
            }
            if (storedDialogMessage != null && originalUpdateMessage != null) {
                storedDialogMessage.setText(originalUpdateMessage);
            }
            
            Log.d(TAG, "Dialog restored for download");
        } catch (Exception e) {
            Log.e(TAG, "Error restoring dialog for download", e);
            e.printStackTrace();
        }
    }

    /**
     * READ_MEDIA_IMAGES on Android 13 and later, READ_EXTERNAL_STORAGE before that.
     */
    private String updateStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_MEDIA_IMAGES;
        }
        return Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * Checks the version-specific permission with ContextCompat; every update path consults this
     * before downloading.
     */
    private boolean hasUpdateStoragePermission() {
        String permission = updateStoragePermission();
        return permission == null || ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows the runtime prompt; the answer arrives in onRequestPermissionsResult with
     * REQUEST_UPDATE_STORAGE.
     */
    private void requestUpdateStoragePermission() {
        String permission = updateStoragePermission();
        if (permission == null) {
            continueUpdateAfterStorageGranted();
            return;
        }

        ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_UPDATE_STORAGE);
    }

    /**
     * Opens this app's App Info page, where the user can grant a permission the system no longer
     * prompts for. The return is handled under REQUEST_UPDATE_STORAGE_SETTINGS.
     */
    private void openUpdateStorageSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_UPDATE_STORAGE_SETTINGS);
        } catch (Exception e) {
            Log.e(TAG, "Error opening app settings for storage permission", e);
            Toast.makeText(this, "Storage permission is required to update the app", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resumes whichever update was parked before the storage prompt. If pendingBrowserUpdate is
     * set, it clears both fields and opens the browser link. Otherwise it takes the
     * DownloadManager path with the saved dialog views, which still has to pass the
     * install-permission gate. With no complete parked request it does nothing.
     */
    private void continueUpdateAfterStorageGranted() {
        if (pendingBrowserUpdate) {
            String updateUrl = pendingDownloadUrl;
            pendingBrowserUpdate = false;
            pendingDownloadUrl = null;
            reportAppUpdate("download_started", pendingUpdateFromVersion, pendingUpdateToVersion);
            openUpdateInBrowser(updateUrl);
            return;
        }

        if (pendingDownloadUrl != null && pendingProgressBar != null && pendingProgressText != null && pendingBtnUpdate != null) {
            handleUpdateWithPermissionCheck(
                pendingDownloadUrl,
                pendingProgressBar,
                pendingProgressText,
                pendingBtnUpdate,
                storedDialogTitle,
                storedDialogMessage,
                updateDialog
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_UPDATE_STORAGE) {
            // An empty grantResults, as when the prompt is interrupted, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                Log.d(TAG, "Update storage permission granted");
                continueUpdateAfterStorageGranted();
            } else {
                Log.w(TAG, "Update storage permission denied");
                Toast.makeText(this, "Storage permission is required to update the app", Toast.LENGTH_LONG).show();
                // Open App Info when the system will no longer show the permission prompt
                String perm = updateStoragePermission();
                // After a denial, shouldShowRequestPermissionRationale returning false means the
                // prompt will not appear again, so App Info is opened instead.
                if (perm != null && !ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                    openUpdateStorageSettings();
                }
            }
        }
    }

    /**
     * Hands the link to whatever app handles ACTION_VIEW and finishes the splash. A null or empty
     * link does nothing. If no app can open it, the error is logged and the splash stays.
     */
    private void openUpdateInBrowser(String updateUrl) {
        if (updateUrl == null || updateUrl.isEmpty()) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
            startActivity(intent);
            finish();
        } catch (Exception e) {
            Log.e(TAG, "Error opening update link", e);
        }
    }

    /**
     * Sends an update event with the device's ANDROID_ID, the version pair, and the current
     * session token, user id and user name from AuthManager. Any failure is logged and never stops
     * the update flow.
     */
    private void reportAppUpdate(String eventStatus, int fromVersion, int toVersion) {
        try {
            if (apiService == null) {
                apiService = ApiService.getInstance(this);
            }
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            AuthManager authManager = AuthManager.getInstance(this);
            apiService.trackAppUpdate(
                deviceId,
                fromVersion,
                toVersion,
                eventStatus,
                authManager.getSessionToken(),
                authManager.getUserId(),
                authManager.getUserName()
            );
        } catch (Exception e) {
            Log.e(TAG, "Failed to report app update event: " + eventStatus, e);
        }
    }

    void reportDownloadCompletedOnce() {
        if (updateDownloadCompletedReported) {
            return;
        }
        updateDownloadCompletedReported = true;
        reportAppUpdate("download_completed", pendingUpdateFromVersion, pendingUpdateToVersion);
    }

    /**
     * On the very first launch it stores the running version code without reporting. Later, a
     * running code above the stored one reports installed from the stored code to the running
     * code, then saves the new code. Example: stored 41 and running 42 sends installed 41 to 42
     * and stores 42. An equal or lower code sends nothing and leaves the stored value.
     */
    private void reportInstalledVersionIfNeeded() {
        try {
            SharedPreferences prefs = getSharedPreferences("app_update_track", MODE_PRIVATE);
            if (!prefs.contains("last_version")) {
                prefs.edit().putInt("last_version", BuildConfig.VERSION_CODE).apply();
                return;
            }
            int lastVersion = prefs.getInt("last_version", BuildConfig.VERSION_CODE);
            if (BuildConfig.VERSION_CODE > lastVersion) {
                reportAppUpdate("installed", lastVersion, BuildConfig.VERSION_CODE);
                prefs.edit().putInt("last_version", BuildConfig.VERSION_CODE).apply();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to report installed version", e);
        }
    }

    /**
     * Called after session refresh completes (success or failure).
     */
    private void proceedPostAuth() {
        // Navigation needs a connection. When offline, it shows the retry dialog unless the
        // NetworkMonitor one is already up, and the retry callback re-enters this method once
        // connected.
        if (!NetworkConnectivityHelper.isConnected(this)) {
            Log.e(TAG, "✗✗✗ NO INTERNET - Blocking all activity navigation ✗✗✗");

            // Reuse the dialog if NetworkMonitor already shows one instead of creating a duplicate
            NoInternetDialog existingDialog = NoInternetDialog.getStaticInstance();
            if (existingDialog != null && existingDialog.isShowing()) {
                Log.d(TAG, "Dialog already showing from NetworkMonitor, skipping duplicate");
                return;
            }

            // Show blocking error screen with retry option (on splash screen)
            NoInternetDialog.show(this, () -> {
                // RETRY callback - user clicked retry button in the dialog
                if (NetworkConnectivityHelper.isConnected(this)) {
                    proceedPostAuth();
                } else {
                    // Still no internet - show the dialog again unless it is still showing
                    NoInternetDialog dialog = NoInternetDialog.getStaticInstance();
                    // Still offline: a dialog already on screen is left alone.
                    if (dialog != null && dialog.isShowing()) {
                        return;
                    }
                    NoInternetDialog.show(this);
                }
            });
            return;
        }

        AuthManager authManager = AuthManager.getInstance(this);
        // Onboarding is shown only to a logged-out user whom LaunchRouter does not exempt and who
        // has not completed it. Everyone else goes to proceedAfterLogin.
        if (!authManager.isLoggedIn() && !LaunchRouter.shouldSkipOnboarding(this)
                && !OnboardingActivity.isOnboardingComplete(this)) {
            // First install, new user, never seen onboarding -> show onboarding
            Log.d(TAG, "First install, onboarding not complete, showing onboarding screen");
            // completeProgress starts the final 300 ms segment from 95 to 100%, and the 300 ms
            // delay lets that segment finish before the next screen opens.
            completeProgress();
            new Handler(Looper.getMainLooper()).postDelayed(() -> proceedToOnboarding(), 300);
        } else {
            // Otherwise continue to the next screen
            completeProgress();
            new Handler(Looper.getMainLooper()).postDelayed(() -> proceedAfterLogin(), 300);
        }
    }

    /**
     * Refreshes the session when saved credentials exist, then continues startup.
     */
    void navigateToMainActivity() {
        // With saved credentials, it refreshes the session first and resubscribes the messaging
        // topic if the token changed. It then continues to proceedPostAuth on success, or on any
        // error except force_logout, which logs out to the login screen. Without credentials it
        // marks the API milestone and waits MIN_SPLASH_DELAY before continuing.
        AuthManager authManager = AuthManager.getInstance(this);
        CredentialManager credentialManager = CredentialManager.getInstance(this);

        // Only the last four characters of the token are logged.
        String tokenPreview = null;
        try {
            String token = authManager.getSessionToken();
            tokenPreview = (token != null && !token.isEmpty()) ?
                "****" + token.substring(Math.max(0, token.length() - 4)) : "null";
        } catch (Exception e) {
            tokenPreview = "null";
        }

        Log.d(TAG, "=== APP START - Session Check ===");
        Log.d(TAG, "loggedIn=" + authManager.isLoggedIn() +
              ", sessionValid=" + authManager.isSessionValid() +
              ", token=" + tokenPreview);
        Log.d(TAG, "auto-login enabled=" + credentialManager.isEnabled());

        // ALWAYS refresh session token on app start (if credentials exist)
        if (credentialManager.isEnabled()) {
            Log.d(TAG, "✓ Credentials available - REFRESHING session token on app start...");

            // Store old token before refresh
            final String oldToken = authManager.getSessionToken();

            // Always refresh to get a new valid token
            credentialManager.refreshSession(new CredentialManager.SessionRefreshCallback() {
                @Override
                public void onSuccess(String newToken) {
                    Log.d(TAG, "✓✓✓ SESSION TOKEN REFRESHED SUCCESSFULLY!");
                    Log.d(TAG, "New token preview: " + "****" + newToken.substring(Math.max(0, newToken.length() - 4)) + "...");
                    Log.d(TAG, "Token length: " + newToken.length());

                    // Check if token changed and update topic subscription accordingly
                    if (oldToken != null && !oldToken.isEmpty() && !oldToken.equals(newToken)) {
                        // The topic calls take the token, so a changed token unsubscribes the old
                        // topic before subscribing the new one. An unchanged token leaves the
                        // subscription as it is.
                        Log.d(TAG, "Token changed - unsubscribing from old topic and subscribing to new one");
                        TopicSubscriptionManager topicManager = new TopicSubscriptionManager(SplashActivity.this);
                        topicManager.unsubscribeUserTopic(oldToken); // Clean unsubscribe
                        topicManager.subscribeUserTopic(newToken); // Clean subscribe
                    } else if (oldToken == null || oldToken.isEmpty()) {
                        // No old token - just subscribe to new one
                        Log.d(TAG, "No old token - subscribing to new topic");
                        TopicSubscriptionManager topicManager = new TopicSubscriptionManager(SplashActivity.this);
                        topicManager.subscribeUserTopic(newToken);
                    }

                    proceedPostAuth(); // Navigate after token is fresh
                }

                @Override
                public void onError(String error) {
                    Log.w(TAG, "✗ Session refresh failed: " + error);

                    // On force_logout navigate to login screen instead of proceeding
                    if ("force_logout".equals(error)) {
                        // force_logout ends startup here, and proceedPostAuth is not called.
                        SessionValidator.forceLogoutToLogin(SplashActivity.this);
                        return;
                    }

                    Log.w(TAG, "Proceeding anyway with existing session (if any)");
                    proceedPostAuth(); // Navigate even on error (graceful degradation)
                }
            });
        } else {
            // No refresh call completes the API milestone on this path, so it is marked here,
            // before the minimum delay.
            markApiCallComplete();
            Log.d(TAG, "⚠ No saved credentials - skipping auto-refresh");
            // No credentials - delay navigation for minimum splash duration
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    proceedPostAuth();
                }
            }, MIN_SPLASH_DELAY);
        }
    }

    /**
     * Shows 100% on the progress bar and opens the onboarding screen.
     */
    private void proceedToOnboarding() {
        // Jumps the bar straight to 100% instead of waiting for the animation.
        if (rainbowProgressBar != null) {
            rainbowProgressBar.setProgress(100);
        }
        Intent intent = new Intent(this, OnboardingActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Sets the bar to 100%. It then makes sure a logged-in user with a valid session and a
     * non-empty token is subscribed to the user topic, and lets LaunchRouter pick the next screen.
     */
    private void proceedAfterLogin() {
        if (rainbowProgressBar != null) {
            rainbowProgressBar.setProgress(100);
        }
        AuthManager authManager = AuthManager.getInstance(this);
        if (authManager.isLoggedIn() && authManager.isSessionValid()) {
            String token = authManager.getSessionToken();
            if (token != null && !token.isEmpty()) {
                // Ensure the user topic subscription exists
                Log.d(TAG, "User logged in - ensuring user topic subscription before navigation");
                new TopicSubscriptionManager(this).subscribeUserTopic(token);
            }
        }
        LaunchRouter.routeFromSplash(this);
    }

    /**
     * Finds the progress views and starts the progress animation.
     */
    private void setupProgressBar() {
        try {
            rainbowProgressBar = findViewById(R.id.rainbow_progress_bar);
            splashProgressPercent = findViewById(R.id.splash_progress_percent);
            splashProgressLabel = findViewById(R.id.splash_progress_label);
            // The animation starts only when the layout has the bar. The fallback view has none,
            // so the progress milestones then only record timestamps.
            if (rainbowProgressBar != null) {
                rainbowProgressBar.setProgress(0);
                updateProgressUi(0);
                startProgressAnimation();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setting up progress bar: " + e.getMessage());
        }
    }

    /**
     * Start smooth progressive progress bar animation.
     * Progress now follows REAL events instead of fixed timers:
     *   - Fast early progress while UI/layout/config loads.
     *   - Slower progress while waiting for real API completion.
     *   - Finish only after navigation is ready.
     */
    private void startProgressAnimation() {
        // Reposts one runnable every 30 ms that moves the bar toward calculateProgress. It stops
        // once both the target and the bar's value read before this tick are 100.
        if (rainbowProgressBar == null) return;

        progressHandler = new Handler(Looper.getMainLooper());
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (rainbowProgressBar == null) return;

                long currentTime = System.currentTimeMillis();
                long elapsed = currentTime - splashStartTime;

                int calculatedProgress = calculateProgress(currentTime, elapsed);
                int currentProgress = rainbowProgressBar.getProgress();

                if (calculatedProgress > currentProgress) {
                    // Smooth forward animation - increment gradually
                    int increment = Math.min(3, Math.max(1, (calculatedProgress - currentProgress) / 2));
                    int newProgress = Math.min(calculatedProgress, currentProgress + increment);
                    rainbowProgressBar.setProgress(newProgress);
                    updateProgressUi(newProgress);
                } else if (calculatedProgress < currentProgress) {
                    // Allow progress to go backward if calculation is less (shouldn't happen often)
                    rainbowProgressBar.setProgress(calculatedProgress);
                    updateProgressUi(calculatedProgress);
                } else {
                    rainbowProgressBar.setProgress(calculatedProgress);
                    updateProgressUi(calculatedProgress);
                }

                // Continue animation if not complete
                if (calculatedProgress < 100 || currentProgress < 100) {
                    // currentProgress was read before this tick's update, so the tick that first
                    // sets 100 posts once more. The next tick sees 100 on both and stops.
                    progressHandler.postDelayed(this, 30); // Update every 30ms for smooth animation
                } else {
                    rainbowProgressBar.setProgress(100);
                    updateProgressUi(100);
                }
            }
        };

        // Start animation
        progressHandler.post(progressRunnable);
    }

    /**
     * Calculate total progress (0-100%) based on real startup events.
     */
    private int calculateProgress(long currentTime, long elapsed) {
        // Four phases: 0–20% over the first 300 ms, then 20–70% over the next 1500 ms while the
        // API milestone is unset, then 70–95% over 300 ms after apiCompleteTime, and finally
        // 95–100% over 300 ms after navigationReadyTime. Each phase holds at its ceiling until the
        // next milestone.
        int progress;
        // The first 300 ms always use this phase, even if a milestone is already recorded.
        // Example: 150 ms gives 150 × 20 / 300 = 10.
        if (elapsed < 300) {
            progress = (int) ((elapsed * 20L) / 300L);
        } else if (apiCompleteTime == 0) {
            long phase2Elapsed = elapsed - 300;
            if (phase2Elapsed < 1500) {
                // Example: 1050 ms since start is 750 ms into this phase, giving 20 + 750 × 50 /
                // 1500 = 45.
                progress = 20 + (int) ((phase2Elapsed * 50L) / 1500L);
            } else {
                progress = 70;
            }
        } else if (navigationReadyTime == 0) {
            long phase3Elapsed = currentTime - apiCompleteTime;
            if (phase3Elapsed < 300) {
                // Example: 150 ms after the API milestone gives 70 + 150 × 25 / 300 = 82.
                progress = 70 + (int) ((phase3Elapsed * 25L) / 300L);
            } else {
                progress = 95;
            }
        } else {
            long phase4Elapsed = currentTime - navigationReadyTime;
            if (phase4Elapsed < 300) {
                // Example: 150 ms after navigation readiness gives 95 + 150 × 5 / 300 = 97.
                progress = 95 + (int) ((phase4Elapsed * 5L) / 300L);
            } else {
                progress = 100;
            }
        }

        // Clamps to 0–100. This also covers a clock step that makes elapsed negative, which would
        // otherwise give a negative first-phase value.
        return Math.max(0, Math.min(100, progress));
    }

    /**
     * Mark startup milestones based on real initialization work.
     */
    void markApiCallComplete() {
        // Only the first call records the time. If the bar is below 70 it jumps up to 70.
        if (apiCompleteTime == 0) {
            apiCompleteTime = System.currentTimeMillis();
            long apiDuration = apiCompleteTime - splashStartTime;
            Log.d(TAG, "API call completed in " + apiDuration + "ms, progress syncing to 70%");
            // Sync progress to real API completion time
            if (rainbowProgressBar != null && rainbowProgressBar.getProgress() < 70) {
                rainbowProgressBar.setProgress(70);
            }
        }
    }

    /**
     * Records navigation readiness once. If the API milestone was skipped it is marked first, so
     * calculateProgress passes through its phases in order, and the bar is lifted to 95 if it is
     * lower.
     */
    private void completeProgress() {
        if (navigationReadyTime == 0) {
            navigationReadyTime = System.currentTimeMillis();
            if (apiCompleteTime == 0) {
                markApiCallComplete();
            }
            long totalTime = navigationReadyTime - splashStartTime;
            Log.d(TAG, "Navigation ready in " + totalTime + "ms, completing progress to 100%");
            // Sync progress to real readiness time, then let the final segment finish naturally.
            if (rainbowProgressBar != null && rainbowProgressBar.getProgress() < 95) {
                rainbowProgressBar.setProgress(95);
            }
        }
    }

    private void updateProgressUi(int progress) {
        if (splashProgressPercent != null) {
            splashProgressPercent.setText(progress + "%");
        }
        if (splashProgressLabel != null) {
            // The label thresholds match the phase boundaries of calculateProgress: below 20
            // Starting, below 70 Preparing app, below 95 Almost ready, otherwise Launching.
            if (progress < 20) {
                splashProgressLabel.setText("Starting");
            } else if (progress < 70) {
                splashProgressLabel.setText("Preparing app");
            } else if (progress < 95) {
                splashProgressLabel.setText("Almost ready");
            } else {
                splashProgressLabel.setText("Launching");
            }
        }
    }

    /**
     * Stops the progress loop, unregisters the receiver and interrupts the poller; the
     * DownloadManager job itself is left running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy called");

        // Clean up progress animation
        if (progressHandler != null && progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }

        // Unregister download receiver to prevent leaks
        if (downloadReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, and the catch absorbs it.
                unregisterReceiver(downloadReceiver);
                Log.d(TAG, "Download receiver unregistered in onDestroy");
            } catch (Exception e) {
                Log.w(TAG, "Error unregistering receiver in onDestroy (might not be registered): " + e.getMessage());
            }
        }

        // Stop download monitoring, which would otherwise poll a paused or pending download forever
        if (downloadMonitorThread != null) {
            downloadMonitorThread.interrupt();
        }

        // Note: We do NOT reset isInstalling flag here because installation may still be in progress
        Log.d(TAG, "onDestroy completed - no cleanup needed");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent, and a non-empty referral code
        // in it replaces the pending one.
        setIntent(intent);
        handleReferralDeepLink(intent);
    }
}
