/*
 * Shows one provider's search results in a list. It fills the list from the registry's cache
 * first, then fetches from the network through a loader whose id is the provider id. A category or
 * sort change comes either from a dialog, whose result arrives in onActivityResult, or from saved
 * preferences applied by applySavedFilters. Either path resets page and calls loadResults, which
 * builds a URL and starts or restarts the loader. onLoadFinished merges the fetched items into the
 * shared results list according to loadType, then rewrites the cache. Tapping an item opens the
 * action dialog, first fetching a missing link with a JSON request when the item has none.
 */
package pr.adcda.bilbaora.results;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import net.search.engine2.R;

import org.json.JSONObject;

import pr.adcda.bilbaora.App;
import pr.adcda.bilbaora.activities.SearchResultsActivity2;
import pr.adcda.bilbaora.adapters.ResultsAdapter;
import pr.adcda.bilbaora.dialogs.CategoryDialog;
import pr.adcda.bilbaora.dialogs.ChooseActionDialogFragment;
import pr.adcda.bilbaora.dialogs.SortDialogFragment;
import pr.adcda.bilbaora.logging.DebugLog;
import pr.adcda.bilbaora.models.ProviderInfo;
import pr.adcda.bilbaora.models.SearchItem;
import pr.adcda.bilbaora.models.SearchSession;
import pr.adcda.bilbaora.providers.ProviderRegistry;
import pr.adcda.bilbaora.search.SearchUrlBuilder;
import pr.adcda.bilbaora.utils.ClipboardUtils;
import pr.adcda.bilbaora.utils.ContextHelper;
import pr.adcda.bilbaora.utils.IntentUtils;
import pr.adcda.bilbaora.utils.NetworkUtils;
import pr.adcda.bilbaora.utils.ResultParser;
import pr.adcda.bilbaora.utils.StoreUtils;
import pr.adcda.bilbaora.utils.ThemeUtils;
import pr.adcda.bilbaora.utils.TorrentClientUtils;

/**
 * Serves as the loader callbacks for the loader whose id is providerId, as the swipe-to-refresh
 * listener, and as the click listener handed to the adapter.
 */
