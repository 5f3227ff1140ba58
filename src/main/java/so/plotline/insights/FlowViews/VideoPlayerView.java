/*
 * Plays one video URI through an ExoPlayer that the constructor creates, drawing into this
 * TextureView. setVideoURI prepares either an HLS source read through a shared on-disk cache, for
 * http and https URIs, or a progressive source for other URIs. Playback waits for the surface
 * texture, which onSurfaceTextureAvailable attaches while also registering mute-on-pause and
 * unmute-on-resume activity callbacks. On READY the player starts, records the duration and, for
 * videos longer than the analytics minimum, polls the position to report each 10 percent bucket
 * once through the depth callback. onSurfaceTextureDestroyed releases the player, the surface,
 * this view's share of the cache and the callbacks.
 */
package so.plotline.insights.FlowViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;

import so.plotline.insights.FlowViews.Stories.StoryVideoListener;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.PlayerSettings;
import so.plotline.insights.Models.StorySettings;
import so.plotline.insights.Plotline;

@SuppressLint("UnsafeOptInUsageError")
public class VideoPlayerView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Captured from the screen at construction; in full screen, onMeasure overwrites it with the
     * height derived from the video ratio.
     */
    public int screenHeight;
    public int screenWidth;
    // Source video dimensions; in full screen the view height follows their ratio scaled to the screen width
    public int widthVideo = -1;
    public int heightVideo = -1;

    /**
     * Set to null once the surface is destroyed, after which every player call here does nothing.
     */
    public ExoPlayer player;
    public VideoStatusListener statusListener;
    public Player.Listener playerListener;
    public Uri videoUri;
    public Boolean pictureInPicture = false;
    public WeakReference<Runnable> resumeCallback;
    public WeakReference<Runnable> pauseCallback;
    // Held here so that the weakly held callbacks live as long as this view
    public final Runnable unmuteRunnable = this::unmute;
    public final Runnable muteRunnable = this::mute;
    public Surface videoSurface;
    public Boolean fullScreen;

    public StoryVideoListener depthCallback;

    /**
     * Read from the player on READY; progressStepMs is one twentieth of it and is used as the
     * polling interval.
     */
    public long durationMs;
    public int progressStepMs;
    public Handler progressHandler;
    public Runnable progressRunnable;

    // Buffer durations in milliseconds, overridden by the video or story settings
    public static int minBufferMs = 2000;
    public static int maxBufferMs = 60000;
    public static int bufferForPlaybackMs = 500;
    public static int bufferForPlaybackAfterRebufferMs = 1000;

    public final PlayerSettings videoSettings;
    public final StorySettings storySettings;

    /**
     * Created lazily, shared by all instances, and set back to null when the last player using it
     * is released.
     */
    public static SimpleCache mediaCache;
    public static LeastRecentlyUsedCacheEvictor cacheEvictor;
    public static DatabaseProvider databaseProvider;
    // Players whose media goes through mediaCache and that have not been released yet
    public static int cacheUsers = 0;
    /**
     * Ensures each instance adds to and removes from cacheUsers at most once.
     */
    public boolean usesCache = false;

    /**
     * On failure the error is logged and null is returned, and the next call tries again.
     * 1024*1024*100 is 104,857,600 bytes, which fits in an int.
     */
    public static SimpleCache getMediaCache(Context context) {
        if (mediaCache == null) {
            try {
                File cacheDir = new File(context.getCacheDir(), "exoplayer");
                long cacheSize = 1024 * 1024 * 100; // 100 MB cache
                cacheEvictor = new LeastRecentlyUsedCacheEvictor(cacheSize);
                databaseProvider = new StandaloneDatabaseProvider(context);
                mediaCache = new SimpleCache(cacheDir, cacheEvictor, databaseProvider);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
        return mediaCache;
    }

    public VideoPlayerView(Context context, AttributeSet attrs, Boolean fullScreen, Boolean pictureInPicture, StoryVideoListener depthCallback, PlayerSettings videoSettings, StorySettings storySettings) {
        super(context, attrs);
        this.fullScreen = fullScreen;
        this.screenHeight = FlowViewUtils.getScreenHeight();
        this.screenWidth = FlowViewUtils.getScreenWidth();
        this.setPadding(0, 0, 0, 0);
        // The listener is set before initPlayer so this view receives the surface callbacks.
        this.setSurfaceTextureListener(this);
        this.pictureInPicture = pictureInPicture;
        this.depthCallback = depthCallback;
        this.videoSettings = videoSettings;
        this.storySettings = storySettings;

        initPlayer();
    }

    /**
     * The static buffer fields are overwritten by the settings, with story settings winning when
     * both are given. When neither is given, a new player reuses whatever values the last
     * configured instance left.
     */
    public final void initPlayer() {
        if (videoSettings != null) {
            minBufferMs = videoSettings.minBufferMs;
            maxBufferMs = videoSettings.maxBufferMs;
            bufferForPlaybackMs = videoSettings.bufferForPlaybackMs;
            bufferForPlaybackAfterRebufferMs = videoSettings.bufferForPlaybackAfterRebufferMs;
        }

        if (storySettings != null) {
            minBufferMs = storySettings.minBufferMs;
            maxBufferMs = storySettings.maxBufferMs;
            bufferForPlaybackMs = storySettings.bufferForPlaybackMs;
            bufferForPlaybackAfterRebufferMs = storySettings.bufferForPlaybackAfterRebufferMs;
        }

        // Prioritising time thresholds lets the duration limits govern buffering over the byte
        // size limit.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs)
                .setPrioritizeTimeOverSizeThresholds(true).build();

        player = new ExoPlayer.Builder(getContext())
                .setLoadControl(loadControl)
                .build();

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                switch (state) {
                    case Player.STATE_BUFFERING:
                        DebugHelper.log("[HLS] ExoPlayer Buffering");
                        if (statusListener != null) {
                            statusListener.onBuffering();
                        }
                        break;
                    case Player.STATE_READY:
                        DebugHelper.log("[HLS] ExoPlayer Ready");
                        // Every READY starts playback if it is not already playing, subject to
                        // playVideo's surface check.
                        if (!isVideoPlaying()) {
                            playVideo();
                        }

                        // For example, a duration of 60,000 ms gives a 3,000 ms polling step, and
                        // 60 whole seconds is compared with the analytics minimum.
                        durationMs = player.getDuration();
                        progressStepMs = (int) (durationMs / 20);

                        if (durationMs / 1000 > Plotline.getInstance().getMinVideoAnalyticsDuration()) {
                            startProgressTracking();
                        }

                        if (statusListener != null) {
                            statusListener.onReady();
                        }
                        break;
                    case Player.STATE_IDLE:
                    case Player.STATE_ENDED:
                    default:
                        break;
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Polling stops whenever playback stops and restarts when it resumes, if the video
                // is long enough.
                if (!isPlaying) stopProgressTracking();
                else if (durationMs / 1000 > Plotline.getInstance().getMinVideoAnalyticsDuration()) startProgressTracking();
            }
        });
    }

    public ExoPlayer getExoPlayer() {
        return player;
    }

    public void setVideoStatusListener(VideoStatusListener listener) {
        this.statusListener = listener;
    }

    public void setWidthVideo(int widthVideo) {
        this.widthVideo = widthVideo;
        requestLayout();
    }

    public void setHeightVideo(int heightVideo) {
        this.heightVideo = heightVideo;
        requestLayout();
    }

    public interface VideoStatusListener {
        void onBuffering();

        void onReady();
    }

    public boolean isVideoPlaying() {
        return player != null && player.isPlaying();
    }

    public void playVideo() {
        // Before the surface texture exists this does nothing; the READY handler tries again
        // later.
        if (player != null && !player.isPlaying() && this.getSurfaceTexture() != null) {
            player.play();
        }
    }

    public void pauseVideo() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void mute() {
        setVolume(0);
    }

    public void unmute() {
        setVolume(100);
    }

    private void setVolume(int volume) {
        if (player != null) {
            // Volume 0 to 100 maps to the player's 0.0 to 1.0 range.
            player.setVolume(volume / 100.0f);
        }
    }

    public void setOnPlayerListener(Player.Listener listener) {
        // Replaces only the previously set external listener; the internal state listener added in
        // initPlayer stays attached.
        if (this.playerListener != null && player != null) {
            player.removeListener(this.playerListener);
        }

        this.playerListener = listener;

        if (player != null) {
            player.addListener(this.playerListener);
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    public void setVideoURI(Uri uri) {
        this.videoUri = uri;

        if (player != null) {
            MediaItem mediaItem = MediaItem.fromUri(uri);

            MediaSource mediaSource;
            // Any http or https URI is treated as HLS and read through the shared cache; file and
            // other schemes use a progressive source.
            if (uri.getScheme() != null && (uri.getScheme().equals("http") || uri.getScheme().equals("https"))) {
                DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                        .setUserAgent("exoplayer-app");
                // Counted only the first time this instance uses the cache, so calling setVideoURI
                // again does not inflate cacheUsers.
                if (!usesCache) cacheUsers++;
                usesCache = true;

                CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory()
                        .setCache(getMediaCache(getContext()))
                        .setUpstreamDataSourceFactory(httpDataSourceFactory)
                        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

                // Chunkless preparation lets the source prepare from playlist information without
                // first loading media segments, where possible.
                mediaSource = new HlsMediaSource.Factory(cacheDataSourceFactory)
                        .setAllowChunklessPreparation(true)
                        .createMediaSource(mediaItem);
            } else {
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), "exoplayer-app");
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            }

            player.setMediaSource(mediaSource);
            player.prepare();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Wraps the texture in a Surface that the player renders into.
        videoSurface = new Surface(surface);

        if (player != null) {
            player.setVideoSurface(videoSurface);
        }

        // The activity callback holds weak references, and the final Runnable fields keep the
        // targets alive for this view's lifetime.
        resumeCallback = new WeakReference<Runnable>(unmuteRunnable);
        Plotline.getInstance().getActivityCallback().addResumeCallback(resumeCallback);

        pauseCallback = new WeakReference<Runnable>(muteRunnable);
        Plotline.getInstance().getActivityCallback().addPauseCallback(pauseCallback);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (player != null) {
            // The player is never recreated, so the view cannot play again after its surface is
            // destroyed.
            player.release();
            player = null;
        }
        if (videoSurface != null) videoSurface.release();

        try {
            // Decrements only if this instance was counted, so a view that played a local file
            // leaves the count unchanged.
            if (usesCache) cacheUsers--;
            usesCache = false;
            if (mediaCache != null && cacheUsers == 0) {
                // The shared cache is released only once no other player uses it; the next
                // getMediaCache call creates a new one.
                mediaCache.release();
                mediaCache = null;
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

        // Both callbacks are set together in onSurfaceTextureAvailable, so checking both covers a
        // view whose surface never appeared.
        if (resumeCallback != null && pauseCallback != null) {
            Plotline.getInstance().getActivityCallback().removeResumeCallback(resumeCallback);
            Plotline.getInstance().getActivityCallback().removePauseCallback(pauseCallback);
        }

        stopProgressTracking();
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, with heightVideo 16, widthVideo 9 and a 1080 px screen width, screenHeight
        // becomes 1920.
        if (fullScreen) {
            if (widthVideo > 0) {
                this.screenHeight = this.heightVideo * this.screenWidth / this.widthVideo;
            }
        }
        int videoWidth = MeasureSpec.getSize(widthMeasureSpec);
        // A full-screen view measured at the exact screen width takes the screen width and the
        // derived height. Otherwise, a known ratio sets the height from the given width, for
        // example 540*16/9 = 960.
        if (fullScreen && videoWidth == this.screenWidth) {
            this.setMeasuredDimension(this.screenWidth, this.screenHeight);
        } else if (widthVideo > 0 && heightVideo > 0 && videoWidth > 0) {
            int videoHeight = videoWidth * heightVideo / widthVideo;
            super.onMeasure(MeasureSpec.makeMeasureSpec(videoWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(videoHeight, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    // Playback progress tracking
    public final int percentStep = 10;
    /**
     * Kept across stop and start of tracking, so each bucket is reported at most once for this
     * view.
     */
    public HashSet<Integer> reportedPercents = new HashSet<Integer>();
    public int currentPercent = 0;

    public final void startProgressTracking() {
        // Each start creates a new handler and runnable, which replace the ones
        // stopProgressTracking removes.
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (player != null && player.isPlaying()) {
                        long currentPosition = player.getCurrentPosition();
                        // A position of 31,000 ms in 60,000 ms gives 51 percent, which falls in
                        // the bucket 50 < percent <= 60, so 60 is reported. A position of 0
                        // percent matches no bucket.
                        int percent = (int) ((currentPosition * 100) / durationMs);

                        for (int p = percentStep; p <= 100; p += percentStep) {
                            if (percent <= p && percent > p - percentStep && !reportedPercents.contains(p)) {
                                reportPercent(p);
                                reportedPercents.add(p);
                            }
                        }

                        // The runnable reschedules itself only while playing, so after a pause the
                        // chain ends until tracking starts again.
                        progressHandler.postDelayed(this, progressStepMs);
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
        };
        progressHandler.post(progressRunnable);
    }

    public final void stopProgressTracking() {
        if (progressHandler != null && progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }
    }

    public final void reportPercent(int p) {
        // Values outside 1 to 100 are dropped.
        if (p <= 0 || p > 100) return;

        if (depthCallback != null) {
            // The percentage is passed to the listener as a string.
            depthCallback.onPercent(String.valueOf(p));
        }
    }
}
