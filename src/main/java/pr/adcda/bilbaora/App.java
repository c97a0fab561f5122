/*
 * Keeps process-wide state on the Application object: the registry field, which
 * ProviderRegistry.getInstance sets on first use, and one request queue.
 */
package pr.adcda.bilbaora;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import pr.adcda.bilbaora.providers.ProviderRegistry;

public final class App extends Application {
    /**
     * The registry of this process, made by ProviderRegistry.getInstance.
     */
    public ProviderRegistry registry;
    private RequestQueue requestQueue;

    /**
     * The one Volley queue of the app.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built on the first call and reused after that, so every request shares the same
            // queue.
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }
}