public final class SearchResultsFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<ArrayList<SearchItem>>, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Read from the arguments in onActivityCreated, then used as the loader id, the cache key and
     * the key for provider lookups.
     */
    public int providerId;
    /**
     * Written in loadInBackground from the request bundle and read in onLoadFinished, so it holds
     * the type of the load that ran last: 1 for refresh, 2 for the next page, 4 for a filter
     * change.
     */
    int loadType;
    private TextView noResultsText;
    private RecyclerView resultsRecyclerView;
    /**
     * The adapter holds this same list object, so after onActivityCreated it is only cleared and
     * refilled, never reassigned. While a next page loads, a null entry at the end stands for the
     * loading row.
     */
    private ArrayList<SearchItem> results;
    private ResultsAdapter resultsAdapter;
    private ProgressDialog progressDialog;
    private ProviderRegistry providerRepository;
    private ContextHelper contextHelper;
    /**
     * Page number passed to SearchUrlBuilder. A full reload sets it to 0 and onLoadFinished raises
     * it when data arrives. Example: a filter change sets 0, its results raise it to 1, and the
     * next-page load then requests page 1 and leaves it at 2.
     */
    private int page = 1;
    private String query;
    /**
     * Index into the provider's categoryIds array, not a category id itself.
     */
    private int selectedCategoryIndex = 0;
    /**
     * Index into the provider's sortIds array, not a sort id itself.
     */
    private int selectedSortIndex = 0;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set from the registry in onActivityCreated. Until then, applySavedFilters and
     * setUserVisibleHint fail on its providerId and their catch blocks end them silently.
     */
    private SearchSession searchSession;
    private CategorySortReceiver categorySortReceiver;

    /**
     * The keys providerId and query are read back in onActivityCreated.
     */
    public static SearchResultsFragment newInstance(int id, String q) {

        Bundle args = new Bundle();
        args.putInt("providerId", id);
        args.putString("query", q);
        SearchResultsFragment fragment = new SearchResultsFragment();
        // The arguments bundle is kept by the framework when the fragment is recreated, so
        // providerId and query survive rotation.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Dialogs found under these tags are given this instance and their request codes again (6
        // category, 5 sort, 7 action), matching the checks in onActivityResult.
        try {
            FragmentManager fragmentManager = getFragmentManager();
            CategoryDialog catDialog = (CategoryDialog) fragmentManager.findFragmentByTag("cat_frag");
            SortDialogFragment sortDialog = (SortDialogFragment) fragmentManager.findFragmentByTag("sort_frag");
            ChooseActionDialogFragment actionDialog = (ChooseActionDialogFragment) fragmentManager.findFragmentByTag("action_frag");
            if (catDialog != null) {
                catDialog.setTargetFragment(this, 6);
            }
            if (sortDialog != null) {
                sortDialog.setTargetFragment(this, 5);
            }
            if (actionDialog != null) {
                actionDialog.setTargetFragment(this, 7);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // These keys must match the ones read back in onActivityCreated.
        outState.putSerializable("selectedCatIndex", selectedCategoryIndex);
        outState.putSerializable("selectedSortIndex", selectedSortIndex);
        // The "no results" message is saved so it can be shown again after recreation without a
        // reload.
        outState.putString("placeholder_text", noResultsText.getText().toString());
        outState.putInt("page", page);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.search_results_fragment_layout, container, false);
        swipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        // Three spinner colours: the theme colour, a saved dark colour preference that defaults to
        // the first entry of theme_colors_dark, and the theme colour again.
        swipeRefreshLayout.setColorSchemeColors(ThemeUtils.getThemeColor(getActivity()),
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getInt("theme_color_dark_preference2",
                                getActivity().getResources().getIntArray(R.array.theme_colors_dark)[0]),
                ThemeUtils.getThemeColor(getActivity()));

        resultsRecyclerView = v.findViewById(R.id.detailRecycleView);
        noResultsText = v.findViewById(R.id.tvNoResultsForThisCat);

        return v;
    }

    /**
     * Maps the saved "sort_all" and "cat_all" ids (-1 means none saved) onto indexes in this
     * provider's arrays. An index changes only when the saved id differs from the currently
     * selected id and appears in the array, and only then is a type 4 reload started from page 0.
     * Example: sortIds {0,1,4}, selected index 0, saved id 4 gives index 2 and a reload; a saved
     * id of 3 is not found, so nothing changes.
     */
    private void applySavedFilters() {
        try {
            ProviderInfo info = providerRepository.getProvider(searchSession.providerId);
            boolean doSearch = false;

            int savedSortId = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getInt("sort_all", -1);

            int savedCatId = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getInt("cat_all", -1);

            int[] sortIds = info.sortIds;
            int[] catIds = info.categoryIds;

            if (savedSortId >= 0 || savedCatId >= 0) {
                if (savedSortId >= 0) {
                    // Comparing against the current id first avoids a reload when the saved filter
                    // is already in effect.
                    if (savedSortId != sortIds[selectedSortIndex]) {
                        for (int k = 0; k < sortIds.length; k++) {
                            if (sortIds[k] == savedSortId) {
                                selectedSortIndex = k;
                                doSearch = true;
                                break;
                            }
                        }
                    }
                }
                if (savedCatId >= 0) {
                    if (savedCatId != catIds[selectedCategoryIndex]) {
                        for (int k = 0; k < catIds.length; k++) {
                            if (catIds[k] == savedCatId) {
                                selectedCategoryIndex = k;
                                doSearch = true;
                                break;
                            }
                        }
                    }
                }
                if (doSearch) {
                    // Page 0 makes the reload start from the first page instead of continuing the
                    // old paging.
                    page = 0;
                    loadResults(query, 4);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // enable the options menu of this fragment
        setHasOptionsMenu(true);

        // Made here rather than in onCreate because it needs the activity.
        contextHelper = new ContextHelper(getActivity());
        providerRepository = ProviderRegistry.getInstance(getContext());


        // Restoring sets noResultsText, which needs the view from onCreateView to
        // exist already.
        if (savedInstanceState != null) {
            // The restored page and indexes apply to the cached list loaded below, so paging and
            // filters continue where they stopped.
            page = savedInstanceState.getInt("page");
            selectedCategoryIndex = savedInstanceState.getInt("selectedCatIndex");
            selectedSortIndex = savedInstanceState.getInt("selectedSortIndex");
            noResultsText.setText(savedInstanceState.getString("placeholder_text"));
        }

        // Read after the restore above and on every creation, so the fragment stays bound to the
        // same provider and query.
        providerId = getArguments().getInt("providerId");
        query = getArguments().getString("query");

        swipeRefreshLayout.setOnRefreshListener(this);
        resultsRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        resultsRecyclerView.setLayoutManager(layoutManager);
        // New empty list that the adapter keeps for the rest of this view's life.
        results = new ArrayList<>();

        resultsAdapter = new ResultsAdapter(results, getActivity(), getActivity().getSupportFragmentManager(), resultsRecyclerView);
        resultsRecyclerView.setAdapter(resultsAdapter);

        // The preference chooses between reading the cache and session on the main thread and
        // reading them in an AsyncTask.
        if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("key_use_asynctask_to_load_from_db", false)) {
            results.clear();
            results.addAll(providerRepository.getCachedResults(providerId));
            searchSession = providerRepository.getSession(providerId);

            swipeRefreshLayout.setRefreshing(false);
            // Runs after the cache is in place, so a reload it starts replaces the cached items
            // instead of being overwritten by them.
            applySavedFilters();
            resultsAdapter.notifyDataSetChanged();
        } else {

            new AsyncTask<Void, Void, ArrayList<SearchItem>>() {

                @Override
                protected void onPreExecute() {
                    swipeRefreshLayout.setRefreshing(true);
                }

                @Override
                protected void onPostExecute(ArrayList<SearchItem> cached) {
                    // The fragment may have been detached while the task ran; touching views or
                    // resources then would fail.
                    if (isAdded()) {
                        // results is the list the adapter already holds, so it is refilled in
                        // place, on the main thread, rather than replaced.
                        results.clear();
                        results.addAll(cached);
                        swipeRefreshLayout.setRefreshing(false);
                        applySavedFilters();
                        resultsAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                protected ArrayList<SearchItem> doInBackground(Void... params) {
                    // Assigned on the background thread; applySavedFilters reads it only after
                    // this, in onPostExecute.
                    searchSession = providerRepository.getSession(providerId);
                    return providerRepository.getCachedResults(providerId);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }


        resultsAdapter.clickListener = this;
        // Called by the adapter when the list is scrolled to its end. It asks for the next page
        // only when the list has at least 8 items and the provider supports paging. Example: with
        // 5 results nothing is loaded.
        resultsAdapter.endReachedListener = new ResultsAdapter.OnEndReachedListener() {
            @Override
            public void onEndReached() {
                if (results.size() < 8) {
                    return;
                }
                ProviderInfo info = providerRepository.getProvider(providerId);

                if (!info.supportsPaging) {
                    return;
                }
                // show a loading item and fetch the next page
                results.add(null);
                // Posted to the view's message queue, so the adapter is not notified from inside
                // the callback that reported the end.
                resultsRecyclerView.post(() -> resultsAdapter.notifyItemInserted(results.size() - 1));
                loadResults(query, 2);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_detail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both menu actions open a dialog whose choice returns later through onActivityResult;
        // neither reloads here.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_sort:
                try {
                    ((SearchResultsActivity2) getActivity()).tabLayout.getTabCount();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The dialog gets the provider's sort ids, the current index and the provider id;
                // its result comes back under "sortIdx" with request code 5.
                SortDialogFragment sortDialog = SortDialogFragment.newInstance(
                        providerRepository.getProvider(providerId).sortIds,
                        selectedSortIndex, providerId);
                sortDialog.setTargetFragment(this, 5);
                // The "sort_frag" tag lets onAttach find the dialog again after recreation.
                sortDialog.show(getFragmentManager(), "sort_frag");
                break;
            case R.id.action_category:
                try {
                    ((SearchResultsActivity2) getActivity()).tabLayout.getTabCount();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Result comes back under "catIdx" with request code 6.
                CategoryDialog catDialog = CategoryDialog.newInstance(
                        providerRepository.getProvider(providerId).categoryIds,
                        selectedCategoryIndex, providerId);
                catDialog.setTargetFragment(this, 6);
                // Shown on the activity's support fragment manager under "cat_frag".
                catDialog.show(getActivity().getSupportFragmentManager(), "cat_frag");
                break;
        }

        // Returns the superclass result whether or not a menu case above ran.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        try {
            // Each row view's tag holds its ViewHolder, which gives the row's current position in
            // the adapter.
            int itemPosition = ((RecyclerView.ViewHolder) v.getTag()).getAdapterPosition();
            if (results == null || results.size() <= itemPosition) {
                return;
            }
            final SearchItem item = results.get(itemPosition);
            // A null entry is the loading row and cannot be tapped.
            if (item == null) {
                return;
            }
            // Sponsor links that start with "http" open as web pages; any other link is passed to
            // the store helper.
            if (item.type.equals("my_sponsor")) {
                //Sponsor
                String url = item.link;
                if (url != null && url.length() > 0) {
                    if (url.startsWith("http") || url.startsWith("https")) {
                        IntentUtils.openUrl(url, getActivity());
                    } else {
                        IntentUtils.openStorePage(getActivity(), url);
                    }
                }
            }

            // With no link, the provider's magnetLookupUrl is asked for one, with the URL-encoded
            // name as the param value. Example: a name "a b" is sent as "a+b".
            if (item.link == null || item.link.length() == 0) {
                String queryString = item.name;
                try {
                    // If encoding fails, the raw name is sent instead.
                    queryString = URLEncoder.encode(item.name, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                        providerRepository.getProvider(item.providerId).magnetLookupUrl + "?param=" + queryString,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                dismissProgress();
                                try {
                                    // The response must hold a boolean "found"; false shows the
                                    // unavailable message and no dialog.
                                    Boolean found = response.getBoolean("found");
                                    if (!found) {
                                        showLinkUnavailable();
                                        return;
                                    }
                                    // Written into the item held in results, so a later tap on it
                                    // goes straight to the action dialog.
                                    item.link = response.getString("magnet");


                                    showActionDialog(item);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    try {
                                        showLinkUnavailable();
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                }

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(com.android.volley.VolleyError error) {
                                error.printStackTrace();
                                try {
                                    dismissProgress();
                                } catch (Exception e) {

                                }
                                try {
                                    showLinkUnavailable();
                                } catch (Exception e) {

                                }
                            }
                        });
                // Closes any dialog still open from an earlier tap before a new one is shown; the
                // first time, progressDialog is null and dismissProgress swallows the error.
                dismissProgress();
                try {
                    // Indeterminate and cancelable; both response listeners dismiss it when the
                    // request finishes.
                    progressDialog = ProgressDialog.show(getActivity(), null,
                            getString(R.string.loading), true, true);

                    ProgressBar pb = progressDialog.findViewById(android.R.id.progress);
                    pb.getIndeterminateDrawable().setColorFilter(
                            ThemeUtils.getThemeColor(getActivity()), PorterDuff.Mode.SRC_IN);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The application's shared request queue is used; if that fails, a new Volley
                // queue is created for this one request.
                try {
                    ((App) getActivity().getApplication()).getRequestQueue().add(jsObjRequest);
                } catch (Exception e) {
                    e.printStackTrace();

                    Volley.newRequestQueue(getContext()).add(jsObjRequest);
                }
            } else {
                showActionDialog(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog returns its choice with request code 7 and the item serialized under "object";
     * the "action_frag" tag lets onAttach reattach it.
     */
    private void showActionDialog(SearchItem item) {
        ChooseActionDialogFragment cd = ChooseActionDialogFragment.newInstance(item);
        cd.setTargetFragment(this, 7);
        cd.show(getFragmentManager(), "action_frag");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes are 7 for the action dialog, 6 for the category dialog and 5 for the sort
        // dialog. They must match the codes given when the dialogs are shown and again in
        // onAttach.
        if (requestCode == 7) {
            //choose action dialog
            DebugLog.log(resultCode + "");
            // Result codes 0 to 4 pick the action: open in a torrent client, share the link, copy
            // the link, share the info link, copy the info link.
            switch (resultCode) {
                case 0:
                    //open with the torrent client
                    SearchItem item = (SearchItem) data.getSerializableExtra("object");
                    // The literal text "null" is treated the same as a missing link.
                    if (item.link == null || item.link.equalsIgnoreCase("null")) {
                        showLinkUnavailable();
                        DebugLog.logItem(item);
                        return;
                    }
                    // If the configured client package is installed, the link is sent to it
                    // directly; if it is not installed, or starting it throws, a chooser is shown
                    // through openInExternalApp.
                    if (IntentUtils.isPackageInstalled(TorrentClientUtils.getClientPackage(getContext()),
                            getActivity().getPackageManager())) {
                        Intent i = new Intent(
                                Intent.ACTION_VIEW);
                        i.addCategory("android.intent.category.DEFAULT");
                        i.setData(Uri.parse(
                                item.link));
                        i.setPackage(
                                TorrentClientUtils.getClientPackage(getContext()));
                        try {
                            startActivity(i);
                        } catch (Exception e) {
                            openInExternalApp(item);
                        }
                    } else {
                        openInExternalApp(item);
                    }
                    break;
                case 1:
                    //send link
                    SearchItem item2 = (SearchItem) data.getSerializableExtra("object");
                    if (item2.link == null || item2.link.equalsIgnoreCase("null")) {
                        showLinkUnavailable();
                        DebugLog.logItem(item2);
                        return;
                    }
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, item2.link);
                    sendIntent.setType("text/plain");
                    // Wrapped in a chooser, so the user picks the app that receives the text.
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));

                    break;
                case 2:
                    //copy link
                    SearchItem item3 = (SearchItem) data.getSerializableExtra("object");
                    if (item3.link == null || item3.link.equalsIgnoreCase("null")) {
                        showLinkUnavailable();
                        DebugLog.logItem(item3);
                        return;
                    }
                    if (ClipboardUtils.copy(item3.link, getContext())) {
                        showToast(getString(R.string.link_copied_to_clipboard));
                    }
                    break;
                case 3:
                    //share info link
                    SearchItem item4 = (SearchItem) data.getSerializableExtra("object");
                    sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, item4.infoLink);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
                    break;
                case 4:
                    //copy info link
                    SearchItem item5 = (SearchItem) data.getSerializableExtra("object");
                    if (ClipboardUtils.copy(item5.infoLink, getContext())) {
                        showToast(getString(R.string.link_copied_to_clipboard));
                    }
                    break;

            }
        } else if (requestCode == 6) {
            // Page 0 plus a type 4 load replaces the list with the first page under the newly
            // chosen category.
            page = 0;
            // Defaults to index 0 when the dialog sends no "catIdx".
            selectedCategoryIndex = data.getIntExtra("catIdx", 0);
            loadResults(query, 4);
            // Every instance with a registered receiver, this one included while resumed, gets
            // this broadcast and runs applySavedFilters.
            Intent intent = new Intent("apbsttela.tom.change.cat.sort.broadcast.action");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        } else if (requestCode == 5) {
            page = 0;
            // Defaults to index 0 when the dialog sends no "sortIdx".
            selectedSortIndex = data.getIntExtra("sortIdx", 0);
            loadResults(query, 4);
            Intent intent = new Intent("apbsttela.tom.change.cat.sort.broadcast.action");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    private void loadResults(String q, int loadType) {
        // Offline, nothing is cleared: the current list and cache stay as they were. The loading
        // row of a type 2 load goes again, after the insert that onEndReached posted.
        if (!NetworkUtils.isOnline(getContext())) {
            showToast(getString(R.string.alert_no_internet));
            swipeRefreshLayout.setRefreshing(false);
            if (loadType == 2) {
                resultsRecyclerView.post(() -> {
                    results.remove(results.size() - 1);
                    resultsAdapter.notifyItemRemoved(results.size());
                    resultsAdapter.loading = false;
                });
            }
            return;
        }

        // Any type other than 2 empties the cache and the list before the fetch; type 2 keeps them
        // so the new page can be appended.
        if (loadType != 2) {
            swipeRefreshLayout.setRefreshing(true);
            providerRepository.clearCachedResults(providerId);
            results.clear();
            resultsAdapter.notifyDataSetChanged();
        }
        ProviderInfo info = providerRepository.getProvider(providerId);
        // Clears the "no results" message; onLoadFinished sets it again if the new load is empty.
        noResultsText.setText("");

        int sortId, catId;
        // An index outside this provider's array falls back to 0. Example: selectedSortIndex 5
        // with three sort ids becomes 0, and sort id sortIds[0] is used.
        try {
            sortId = info.sortIds[selectedSortIndex];
        } catch (Exception e) {
            selectedSortIndex = 0;
            sortId = info.sortIds[selectedSortIndex];
        }
        try {
            catId = info.categoryIds[selectedCategoryIndex];
        } catch (Exception e) {
            selectedCategoryIndex = 0;
            catId = info.categoryIds[selectedCategoryIndex];
        }
        // The URL takes the query, the sort and category ids as text, the current page, the
        // adult_mode preference and this provider alone.
        URL url = SearchUrlBuilder.build(
                info.searchUrl, q,
                sortId + "",
                catId + "",
                page,
                PreferenceManager.getDefaultSharedPreferences(getContext())
                        .getBoolean("adult_mode", false),
                new int[]{providerId},
                false, getActivity());

        // onCreateLoader's loader reads "load_type" and "q" back from this bundle.
        Bundle queryBundle = new Bundle();
        queryBundle.putInt("load_type", loadType);
        queryBundle.putString("q", url.toString());
        queryBundle.putInt("p_id", providerId);
        // Loaders are scoped to the activity and keyed by provider id, so each provider fragment
        // drives its own loader.
        LoaderManager lm = LoaderManager.getInstance(getActivity());

        Loader<ArrayList<SearchItem>> loader = lm.getLoader(providerId);

        // The first load creates the loader. Later loads restart it with the new bundle, so
        // onCreateLoader builds a fresh loader.
        if (loader == null) {
            lm.initLoader(providerId, queryBundle, this);
        } else {
            lm.restartLoader(providerId, queryBundle, this);
        }
    }

    @Override
    public Loader<ArrayList<SearchItem>> onCreateLoader(int id, final Bundle args) {

        // The anonymous loader keeps the args bundle it was created with, so each restart fetches
        // the URL of its own request.
        return new AsyncTaskLoader<ArrayList<SearchItem>>(getActivity()) {
            // Each loader fetches once; starting it again when the screen returns keeps what it
            // delivered, which the finish handler has already merged.
            private boolean started;

            @Override
            public ArrayList<SearchItem> loadInBackground() {
                String urlString = args.getString("q");

                // Set just before the fetch, so onLoadFinished sees the type of this load.
                loadType = args.getInt("load_type");

                // TextUtils.isEmpty is also true for null, so a missing or empty URL yields null
                // without a network call.
                if (urlString == null || TextUtils.isEmpty(urlString)) {
                    return null;
                }

                try {
                    URL url = new URL(urlString);
                    // Both the fetch and the parser get selectedSortIndex. Any network, JSON or
                    // parse error returns null, which onLoadFinished treats as no data.
                    JSONObject resultsJson = new JSONObject(NetworkUtils.fetch(url, selectedSortIndex));
                    return ResultParser.parse(resultsJson, selectedSortIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public void onStartLoading() {
                // started stays true for the life of this loader; a restart brings a new loader
                // whose flag starts false.
                if (args == null || started) {
                    return;
                }
                started = true;

                forceLoad();
            }

        };
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<SearchItem>> loader, ArrayList<SearchItem> data) {
        // A result can arrive after the fragment has left its activity; its views must not be
        // touched then.
        if (!isAdded()) {
            return;
        }
        swipeRefreshLayout.setRefreshing(false);
        // Three load types reach here: 2 appends the next page, 1 comes from the refresh in onRefresh(),
        // and any other value (4 from filter changes) replaces the whole list.
        if (loadType == 2) {
            //append the next page

            if (data != null && data.size() > 0) {
                // The page rises only when the page actually had items, so an empty page is asked
                // for again on the next end-of-list event.
                page++;
            }
            //Remove loading item
            if (results.size() > 0) {
                // Removes the null loading row that onEndReached appended.
                results.remove(results.size() - 1);
            }
            // After the removal the size equals the removed row's position. Example: 20 items plus
            // the loading row make 21, the removal leaves 20, and position 20 is reported as
            // removed.
            resultsAdapter.notifyItemRangeRemoved(results.size(), 1);

            if (data != null) {
                for (int m = 0; m < data.size(); m++) {
                    results.add(data.get(m));
                    // Each item gets its own insert notification at the new last position.
                    resultsAdapter.notifyItemInserted(results.size() - 1);
                }
            }
            resultsAdapter.loading = false;
        } else if (loadType == 1) {
            // A refresh raises the page even when data is null.
            page++;
            results.clear();
            if (data != null) {
                results.addAll(data);
            }

            resultsAdapter.notifyDataSetChanged();
        } else {
            if (data == null || data.size() == 0) {
                // The names are indexed by category id, not by index. Example: categoryIds {0,2,3}
                // with index 1 gives id 2, which picks category_video.
                String[] cats = new String[]{
                        getString(R.string.category_all),
                        getString(R.string.category_audio),
                        getString(R.string.category_video),
                        getString(R.string.category_ebooks),
                        getString(R.string.category_images),
                        getString(R.string.category_mobile),
                        getString(R.string.category_games),
                        getString(R.string.category_applications)};

                noResultsText.setText(getString(R.string.no_results_for_category) + " " +
                        cats[providerRepository.getProvider(providerId).categoryIds[selectedCategoryIndex]]);
            }

            results.clear();

            if (data != null) {
                // The page is not raised when the fetch failed and returned null.
                page++;
                results.addAll(data);
            }

            resultsAdapter.notifyDataSetChanged();
        }
        // The cache is overwritten with whatever the list now holds, so onActivityCreated can restore it
        // without a network call.
        providerRepository.clearCachedResults(providerId);
        // The list saved here has no loading row left, because a type 2 load removed it above.
        providerRepository.saveResults(results);

        resultsAdapter.loading = false;
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<SearchItem>> loader) {
    }

    /**
     * Empties the visible list and resets the page before a type 1 load. When loadResults then
     * finds no network, the cache still holds the old items.
     */
    @Override
    public void onRefresh() {
        results.clear();
        page = 0;
        resultsAdapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(true);

        loadResults(query, 1);
    }

    /**
     * Also called before any dialog has been shown; the null is caught here.
     */
    private void dismissProgress() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLinkUnavailable() {
        Toast.makeText(getContext(), getString(R.string.link_unavailable), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows a chooser for the link; if IntentUtils returns no chooser, the user is offered a
     * torrent client from the store instead.
     */
    private void openInExternalApp(SearchItem item) {
        try {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW);
            intent.addCategory("android.intent.category.DEFAULT");
            if (item.link != null) {
                intent.setData(Uri.parse(item.link));
                Intent intentChooser = IntentUtils.getChooserIntent(getActivity(), intent);
                if (intentChooser == null) {
                    showNoTorrentClientDialog();
                } else {
                    try {
                        startActivity(intentChooser);
                    } catch (Exception e) {
                        showLinkUnavailable();
                    }
                }
            } else {
                showLinkUnavailable();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showToast(String toast) {
        Toast.makeText(getContext(), toast, Toast.LENGTH_LONG).show();
    }

    private void showNoTorrentClientDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.alert_no_torrent_client));

        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.download_from_store), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no recommended client, the store is searched for "torrent client";
                // otherwise that client's store page opens.
                if (StoreUtils.getRecommendedClient(getContext()).length() == 0) {
                    IntentUtils.searchStore("torrent client", getActivity());
                } else {
                    IntentUtils.openStorePage(getActivity(), StoreUtils.getRecommendedClient(getContext()));
                }
            }
        });
        builder.show();
    }

    /**
     * Runs when this page's visibility changes. It applies the same saved-id mapping as
     * applySavedFilters but starts no reload; it only moves the indexes and tells the user which
     * saved filter this provider lacks.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            try {
                ProviderInfo info = providerRepository.getProvider(searchSession.providerId);
                boolean applyAvailable = false;
                boolean sortAvailable = false, catAvailable = false;
                String msg = "";

                int savedSortId = PreferenceManager.getDefaultSharedPreferences(getContext())
                        .getInt("sort_all", -1);

                int savedCatId = PreferenceManager.getDefaultSharedPreferences(getContext())
                        .getInt("cat_all", -1);

                int[] sortIds = info.sortIds;
                int[] catIds = info.categoryIds;

                // A saved id of -1 means no saved filter, so with both at -1 nothing happens.
                if (savedSortId >= 0 || savedCatId >= 0) {
                    if (savedSortId >= 0) {
                        if (savedSortId != sortIds[selectedSortIndex]) {
                            for (int k = 0; k < sortIds.length; k++) {
                                if (sortIds[k] == savedSortId) {
                                    selectedSortIndex = k;
                                    sortAvailable = true;
                                    break;
                                }
                            }
                        } else {
                            sortAvailable = true;
                        }
                        // Set for any saved sort, found or not, so the missing-filter message
                        // below is considered.
                        applyAvailable = true;
                    }
                    if (savedCatId >= 0) {
                        if (savedCatId != catIds[selectedCategoryIndex]) {
                            for (int k = 0; k < catIds.length; k++) {
                                if (catIds[k] == savedCatId) {
                                    selectedCategoryIndex = k;
                                    catAvailable = true;
                                    break;
                                }
                            }
                        } else {
                            catAvailable = true;
                        }
                        applyAvailable = true;
                    }

                    if (applyAvailable) {
                        if (savedSortId > -1 && !sortAvailable) {
                            // The names are indexed by the saved sort id. Example: saved id 3
                            // missing from sortIds {0,1} gives the sort_criteria_speed name in the
                            // message.
                            String[] tempSortNames = {
                                    getString(R.string.sort_criteria_best),
                                    getString(R.string.sort_criteria_seeders),
                                    getString(R.string.sort_criteria_peers),
                                    getString(R.string.sort_criteria_speed),
                                    getString(R.string.sort_criteria_latest),
                                    getString(R.string.sort_criteria_oldest),
                                    getString(R.string.sort_criteria_sizeA),
                                    getString(R.string.sort_criteria_sizeD),
                                    getString(R.string.sort_criteria_rating),
                                    getString(R.string.leechers),
                                    getString(R.string.name)};
                            msg += getString(R.string.sort_x_not_available_for_this_provider,
                                    tempSortNames[savedSortId]);
                        }
                        if (savedCatId > -1 && !catAvailable) {
                            String[] tempCatNames = {
                                    getString(R.string.category_all),
                                    getString(R.string.category_audio),
                                    getString(R.string.category_video),
                                    getString(R.string.category_ebooks),
                                    getString(R.string.category_images),
                                    getString(R.string.category_mobile),
                                    getString(R.string.category_games),
                                    getString(R.string.category_applications)};
                            // trim() later removes the leading blank lines when only the category
                            // is missing.
                            msg += "\n\n" + getString(R.string.category_x_not_available_for_this_provider,
                                    tempCatNames[savedCatId]);
                        }
                        if (msg.length() > 0) {
                            try {
                                ((SearchResultsActivity2) getActivity()).toast = Toast.makeText(getContext(),
                                        msg.trim(), Toast.LENGTH_LONG);
                                ((SearchResultsActivity2) getActivity()).toast.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so that onResume has a receiver to register.
        categorySortReceiver = new CategorySortReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause. Every registration must be undone there, or
        // broadcasts keep reaching this instance.
        LocalBroadcastManager
                .getInstance(getContext()).registerReceiver(categorySortReceiver,
                new IntentFilter("apbsttela.tom.change.cat.sort.broadcast.action"));
    }

    @Override
    public void onPause() {
        // unregister the receiver from the local broadcast manager
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(categorySortReceiver);
        // super.onPause() runs only after the receiver has been removed.
        super.onPause();
    }

    /**
     * Handles the category or sort change broadcast while this fragment is resumed.
     */
    public final class CategorySortReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Reloads only if the saved preferences point to a filter that differs from the
                // current one and this provider offers it.
                applySavedFilters();
            }
        }
    }
}
