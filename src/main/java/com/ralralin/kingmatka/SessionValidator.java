package com.ralralin.kingmatka;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

/**
 * Spots server answers that say the session is no longer valid and sends the user to login.
 */
public final class SessionValidator {
    private static final String TAG = "SessionValidator";

    /**
     * True for a response carrying "auth": false, the server's mark of an expired session. The
     * current activity, if any, is then sent to the login screen.
     */
    public static boolean checkSessionValidity(JSONObject response) {
        if (response == null || !response.has("auth") || response.optBoolean("auth", true)) {
            return false;
        }
        Log.w(TAG, "Session invalidated by server: " + response.optString("error"));
        MyApplication app = MyApplication.getInstance();
        Activity activity = app != null ? app.getCurrentActivity() : null;
        if (activity != null) {
            activity.runOnUiThread(() -> forceLogoutToLogin(activity));
        }
        return true;
    }

    /**
     * Logs out, forgets the saved credentials and opens LoginActivity as a new task.
     */
    public static void forceLogoutToLogin(Activity activity) {
        AuthManager.getInstance(activity).logout();
        CredentialManager.getInstance(activity).clearCredentials();
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
