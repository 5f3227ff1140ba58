package so.plotline.insights.Database;

import android.content.Context;
import android.os.AsyncTask;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * Forgets the data stored for the current user on logout: the feature flags and every table of
 * the database (attributes, events, story views, cached init response, widgets). Device settings
 * in PrefsStore stay.
 */
public class UserDataCleaner {
    public static void clear(Context context) {
        context.getSharedPreferences(FeatureFlagPrefs.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
        final UserDatabase db = Plotline.getInstance().getDb();
        if (db != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    db.clearAllTables();
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            });
        }
    }
}
