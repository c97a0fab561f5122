/*
 * Gives each test a fresh Backend on its own port, so tests share no server state, and stops it
 * afterwards. Subclasses use screen to drive the lifecycle, such as recreate or pause and resume,
 * and use activity for views.
 */
package pr.adcda.bilbaora;

import static backend.Host.search;
import static backend.Host.startMain;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pr.adcda.bilbaora.activities.SearchResultsActivity2;

/** Starts the backend and opens the results screen for "linux" from the main screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class ResultsScreenTest {
    protected Backend backend;
    /**
     * Kept alongside activity because recreate replaces the activity instance, and tests must then
     * read it anew through this controller.
     */
    protected ActivityController<SearchResultsActivity2> screen;
    protected SearchResultsActivity2 activity;

    @Before
    public void openResults() throws Exception {
        backend = new Backend();
        screen = search(startMain(backend.url), "linux");
        activity = screen.get();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }
}
