/*
 * Reads and writes string settings through one private SharedPreferences file. The shown
 * notification ids are kept as a JSON array string under a single key, and adding an id reads the
 * whole list, appends to it and writes it back.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * The SDK's key/value settings (device id, api key, endpoint, push tokens and the like), kept in
 * one SharedPreferences file.
 */
public class PrefsStore {
    public static final String PREFS_NAME = "plotline_prefs";
    public static final String SHOWN_NOTIFICATION_IDS = "shownNotificationIds";

    /**
     * Going through the application context reaches the same file whatever context a caller
     * passes.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply returns before the value reaches disk, but later reads in this process already see
        // it.
        getPrefs(context).edit().putString(key, value).apply();
    }

    /**
     * The ids of the notifications already shown, oldest first; stored as a JSON array.
     */
    public static List<String> getShownNotificationIds(Context context) {
        List<String> ids = new ArrayList<>();
        // A missing key reads as "[]", an empty list; stored text that is not a JSON array is
        // logged and likewise gives an empty list.
        try {
            JSONArray array = new JSONArray(getString(context, SHOWN_NOTIFICATION_IDS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getString(i));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return ids;
    }

    /**
     * Duplicates are kept: adding "a" to ["a"] stores ["a","a"].
     */
    public static void addShownNotificationId(Context context, String notificationId) {
        List<String> ids = getShownNotificationIds(context);
        ids.add(notificationId);
        putString(context, SHOWN_NOTIFICATION_IDS, new JSONArray(ids).toString());
    }
}
