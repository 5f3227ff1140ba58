/*
 * Plays the audio clip of a flow step from its local cache path. The constructor creates the
 * MediaPlayer only when the step has an audio URL, is not dismissible and has no VIDEO layout
 * anywhere in its layout tree; otherwise player and audioPath stay null and start and stop do
 * nothing. The playing flag guards both start and stop.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Layout;

public class FlowAudioPlayer {
    public boolean playing = false;
    public String audioPath;
    public MediaPlayer player;

    public FlowAudioPlayer(Context context, FlowStep step) {
        // Returning here leaves audioPath null, which makes start return at its first check, so
        // the null player is never used.
        if (step.audioUrl.isEmpty() || step.dismissible || hasVideo(step.layout)) {
            return;
        }

        audioPath = FlowViewUtils.getAudioCachePath(context, step.audioUrl);

        player = new MediaPlayer();
        if (step.audioRepeat) {
            player.setLooping(true);
        }

        // When a non-looping clip ends, stop resets the player to idle so that a later start can
        // play it again.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                FlowAudioPlayer.this.stop();
            }
        });
    }

    public void start() {
        if (audioPath == null || audioPath.isEmpty()) {
            return;
        }

        if (playing) {
            return;
        }

        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(audioPath);
            player.prepare();
            player.start();

            playing = true;
        } catch (IOException e) {
            DebugHelper.logException(e);
            // Back to the idle state, so that a later start can set the data source again
            player.reset();
        }
    }

    public void stop() {
        // Only acts while playing, so it is safe to call when the constructor made no player.
        if (playing) {
            player.stop();
            player.reset();
            playing = false;
        }
    }

    public final Boolean hasVideo(Layout layout) {
        if (layout == null) return false;

        if (layout.layoutType.equals("VIDEO")) {
            return true;
        }

        // Depth-first search that returns true on the first VIDEO layout found at any depth.
        for (Layout childLayout : layout.layouts) {
            if (hasVideo(childLayout)) {
                return true;
            }
        }

        return false;
    }
}
