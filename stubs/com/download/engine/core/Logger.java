// Small replacement for the download engine the SDK embeds (not the real one): its log, written
// to android.util.Log.
package com.download.engine.core;

import android.util.Log;

public class Logger {
    public static void log(String tag, String message) {
        Log.i(tag, message);
    }
}
