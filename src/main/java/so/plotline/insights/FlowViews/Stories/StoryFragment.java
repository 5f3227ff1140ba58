/*
 * Renders one story slide as a full-page fragment. Image slides load through Glide and fade in;
 * video slides are fetched by a background VideoLoadTask and play in a VideoPlayerView. It reports
 * media state back to the dialog through StoryDialogListener: markSlideViewed when media is ready,
 * which starts the progress bar; pause and resume around buffering; and nextSlide when the video
 * fails. The URL, type and background colour travel in the arguments Bundle. The listener and
 * settings are set through setters and must be in place before onCreateView, which uses both.
 */
package so.plotline.insights.FlowViews.Stories;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.FlowViews.VideoPlayerView;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.LottieCache;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Models.PlayerSettings;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.StorySettings;
import so.plotline.insights.R;
import so.plotline.insights.Tasks.TaskRunner;

public class StoryFragment extends Fragment implements StoryCallback {

    public ImageView imageView;
    public VideoPlayerView videoView;
    public FrameLayout videoContainer;
    public LottieAnimationView loaderView;
    public Boolean isReady = false;

    public StoryDialogListener storyDialogListener;
    public StoryVideoListener videoDepthCallback;
    /**
     * Replaced by setStorySettings; otherwise this default instance is what onCreateView reads.
     */
    public StorySettings storySettings = new StorySettings();

    /**
     * Only the media URL, slide type and background colour go into the arguments. The video
     * callback is stored in a field, not in the Bundle.
     */
    public static StoryFragment newInstance(Slide slide, StoryVideoListener videoDepthCallback) {
        StoryFragment fragment = new StoryFragment();
        Bundle args = new Bundle();
        args.putString("story_url", slide.getMediaUrl());
        args.putString("slide_type", slide.slideType);
        args.putString("slide_background_color", slide.slideBackgroundColor);
        fragment.setArguments(args);
        fragment.videoDepthCallback = videoDepthCallback;
        return fragment;
    }

    public void setStoryDialogListener(StoryDialogListener listener) {
        this.storyDialogListener = listener;
    }

    public void setStorySettings(StorySettings storySettings) {
        this.storySettings = storySettings;
    }

    /**
     * The type "IMAGE" gets the image layout and any other value, null included, gets the video
     * layout. Only "VIDEO" goes on to set up a player. Touch handling is attached for every type.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String url = getArguments().getString("story_url");
        String type = getArguments().getString("slide_type");
        String bgColor = getArguments().getString("slide_background_color");
        View view;

        if (type != null && type.equals("IMAGE")) {
            view = inflater.inflate(R.layout.plotline_story_fragment_layout, container, false);
        } else {
            view = inflater.inflate(R.layout.plotline_story_video_fragment_layout, container, false);
        }

        // Applies the slide's background colour only when it parses as a valid colour; otherwise
        // the layout's own background stays.
        if (StyleHelper.isValidHexColor(bgColor)) {
            view.setBackgroundColor(Color.parseColor(bgColor));
        }

        loaderView = view.findViewById(R.id.story_loader);
        // Shows the configured Lottie loader, looping forever, as a centred square of loaderSize
        // dp. With no animation set, the loader keeps its layout defaults.
        if (!storySettings.loadingLottie.isEmpty()) {
            loaderView.setRepeatCount(LottieDrawable.INFINITE);
            LottieCache.loadAnimationInto(getContext(), loaderView, storySettings.loadingLottie);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    (int) FlowViewUtils.dpToPx(storySettings.loaderSize), (int) FlowViewUtils.dpToPx(storySettings.loaderSize));
            params.gravity = Gravity.CENTER;
            loaderView.setLayoutParams(params);
            loaderView.playAnimation();
        }
        if (type != null && type.equals("IMAGE")) {
            imageView = view.findViewById(R.id.story_image);
            // Starts fully transparent and fades in over 300 ms once Glide delivers the image.
            imageView.setAlpha(0f);
            Glide.with(this)
                    .load(url)
                    .fitCenter()
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // The slide goes on without its image, as a ready one: the loader goes
                            // and its bar starts, so the story moves on. Glide still handles the
                            // failure as usual.
                            return onResourceReady(null, model, target, null, isFirstResource);
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            try {
                                // Starting the dialog's bar here means the slide's time counts
                                // from when the image is ready, not from when the page was
                                // created. Returning false below still lets Glide set the
                                // drawable.
                                storyDialogListener.markSlideViewed();
                                loaderView.setVisibility(View.GONE);
                                imageView.animate().alpha(1f).setDuration(300).start();
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                            return false;
                        }
                    }).into(imageView);
        } else if (type != null && type.equals("VIDEO")) {
            videoContainer = view.findViewById(R.id.media_container);
            FrameLayout.LayoutParams componentParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            componentParams.gravity = Gravity.CENTER;
            // The player is built now but added to the container only in onVideoReady, after the
            // file is available.
            videoView = new VideoPlayerView(getContext(), null, false, false, videoDepthCallback, null, storySettings);
            videoView.setLayoutParams(componentParams);

            videoView.setVideoStatusListener(new VideoPlayerView.VideoStatusListener() {
                @Override
                public void onReady() {
                    try {
                        // Buffering and readiness drive the dialog directly: buffering fades the
                        // chrome and freezes progress, and readiness restores both.
                        storyDialogListener.onResumeSlide();
                        loaderView.setVisibility(View.GONE);
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                };

                @Override
                public void onBuffering() {
                    try {
                        storyDialogListener.onPauseSlide();
                        loaderView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                }
            });

            try {
                // Loads the video off the main thread and reports back through onVideoReady or
                // onError on this fragment.
                TaskRunner.execute(new ResourceLoader.VideoLoadTask(getContext(), url, this));
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }

        view.setOnTouchListener(new StoryTouchListener(this, type));

        return view;
    }

    @Override
    public void onVideoReady(String file, int height, int width) {
        try {
            // The file is either an HLS URL, which is streamed as-is, or a local path, which is
            // wrapped in a file Uri. When it is null or empty, this setup is skipped but the view
            // is still added and played below.
            if (file != null && !file.isEmpty()) {
                loaderView.setVisibility(View.GONE);
                videoView.setHeightVideo(height);
                videoView.setWidthVideo(width);
                storyDialogListener.markSlideViewed();
                if (PlayerSettings.isHlsUrl(file)) {
                    videoView.setVideoURI(Uri.parse(file));
                } else {
                    videoView.setVideoURI(Uri.fromFile(new java.io.File(file)));
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
            // If setup throws, the player is never added to the container or started.
            return;
        }

        try {
            videoContainer.addView(videoView);
            videoView.playVideo();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onError(Exception e) {
        // Skips ahead so that a failed video does not leave the story stuck on a slide whose bar
        // never starts.
        storyDialogListener.nextSlide();
        DebugHelper.log(e.getMessage());
    }
}
