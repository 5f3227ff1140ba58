package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * Haptic settings of a step (hapticSettings) or of a HAPTIC action's target: a vibration
 * waveform of timings (ms) and amplitudes (0-255, -1 for the device default), one entry each per
 * segment. With repeat, the waveform loops from its second segment until stopped.
 */
public class EmbeddedFlowStep {
    public boolean enabled = false;
    public long[] timings = new long[0];
    public int[] amplitudes = new int[0];
    public boolean repeat = false;

    public EmbeddedFlowStep() {}

    public EmbeddedFlowStep(JSONObject json) {
        try {
            enabled = json.optBoolean("enabled", false);
            repeat = json.optBoolean("repeat", false);
            JSONArray timingArray = json.optJSONArray("timings");
            if (timingArray != null) {
                timings = new long[timingArray.length()];
                for (int i = 0; i < timingArray.length(); i++) {
                    timings[i] = timingArray.getLong(i);
                }
            }
            JSONArray amplitudeArray = json.optJSONArray("amplitudes");
            if (amplitudeArray != null) {
                amplitudes = new int[amplitudeArray.length()];
                for (int i = 0; i < amplitudeArray.length(); i++) {
                    amplitudes[i] = amplitudeArray.getInt(i);
                }
            }
        } catch (JSONException e) {
            // A non-numeric entry disables the haptics instead of playing a broken waveform.
            enabled = false;
            DebugHelper.logException(e);
        }
    }
}
