/*
 * Tests the main screen's search history after searching "debian" and then "linux", which puts the
 * newer query at row 0. act taps a history row and then a row of its item_action dialog: 0
 * searches again, 1 deletes. Results are checked in the list's adapter and, for a deletion, in
 * ProviderRegistry's stored history.
 */
package pr.adcda.bilbaora;

import static backend.Host.nextStarted;
import static backend.Host.search;
import static backend.Host.startMain;
import static backend.Host.waitFor;
import static org.junit.Assert.assertEquals;

import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import backend.Backend;
import backend.Host;

import net.search.engine2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pr.adcda.bilbaora.activities.MainActivity;
import pr.adcda.bilbaora.providers.ProviderRegistry;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private Backend backend;
    private MainActivity main;
    private ListView history;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        main = startMain(backend.url);
        search(main, "debian");
        search(main, "linux");
        history = main.findViewById(R.id.history);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Taps the history row at position and the action at which. */
    private void act(int position, int which) {
        history.performItemClick(history.getChildAt(position), position, position);
        AlertDialog dialog = (AlertDialog) Host.dialog(main, "item_action");
        dialog.getListView().performItemClick(null, which, which);
    }

    @Test
    public void searchAgainOpensTheResultsOfThatQuery() {
        assertEquals("debian", history.getAdapter().getItem(1).toString());
        act(1, 0);
        assertEquals("debian", nextStarted().getStringExtra("query"));
        // Searching again adds a new entry on top rather than moving the old one, so the count
        // goes from 2 to 3.
        waitFor(() -> history.getAdapter().getCount() == 3);
        assertEquals("debian", history.getAdapter().getItem(0).toString());
    }

    @Test
    public void deleteRemovesTheQueryFromTheListAndTheDatabase() {
        // A second debian search makes three rows: debian, linux, debian.
        search(main, "debian");
        act(0, 1);
        // Deleting row 0 removes every entry of that query, so the count drops from 3 to 1,
        // leaving only linux in the list and in the database.
        waitFor(() -> history.getAdapter().getCount() == 1);
        assertEquals("linux", history.getAdapter().getItem(0).toString());
        assertEquals(1, ProviderRegistry.getInstance(main).getHistory().size());
    }
}
