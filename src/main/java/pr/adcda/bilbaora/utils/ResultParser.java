/*
 * Turns the backend's JSON answer into SearchItem objects, one per array entry; only the results
 * array and each providerId are strictly required.
 */
package pr.adcda.bilbaora.utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pr.adcda.bilbaora.models.SearchItem;

public final class ResultParser {

    /**
     * Reads the backend's {"results": [...]} answer, in its order; the backend has sorted it.
     */
    public static ArrayList<SearchItem> parse(JSONObject json, int sortIndex) throws JSONException {
        JSONArray array = json.getJSONArray("results");
        ArrayList<SearchItem> items = new ArrayList<>();
        for (int n = 0; n < array.length(); n++) {
            JSONObject o = array.getJSONObject(n);
            SearchItem item = new SearchItem();
            // providerId is required and throws when absent, while the other fields fall back to
            // empty strings.
            item.providerId = o.getInt("providerId");
            item.type = o.optString("type");
            item.name = o.optString("name");
            // A missing title falls back to the name, so list rows still show a label.
            item.title = o.optString("title", item.name);
            item.link = o.optString("link");
            item.torrentLink = o.optString("torrentLink");
            item.infoLink = o.optString("infoLink");
            items.add(item);
        }
        return items;
    }
}
