/*
 * Result of a background video load (ResourceLoader.VideoLoadTask): the playable file or HLS URL
 * with the video's pixel size, or the error that stopped the load.
 */
package so.plotline.insights.FlowViews.Stories;

public interface StoryCallback {
    void onVideoReady(String file, int height, int width);

    void onError(Exception e);
}
