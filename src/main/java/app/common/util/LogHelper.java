package app.common.util;

import android.util.Log;

public final class LogHelper {
    /** Appends the text and logs the whole line under the tag. */
    public static void appendAndLog(StringBuilder line, String text, String tag) {
        Log.d(tag, line.append(text).toString());
    }
}
