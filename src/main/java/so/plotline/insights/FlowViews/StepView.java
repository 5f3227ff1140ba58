/*
 * Builds a video step as a frame holding a VideoPlayerView, optional play, pause, mute and unmute
 * icons, an optional loading Lottie, and optionally a content view layered over the video. The
 * constructor calls setupViews once, which reads the layout's video settings to build and stack
 * these children and to wire the click handlers and player listeners. On the first rendered frame,
 * background content is shown, the play icon is hidden, repeat is applied, and the default mute
 * state is set. For PIPVIDEO steps, setState later shows or hides the content view and resizes the
 * mute icons. It reuses the topOffset that setupViews derived from the video's aspect ratio.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.media3.common.Player;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import so.plotline.insights.FlowController;
import so.plotline.insights.FlowViews.Stories.StoryVideoListener;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.LottieCache;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.PlayerSettings;

public class StepView extends FrameLayout {

    public Context appContext;

    public Layout layout;
    public View contentView;
    public FlowStep flowStep;
    public StoryVideoListener depthCallback;
    public FlowController.ActionListener actionListener;
    /**
     * Last value passed to setState; stored for every step type, though only PIPVIDEO steps react
     * to it.
     */
    public Boolean expanded = false;

    public ImageView playButton;
    public ImageView pauseButton;
    public ImageView muteButton;
    public ImageView unmuteButton;
    public VideoPlayerView videoView;
    /**
     * Pixel distance from the top of the screen to the video, used to push the mute icons down
     * when expanded.
     */
    public int topOffset = 0;

    /**
     * Stays null when no loading Lottie is configured; the status listener checks for that.
     */
    public LottieAnimationView loadingAnimation;

    /**
     * layout.videoSettings and flowStep.stepType must be non-null, because setupViews reads them
     * without checks.
     */
    public StepView(@NonNull Context context, Layout layout, View contentView, FlowStep flowStep, StoryVideoListener depthCallback, FlowController.ActionListener actionListener) {
        super(context);

        this.appContext = context;
        this.layout = layout;
        this.contentView = contentView;
        this.flowStep = flowStep;
        this.depthCallback = depthCallback;
        this.actionListener = actionListener;

        setupViews();
    }

    public void setState(boolean expand) {
        expanded = expand;

        // Only PIPVIDEO steps with a content view change anything here; other steps just record
        // the flag.
        if (contentView == null || !this.flowStep.stepType.equals("PIPVIDEO")) {
            return;
        }

        if (expanded) {
            contentView.setVisibility(VISIBLE);

            // Unless the content fills the screen, the offset becomes the larger of the
            // aspect-derived offset and the content height. For example, an offset of 300 px and a
            // content height of 500 px give 500.
            if (contentView.getHeight() != FlowViewUtils.getScreenHeight()) {
                topOffset = Math.max(topOffset, contentView.getHeight());
            }

            if (muteButton != null && unmuteButton != null) {
                // The resize is posted to the button's queue, so it runs on the UI thread after
                // this call returns.
                muteButton.post(() -> {
                    int iconSize = (int) FlowViewUtils.dpToPx(layout.videoSettings.maxPipIconSize);
                    // Expanded icons take the maximum PiP size and add topOffset to one margin, so
                    // they move past the space above the video.
                    FlowViewUtils.setLayoutSize(muteButton, iconSize, 0, (int) FlowViewUtils.dpToPx(layout.videoSettings.pipIconMargin), (int) FlowViewUtils.dpToPx(layout.videoSettings.pipIconMargin) + topOffset, 0);
                    FlowViewUtils.setLayoutSize(unmuteButton, iconSize, 0, (int) FlowViewUtils.dpToPx(layout.videoSettings.pipIconMargin), (int) FlowViewUtils.dpToPx(layout.videoSettings.pipIconMargin) + topOffset, 0);
                });
            }
        } else {
            contentView.setVisibility(INVISIBLE);

            if (muteButton != null && unmuteButton != null) {
                muteButton.post(() -> {
                    // Collapsed icons take the minimum PiP size with plain margins and no offset.
                    int iconSize = (int) FlowViewUtils.dpToPx(layout.videoSettings.minPipIconSize);
                    FlowViewUtils.setLayoutSize(muteButton, iconSize, 0, (int) FlowViewUtils.dpToPx(layout.videoSettings.pipIconMargin), (int) FlowViewUtils.dpToPx(layout.videoSettings.pipIconMargin), 0);
                    FlowViewUtils.setLayoutSize(unmuteButton, iconSize, 0, (int) FlowViewUtils.dpToPx(layout.videoSettings.pipIconMargin), (int) FlowViewUtils.dpToPx(layout.videoSettings.pipIconMargin), 0);
                });
            }
        }

        // Requests a redraw and a new layout so the visibility and icon size changes take effect.
        invalidate();
        requestLayout();
    }

    public void setupViews() {
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        // The play and pause icons are a fixed 40 dp, converted to pixels.
        int playPauseButtonSize = (int) FlowViewUtils.dpToPx(40);

        // pipOffsetY and pipOffsetX act as the video's height and width ratio, so pipOffsetX must
        // be non-zero whenever pipOffsetY is set. For example, a 1080 px wide screen with 16:9
        // gives 1080*16/9 = 1920; on a 2340 px tall screen the offset is (2340-1920)/2 = 210.
        if (layout.videoSettings.pipOffsetY != 0) {
            // Space above a vertically centred video with the configured aspect ratio
            int actualHeight = FlowViewUtils.getScreenWidth() * layout.videoSettings.pipOffsetY / layout.videoSettings.pipOffsetX;
            topOffset = (FlowViewUtils.getScreenHeight() - actualHeight) / 2;
        }
        // createImageView can return null, so each icon is checked before its listener is
        // attached.
        playButton = FlowViewUtils.createImageView(appContext, layout.videoSettings.playButtonUrl, playPauseButtonSize, Gravity.CENTER, 0, 0, 0, 0);
        if(playButton!=null){
            // videoView is assigned further down in setupViews, but this listener only runs on a
            // tap, after construction has finished.
            playButton.setOnClickListener((View v) -> {
                if (!videoView.isVideoPlaying()) {
                    videoView.playVideo();
                    playButton.setVisibility(GONE);
                    pauseButton.setVisibility(GONE);
                }
            });
        }

        pauseButton = FlowViewUtils.createImageView(appContext, layout.videoSettings.pauseButtonUrl, playPauseButtonSize, Gravity.CENTER, 0, 0, 0, 0);
        if(pauseButton!=null){
            pauseButton.setVisibility(GONE);
            // The pause icon only appears when the frame is tapped during playback; tapping it
            // pauses and swaps to the play icon.
            pauseButton.setOnClickListener((View v) -> {
                if (videoView.isVideoPlaying()) {
                    videoView.pauseVideo();
                    pauseButton.setVisibility(GONE);
                    playButton.setVisibility(VISIBLE);
                }
            });
        }

        int muteButtonSize = (int) FlowViewUtils.dpToPx(playPauseButtonSize);
        List<String> stepList = Arrays.asList("BOTTOMSHEET", "MODAL", "PIPVIDEO", "FULLPAGECONTENT");
        // The four step types in stepList use minPipIconSize for the mute icons; other types keep
        // the default size.
        if (stepList.contains(this.flowStep.stepType)) {
            muteButtonSize = (int) FlowViewUtils.dpToPx(layout.videoSettings.minPipIconSize);
        }
        // muteButton carries the unmuteUrl image and mutes when tapped, while unmuteButton does
        // the reverse. Both start invisible until the first frame picks one.
        muteButton = FlowViewUtils.createImageView(appContext, layout.videoSettings.unmuteUrl, muteButtonSize, Gravity.BOTTOM | Gravity.RIGHT, 0, (int) FlowViewUtils.dpToPx(layout.videoSettings.pipIconMargin), (int) FlowViewUtils.dpToPx(layout.videoSettings.pipIconMargin), 0);
        if(muteButton!=null){
            muteButton.setVisibility(INVISIBLE);
            muteButton.setOnClickListener((View v) -> {
                if (actionListener != null) {
                    // The MUTE action is reported to the listener before the player is muted and
                    // the icons are swapped.
                    actionListener.onAction(this.flowStep.stepId, "MUTE", "MUTE", null, "ANDROID", false, false);
                }
                videoView.mute();
                muteButton.setVisibility(INVISIBLE);
                unmuteButton.setVisibility(VISIBLE);
            });
        }

        unmuteButton = FlowViewUtils.createImageView(appContext, layout.videoSettings.muteUrl, muteButtonSize, Gravity.BOTTOM | Gravity.RIGHT, 0, (int) FlowViewUtils.dpToPx(layout.videoSettings.pipIconMargin), (int) FlowViewUtils.dpToPx(layout.videoSettings.pipIconMargin), 0);
        if(unmuteButton!=null){
            unmuteButton.setVisibility(INVISIBLE);
            unmuteButton.setOnClickListener((View v) -> {
                if (actionListener != null) {
                    actionListener.onAction(this.flowStep.stepId, "UNMUTE", "UNMUTE", null, "ANDROID", false, false);
                }
                videoView.unmute();
                muteButton.setVisibility(VISIBLE);
                unmuteButton.setVisibility(GONE);
            });
        }

        // Full screen is chosen when both layout dimensions are -1, and picture-in-picture for
        // PIPVIDEO steps. Story settings are null, so the buffer durations come from the video
        // settings.
        videoView = new VideoPlayerView(appContext, null, (layout.width == -1 && layout.height == -1), this.flowStep.stepType.equals("PIPVIDEO"), depthCallback, this.layout.videoSettings, null);
        // Passes the PiP ratio values as the video's dimensions, so the view measures its height
        // from that ratio.
        videoView.setHeightVideo(layout.videoSettings.pipOffsetY);
        videoView.setWidthVideo(layout.videoSettings.pipOffsetX);

        videoView.setLayoutParams(params);

        String playbackUrl = PlayerSettings.getPlaybackUrl(layout);

        // HLS URLs are streamed directly; any other URL is played from the local path that
        // getVideoCachePath returns.
        if (PlayerSettings.isHlsUrl(playbackUrl)) {
            videoView.setVideoURI(Uri.parse(playbackUrl));
        } else {
            String videoLink = FlowViewUtils.getVideoCachePath(appContext, playbackUrl);
            if (playbackUrl != null) {
                videoView.setVideoURI(Uri.fromFile(new File(videoLink)));
            }
        }

        // setClipToOutline exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            videoView.setClipToOutline(true);
        }

        // playVideo only starts once a surface texture exists, so before that, autoplay does
        // nothing here beyond hiding the play icon.
        if (layout.videoSettings.autoplay) {
            videoView.playVideo();
            if (playButton != null) {
                playButton.setVisibility(GONE);
            }
        } else {
            if (playButton != null) {
                playButton.setVisibility(VISIBLE);
            }
        }

        // Children stack in the order added, so the loader, content view and icons added later
        // draw above the video.
        addView(videoView);

        // loadingLottie must be non-null; a loader is built only when it has text.
        if (!layout.videoSettings.loadingLottie.isEmpty()) {
            loadingAnimation = new LottieAnimationView(getContext());
            loadingAnimation.setRepeatCount(LottieDrawable.INFINITE);
            LottieCache.loadAnimationInto(appContext, loadingAnimation, layout.videoSettings.loadingLottie);

            LayoutParams loaderParams = new LayoutParams((int) FlowViewUtils.dpToPx(layout.videoSettings.loaderSize), (int) FlowViewUtils.dpToPx(layout.videoSettings.loaderSize));
            loaderParams.gravity = Gravity.CENTER;
            loadingAnimation.setLayoutParams(loaderParams);
            loadingAnimation.playAnimation();
            addView(loadingAnimation);
        }

        // In background mode the content view sits above the video, hidden until the first frame,
        // and there are no play or pause icons and no tap handler.
        if (layout.videoSettings.isBackground) {
            if (contentView != null) {
                addView(contentView);
            }

            if (contentView != null) {
                contentView.setVisibility(INVISIBLE);
            }

            // Mute icons are added only when they are enabled, both icons exist, and the step type
            // is in stepList.
            if (layout.videoSettings.showMuteButton && muteButton != null && unmuteButton != null && stepList.contains(this.flowStep.stepType)) {
                addView(muteButton);
                addView(unmuteButton);
            }
        } else {
            if (playButton != null && pauseButton != null) {
                addView(playButton);
                addView(pauseButton);
            }

            if (layout.videoSettings.showMuteButton && muteButton != null && unmuteButton != null && stepList.contains(this.flowStep.stepType)) {
                addView(muteButton);
                addView(unmuteButton);
            }

            // Tapping the frame when neither icon is visible shows the play icon if playback is
            // paused. If it is playing, the pause icon shows for 2000 ms. While an icon is
            // visible, frame taps do nothing.
            this.setOnClickListener((View v) -> {
                if (playButton != null && pauseButton != null) {
                    if (playButton.getVisibility() != VISIBLE && pauseButton.getVisibility() != VISIBLE) {
                        if (!videoView.isVideoPlaying()) {
                            playButton.setVisibility(VISIBLE);
                            pauseButton.setVisibility(GONE);
                            playButton.bringToFront();
                        } else {
                            pauseButton.setVisibility(VISIBLE);
                            playButton.setVisibility(GONE);
                            pauseButton.bringToFront();
                            postDelayed(() -> {
                                pauseButton.setVisibility(GONE);
                            }, 2000);
                        }
                    }
                }
            });
        }

        // Below API 17 neither listener is attached, so the loader stays visible and the
        // first-frame setup never runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView.setVideoStatusListener(new VideoPlayerView.VideoStatusListener() {
                @Override
                public void onBuffering() {
                    // The loader shows while the player buffers and hides when it reports ready.
                    if (loadingAnimation != null) {
                        loadingAnimation.setVisibility(VISIBLE);
                    }
                }

                @Override
                public void onReady() {
                    if (loadingAnimation != null) {
                        loadingAnimation.setVisibility(GONE);
                    }
                }
            });

            videoView.setOnPlayerListener(new Player.Listener() {
                @Override
                public void onRenderedFirstFrame() {
                    DebugHelper.log("[HLS] First Frame Rendered");
                    try {
                        // Removes itself so this setup runs only for the first rendered frame.
                        videoView.getExoPlayer().removeListener(this);
                        // PIPVIDEO content is left alone here because setState controls its
                        // visibility.
                        if (contentView != null && (layout.videoSettings.isBackground && !flowStep.stepType.equals("PIPVIDEO"))) {
                            contentView.setVisibility(VISIBLE);
                        }
                        if (playButton != null) {
                            playButton.setVisibility(GONE);
                        }
                        if (layout.videoSettings.repeat) {
                            videoView.getExoPlayer().setRepeatMode(Player.REPEAT_MODE_ALL);
                        }

                        if (muteButton != null && unmuteButton != null) {
                            // Default mute leaves unmuteButton showing, so a tap restores the
                            // sound.
                            if (layout.videoSettings.defaultMute) {
                                videoView.mute();
                                muteButton.setVisibility(View.GONE);
                                unmuteButton.setVisibility(View.VISIBLE);
                            } else {
                                videoView.unmute();
                                muteButton.setVisibility(View.VISIBLE);
                                unmuteButton.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        // An exception is logged, and any setup steps after the failing call are
                        // skipped.
                        DebugHelper.logException(e);
                    }
                }
            });
        }

    }
}
