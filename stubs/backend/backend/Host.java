/*
 * Stand-in for the Android system that hosts the app here: under Robolectric it points the app's
 * server setting at a Backend, launches the launcher activity, types a query and presses search,
 * starts the activities the app asks for, and reads or draws their screens. The tests and the
 * README's start command use it.
 */
package backend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.search.engine2.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import pr.adcda.bilbaora.activities.MainActivity;
import pr.adcda.bilbaora.activities.SearchResultsActivity2;
import pr.adcda.bilbaora.models.SearchItem;
import pr.adcda.bilbaora.providers.ProviderRegistry;
import pr.adcda.bilbaora.results.SearchResultsFragment;

public final class Host {

    /** Runs the main thread, clock included, until condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches the launcher activity with the server setting at serverUrl. */
    public static MainActivity startMain(String serverUrl) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", serverUrl).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static boolean providersLoaded() {
        return !ProviderRegistry.getInstance(RuntimeEnvironment.getApplication()).getProviders().isEmpty();
    }

    /** Types query on the main screen, presses search and opens the results screen it asks for. */
    public static ActivityController<SearchResultsActivity2> search(MainActivity main, String query) {
        waitFor(Host::providersLoaded);
        ((EditText) main.findViewById(R.id.query)).setText(query);
        main.findViewById(R.id.search).performClick();
        Intent intent = nextStarted();
        return Robolectric.buildActivity(SearchResultsActivity2.class, intent).setup();
    }

    public static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Selects the tab of the provider at index and returns its page. */
    public static SearchResultsFragment page(SearchResultsActivity2 activity, int index) {
        activity.tabLayout.getTabAt(index).select();
        SearchResultsFragment[] page = new SearchResultsFragment[1];
        waitFor(() -> (page[0] = (SearchResultsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + index)) != null
                && page[0].isResumed());
        return page[0];
    }

    /** Opens the page's sort or category dialog from the menu, taps row, sets "use for all" and applies. */
    public static void applyFromMenu(SearchResultsActivity2 activity, SearchResultsFragment page,
                                     int menuItem, int row, boolean forAll) {
        shadowOf(activity).clickMenuItem(menuItem);
        String tag = menuItem == R.id.action_sort ? "sort_frag" : "cat_frag";
        AlertDialog alert = (AlertDialog) dialog(activity, tag);
        ((ListView) alert.findViewById(R.id.list_dialog)).performItemClick(null, row, row);
        CheckBox useForAll = alert.findViewById(R.id.checkbox);
        if (useForAll.isChecked() != forAll) {
            useForAll.performClick();
        }
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown under tag. */
    public static android.app.Dialog dialog(Activity activity, String tag) {
        DialogFragment[] dialog = new DialogFragment[1];
        waitFor(() -> (dialog[0] = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(tag)) != null && dialog[0].getDialog() != null && dialog[0].getDialog().isShowing());
        return dialog[0].getDialog();
    }

    /** The list a page holds, whether or not its rows are on screen. */
    @SuppressWarnings("unchecked")
    public static List<SearchItem> results(SearchResultsFragment page) {
        try {
            Field field = SearchResultsFragment.class.getDeclaredField("results");
            field.setAccessible(true);
            return (List<SearchItem>) field.get(page);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts shown in view and its children, a line each. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
                out.append(texts(((ViewGroup) view).getChildAt(n)));
            }
        }
        return out.toString();
    }

    /** Draws the window as the screen would for a second, so that view animations run. */
    public static void drawFrames(Activity activity) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        View root = activity.getWindow().getDecorView();
        for (int frame = 0; frame < 10; frame++) {
            // the drawing time that ViewRootImpl sets for each frame
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime",
                    SystemClock.uptimeMillis());
            root.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void savePng(Activity activity, String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
