/*
 * The README's start command: starts the Backend stand-in on 127.0.0.1, launches the app under
 * Robolectric with native graphics, searches for -Dquery and prints and draws each screen it
 * reaches into target/screens.
 */
package backend;

import android.app.Activity;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pr.adcda.bilbaora.activities.MainActivity;
import pr.adcda.bilbaora.activities.SearchResultsActivity2;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend backend = new Backend();
        try {
            new File("target/screens").mkdirs();
            MainActivity main = Host.startMain(backend.url);
            SearchResultsActivity2 results = Host.search(main, System.getProperty("query", "linux")).get();
            show(main, "main", main.getWindow().getDecorView());
            for (int n = 0; n < results.tabLayout.getTabCount(); n++) {
                View page = Host.page(results, n).getView();
                Host.waitFor(() -> page.isShown() && page.getHeight() > 0);
                show(results, "results-" + results.tabLayout.getTabAt(n).getText(), page);
            }
        } finally {
            backend.stop();
        }
    }

    private static void show(Activity activity, String name, View content) throws Exception {
        String file = "target/screens/" + name + ".png";
        Host.savePng(activity, file);
        System.out.println("=== " + name + " (" + file + ")\n" + activity.getTitle() + "\n"
                + (activity instanceof SearchResultsActivity2
                ? Host.texts(((SearchResultsActivity2) activity).tabLayout) : "") + Host.texts(content));
    }
}
