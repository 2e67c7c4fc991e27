/*
 * Forwards debug messages to Android's Log.d under the given tag.
 */
package com.midarel.cloud;

import android.util.Log;

class Logger {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
