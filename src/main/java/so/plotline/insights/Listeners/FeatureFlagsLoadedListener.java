package so.plotline.insights.Listeners;

/**
 * Host-app callback, called once the feature flags of the latest config have been stored.
 */
public interface FeatureFlagsLoadedListener {
    void onLoaded();
}
