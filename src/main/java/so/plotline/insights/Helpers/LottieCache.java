/*
 * Loads Lottie animations from URLs and keeps loaded compositions in an LRU cache on one shared
 * instance. loadAndCache fills the cache and signals a LottieLoadListener when loading ends either
 * way, and getCachedComposition reads a composition back by URL. loadAnimationInto plays a URL
 * directly in a view without touching the cache.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.util.LruCache;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieListener;

import so.plotline.insights.FlowViews.LottieLoadListener;

public class LottieCache {

  /**
   * INSTANCE is created by class initialization the first time this holder class is used.
   */
  public static class LottieCacheHolder {
    public static final LottieCache INSTANCE = new LottieCache();

    public static LottieCache getInstance() {
      return INSTANCE;
    }
  }

  public static LottieCache getInstance() {
    return LottieCacheHolder.getInstance();
  }

  /**
   * Capacity counts entries because sizeOf is not overridden: caching a 21st distinct URL evicts
   * the least recently used one.
   */
  public LruCache<String, LottieComposition> cache = new LruCache<>(20);

  public LottieCache() {
  }

  public static void loadAnimationInto(Context context, LottieAnimationView lottieAnimationView, String url) {
    try {
      LottieCompositionFactory.fromUrl(context, url)
        .addListener(result -> {
          lottieAnimationView.setComposition(result);
          lottieAnimationView.playAnimation();
        });
    } catch (Exception e) {
      DebugHelper.logException(e);
    }
  }

  public void cacheComposition(String url, LottieComposition composition) {
    cache.put(url, composition);
  }

  public LottieComposition getCachedComposition(String url) {
    return cache.get(url);
  }

  /**
   * An empty or null URL and a failed load call the listener too, with nothing cached, so the
   * preload goes on without the animation.
   */
  public void loadAndCache(Context context, String url, LottieLoadListener lottieLoadedListener) {
    try {
      if (url != null && !url.isEmpty()) {
        LottieCompositionFactory.fromUrl(context, url)
          .addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition result) {
              // Stored before onLoaded so a caller reading getCachedComposition inside the
              // callback finds it.
              cacheComposition(url, result);
              lottieLoadedListener.onLoaded();
            }
          })
          .addFailureListener(error -> lottieLoadedListener.onLoaded());
      } else {
        lottieLoadedListener.onLoaded();
      }
    } catch (Exception e) {
      DebugHelper.logException(e);
    }
  }
}
