package pr.adcda.bilbaora;

import static backend.Host.search;
import static backend.Host.startMain;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pr.adcda.bilbaora.activities.SearchResultsActivity2;

/** Starts the backend and opens the results screen for "linux" from the main screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class ResultsScreenTest {
    protected Backend backend;
    protected SearchResultsActivity2 activity;

    @Before
    public void openResults() throws Exception {
        backend = new Backend();
        activity = search(startMain(backend.url), "linux");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }
}
