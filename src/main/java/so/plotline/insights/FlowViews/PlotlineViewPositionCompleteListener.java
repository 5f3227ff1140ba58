package so.plotline.insights.FlowViews;

import so.plotline.insights.Models.ViewPosition;

public interface PlotlineViewPositionCompleteListener {
    // A null position means the element is not visible
    void onViewReady(ViewPosition viewPosition);
}
