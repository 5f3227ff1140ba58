package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * What a tap on a layout node (onAction) or a step's automatic dismissal (dismissAction) does.
 * The fields follow the listener's onAction arguments: name is the action, type the effect
 * ("NONE", "SKIP", "REDIRECT", ...), value the target and data the platform. A node without an
 * action keeps the defaults: empty name and effect "NONE", so no click is reported. The two
 * flags stay null when absent, and each caller applies its own default.
 */
public class ActionData {
    public String name = "";
    public String type = "NONE";
    public String value = "";
    public String data = "";
    public Boolean shouldDismiss = null;
    public Boolean shouldComplete = null;

    public ActionData() {}

    public ActionData(JSONObject action) {
        name = action.optString("action", "");
        type = action.optString("effect", "NONE");
        value = action.optString("target", "");
        data = action.optString("platform", "");
        if (action.has("requireDismiss") && !action.isNull("requireDismiss"))
            shouldDismiss = action.optBoolean("requireDismiss");
        if (action.has("isDismissed") && !action.isNull("isDismissed"))
            shouldComplete = action.optBoolean("isDismissed");
    }
}
