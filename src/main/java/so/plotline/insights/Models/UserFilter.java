package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.JsonUtils;

/**
 * One condition on a value: {"key", "operator", "values"}. In a campaign's userFilters the key
 * names a user attribute; in a composite event definition it names an event property. Operators:
 * EQUALS and NOT_EQUALS (one of / none of the values), CONTAINS and NOT_CONTAINS (text containing
 * one of / none of the values), GREATER_THAN and LESS_THAN (numbers, against the first value),
 * EXISTS and NOT_EXISTS (no values). A missing value fails every operator but the negative ones.
 */
public class UserFilter {
    public String key;
    public String operator;
    public List<String> values;

    public UserFilter(JSONObject json) throws JSONException {
        this.key = json.getString("key");
        this.operator = json.getString("operator");
        this.values = JsonUtils.toStringList(json.optJSONArray("values"));
    }

    /**
     * A filter that cannot be read is left out, and logged.
     */
    public static List<UserFilter> parseUserFilters(JSONArray jsonArray) {
        List<UserFilter> userFilters = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                userFilters.add(new UserFilter(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return userFilters;
    }

    /**
     * An unknown operator never matches.
     */
    public boolean matches(String value) {
        switch (operator) {
            case "EXISTS":
                return value != null;
            case "NOT_EXISTS":
                return value == null;
            case "EQUALS":
                return value != null && values.contains(value);
            case "NOT_EQUALS":
                return value == null || !values.contains(value);
            case "CONTAINS":
                return value != null && containsAny(value);
            case "NOT_CONTAINS":
                return value == null || !containsAny(value);
            case "GREATER_THAN":
                return compare(value) > 0;
            case "LESS_THAN":
                return compare(value) < 0;
            default:
                return false;
        }
    }

    public boolean containsAny(String value) {
        for (String part : values) {
            if (value.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The sign of value minus the first value; 0 when either is missing or not a number, so both
     * comparisons fail then.
     */
    public int compare(String value) {
        try {
            return Double.compare(Double.parseDouble(value), Double.parseDouble(values.get(0)));
        } catch (Exception e) {
            return 0;
        }
    }
}
