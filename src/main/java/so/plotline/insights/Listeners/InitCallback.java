package so.plotline.insights.Listeners;

/**
 * Host-app callback for the outcome of Plotline.init.
 */
public interface InitCallback {
    void onInitialized();

    void onFailure(String message);
}
