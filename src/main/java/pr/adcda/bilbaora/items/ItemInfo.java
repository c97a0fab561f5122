/*
 * Holds a history row's database id and query text; toString returns the query, which is what the
 * ArrayAdapter rows display.
 */
package pr.adcda.bilbaora.items;

import java.io.Serializable;

/**
 * A past search as kept in the history.
 */
public final class ItemInfo implements Serializable {
    public final int id;
    public final String query;

    public ItemInfo(int id, String query) {
        this.id = id;
        this.query = query;
    }

    @Override
    public String toString() {
        return query;
    }
}
