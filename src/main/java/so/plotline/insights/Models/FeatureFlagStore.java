/*
 * Answers feature-flag queries by key from locally stored JSON. Static helpers fetch the store
 * from the Plotline singleton and return false or null when there is none. Instance methods read
 * the key's JSON from FeatureFlagPrefs, rebuild a FeatureFlag on each call and return one field.
 * Nothing is cached, so each query reflects the latest stored value.
 */
package so.plotline.insights.Models;

import android.content.Context;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

public class FeatureFlagStore {
    public Context context;

    public FeatureFlagStore(Context context) {
        // Keeps only the application context, so the store never holds on to an Activity.
        this.context = context.getApplicationContext();
    }

    public static Boolean isFeatureEnabled(String key) {
        FeatureFlagStore store = Plotline.getInstance().getFeatureFlagStore();
        if (store == null) return false;

        return store.isEnabled(key);
    }

    public static String getVariantId(String key) {
        FeatureFlagStore store = Plotline.getInstance().getFeatureFlagStore();
        if (store == null) return null;

        return store.findVariantId(key);
    }

    public static String getPayload(String key) {
        FeatureFlagStore store = Plotline.getInstance().getFeatureFlagStore();
        if (store == null) return null;

        return store.findPayload(key);
    }

    public Boolean isEnabled(String key) {
        try {
            // A key with no stored value falls back to "{}". That yields a FeatureFlag without
            // "featureFlagId", so inTargetGroup stays false; any parse failure also returns false.
            String json = so.plotline.insights.Database.FeatureFlagPrefs.getStoredValue(context, key, "{}");
            FeatureFlag ff = new FeatureFlag(new JSONObject(json));
            return ff.inTargetGroup;
        }catch (Exception e){
            DebugHelper.logException(e);
            return false;
        }
    }

    public String findVariantId(String key) {
        try {
            String json = so.plotline.insights.Database.FeatureFlagPrefs.getStoredValue(context, key, "{}");
            FeatureFlag ff = new FeatureFlag(new JSONObject(json));

            // Example: a stored flag with experimentType "multi-variate" returns its variantId.
            // Any other type, including a missing one, returns null even when inTargetGroup is
            // true.
            if (!ff.experimentType.equals("multi-variate")) return null;

            return ff.variantId;
        }catch (Exception e){
            DebugHelper.logException(e);
            return null;
        }
    }

    public String findPayload(String key) {
        try {
            String json = so.plotline.insights.Database.FeatureFlagPrefs.getStoredValue(context, key, "{}");
            FeatureFlag ff = new FeatureFlag(new JSONObject(json));

            // The payload is returned only to users in the target group; everyone else gets null.
            if (!ff.inTargetGroup) return null;

            return ff.payload;
        }catch (Exception e){
            DebugHelper.logException(e);
            return null;
        }
    }
}
