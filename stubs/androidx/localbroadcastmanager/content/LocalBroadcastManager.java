// Stand-in for AndroidX LocalBroadcastManager (not served): broadcasts within the app's process,
// matched by the framework's IntentFilter and delivered on the main thread.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean unregistered;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        mainHandler = new Handler(appContext.getMainLooper());
    }

    // One per application.
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // AndroidX keeps its first instance for the whole process. Here a different application
        // context replaces the instance and drops its registrations.
        if (instance == null || instance.appContext != appContext)
            instance = new LocalBroadcastManager(appContext);
        return instance;
    }

    // A receiver registered twice receives each broadcast twice.
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                Registration r = it.next();
                if (r.receiver == receiver) {
                    r.unregistered = true;
                    it.remove();
                }
            }
        }
    }

    // May be called from any thread; false when no receiver matches.
    public boolean sendBroadcast(Intent intent) {
        List<Registration> matches = new ArrayList<>();
        synchronized (registrations) {
            for (Registration r : registrations) {
                // With resolve false the filter sees only the intent's explicit type. AndroidX
                // first resolves the type of a content URI through the content resolver, then
                // matches.
                if (r.filter.match(appContext.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0)
                    matches.add(r);
            }
        }
        if (matches.isEmpty())
            return false;
        mainHandler.post(() -> {
            for (Registration r : matches) {
                if (!r.unregistered)
                    r.receiver.onReceive(appContext, intent);
            }
        });
        return true;
    }
}
