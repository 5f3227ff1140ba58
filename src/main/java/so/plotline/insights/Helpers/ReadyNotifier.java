package so.plotline.insights.Helpers;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tells the widgets on screen to render again, for example once the user turns out to be a test
 * user. Listeners are held weakly, so a widget that is gone drops out on its own.
 */
public class ReadyNotifier {
    public static ReadyNotifier instance;
    public final List<WeakReference<WidgetRefreshListener>> listeners = new ArrayList<>();

    public static synchronized ReadyNotifier getInstance() {
        if (instance == null) {
            instance = new ReadyNotifier();
        }
        return instance;
    }

    public synchronized void addListener(WeakReference<WidgetRefreshListener> listener) {
        listeners.add(listener);
    }

    // Listeners render views, so they are called on the main thread
    public void notifyReady() {
        new Handler(Looper.getMainLooper()).post(() -> {
            List<WidgetRefreshListener> alive = new ArrayList<>();
            synchronized (this) {
                Iterator<WeakReference<WidgetRefreshListener>> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    WidgetRefreshListener listener = iterator.next().get();
                    if (listener == null) {
                        iterator.remove();
                    } else {
                        alive.add(listener);
                    }
                }
            }
            for (WidgetRefreshListener listener : alive) {
                try {
                    listener.onRefresh();
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
        });
    }
}
