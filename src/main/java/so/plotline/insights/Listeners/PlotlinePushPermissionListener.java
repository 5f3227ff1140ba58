package so.plotline.insights.Listeners;

/**
 * Host-app callback with the result of the push notification permission request.
 */
public interface PlotlinePushPermissionListener {
    void onPermission(boolean granted);
}
