/*
 * Listens for download-complete broadcasts and acts only on the one whose id matches
 * SplashActivity's current download. It looks that download up in DownloadManager. On success it
 * clears the downloading flag, reports completion and installs the file unless installation was
 * already triggered. On failure it shows the reason and turns the update button into a retry. It
 * shares its flags and file field with SplashActivity, which owns the views it updates.
 */
package com.ralralin.kingmatka;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

/**
 * Receives DownloadManager's completion broadcast for the update download that SplashActivity
 * started, and installs the APK or restores the dialog for a retry.
 */
final class DownloadCompleteReceiver extends BroadcastReceiver {
    private static final String TAG = "SplashActivity";
    private final SplashActivity activity;
    private final File apkFile;
    private final ProgressBar progressBar;
    private final TextView progressText;
    private final TextView btnUpdate;

    DownloadCompleteReceiver(SplashActivity activity, File apkFile, ProgressBar progressBar,
                             TextView progressText, TextView btnUpdate) {
        this.activity = activity;
        this.apkFile = apkFile;
        this.progressBar = progressBar;
        this.progressText = progressText;
        this.btnUpdate = btnUpdate;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }
        // Broadcasts for other downloads carry other ids and are ignored.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (id != activity.downloadId) {
            return;
        }
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Try-with-resources closes the cursor on every path, including the early returns.
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor == null || !cursor.moveToFirst()) {
                Log.w(TAG, "Download " + id + " not found");
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // Pending, running or paused statuses fall through both branches and change nothing.
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                activity.isDownloading = false;
                activity.reportDownloadCompletedOnce();
                // The flag is set before installApk runs, so a later broadcast or another install
                // path for the same download does not start a second install.
                if (activity.isInstallationTriggered) {
                    Log.d(TAG, "Installation already triggered - receiver skips it");
                    return;
                }
                activity.isInstallationTriggered = true;
                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                String path = localUri != null ? Uri.parse(localUri).getPath() : null;
                // Prefers the path DownloadManager reports when that file exists, else falls back
                // to the file the receiver was built with.
                File file = path != null && new File(path).exists() ? new File(path) : apkFile;
                activity.downloadedApkFile = file;
                activity.installApk(file);
            } else if (status == DownloadManager.STATUS_FAILED) {
                activity.isDownloading = false;
                // The activity turns the numeric reason into text for the message.
                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                progressBar.setVisibility(View.GONE);
                progressText.setText("Download failed: " + activity.getDownloadFailureReason(reason));
                btnUpdate.setEnabled(true);
                btnUpdate.setText("Retry");
            }
        }
    }
}
