/*
 * ProviderRegistry.newSession creates one for each provider on a new search; the category and sort
 * ids start at 0 until set.
 */
package pr.adcda.bilbaora.models;

/**
 * The search a provider's results page shows, with the category and sort ids last applied to it.
 */
public final class SearchSession {
    public final int providerId;
    public final String query;
    public int categoryId;
    public int sortId;

    public SearchSession(int providerId, String query) {
        this.providerId = providerId;
        this.query = query;
    }
}
