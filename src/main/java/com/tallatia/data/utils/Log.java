package com.tallatia.data.utils;

/**
 * The SDK's logger. It hands every line on to android.util.Log.
 */
public class Log {

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
