/*
 * Checks loading on the results screen for "linux". Each tab shows its own provider's answer.
 * Pull-to-refresh and scrolling ask Backend for page 0 and for the next page. An empty category
 * answer shows the no-results text, and a lost connection toasts without wiping or stalling the
 * list. Backend.lastSearch, the query string of the last request, shows what was asked, and
 * Host.results reads each fragment's list directly.
 */
package pr.adcda.bilbaora;

import static backend.Host.page;
import static backend.Host.results;
import static backend.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Host;

import net.search.engine2.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pr.adcda.bilbaora.adapters.ResultsAdapter;
import pr.adcda.bilbaora.results.SearchResultsFragment;

public class SearchTest extends ResultsScreenTest {

    /** Pulls the page's list down as a finger would. */
    static void pull(SearchResultsFragment page) {
        SwipeRefreshLayout layout = page.getView().findViewById(R.id.swipeRefreshLayout);
        long t = SystemClock.uptimeMillis();
        // All events share one timestamp t. The gesture goes down near the top and moves in 20 px
        // steps to y 600, far enough for the layout to start its refresh.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 600; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        // Drawing frames lets the animations started by the release run before the test goes on.
        Host.drawFrames(page.getActivity());
    }

    @Test
    public void searchShowsEachProvidersResultsInItsTab() {
        assertEquals("Beta", activity.tabLayout.getTabAt(1).getText());
        // Alpha pages at 10 rows and has more matches, while Beta and Gamma answer 6 and 4 rows
        // for "linux".
        int[] counts = {10, 6, 4};
        for (int n = 0; n < 3; n++) {
            SearchResultsFragment page = page(activity, n);
            assertEquals(counts[n], results(page).size());
            // Each item must carry its own tab's provider id, which catches answers mixed across
            // tabs.
            assertEquals(page.providerId, results(page).get(0).providerId);
            RecyclerView list = page.getView().findViewById(R.id.detailRecycleView);
            waitFor(() -> list.getChildCount() > 0);
            assertEquals(results(page).get(0).title, ((TextView) list.getChildAt(0)).getText().toString());
        }
    }

    @Test
    public void pullToRefreshReloadsFirstPage() {
        SearchResultsFragment page = page(activity, 0);
        // Cleared first so the wait below can only pass on a request made by the pull.
        backend.lastSearch = null;
        pull(page);

        waitFor(() -> backend.lastSearch != null && results(page).size() == 10);
        // page=0 shows that the refresh starts over rather than loading the next page.
        assertTrue(backend.lastSearch, backend.lastSearch.contains("page=0"));
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPage() throws InterruptedException {
        SearchResultsFragment page = page(activity, 0);
        RecyclerView list = page.getView().findViewById(R.id.detailRecycleView);
        List<Integer> inserted = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                // Only start positions are kept, which is enough to tell the loading row from the
                // appended rows.
                inserted.add(start);
            }
        });
        // Showing the tenth row, the last of the first page, asks for page 1; Alpha has 13
        // matches, so it adds 3.
        list.scrollToPosition(9);
        waitFor(() -> results(page).size() == 13);
        assertTrue(backend.lastSearch.contains("page=1"));
        assertEquals("Slackware Linux 15 (25 seeders, 3500 MB)", results(page).get(12).title);
        // the loading row, then each appended row at its own position
        assertEquals(Arrays.asList(10, 10, 11, 12), inserted);

        // leaving the screen and coming back loads nothing again
        screen.pause().stop().restart().start().resume();
        // A plain sleep, since waitFor cannot wait for nothing to happen; it gives Backend's
        // server thread time to answer any request the restart made.
        Thread.sleep(500);
        // Frames let any load or scroll set off by the restart reach the list before the rows are
        // counted.
        Host.drawFrames(activity);
        assertEquals(13, results(page).size());
        assertEquals("Slackware Linux 15 (25 seeders, 3500 MB)", results(page).get(12).title);
    }

    @Test
    public void emptyAnswerShowsNoResultsForTheCategory() {
        SearchResultsFragment page = page(activity, 0);
        // Backend answers an empty results array for this category, and the page switches to the
        // message naming it.
        Host.applyFromMenu(activity, page, R.id.action_category, 3, false);
        TextView noResults = page.getView().findViewById(R.id.tvNoResultsForThisCat);
        waitFor(() -> "No results for category E-books".equals(noResults.getText().toString()));
        assertEquals(0, results(page).size());
    }

    @Test
    public void offlineLoadToastsAndKeepsTheList() {
        SearchResultsFragment page = page(activity, 0);
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the sort below fails with a toast before the list changes.
        shadowOf(manager).setActiveNetworkInfo(null);
        Host.applyFromMenu(activity, page, R.id.action_sort, 3, false);
        waitFor(() -> "No internet connection".equals(ShadowToast.getTextOfLatestToast()));
        // The 10 rows of the earlier answer stay rather than being cleared.
        assertEquals(10, results(page).size());

        // at the end of the list the loading row goes again, and paging is not left waiting
        RecyclerView list = page.getView().findViewById(R.id.detailRecycleView);
        list.scrollToPosition(9);
        // Paging meets the same missing network, so a second toast marks that failed attempt.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        Host.drawFrames(activity);
        assertEquals(10, results(page).size());
        // The adapter's loading flag is read directly; false means a later scroll to the end can
        // ask for the page again.
        assertFalse(((ResultsAdapter) list.getAdapter()).loading);
    }
}
