/*
 * Holds countdown timer options. Every key is optional and falls back to the same value as its
 * field default, so an empty JSON object gives the same result as the no-argument constructor.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class TimerSettings {
    public long duration = 0;
    public int updateInterval = 1000;
    public static String TIMER_TYPE_RELATIVE = "RELATIVE_TIME";
    public static String TIMER_TYPE_FIXED = "FIXED_TIME";
    public boolean autoStart = true;
    public String format = "mm:ss";
    public String timerType = TIMER_TYPE_RELATIVE;

    public TimerSettings(){}

    public TimerSettings(JSONObject jsonObject){
        this.duration = jsonObject.optLong("duration", 0);
        this.updateInterval = jsonObject.optInt("updateInterval", 1000);
        this.autoStart = jsonObject.optBoolean("autoStart",true);
        this.format = jsonObject.optString("format","mm:ss");
        this.timerType = jsonObject.optString("timerType", TIMER_TYPE_RELATIVE);
    }
}
