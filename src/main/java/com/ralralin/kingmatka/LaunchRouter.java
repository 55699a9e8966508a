package com.ralralin.kingmatka;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Where startup goes after the splash screen.
 */
public final class LaunchRouter {
    /** A returning user (credentials saved) does not see onboarding again. */
    public static boolean shouldSkipOnboarding(Context context) {
        return CredentialManager.getInstance(context).isEnabled();
    }

    /** Home when logged in with a session, else login; the splash finishes. */
    public static void routeFromSplash(Activity splash) {
        AuthManager authManager = AuthManager.getInstance(splash);
        boolean loggedIn = authManager.isLoggedIn() && authManager.isSessionValid();
        splash.startActivity(new Intent(splash, loggedIn ? MainActivity.class : LoginActivity.class));
        splash.finish();
    }
}
