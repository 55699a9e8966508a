package com.ralralin.kingmatka;

/**
 * Build constants. The values match the manifest's versionCode and versionName.
 */
public final class BuildConfig {
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
