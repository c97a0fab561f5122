/*
 * Writes debug messages to logcat under one tag; logItem puts a result's provider id, type, name
 * and link on one line.
 */
package pr.adcda.bilbaora.logging;

import android.util.Log;

import pr.adcda.bilbaora.models.SearchItem;

public final class DebugLog {
    private static final String TAG = "DebugLog";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logItem(SearchItem item) {
        log(item.providerId + " " + item.type + " " + item.name + " link=" + item.link);
    }
}
