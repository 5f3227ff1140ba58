package so.plotline.insights.Database;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The feature flags of the current user in the target group, as flag JSON keyed by flag key, in
 * their own SharedPreferences file. Models.FeatureFlagStore reads them.
 */
public class FeatureFlagPrefs {
    public static final String PREFS_NAME = "plotline_feature_flags";

    public static String getStoredValue(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    /**
     * Replaces all stored flags, so a flag missing from the new set reads as disabled.
     */
    public static void saveFlags(Context context, Map<String, String> flags) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear();
        for (Map.Entry<String, String> flag : flags.entrySet()) {
            editor.putString(flag.getKey(), flag.getValue());
        }
        editor.apply();
    }
}
