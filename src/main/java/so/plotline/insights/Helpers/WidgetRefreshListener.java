package so.plotline.insights.Helpers;

/**
 * Called when the SDK is ready, so a widget waiting for it can render again.
 */
public interface WidgetRefreshListener {
    void onRefresh();
}
