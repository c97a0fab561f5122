/*
 * Stand-in for the short name of the shrunk support library's LocalBroadcastManager. It is one of
 * its own, since SearchResultsFragment.n() walks its insides: b maps each receiver to its records,
 * c each action to its records, and a record (d.b) holds the filter a, the receiver b and the dead
 * flag d. Broadcasts are delivered on the main thread.
 */
package android.support.v4.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

public final class d {

    public static final class b {
        public final IntentFilter a;
        public final BroadcastReceiver b;
        public boolean d;

        b(IntentFilter filter, BroadcastReceiver receiver) {
            a = filter;
            b = receiver;
        }
    }

    private static d instance;

    public final HashMap<BroadcastReceiver, ArrayList<b>> b = new HashMap<>();
    public final HashMap<String, ArrayList<b>> c = new HashMap<>();
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private d(Context context) {
        this.context = context;
    }

    public static d a(Context context) {
        synchronized (d.class) {
            if (instance == null || instance.context != context.getApplicationContext()) {
                instance = new d(context.getApplicationContext());
            }
            return instance;
        }
    }

    public void a(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (b) {
            b record = new b(filter, receiver);
            ArrayList<b> records = b.get(receiver);
            if (records == null) {
                records = new ArrayList<>();
                b.put(receiver, records);
            }
            records.add(record);
            for (int k = 0; k < filter.countActions(); k++) {
                ArrayList<b> actionRecords = c.get(filter.getAction(k));
                if (actionRecords == null) {
                    actionRecords = new ArrayList<>();
                    c.put(filter.getAction(k), actionRecords);
                }
                actionRecords.add(record);
            }
        }
    }

    public boolean a(final Intent intent) {
        final ArrayList<b> targets = new ArrayList<>();
        synchronized (b) {
            ArrayList<b> records = c.get(intent.getAction());
            if (records != null) {
                for (b record : records) {
                    if (record.a.match(intent.getAction(), intent.getType(), intent.getScheme(),
                            intent.getData(), intent.getCategories(), "d") >= 0) {
                        targets.add(record);
                    }
                }
            }
        }
        handler.post(() -> {
            for (b record : targets) {
                if (!record.d) {
                    record.b.onReceive(context, intent);
                }
            }
        });
        return !targets.isEmpty();
    }
}
