package co.midalor.util.logger;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Logging for the login SDK, written through the games SDK's log.
 */
public class RaveLog {
    public static void d(String tag, String msg) { bfgLog.d(tag, msg); }
    public static void i(String tag, String msg) { bfgLog.i(tag, msg); }
    public static void w(String tag, String msg) { bfgLog.w(tag, msg); }
    public static void e(String tag, String msg) { bfgLog.e(tag, msg); }
    public static void e(String tag, String msg, Throwable t) { bfgLog.e(tag, msg, t); }
}
