package com.ralralin.kingmatka;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The logged-in user and session, kept in the "user_session" preferences. All state lives in the
 * preferences, so each instance is a light view over them.
 */
public class AuthManager {
    private static final String PREFS = "user_session";
    private static final String KEY_SESSION = "session_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_MPIN = "mpin";

    private final SharedPreferences prefs;

    private AuthManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static AuthManager getInstance(Context context) {
        return new AuthManager(context);
    }

    public String getSessionToken() {
        return prefs.getString(KEY_SESSION, null);
    }

    public String getUserId() {
        return prefs.getString(KEY_USER_ID, null);
    }

    public String getUserName() {
        return prefs.getString(KEY_USER_NAME, null);
    }

    public String getMpin() {
        return prefs.getString(KEY_MPIN, null);
    }

    /** A user is stored. */
    public boolean isLoggedIn() {
        String userId = getUserId();
        return userId != null && !userId.isEmpty();
    }

    /** A session token is stored. */
    public boolean isSessionValid() {
        String token = getSessionToken();
        return token != null && !token.isEmpty();
    }

    /** Stores the session and user that login (or a session refresh) returned. */
    public void saveLogin(String sessionToken, String userId, String userName) {
        prefs.edit()
                .putString(KEY_SESSION, sessionToken)
                .putString(KEY_USER_ID, userId)
                .putString(KEY_USER_NAME, userName)
                .apply();
    }

    /**
     * Stores the session and user of a login answer when it is a success with a session, and says
     * whether it was.
     */
    public boolean saveLoginAnswer(JSONObject response) {
        String session = response.optString("session", "");
        if (!"success".equals(response.optString("status")) || session.isEmpty()) {
            return false;
        }
        saveLogin(session, response.optString("user_id"), response.optString("name"));
        return true;
    }

    /** Forgets the session, the user and the M-PIN. Other keys of the preferences stay. */
    public void logout() {
        prefs.edit()
                .remove(KEY_SESSION)
                .remove(KEY_USER_ID)
                .remove(KEY_USER_NAME)
                .remove(KEY_MPIN)
                .apply();
    }
}
