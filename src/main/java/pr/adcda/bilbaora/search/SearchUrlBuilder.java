/*
 * Builds the backend search request by appending query, sort, category, page, adult, providers and
 * all as query parameters to a provider's searchUrl, and returns a java.net.URL.
 */
package pr.adcda.bilbaora.search;

import android.content.Context;
import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;

public final class SearchUrlBuilder {

    /**
     * The search URL of searchUrl for query, sort and category ids, page (from 0), adult mode and
     * the providers to search. allProviders is true for the main screen's search across every
     * provider.
     */
    public static URL build(String searchUrl, String query, String sortId, String categoryId,
                            int page, boolean adult, int[] providerIds, boolean allProviders,
                            Context context) {
        StringBuilder ids = new StringBuilder();
        for (int id : providerIds) {
            // Joins the ids with commas, so [3, 7, 12] becomes 3,7,12, and an empty array gives an
            // empty providers value.
            ids.append(ids.length() > 0 ? "," : "").append(id);
        }
        // appendQueryParameter encodes each value, so spaces or ampersands in the query stay
        // inside their parameter.
        String url = Uri.parse(searchUrl).buildUpon()
                .appendQueryParameter("q", query)
                .appendQueryParameter("sort", sortId)
                .appendQueryParameter("cat", categoryId)
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("adult", String.valueOf(adult))
                .appendQueryParameter("providers", ids.toString())
                .appendQueryParameter("all", String.valueOf(allProviders))
                .build().toString();
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            // A malformed result becomes an unchecked exception that carries the URL text.
            throw new IllegalArgumentException(url, e);
        }
    }
}
