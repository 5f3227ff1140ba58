package so.plotline.insights.Helpers;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.Plotline;

/**
 * Loads reward images into Glide's cache, with the options the flow views display them with, and
 * remembers which ones finished. A reveal waits on its image: a loaded image reports revealed,
 * a failed one reports not revealed.
 */
public class ImageLoader {
    public interface RevealListener {
        void onRevealed(boolean revealed);
    }

    public static ImageLoader instance;
    public final Set<String> loadedUrls = new HashSet<>();
    public final Set<String> loadingUrls = new HashSet<>();
    public final Map<String, List<RevealListener>> pending = new HashMap<>();

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Starts loading the image with the resumed activity; nothing happens without one.
     */
    public void load(String url) {
        Activity activity = Plotline.getInstance().getResumedActivity();
        if (activity != null) {
            fetch(activity, url);
        }
    }

    /**
     * Reports at once when the image is already loaded, otherwise when its load ends. An empty
     * URL never reports.
     */
    public void load(String url, View target, RevealListener listener) {
        if (url == null || url.isEmpty() || listener == null) return;
        boolean loaded;
        synchronized (this) {
            loaded = loadedUrls.contains(url);
            if (!loaded) {
                List<RevealListener> waiting = pending.get(url);
                if (waiting == null) {
                    waiting = new ArrayList<>();
                    pending.put(url, waiting);
                }
                waiting.add(listener);
            }
        }
        if (loaded) {
            listener.onRevealed(true);
        } else {
            fetch(target.getContext(), url);
        }
    }

    public void fetch(Context context, String url) {
        if (url == null || url.isEmpty() || context == null) return;
        synchronized (this) {
            if (loadedUrls.contains(url)) return;
            // A URL that is already loading is not requested twice.
            if (!loadingUrls.add(url)) return;
        }
        FlowViewUtils.prefetchImage(url, context.getApplicationContext(), new FlowViewUtils.ImagePrefetchCallback() {
            @Override
            public void onReady() {
                deliver(url, true);
            }

            @Override
            public void onFailed() {
                DebugHelper.log("Reward image failed: " + url);
                deliver(url, false);
            }
        });
    }

    public void deliver(String url, boolean loaded) {
        List<RevealListener> waiting;
        synchronized (this) {
            if (loaded) {
                loadedUrls.add(url);
            }
            loadingUrls.remove(url);
            waiting = pending.remove(url);
        }
        if (waiting == null) return;
        for (RevealListener listener : waiting) {
            try {
                listener.onRevealed(loaded);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }
}
