package so.plotline.insights.FlowViews;

/**
 * Called when a Lottie animation has been loaded into the cache.
 */
public interface LottieLoadListener {
    void onLoaded();
}
