package com.ralralin.kingmatka;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;

/**
 * The saved mobile and password, used to log in again at every start.
 */
public class CredentialManager {
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_PASSWORD = "password";

    private final Context context;
    private final SharedPreferences prefs;

    public interface SessionRefreshCallback {
        void onSuccess(String newToken);
        void onError(String error);
    }

    private CredentialManager(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("saved_credentials", Context.MODE_PRIVATE);
    }

    public static CredentialManager getInstance(Context context) {
        return new CredentialManager(context);
    }

    /** A mobile and a password are saved. */
    public boolean isEnabled() {
        return !prefs.getString(KEY_MOBILE, "").isEmpty() && !prefs.getString(KEY_PASSWORD, "").isEmpty();
    }

    public void saveCredentials(String mobile, String password) {
        prefs.edit().putString(KEY_MOBILE, mobile).putString(KEY_PASSWORD, password).apply();
    }

    public void clearCredentials() {
        prefs.edit().clear().apply();
    }

    /**
     * Logs in with the saved credentials. A session in the answer is stored and handed on; an
     * answer with status "error" means the credentials are refused: they and the session are
     * cleared and "force_logout" is reported. Any other failure reports its message.
     */
    public void refreshSession(SessionRefreshCallback callback) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        ApiService.getInstance(context).login(prefs.getString(KEY_MOBILE, ""), prefs.getString(KEY_PASSWORD, ""),
                deviceId, Build.MODEL, new ApiService.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (AuthManager.getInstance(context).saveLoginAnswer(response)) {
                            callback.onSuccess(response.optString("session"));
                        } else if ("error".equals(response.optString("status"))) {
                            clearCredentials();
                            AuthManager.getInstance(context).logout();
                            callback.onError("force_logout");
                        } else {
                            callback.onError(response.optString("msg", "Session refresh failed"));
                        }
                    }

                    @Override
                    public void onError(String error) {
                        callback.onError(error);
                    }
                });
    }
}
