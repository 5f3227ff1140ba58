package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * Finds an element by its text instead of its id. type is "CONTAINS", "EQUALS" or "REGEX";
 * nthParent climbs that many parents from the matching view, 0 keeping the view itself.
 */
public class ClientElementSelector {
    public String type = "";
    public String text = "";
    public int nthParent = 0;

    public ClientElementSelector(JSONObject json) {
        type = json.optString("type", "");
        text = json.optString("text", "");
        nthParent = json.optInt("nthParent", 0);
    }

    /**
     * Null-tolerant: only a selector with a known type and some text can be searched for.
     */
    public static boolean isValid(ClientElementSelector selector) {
        if (selector == null || selector.text == null || selector.text.isEmpty()) return false;
        return "CONTAINS".equals(selector.type) || "EQUALS".equals(selector.type) || "REGEX".equals(selector.type);
    }
}
