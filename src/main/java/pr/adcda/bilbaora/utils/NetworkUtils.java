/*
 * isOnline asks ConnectivityManager for an active, connected network. fetch does a blocking HTTP
 * GET that reads the whole body as UTF-8, so it must run off the main thread.
 */
package pr.adcda.bilbaora.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkUtils {

    public static boolean isOnline(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * HTTP GET of url, returning the body. The sort index is the caller's; the URL carries the
     * sort id already.
     */
    public static String fetch(URL url, int sortIndex) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // An error status makes getInputStream throw IOException, and the finally block
        // disconnects in every case.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
