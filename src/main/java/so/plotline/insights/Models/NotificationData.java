/*
 * Turns a notification payload into a plain data holder. Every field first gets a default, so the
 * object is usable even when parsing stops in the catch; optString then yields an empty string for
 * each absent text key, and the three nested JSON values are parsed into Layout objects and a
 * JSONObject.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class NotificationData {
    public boolean isPlotline;
    public String notificationId;
    public String campaignId;
    public String title;
    public String message;
    public String subtitle;
    public String summary;
    public String channelId;
    public String channelName;
    public String channelDescription;
    public String image;
    public String iconImage;
    public String smallIconBackgroundColour;
    public String deepLink;
    public String androidNotificationPriority;
    public String iOSNotificationPriority;
    public Layout layout;
    public Layout collapsedLayout;
    public Double iOSRelevanceScore;
    public long timeoutAfter;
    public JSONObject customData;
    public String notificationType;


    public NotificationData(JSONObject data) {
        this.isPlotline = false;
        this.notificationId = "";
        this.campaignId = "";
        this.title = "";
        this.message = "";
        this.subtitle = "";
        this.summary = "";
        this.channelId = "";
        this.channelName = "";
        this.channelDescription = "";
        this.image = "";
        this.iconImage = "";
        this.smallIconBackgroundColour = "";
        this.deepLink = "";
        this.androidNotificationPriority = "";
        this.iOSNotificationPriority = "";
        this.layout = new Layout();
        this.collapsedLayout = new Layout();
        this.iOSRelevanceScore = 1.0;
        this.timeoutAfter = -1;
        this.customData = new JSONObject();
        this.notificationType = "notification";

        try {
            // data.get throws when isPlotline is absent, which jumps to the catch and leaves every
            // field below at its default. The flag may arrive as a boolean or as text, where only
            // "true" in any letter case counts; any other type leaves it false.
            if(data.get("isPlotline") instanceof Boolean) {
                this.isPlotline = data.optBoolean("isPlotline");
            } else if(data.get("isPlotline") instanceof String) {
                this.isPlotline = Boolean.parseBoolean(data.optString("isPlotline"));
            }
            this.notificationId = data.optString("notificationId");
            this.campaignId = data.optString("campaignId");
            this.title = data.optString("title");
            this.message = data.optString("message");
            this.subtitle = data.optString("subtitle");
            this.summary = data.optString("summary");
            this.channelId = data.optString("channelId");
            this.channelName = data.optString("channelName");
            this.channelDescription = data.optString("channelDescription");
            this.image = data.optString("image");
            this.iconImage = data.optString("iconImage");
            this.smallIconBackgroundColour = data.optString("smallIconBackgroundColour");
            this.deepLink = data.optString("deepLink");
            this.androidNotificationPriority = data.optString("androidNotificationPriority");
            this.iOSNotificationPriority = data.optString("iOSNotificationPriority");
            this.iOSRelevanceScore = data.optDouble("iOSRelevanceScore");
            // A missing layout, collapsed layout or customData reads as an empty object, so the
            // fields after it are still parsed.
            String layout = data.optString("layout", "{}");
            // optString returns a nested object as its JSON text, so the layout may arrive as an
            // object or as a JSON-encoded string; text that is not a JSON object throws and leaves
            // this and every later field at its default.
            this.layout = new Layout(new JSONObject(layout));
            String collapsedLayout = data.optString("collapsedLayout", "{}");
            this.collapsedLayout = new Layout(new JSONObject(collapsedLayout));
            String customData = data.optString("customData", "{}");
            this.customData = new JSONObject(customData);
            // The payload key is plotlineNotificationType; when absent the type is a plain
            // notification.
            this.notificationType = data.optString("plotlineNotificationType", "notification");
            this.timeoutAfter = data.optLong("timeoutAfter", 0);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }
}
