/*
 * Tests the action menu of single results on the results screen for "linux", served by Backend's
 * catalogue. Each test taps a row, found by its title prefix, on one provider's tab. It then picks
 * a row of the action dialog and checks what leaves the app: the started intent, the clipboard or
 * a toast. A result without a magnet link goes through Backend's name lookup first, and a sponsor
 * row skips the dialog and opens the browser.
 */
package pr.adcda.bilbaora;

import static backend.Host.nextStarted;
import static backend.Host.page;
import static backend.Host.results;
import static backend.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import backend.Host;

import net.search.engine2.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ActionsTest extends ResultsScreenTest {
    /**
     * The magnet link the Linux Mint 21 row carries; open, share and copy must all pass it on
     * unchanged.
     */
    private static final String MINT_LINK = "magnet:?xt=urn:btih:713c6d6c56014b0ed4f11c0d26b81bc45aaeaf41";

    /** Taps the row of the provider at index whose title starts with name. */
    private void tap(int index, String name) {
        // Only attached children are searched, so the row must be among those laid out; a title
        // further down the list fails with "not shown".
        RecyclerView list = page(activity, index).getView().findViewById(R.id.detailRecycleView);
        // Rows are bound only after the page's search answers, so the list is empty until then.
        waitFor(() -> list.getChildCount() > 0);
        for (int n = 0; n < list.getChildCount(); n++) {
            if (((TextView) list.getChildAt(n)).getText().toString().startsWith(name)) {
                list.getChildAt(n).performClick();
                return;
            }
        }
        throw new AssertionError(name + " not shown");
    }

    /** Taps row of the action dialog, which lists choices rows. */
    private void choose(int choices, int row) {
        AlertDialog dialog = (AlertDialog) Host.dialog(activity, "action_frag");
        // The count differs between results: five for the Mint row with a link, three for the Arch
        // row that is looked up by name. Checking it pins which menu was built before a row index
        // is tapped.
        assertEquals(choices, dialog.getListView().getAdapter().getCount());
        dialog.getListView().performItemClick(null, row, row);
        // Later asserts read the chosen action's effects, so the main thread is run until the
        // dialog has gone.
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void resultWithoutLinkIsLookedUpByName() {
        // Beta's Arch row has no link of its own. Row 2 of its three choices copies, so the link
        // must first be fetched by name from Backend's magnet lookup and stored back on the item.
        tap(1, "Arch Linux 2024.01");
        choose(3, 2);
        assertEquals("magnet:?xt=urn:btih:e10e9e96fa8816e465293b087781b3408cb51d58", results(page(activity, 1)).get(0).link);
        assertEquals(results(page(activity, 1)).get(0).link, clipboard());
    }

    @Test
    public void resultNotFoundByNameIsUnavailable() {
        // Backend's lookup finds no row of that name with a link, so the app toasts and never
        // shows the action dialog.
        tap(1, "Linux unknown mirror");
        waitFor(() -> "Link unavailable".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("action_frag"));
    }

    @Test
    public void openUsesTheInstalledClient() {
        // Registering a package under the libretorrent name makes that client count as installed,
        // so row 0 opens the link straight in it.
        PackageInfo client = new PackageInfo();
        client.packageName = "org.proninyaroslav.libretorrent";
        shadowOf(activity.getPackageManager()).installPackage(client);
        tap(0, "Linux Mint 21");
        choose(5, 0);
        Intent open = nextStarted();
        assertEquals(client.packageName, open.getPackage());
        assertEquals(MINT_LINK, open.getDataString());
    }

    @Test
    public void openWithoutHandlerOffersTheStore() {
        tap(0, "Linux Mint 21");
        choose(5, 0);
        // With no client installed the app shows a prompt instead, and its positive button starts
        // the store page for that package.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=org.proninyaroslav.libretorrent", nextStarted().getDataString());
    }

    @Test
    public void shareLinkAndInfoLink() {
        tap(0, "Linux Mint 21");
        choose(5, 1);
        // The started intent wraps the real send intent in EXTRA_INTENT, as a chooser intent does,
        // so the text is read from the inner one.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MINT_LINK, share.getStringExtra(Intent.EXTRA_TEXT));
        // Each action closes the dialog, so the row is tapped again for the second choice.
        tap(0, "Linux Mint 21");
        choose(5, 3);
        share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://info.example/0", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void copyLinkAndInfoLink() {
        tap(0, "Linux Mint 21");
        choose(5, 2);
        assertEquals(MINT_LINK, clipboard());
        assertEquals("Link copied to clipboard", ShadowToast.getTextOfLatestToast());
        tap(0, "Linux Mint 21");
        // Row 4 copies the info link, not the magnet link, and is read back from the same
        // clipboard.
        choose(5, 4);
        assertEquals("https://info.example/0", clipboard());
    }

    @Test
    public void sponsorResultOpensInTheBrowser() {
        // Gamma's sponsor row opens without the action dialog, so the first started intent is
        // already the browser view.
        tap(2, "Learn Linux");
        Intent open = nextStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://sponsor.example/linux", open.getDataString());
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip; if nothing was copied the clip is null and the
        // test fails here.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
