/*
 * The activity reference is set once in the constructor and never changes afterward.
 */
package pr.adcda.bilbaora.utils;

import android.app.Activity;

/**
 * Holds the activity that a results page works in.
 */
public final class ContextHelper {
    public final Activity activity;

    public ContextHelper(Activity activity) {
        this.activity = activity;
    }
}
