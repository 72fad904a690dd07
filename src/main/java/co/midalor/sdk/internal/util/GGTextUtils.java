package co.midalor.sdk.internal.util;

import co.midalor.util.logger.RaveLog;

public class GGTextUtils {
    private static final int CHUNK = 3000;

    /** Logs a long text in pieces, since the log cuts long lines. */
    public static void print(String tag, String label, String text) {
        if (text == null) {
            RaveLog.d(tag, label + ": null");
            return;
        }
        for (int i = 0; i < text.length(); i += CHUNK) {
            RaveLog.d(tag, label + ": " + text.substring(i, Math.min(text.length(), i + CHUNK)));
        }
    }
}
