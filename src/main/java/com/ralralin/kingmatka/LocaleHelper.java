package com.ralralin.kingmatka;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public final class LocaleHelper {
    /**
     * The context configured with the saved app language ("app_language" in the "settings"
     * preferences), or with the device's language when none is saved.
     */
    public static Context setLocale(Context context) {
        String language = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("app_language", null);
        Locale locale = language != null && !language.isEmpty()
                ? new Locale(language)
                : Resources.getSystem().getConfiguration().getLocales().get(0);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
