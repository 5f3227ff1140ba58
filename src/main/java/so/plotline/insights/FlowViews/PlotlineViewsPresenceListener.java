/*
 * Receives the subset of searched elements found visible on screen.
 */
package so.plotline.insights.FlowViews;

import java.util.List;

public interface PlotlineViewsPresenceListener {
    void onViewsPresent(List<ElementSearchObject> found);
}
