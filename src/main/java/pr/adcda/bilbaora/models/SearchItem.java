/*
 * A plain result record, filled by ResultParser from JSON or by ProviderRegistry from the results
 * table, column for column.
 */
package pr.adcda.bilbaora.models;

import java.io.Serializable;

/**
 * One search result of a provider. A result without a link is looked up by its name.
 */
public final class SearchItem implements Serializable {
    public int providerId;
    public String type;
    public String name;
    public String title;
    public String link;
    public String torrentLink;
    public String infoLink;
}
