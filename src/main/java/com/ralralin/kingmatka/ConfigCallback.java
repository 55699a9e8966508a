/*
 * Handles the server's config answer at startup: it marks the startup call done, saves a changed
 * config hash and compares the server's version code with the running one. A higher server version
 * records both versions on SplashActivity and shows the update dialog; a missing data object, an
 * equal or lower version, or a request error all continue to the main screen.
 */
package com.ralralin.kingmatka;

import android.util.Log;

import org.json.JSONObject;

/**
 * The get_config callback of SplashActivity.checkForAppUpdate: a newer version on the server
 * opens the update dialog, anything else lets startup go on.
 */
final class ConfigCallback implements ApiService.ApiCallback {
    private static final String TAG = "SplashActivity";
    private final SplashActivity activity;
    private final int versionCode;
    private final String hash;

    ConfigCallback(SplashActivity activity, int versionCode, String hash) {
        this.activity = activity;
        this.versionCode = versionCode;
        this.hash = hash;
    }

    @Override
    public void onSuccess(JSONObject response) {
        activity.markApiCallComplete();
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            Log.w(TAG, "Config response without data - continuing startup");
            activity.navigateToMainActivity();
            return;
        }
        String newHash = data.optString("hash", "");
        // Empty hashes are ignored, and an unchanged hash is not written again.
        if (!newHash.isEmpty() && !newHash.equals(hash)) {
            AppConfig.getInstance(activity).setHash(newHash);
        }
        int serverVersion = data.optInt("version_code", 0);
        Log.d(TAG, "Server version " + serverVersion + ", running " + versionCode);
        // Example: server 3 against running 1 opens the dialog; a missing version_code reads as 0
        // and continues startup whenever the running code is 0 or more.
        if (serverVersion > versionCode) {
            activity.pendingUpdateFromVersion = versionCode;
            activity.pendingUpdateToVersion = serverVersion;
            activity.showUpdateDialog(data.optString("update_link", ""), data.optString("update_log", ""));
        } else {
            activity.navigateToMainActivity();
        }
    }

    @Override
    public void onError(String error) {
        Log.e(TAG, "Config check failed: " + error + " - continuing startup");
        activity.navigateToMainActivity();
    }
}
