/*
 * The process-wide hub shared by the screens, with one instance per process that getInstance
 * stores on App. It holds the backend's provider list, a sparse map of search sessions keyed by
 * provider id, and the SQLite database. getProviders returns an empty list until init succeeds.
 * Results are cached per provider in insertion order. History rows get increasing ids, so id
 * descending means newest first. Providers and sessions live only in memory and start empty in a
 * new process.
 */
package pr.adcda.bilbaora.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import net.search.engine2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pr.adcda.bilbaora.App;
import pr.adcda.bilbaora.items.ItemInfo;
import pr.adcda.bilbaora.models.ProviderInfo;
import pr.adcda.bilbaora.models.SearchItem;
import pr.adcda.bilbaora.models.SearchSession;

/**
 * The providers loaded from the backend, each provider's search session, and the app's database:
 * the cached results of each provider and the search history.
 */
public final class ProviderRegistry extends SQLiteOpenHelper {
    /**
     * This order matches the cursor indexes 0 through 6 read in getCachedResults.
     */
    private static final String[] RESULT_COLUMNS =
            {"provider_id", "type", "name", "title", "link", "torrent_link", "info_link"};

    private final App app;
    private final ArrayList<ProviderInfo> providers = new ArrayList<>();
    private final SparseArray<SearchSession> sessions = new SparseArray<>();

    private ProviderRegistry(App app) {
        // The database is at version 1, and onCreate runs only when the database file does not
        // exist yet.
        super(app, "search.db", null, 1);
        this.app = app;
    }

    public static ProviderRegistry getInstance(Context context) {
        // Any Context leads to the same instance, since it is kept on the Application object.
        App app = (App) context.getApplicationContext();
        if (app.registry == null) {
            app.registry = new ProviderRegistry(app);
        }
        return app.registry;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The results table has no primary key; its rows are read back in rowid order, which
        // follows insertion.
        db.execSQL("CREATE TABLE results (provider_id INTEGER, type TEXT, name TEXT, title TEXT,"
                + " link TEXT, torrent_link TEXT, info_link TEXT)");
        // AUTOINCREMENT ids only grow, even after deletes, so sorting by id descending lists the
        // newest first.
        db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, query TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Loads the provider list from the backend whose address the server_url setting gives.
     */
    public void init(final Runnable onLoaded, final Response.ErrorListener onError) {
        // The server_url preference overrides the bundled default address, and the request goes to
        // its /providers path.
        String server = PreferenceManager.getDefaultSharedPreferences(app)
                .getString("server_url", app.getString(R.string.default_server_url));
        // Passing null as the body makes the request a GET.
        app.getRequestQueue().add(new JsonObjectRequest(server + "/providers", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Replaces any earlier list and appends entries in the backend's
                            // order, which the results tabs follow.
                            providers.clear();
                            JSONArray list = response.getJSONArray("providers");
                            for (int n = 0; n < list.length(); n++) {
                                providers.add(parseProvider(list.getJSONObject(n)));
                            }
                        } catch (JSONException e) {
                            // A malformed answer goes to the same error listener as a network
                            // failure, so callers handle both alike, and onLoaded does not run.
                            onError.onErrorResponse(new VolleyError(e));
                            return;
                        }
                        onLoaded.run();
                    }
                }, onError));
    }

    /**
     * Every key is required; a missing one throws JSONException, which init reports as an error.
     */
    private static ProviderInfo parseProvider(JSONObject o) throws JSONException {
        ProviderInfo info = new ProviderInfo();
        info.id = o.getInt("id");
        info.name = o.getString("name");
        info.sortIds = ints(o.getJSONArray("sortIds"));
        info.categoryIds = ints(o.getJSONArray("categoryIds"));
        info.supportsPaging = o.getBoolean("supportsPaging");
        info.searchUrl = o.getString("searchUrl");
        info.magnetLookupUrl = o.getString("magnetLookupUrl");
        return info;
    }

    private static int[] ints(JSONArray array) throws JSONException {
        int[] values = new int[array.length()];
        for (int n = 0; n < values.length; n++) {
            values[n] = array.getInt(n);
        }
        return values;
    }

    public ArrayList<ProviderInfo> getProviders() {
        return providers;
    }

    /**
     * Scans the list by id and returns null when no loaded provider has that id.
     */
    public ProviderInfo getProvider(int id) {
        for (ProviderInfo info : providers) {
            if (info.id == id) {
                return info;
            }
        }
        return null;
    }

    public void newSession(int providerId, String query) {
        // Replaces any earlier session of that provider, which resets its category and sort ids to
        // 0.
        sessions.put(providerId, new SearchSession(providerId, query));
    }

    public SearchSession getSession(int providerId) {
        return sessions.get(providerId);
    }

    /**
     * Sets the session's category and sort ids; -1 leaves that value as it was.
     */
    public void setCategoryAndSort(int providerId, int categoryId, int sortId) {
        // A provider with no session yet is ignored.
        SearchSession session = sessions.get(providerId);
        if (session == null) {
            return;
        }
        if (categoryId != -1) {
            session.categoryId = categoryId;
        }
        if (sortId != -1) {
            session.sortId = sortId;
        }
    }

    public ArrayList<SearchItem> getCachedResults(int providerId) {
        ArrayList<SearchItem> items = new ArrayList<>();
        // Rows come back in the order saveResults inserted them, so the backend's ordering
        // survives the cache.
        try (Cursor c = getReadableDatabase().query("results", RESULT_COLUMNS, "provider_id = ?",
                new String[]{String.valueOf(providerId)}, null, null, "rowid")) {
            while (c.moveToNext()) {
                SearchItem item = new SearchItem();
                item.providerId = c.getInt(0);
                item.type = c.getString(1);
                item.name = c.getString(2);
                item.title = c.getString(3);
                item.link = c.getString(4);
                item.torrentLink = c.getString(5);
                item.infoLink = c.getString(6);
                items.add(item);
            }
        }
        return items;
    }

    public void saveResults(ArrayList<SearchItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        // Each item keeps its own providerId, so one combined answer is spread across the
        // providers' caches.
        for (SearchItem item : items) {
            // Null entries, such as ResultsAdapter's loading placeholder, are skipped.
            if (item == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("provider_id", item.providerId);
            values.put("type", item.type);
            values.put("name", item.name);
            values.put("title", item.title);
            values.put("link", item.link);
            values.put("torrent_link", item.torrentLink);
            values.put("info_link", item.infoLink);
            db.insert("results", null, values);
        }
    }

    public void clearCachedResults(int providerId) {
        // Removes only this provider's cached rows; MainActivity calls it for every provider
        // before saving a new combined page.
        getWritableDatabase().delete("results", "provider_id = ?",
                new String[]{String.valueOf(providerId)});
    }

    /**
     * Always adds a row, even when the same query is already stored.
     */
    public void addHistory(String query) {
        ContentValues values = new ContentValues();
        values.put("query", query);
        getWritableDatabase().insert("history", null, values);
    }

    /**
     * The kept searches, newest first.
     */
    public ArrayList<ItemInfo> getHistory() {
        ArrayList<ItemInfo> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("history", new String[]{"id", "query"},
                null, null, null, null, "id DESC")) {
            while (c.moveToNext()) {
                items.add(new ItemInfo(c.getInt(0), c.getString(1)));
            }
        }
        return items;
    }

    public void deleteHistory(String query) {
        // Matches on the query text, so every row with that text is removed.
        getWritableDatabase().delete("history", "query = ?", new String[]{query});
    }
}
