/*
 * Shows the introduction and, on its button, saves a completion flag in the "onboarding"
 * preferences before opening the login screen; isOnboardingComplete reads that flag and gives
 * false until it is set.
 */
package com.ralralin.kingmatka;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * First-run introduction. Its button marks onboarding complete and goes on to the login screen.
 */
public class OnboardingActivity extends AppCompatActivity {
    private static final String PREFS = "onboarding";
    private static final String KEY_COMPLETE = "complete";

    public static boolean isOnboardingComplete(Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_COMPLETE, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        findViewById(R.id.btn_get_started).setOnClickListener(v -> {
            // Written first so the flag is stored even though this screen finishes right after;
            // finishing keeps the back button from returning here.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_COMPLETE, true).apply();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
    }
}
