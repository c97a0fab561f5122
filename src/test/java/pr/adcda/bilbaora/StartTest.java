/*
 * Covers the main screen's start: loading the provider list from Backend, and the connection_error
 * dialog when the server is down or no network is active. It also covers that dialog's retry and
 * cancel buttons. Host.providersLoaded reports whether ProviderRegistry holds any provider.
 */
package pr.adcda.bilbaora;

import static backend.Host.providersLoaded;
import static backend.Host.startMain;
import static backend.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import backend.Backend;
import backend.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pr.adcda.bilbaora.activities.MainActivity;
import pr.adcda.bilbaora.models.ProviderInfo;
import pr.adcda.bilbaora.providers.ProviderRegistry;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void startLoadsTheProvidersFromTheBackend() {
        startMain(backend.url);
        waitFor(Host::providersLoaded);
        // Gamma is id 3 in Backend's list; its fields show that the name, the false paging flag
        // and the lookup URL were all parsed from the JSON.
        ProviderInfo gamma = ProviderRegistry.getInstance(RuntimeEnvironment.getApplication()).getProvider(3);
        assertEquals("Gamma", gamma.name);
        assertFalse(gamma.supportsPaging);
        assertEquals(backend.url + "/magnet", gamma.magnetLookupUrl);
    }

    @Test
    public void failedStartShowsTheDialogAndRetryLoads() throws Exception {
        // Stopping the server before the start makes the first provider request fail.
        backend.stop();
        MainActivity main = startMain(backend.url);
        AlertDialog dialog = (AlertDialog) Host.dialog(main, "connection_error");
        assertFalse(providersLoaded());
        // A new Backend binds a fresh free port, so server_url is rewritten and committed
        // synchronously before retry; otherwise the retry would reach the stopped address.
        backend = new Backend();
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("server_url", backend.url).commit();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(Host::providersLoaded);
    }

    @Test
    public void offlineStartShowsTheDialogAndCancelCloses() {
        // With no active network the same dialog appears even though Backend is running.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = startMain(backend.url);
        AlertDialog dialog = (AlertDialog) Host.dialog(main, "connection_error");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancel finishes the main activity, and the providers stay unloaded.
        waitFor(main::isFinishing);
        assertFalse(providersLoaded());
    }
}
