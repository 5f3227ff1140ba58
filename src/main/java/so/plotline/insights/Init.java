package so.plotline.insights;

import android.content.Context;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Tasks.SdkInitTask;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Starts the SDK for an api key and the resolved user id. SdkInitTask opens the database and
 * stores the app details when it is built, then in the background applies the cached config or
 * the one the init call brings.
 */
public class Init {
    public static void init(Context context, String apiKey, String userId) {
        try {
            TaskRunner.execute(new SdkInitTask(context, apiKey, userId));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
