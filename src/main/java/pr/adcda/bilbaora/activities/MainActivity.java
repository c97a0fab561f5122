/*
 * Runs the start screen: it loads the provider list, searches all providers at once and shows past
 * searches. A fresh onCreate calls initialize, which shows the connection error dialog when the
 * device is offline or the load fails; that dialog answers through onRetry or onCancel. search
 * writes the query to history and fetches one combined first page on a background task. Only on
 * success does it clear each provider's cache, open a fresh session per provider, save the page
 * and start SearchResultsActivity2. The item action dialog calls back to repeat or delete a
 * history entry.
 */
package pr.adcda.bilbaora.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.URL;
import java.util.ArrayList;

import net.search.engine2.R;

import org.json.JSONObject;

import pr.adcda.bilbaora.dialogs.ConnectionErrorDialogFragment;
import pr.adcda.bilbaora.dialogs.ItemActionDialogFragment;
import pr.adcda.bilbaora.items.ItemInfo;
import pr.adcda.bilbaora.models.ProviderInfo;
import pr.adcda.bilbaora.models.SearchItem;
import pr.adcda.bilbaora.providers.ProviderRegistry;
import pr.adcda.bilbaora.search.SearchUrlBuilder;
import pr.adcda.bilbaora.utils.NetworkUtils;
import pr.adcda.bilbaora.utils.ResultParser;

/**
 * The main screen: loads the providers on start, takes a query and lists the past searches.
 */
public final class MainActivity extends AppCompatActivity
        implements ConnectionErrorDialogFragment.RetryListener, ItemActionDialogFragment.ItemActionListener {
    private ProviderRegistry registry;
    private EditText queryText;
    private ArrayAdapter<ItemInfo> historyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // There is one instance per process, so the results screen later sees the same providers
        // and sessions.
        registry = ProviderRegistry.getInstance(this);
        queryText = findViewById(R.id.query);
        findViewById(R.id.search).setOnClickListener(v -> search(queryText.getText().toString().trim()));
        historyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<ItemInfo>());
        ListView history = findViewById(R.id.history);
        history.setAdapter(historyAdapter);
        history.setOnItemClickListener((parent, view, position, id) ->
                ItemActionDialogFragment.newInstance(historyAdapter.getItem(position))
                        .show(getSupportFragmentManager(), "item_action"));
        refreshHistory();
        // Runs only on a fresh start, so recreating the activity, as on rotation, does not load
        // the providers again.
        if (savedInstanceState == null) {
            initialize();
        }
    }

    /**
     * Loads the provider list; offline or on a failed request the connection error dialog shows.
     */
    private void initialize() {
        if (!NetworkUtils.isOnline(this)) {
            showConnectionError();
            return;
        }
        // There is nothing to do on success, because search reads the list from the registry when
        // it runs.
        registry.init(() -> { }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showConnectionError();
            }
        });
    }

    private void showConnectionError() {
        new ConnectionErrorDialogFragment().show(getSupportFragmentManager(), "connection_error");
    }

    @Override
    public void onRetry() {
        initialize();
    }

    @Override
    public void onCancel() {
        finish();
    }

    private void refreshHistory() {
        historyAdapter.clear();
        historyAdapter.addAll(registry.getHistory());
    }

    /**
     * Searches every provider at once, caches each provider's first page and opens the results.
     */
    private void search(final String query) {
        final ArrayList<ProviderInfo> providers = registry.getProviders();
        // An empty query (the click handler trims it) or an unloaded provider list does nothing,
        // not even a history entry.
        if (query.isEmpty() || providers.isEmpty()) {
            return;
        }
        registry.addHistory(query);
        refreshHistory();
        // All provider ids go into one request, so ids 3 and 7 become providers=3,7 in the URL.
        int[] ids = new int[providers.size()];
        for (int n = 0; n < ids.length; n++) {
            ids[n] = providers.get(n).id;
        }
        // The first provider's searchUrl serves all of them, with sort and category "0", page 0,
        // adult off and all set to true.
        final URL url = SearchUrlBuilder.build(providers.get(0).searchUrl, query, "0", "0", 0,
                false, ids, true, this);
        new AsyncTask<Void, Void, ArrayList<SearchItem>>() {
            @Override
            protected ArrayList<SearchItem> doInBackground(Void... params) {
                try {
                    // Runs off the main thread, and any failure, network or JSON, becomes null.
                    return ResultParser.parse(new JSONObject(NetworkUtils.fetch(url, 0)), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ArrayList<SearchItem> results) {
                if (results == null) {
                    Toast.makeText(MainActivity.this, R.string.connection_problem, Toast.LENGTH_LONG).show();
                    return;
                }
                // Reached only on success, so a failed search leaves the earlier cache and
                // sessions as they were.
                for (ProviderInfo info : providers) {
                    registry.clearCachedResults(info.id);
                    registry.newSession(info.id, query);
                }
                registry.saveResults(results);
                startActivity(new Intent(MainActivity.this, SearchResultsActivity2.class)
                        .putExtra("query", query));
            }
        }.execute();
    }

    @Override
    public void onSearchAgainRequested(int target) {
        // Looks the id up among the rows now shown; an id that is not found does nothing.
        for (int n = 0; n < historyAdapter.getCount(); n++) {
            if (historyAdapter.getItem(n).id == target) {
                search(historyAdapter.getItem(n).query);
                return;
            }
        }
    }

    @Override
    public void onDeleteRequested(String target) {
        // Removes every history row with that text, duplicates included.
        registry.deleteHistory(target);
        refreshHistory();
    }
}
