/*
 * Small helpers that start ACTION_VIEW intents for web pages and the app store, test whether a
 * package is installed, and wrap an intent in a chooser.
 */
package pr.adcda.bilbaora.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class IntentUtils {

    public static void openUrl(String url, Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openStorePage(Activity activity, String packageName) {
        // The package name is encoded so that characters such as spaces or ampersands stay inside
        // the id parameter.
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + Uri.encode(packageName))));
    }

    public static void searchStore(String query, Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://search?q=" + Uri.encode(query))));
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // Flags value 0 asks only for basic info; a NameNotFoundException is how not-installed
            // is reported.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A chooser over the apps that handle intent, or null when none does.
     */
    public static Intent getChooserIntent(Activity activity, Intent intent) {
        // Checks for handlers first, because starting an intent that no app handles throws.
        if (activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            return null;
        }
        return Intent.createChooser(intent, null);
    }
}
