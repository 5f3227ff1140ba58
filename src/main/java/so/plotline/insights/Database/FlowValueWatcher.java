package so.plotline.insights.Database;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * Watches the stored values of the user attributes named by tags. After every write to table
 * attributes (identify, logout), each started watcher gets the current values of its tags on the
 * main thread.
 */
public class FlowValueWatcher {

    public interface ValuesListener {
        void onValues(Map<String, String> values);
    }

    public static InvalidationTracker.Observer observer;

    public final List<String> tags;
    public final ValuesListener listener;

    public FlowValueWatcher(List<String> tags, ValuesListener listener) {
        this.tags = tags;
        this.listener = listener;
    }

    /**
     * Keeps the watcher in Plotline's attribute monitors; the database observer behind them all is
     * added once, off the main thread.
     */
    public static void start(FlowValueWatcher watcher) {
        List<FlowValueWatcher> monitors = Plotline.getInstance().getAttributeMonitors();
        synchronized (monitors) {
            monitors.add(watcher);
        }
        final UserDatabase db = Plotline.getInstance().getDb();
        if (db == null) {
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            synchronized (FlowValueWatcher.class) {
                if (observer != null) {
                    return;
                }
                observer = new InvalidationTracker.Observer("attributes") {
                    @Override
                    public void onInvalidated(@NonNull Set<String> tables) {
                        notifyWatchers(db);
                    }
                };
                db.getInvalidationTracker().addObserver(observer);
            }
        });
    }

    public static void notifyWatchers(UserDatabase db) {
        List<FlowValueWatcher> monitors = Plotline.getInstance().getAttributeMonitors();
        List<FlowValueWatcher> watchers;
        synchronized (monitors) {
            watchers = new ArrayList<>(monitors);
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        for (final FlowValueWatcher watcher : watchers) {
            try {
                final Map<String, String> values = new HashMap<>();
                for (AttributeEntry entry : db.getAttributeDao().getByKeys(watcher.tags)) {
                    values.put(entry.key, entry.value);
                }
                mainHandler.post(() -> watcher.listener.onValues(values));
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }
}
