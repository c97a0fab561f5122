/*
 * Returns the package name stored in the recommended_client string resource; nothing here checks
 * whether that package is installed.
 */
package pr.adcda.bilbaora.utils;

import android.content.Context;

import net.search.engine2.R;

public final class StoreUtils {

    /**
     * The package of the torrent client that the store prompt offers; empty for none.
     */
    public static String getRecommendedClient(Context context) {
        return context.getString(R.string.recommended_client);
    }
}
