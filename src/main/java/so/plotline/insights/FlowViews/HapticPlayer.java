/*
 * Plays a flow step's vibration waveform. Either constructor stores the Vibrator and settings only
 * when the settings are enabled, the API is 23+ and the vibrate permission check passes; otherwise
 * both fields stay null and playWaveform and stopVibration do nothing. Playback also requires API
 * 29.
 */
package so.plotline.insights.FlowViews;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.EmbeddedFlowStep;
import so.plotline.insights.Models.FlowStep;

public class HapticPlayer {
    public Vibrator vibrator;
    public EmbeddedFlowStep hapticSettings;

    /**
     * Never throws; any exception is logged and leaves both fields null.
     */
    public HapticPlayer(Context context, FlowStep step) {
        try {
            if (step == null || step.hapticSettings == null || !step.hapticSettings.enabled) {
                return;
            }
            if (step != null
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && hasVibratePermission(context))
            {
                this.vibrator = context.getSystemService(Vibrator.class);
                this.hapticSettings = step.hapticSettings;
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public HapticPlayer(Context context, EmbeddedFlowStep hapticSettings) {
        try {
            if (hapticSettings == null || !hapticSettings.enabled) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && hasVibratePermission(context))
            {
                this.vibrator = context.getSystemService(Vibrator.class);
                this.hapticSettings = hapticSettings;
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * On API 29+ checks VIBRATE at runtime; earlier releases are treated as granted.
     */
    public boolean hasVibratePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return context.checkSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * timings are in milliseconds, paired with amplitudes by index. repeat true loops from index 1
     * until stopVibration, while false passes -1 to play once; mismatched array lengths make
     * createWaveform throw, which is logged.
     */
    public void playWaveform() {
        try {
            if (hapticSettings == null) {
                return;
            }
            if (!hapticSettings.enabled) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && vibrator != null && hapticSettings != null) {
                VibrationEffect vibrationEffect
                        = VibrationEffect.createWaveform(hapticSettings.timings, hapticSettings.amplitudes, hapticSettings.repeat ? 1 : -1);

                if (vibrationEffect != null) {
                    vibrator.vibrate(vibrationEffect);
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Cancels whatever this Vibrator is playing, but only while settings exist and are enabled.
     */
    public void stopVibration() {
        try {
            if (hapticSettings == null) {
                return;
            }
            if (!hapticSettings.enabled) {
                return;
            }
            if (vibrator != null) {
                vibrator.cancel();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
