/*
 * Stores values from the server in private preferences; each getInstance call builds a new view
 * over the same preferences, so all instances share one state.
 */
package com.ralralin.kingmatka;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the server hands out (config hash, wallet balance), kept in the "app_config" preferences.
 */
public class AppConfig {
    private final SharedPreferences prefs;

    private AppConfig(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    public static AppConfig getInstance(Context context) {
        return new AppConfig(context);
    }

    public String getHash() {
        // Null until a hash has been saved.
        return prefs.getString("hash", null);
    }

    public void setHash(String hash) {
        prefs.edit().putString("hash", hash).apply();
    }

    public void setWalletBalance(double balance) {
        // Kept as text, so a balance of 12.5 is saved as "12.5".
        prefs.edit().putString("wallet_balance", String.valueOf(balance)).apply();
    }
}
