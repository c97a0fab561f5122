/*
 * A plain mutable record that ProviderRegistry.parseProvider fills from one entry of the backend's
 * providers array.
 */
package pr.adcda.bilbaora.models;

/**
 * A search provider as the backend describes it. sortIds and categoryIds are the ids of the
 * sort_criteria_* and category_* labels that the provider offers.
 */
public final class ProviderInfo {
    public int id;
    public String name;
    public int[] sortIds;
    public int[] categoryIds;
    public boolean supportsPaging;
    public String searchUrl;
    public String magnetLookupUrl;
}
