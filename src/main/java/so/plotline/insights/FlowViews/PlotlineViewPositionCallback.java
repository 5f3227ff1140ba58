package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.view.View;

import java.util.List;

import so.plotline.insights.Models.ClientElementSelector;

/**
 * Finds elements on screen for flows, page inspection and page capture. PlotlineInternal holds the
 * default one (native views, Compose coordinates, the host WebView); an app can replace it through
 * PlotlineInternal.setPositionCallback.
 */
public interface PlotlineViewPositionCallback {
    // Every element of the page with its position, for page capture
    void getAllElements(Activity activity, PlotlineScreenshotPositionsCompleteListener callback);

    // Position of one element; the listener gets null when it is not visible
    void getViewPosition(Activity activity, String fragmentId, String elementId, ClientElementSelector clientElementSelector, PlotlineViewPositionCompleteListener viewPositionCompleteListener);

    View getView(Activity activity, String fragmentId, String elementId, ClientElementSelector clientElementSelector);

    // Reports, once, which of the searched elements are visible
    void areViewsPresent(Activity activity, List<ElementSearchObject> dependenciesToSearch, PlotlineViewsPresenceListener callback);
}
