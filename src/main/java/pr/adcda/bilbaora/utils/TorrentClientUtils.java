/*
 * Reads the client package from the default shared preferences under torrent_client_package,
 * falling back to StoreUtils' resource value whenever that key was never stored.
 */
package pr.adcda.bilbaora.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public final class TorrentClientUtils {

    /**
     * The package of the torrent client that links open in, the recommended one by default.
     */
    public static String getClientPackage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("torrent_client_package", StoreUtils.getRecommendedClient(context));
    }
}
