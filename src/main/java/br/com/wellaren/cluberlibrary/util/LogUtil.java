package br.com.wellaren.cluberlibrary.util;

import android.util.Log;

/**
 * LogUtil hands the library's log lines on to android.util.Log
 */
public class LogUtil {

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
