/*
 * Exercises the sort and category dialogs of the results screen against Backend.
 * Host.applyFromMenu picks a row, sets or clears "use for all" and applies. The tests then read
 * Backend.lastSearch, the page's list and the saved sort_all preference. They also check that a
 * setting saved for all providers is reported when another provider does not offer it.
 */
package pr.adcda.bilbaora;

import static backend.Host.applyFromMenu;
import static backend.Host.dialog;
import static backend.Host.page;
import static backend.Host.results;
import static backend.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.search.engine2.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import pr.adcda.bilbaora.models.SearchItem;
import pr.adcda.bilbaora.results.SearchResultsFragment;

public class SortCategoryTest extends ResultsScreenTest {
    private SearchResultsFragment alpha;

    @Before
    public void showFirstPage() {
        // Alpha is the first tab, and most tests sort or filter its page.
        alpha = page(activity, 0);
    }

    private static List<String> titles(SearchResultsFragment page) {
        List<String> titles = new ArrayList<>();
        for (SearchItem item : results(page)) {
            titles.add(item.title);
        }
        return titles;
    }

    @Test
    public void sortAppliedReordersTheList() {
        applyFromMenu(activity, alpha, R.id.action_sort, 3, false);
        // Both conditions are needed because the old order also has ten rows, so the size alone
        // does not show the new answer.
        waitFor(() -> titles(alpha).size() == 10 && titles(alpha).get(0).startsWith("Alpine"));
        List<String> sorted = new ArrayList<>(titles(alpha));
        // Row 3 sends sort=10, which Backend orders by lower-cased name; a case-insensitive sort
        // of the same titles must match.
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, titles(alpha));
        // The default passed to getInt is 0, so -1 shows the key was written even with use for all
        // left off.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("sort_all", 0));
    }

    @Test
    public void rowTappedBeforeRotationIsApplied() {
        // Only the row is tapped, not applied, so the choice must survive inside the open dialog
        // across recreate.
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        ((ListView) dialog(activity, "sort_frag").findViewById(R.id.list_dialog)).performItemClick(null, 3, 3);
        // recreate builds a new activity, so the field moves to it and to its restored dialog.
        activity = screen.recreate().get();
        // Cleared so the wait sees only the request made by the apply.
        backend.lastSearch = null;
        ((AlertDialog) dialog(activity, "sort_frag")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> backend.lastSearch != null);
        // sort=10 is what row 3 sends, showing the row tapped before rotation was kept.
        assertTrue(backend.lastSearch, backend.lastSearch.contains("sort=10"));
    }

    @Test
    public void categoryAppliedFiltersTheList() {
        applyFromMenu(activity, alpha, R.id.action_category, 4, false);
        // Row 4 sends category 7, which holds 8 of Alpha's rows for "linux".
        waitFor(() -> backend.lastSearch.contains("cat=7") && results(alpha).size() == 8);
    }

    @Test
    public void useForAllReachesAnotherProvidersPage() {
        applyFromMenu(activity, alpha, R.id.action_sort, 1, true);
        // The default passed here is -1, so reading 1 shows the saved value rather than a
        // fallback.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("sort_all", -1));
        SearchResultsFragment beta = page(activity, 1);
        // Beta's page, never set directly, loads with the saved sort: Backend's sort 1 orders by
        // seeders descending, so the 1100-seeder row leads and the 4-seeder row ends its six.
        waitFor(() -> titles(beta).size() == 6 && titles(beta).get(0).startsWith("Ubuntu Linux 22.04 Desktop (1100"));
        assertTrue(titles(beta).get(5).startsWith("Linux unknown mirror (4 seeders"));
    }

    @Test
    public void savedSortAndCategoryNotOfferedToastOnShowingThePage() {
        applyFromMenu(activity, alpha, R.id.action_sort, 2, true);
        applyFromMenu(activity, alpha, R.id.action_category, 3, true);
        // Showing Beta is enough to trigger the check; the toast joins both messages, sort first,
        // with a blank line between them.
        page(activity, 1);
        waitFor(() -> ("Sort \"Latest\" is not available for this provider\n\n"
                + "Category \"E-books\" is not available for this provider").equals(ShadowToast.getTextOfLatestToast()));
    }
}
