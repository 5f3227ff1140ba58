/*
 * Preloads the media a flow step or survey needs before it is shown: images, fonts, videos, audio,
 * attribute values for text tags, web views and Lottie files. Each loader takes a list and a
 * LoadListener. Most walk the list from the front, removing each finished item and calling
 * themselves again, so the lists passed in must be mutable and are emptied as they go.
 * loadFlowSteps and loadQuestions chain the loaders through nested onComplete callbacks, so each
 * stage starts only after the previous one finishes. VideoLoadTask and AudioDownloadTask are
 * handed to TaskRunner; they do their network and file work in doInBackground and report from
 * onPostExecute.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Database.AttributeEntry;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.FlowViews.LottieLoadListener;
import so.plotline.insights.FlowViews.Stories.StoryCallback;
import so.plotline.insights.FlowViews.WebView.PlotlineWebView;
import so.plotline.insights.Models.ConditionalStudy;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.PlayerSettings;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.Modal.StudyDialog;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.AttributesTask;
import so.plotline.insights.Tasks.TaskRunner;

public class ResourceLoader {

    /**
     * Completion contract for every loader. It has one abstract method, so the chains below pass
     * lambdas for onComplete, and those lambdas inherit the default onError, which only logs.
     */
    public interface LoadListener {
        void onComplete();
        default void onError(String err) {
            DebugHelper.log(err);
        }
    }

    /**
     * Prefetches images one at a time from the front of the list. For ["a","b"] it fetches a and
     * removes it, then fetches b and removes it, then reaches the empty-list branch and calls
     * onComplete once. The list is modified in place, so it must support remove.
     */
    public static void loadImages(Context context, List<String> images, LoadListener callback) {
        if(callback == null) {
            return;
        }
        if (images == null || images.size() == 0) {
            callback.onComplete();
            return;
        }
        String image = images.get(0);
        FlowViewUtils.prefetchImage(image, context, new FlowViewUtils.ImagePrefetchCallback() {
            @Override
            public void onReady() {
                // remove(Object) drops only the first equal entry, so a duplicated URL is fetched
                // once for each time it appears.
                if (images.contains(image)) {
                    images.remove(image);
                    loadImages(context, images, callback);
                } else {
                    callback.onComplete();
                }
            }

            @Override
            public void onFailed() {
                DebugHelper.log("Image Failed for resource: " + image);
                // A failure ends the walk either way, and the remaining images are not fetched.
                // With the image-fail flag on, the error goes to the listener; otherwise the chain
                // is told it completed.
                if(Plotline.getInstance().getShouldEnableImageFail()) {
                    callback.onError("Failed to load image: " + image);
                } else {
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * Resolves attribute values for the given text tags in the background and stores them on the
     * flow step before completing; callback must be non-null for anything to happen.
     */
    public static void loadLiquidAttributes(Context context, List<String> tags, FlowStep flowStep, LoadListener callback) {
        if(callback == null) {
            return;
        }
        if (tags == null || tags.size() == 0) {
            callback.onComplete();
            return;
        }
        TaskRunner.execute(new AttributesTask(tags, null,  (userAttributes, eventAttributes) -> {
            Map<String, String> attributesMap = new HashMap<>();

            // Only user attributes feed the map; when a key repeats, the later entry's value wins.
            for (AttributeEntry entry: userAttributes) {
                attributesMap.put(entry.key, entry.value);
            }

            // Both fields are set before onComplete, so the next stage in the chain already sees
            // them.
            flowStep.customData = attributesMap;
            flowStep.tags = tags;
            callback.onComplete();
        }));
    }

    /**
     * Loads the font for each style entry in list order, removing each entry once its typeface
     * callback fires and then recursing until the list is empty. There is no failure branch here;
     * the chain moves on only when FontLoader calls back.
     */
    public static void loadFonts(Context context, List<ConditionalStudy> studies, LoadListener callback) {
        // call callback on last resource load
        if(callback == null) {
            return;
        }
        if (studies == null || studies.size() == 0) {
            callback.onComplete();
            return;
        }
        ConditionalStudy study = studies.get(0);
        FontLoader.loadFont(context, study, typeface -> {
            if (studies.contains(study)) {
                studies.remove(study);
                loadFonts(context, studies, callback);
            } else {
                callback.onComplete();
            }
        });
    }

    /**
     * Caches each Lottie file in order; onLoaded is called for every URL, loaded or not.
     */
    public static void loadLotties(Context context, List<String> lotties, LoadListener callback) {
        if(callback == null) {
            return;
        }
        if (lotties == null || lotties.isEmpty()) {
            callback.onComplete();
            return;
        }

        // Works from the front of the list like loadImages; the URL is removed only when its load
        // callback fires, so the next file starts after the previous one finishes.
        String lottieUrl = lotties.get(0);
        LottieCache.getInstance().loadAndCache(context, lottieUrl, new LottieLoadListener() {
            @Override
            public void onLoaded() {
                if (lotties.contains(lottieUrl)) {
                    lotties.remove(lottieUrl);
                    loadLotties(context, lotties, callback);
                } else {
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * Requires non-null videos and callback. Only the first layout is processed and the rest of
     * the list is ignored, so the listener fires once.
     */
    public static void loadVideos(Context context, List<Layout> videos, LoadListener callback) {
        if(videos.size() == 0) {
            callback.onComplete();
            return;
        }
        Layout step = videos.get(0);

        // fetch the first video and store its dimensions on the layout's video settings
        TaskRunner.execute(new VideoLoadTask(context, PlayerSettings.getPlaybackUrl(step), new StoryCallback() {
            @Override
            public void onVideoReady(String localFile, int videoHeight, int videoWidth) {
                // Width goes to pipOffsetX and height to pipOffsetY, and showLoader is cleared
                // because the video is ready.
                PlayerSettings videoSettings = step.videoSettings;
                videoSettings.pipOffsetX = videoWidth;
                videoSettings.pipOffsetY = videoHeight;
                videoSettings.showLoader = false;
                callback.onComplete();
            }

            @Override
            public void onError(Exception e) {
                // A failed load sets showLoader and still calls onComplete, so the chain moves
                // past the video stage instead of stopping.
                step.videoSettings.showLoader = true;
                callback.onComplete();
            }
        }));
    }

    /**
     * Replaces any existing file at the target path with a fresh GET download; a null path makes
     * this a no-op. A failed download leaves no file behind.
     */
    public static void downloadFile(String uri, String localFilePath) throws Exception {
        if(localFilePath == null) return;
        File file = new File(localFilePath);
        if(file.exists()) {
            file.delete();
        }
        URL url = new URL(uri);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("GET");
        c.connect();
        // The output file is opened before the response stream, so an HTTP error thrown by
        // getInputStream still leaves an empty file, which the catch deletes.
        try (FileOutputStream fos = new FileOutputStream(file); InputStream is = c.getInputStream()) {
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = is.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            file.delete();
            throw e;
        } finally {
            // The connection is released on both success and failure.
            c.disconnect();
        }
    }

    /**
     * Resolves a playable video and its pixel size off the main thread. doInBackground records
     * width, height or error in fields, and onPostExecute reads them to choose the callback, so
     * these fields are the hand-off between the two phases.
     */
    public static class VideoLoadTask extends AsyncTask<Void, Void, Void> {

        public StoryCallback callback;
        public String storyUrl;
        public Context context;
        /**
         * Upper bound on the files kept in storyVideos by deleteOldFiles.
         */
        public int maxFiles = 15;
        public int width = 0;
        public int height = 0;
        /**
         * Set only when doInBackground catches an exception, and it takes priority over every
         * other outcome in onPostExecute.
         */
        public Exception error;

        public VideoLoadTask(Context context, String storyUrl, StoryCallback callback) {
            this.context = context;
            this.storyUrl = storyUrl;
            this.callback = callback;
        }


        @Override
        public Void doInBackground(Void... voids) {
            try {
                // The codec limits are reduced to their larger side, and a stream variant fits
                // only if both of its dimensions are within that bound.
                Pair<Integer, Integer> codecMax = FlowViewUtils.getMaxCodecSize();
                if (PlayerSettings.isHlsUrl(storyUrl)) {
                    List<HlsPlaylistParser.StreamVariant> qualities = HlsPlaylistParser.parseVariants(storyUrl);
                    int maxCodecSize = Math.max(codecMax.first, codecMax.second);
                    if (qualities.isEmpty()) return null;
                    // Picks the first fitting variant in list order. With limits (1920, 1080) the
                    // bound is 1920, so a 2560x1440 variant is skipped and a following 1920x1080
                    // one is chosen. If none fit, or the list is empty, width and height stay 0
                    // and onPostExecute still reports the stream as ready.
                    for (HlsPlaylistParser.StreamVariant quality : qualities) {
                        if (quality.width <= maxCodecSize &&
                                quality.height <= maxCodecSize) {
                            width = quality.width;
                            height = quality.height;
                            break;
                        }
                    }
                    return null;
                }
                // Download and store chached path
                String cachePath = FlowViewUtils.getVideoCachePath(this.context, storyUrl);
                File cacheFile = new File(cachePath);
                // The File above is built before this null check, so a null path fails there and
                // is reported as an error.
                if (cachePath != null) {
                    // deleteOldFiles runs only when a download is about to happen, before the new
                    // file is written.
                    if (!cacheFile.exists()) {
                        deleteOldFiles();
                        ResourceLoader.downloadFile(storyUrl, cachePath);
                    }
                    // Getting intrinsic width and height
                    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                    try {
                        metaRetriever.setDataSource(cachePath);
                        // parseInt throws if a metadata value is missing, and the outer catch
                        // turns that into an error result.
                        width = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                        height = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    } finally {
                        // Released on every path, including when parsing fails.
                        metaRetriever.release();
                    }
                }
            } catch (Exception e) {
                error = e;
            }
            return null;
        }

        @Override
        public void onPostExecute(Void variable) {
            super.onPostExecute(variable);
            try {
                // The checks run in this order: a stored error, then a size above the codec bound
                // (reported as "Video Corrupted"), then the HLS case, which returns the original
                // URL, and otherwise the cache path. A 3840x2160 download against a 1920 bound is
                // rejected here even though it downloaded.
                Pair<Integer, Integer> codecMax = FlowViewUtils.getMaxCodecSize();
                int maxCodecSize = Math.max(codecMax.first, codecMax.second);
                if (error != null) {
                    callback.onError(error);
                } else if (width > maxCodecSize || height > maxCodecSize) {
                    callback.onError(new Exception("Video Corrupted"));
                } else if (PlayerSettings.isHlsUrl(storyUrl)) {
                    callback.onVideoReady(storyUrl, height, width);
                } else {
                    // The cache path is derived again from the URL rather than stored, so it must
                    // resolve to the same path doInBackground wrote to.
                    String newPath = FlowViewUtils.getVideoCachePath(context, storyUrl);
                    callback.onVideoReady(newPath, height, width);
                }
            } catch (Exception e) {
                callback.onError(e);
            }
        }

        /**
         * With 18 files and maxFiles 15, the list is sorted newest first and the entries at
         * indexes 15 to 17, the three oldest, are deleted; with 15 files or fewer nothing is
         * removed.
         */
        public final void deleteOldFiles() {

            // trim the storyVideos directory once it holds more than maxFiles files
            File dir = context.getFilesDir();
            File file = new File(dir, "storyVideos");
            try {

                // listFiles returns null when the folder does not exist; the exception that
                // follows is caught below and logged, and nothing is deleted.
                java.io.File[] files = file.listFiles();

                DebugHelper.log("Number of files: " + String.valueOf(files.length));
                if (files.length > this.maxFiles) {

                    // sort by last modified time, newest first
                    Arrays.sort(files, new java.util.Comparator<File>() {
                        public int compareByModified(File file, File file2) {
                            return Long.compare(file2.lastModified(), file.lastModified());
                        }

                        @Override
                        public int compare(File o1, File o2) {
                            return compareByModified(o1, o2);
                        }
                    });

                    // delete every file after the newest maxFiles entries
                    File[] sub = Arrays.copyOfRange(files, this.maxFiles, files.length);
                    for (File file_rm : Arrays.asList(sub)) {
                        boolean deleted = file_rm.delete();
                        // A failed delete is only logged, and the loop continues with the
                        // remaining files.
                        if (!deleted) {
                            DebugHelper.log("Error Removing File:" + file_rm.getPath());
                        }
                    }
                }
            } catch (Exception e) {
                DebugHelper.log("Error reading contents of storyVideos directory: " + e.getMessage());
            }
        }
    }

    /**
     * Downloads the step's audio before completing; a null or empty link completes at once.
     * callback must be non-null.
     */
    public static void loadAudio(Context context, String audioLink, FlowStep flowStep, LoadListener callback) {
        if(audioLink == null || audioLink.isEmpty()) {
            callback.onComplete();
            return;
        }
        TaskRunner.execute(new AudioDownloadTask(context, audioLink,  callback, flowStep));
    }

    /**
     * Fetches the audio into its cache path. The listener always completes, even when the download
     * fails, because doInBackground swallows exceptions.
     */
    public static class AudioDownloadTask extends AsyncTask<Void, Void, Void> {

        public LoadListener listener;
        public String audioUrl;
        public FlowStep flowStep;
        public Context context = null;

        public AudioDownloadTask(Context context, String audioUrl, LoadListener listener, FlowStep flowStep) {
            this.context = context;
            this.listener = listener;
            this.audioUrl = audioUrl;
            this.flowStep = flowStep;
        }


        @Override
        public Void doInBackground(Void... voids) {
            try {
                // Download and store chached path
                String cachePath = FlowViewUtils.getAudioCachePath(this.context, audioUrl);
                if (cachePath != null) {
                    File cacheFile = new File(cachePath);
                    if (cacheFile.exists()) {
                        cacheFile.delete();
                    }
                    ResourceLoader.downloadFile(audioUrl, cachePath);
                    // Runs only after downloadFile returns without throwing, so the step becomes
                    // non-dismissible only once its audio is on disk.
                    flowStep.dismissible = false;
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        public void onPostExecute(Void res) {
            super.onPostExecute(res);
            // Called on every outcome, so the flow chain never stops at the audio stage.
            listener.onComplete();
        }
    }


    /**
     * Builds a PlotlineWebView for the first layout and attaches it to that layout, then waits for
     * onPageFinished before removing that entry and moving to the next. The list must be non-null
     * and mutable; an empty list completes at once.
     */
    public static void loadWebViews(Context context, List<Layout> webViews, LoadListener onLoadComplete) {
        if (webViews.size() == 0) {
            onLoadComplete.onComplete();
            return;
        }
        PlotlineWebView webView = new PlotlineWebView(context, webViews.get(0));
        // The view is stored on the layout, so it stays reachable after the list entry is removed.
        webViews.get(0).webView = webView;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webViews.remove(0);
                loadWebViews(context, webViews, onLoadComplete);
            }
        });
    }

    /**
     * Preloads what the survey questions need in the order images, fonts, web views, Lottie files;
     * the fonts come from the study styles rather than from the questions.
     */
    public static void loadQuestions(Context context, List<SurveyQuestion> questions, LoadListener callback) {
        List<String> imageLinks = StudyDialog.getImageUrls(questions);
        List<ConditionalStudy> enabledStudies = StudyDialog.getStyleFonts();
        List<String> lotties = StudyDialog.getLottieUrls(questions);
        List<Layout> webViews = StudyDialog.getWebViewMedia(questions);
        loadImages(context, imageLinks, new LoadListener() {
            @Override
            public void onComplete() {
                // fonts/styles
                loadFonts(context, enabledStudies, ()->
                // webviews
                loadWebViews(context, webViews, ()->
                        // lotties
                        loadLotties(context, lotties, callback)));
            }

            @Override
            public void onError(String err) {
                // Only an image failure reaches the caller's onError, because the later stages get
                // lambdas whose errors are only logged.
                callback.onError(err);
            }
        });
    }

    /**
     * Uses the same chaining for a flow step, with the longer order images, fonts, videos, audio,
     * text attributes, web views, Lottie files. Every list is gathered from the layout up front,
     * before any stage runs.
     */
    public static void loadFlowSteps(Context context, final FlowStep flowStep, LoadListener callback) {
        List<String> imageLinks = FlowViewBuilder.collectImageUrls(flowStep.layout);
        List<ConditionalStudy> enabledStudies = FlowViewBuilder.collectStyles(flowStep.layout);
        List<Layout> videoSteps = FlowViewBuilder.findVideoSteps(flowStep.layout);
        List<String> tags = FlowViewBuilder.collectTextValues(flowStep.layout);
        List<String> lotties = FlowViewBuilder.collectLottieUrls(flowStep.layout);
        List<Layout> webViews = FlowViewBuilder.findWebViewSteps(flowStep.layout);
        String audioLink = flowStep.audioUrl;
        loadImages(context, imageLinks, new LoadListener() {
            @Override
            public void onComplete() {
                // fonts/styles
                loadFonts(context, enabledStudies, ()->
                // videos
                loadVideos(context, videoSteps, ()->
                // audio
                loadAudio(context, audioLink, flowStep, ()->
                // tags
                loadLiquidAttributes(context, tags, flowStep, ()->
                // webviews
                loadWebViews(context, webViews, ()->
                        // lotties
                        loadLotties(context, lotties, callback))))));
            }

            @Override
            public void onError(String err) {
                // As in loadQuestions, only the image stage can report an error to callback; video
                // and audio failures still complete the chain.
                callback.onError(err);
            }
        });
    }
}
