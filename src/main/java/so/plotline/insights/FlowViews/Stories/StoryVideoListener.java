/*
 * Receives how far a video has been watched, as a percentage string reported once per step by
 * VideoPlayerView.
 */
package so.plotline.insights.FlowViews.Stories;

public interface StoryVideoListener {
    void onPercent(String percent);
}
