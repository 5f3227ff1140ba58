/*
 * Parses video player options from JSON: media URLs, control icon URLs, picture-in-picture sizing,
 * loader, margins, position and buffering limits. The no-argument constructor keeps the field
 * defaults. The JSON constructor overwrites the fields in order, and on the first required key
 * that is missing it stops silently, leaving the rest at their defaults. Two static helpers decide
 * whether a URL is HLS and which URL a Layout should play.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerSettings {
    public String hlsUrl = "";
    public boolean isHidden = false;
    public String posterUrl = "";
    public String previewUrl = "";
    public Boolean autoplay = true;
    public Boolean repeat = true;
    public String playButtonUrl = "";
    public String pauseButtonUrl = "";
    public String muteUrl = "";
    public String unmuteUrl = "";
    public Boolean defaultMute = false;
    public Boolean showMuteButton = true;
    public Boolean isBackground = false;
    public String minimizeUrl = "";
    public String expandUrl = "";
    public String closeButtonUrl = "";
    public int pipWidth = 200;

    public int minPipIconSize = 36;
    public int maxPipIconSize = 40;
    public int pipIconMargin = 10;
    public int loaderSize = 80;
    public Boolean showLoader=true;

    public int pipOffsetX = 0;
    public int pipOffsetY = 0;
    public String loadingLottie = "https://cdn.sdk.example/media/loader.lottie";
    /**
     * Stays null until the JSON constructor reaches its margin step, and the no-argument
     * constructor leaves it null.
     */
    public float[] margin;
    public String position = "END";

    public int minBufferMs = 2000;
    public int maxBufferMs = 6000;
    public int bufferForPlaybackMs = 500;
    public int bufferForPlaybackAfterRebufferMs = 1000;

    /**
     * The suffix test is case-sensitive: "a/b.m3u8" counts as HLS, while "a/b.M3U8" and
     * "a/b.m3u8?x=1" do not. Null returns false.
     */
    public static boolean isHlsUrl(String url) {
        return (url != null && url.endsWith(".m3u8"));
    }

    /**
     * Prefers a non-empty hlsUrl from the layout's videoSettings; when videoSettings is null or
     * its hlsUrl is empty, it returns layout.value.
     */
    public static String getPlaybackUrl(Layout layout) {
        if (layout.videoSettings != null && !layout.videoSettings.hlsUrl.isEmpty()) {
            return layout.videoSettings.hlsUrl;
        }
        return layout.value;
    }

    public PlayerSettings() {}

    public PlayerSettings(JSONObject playerObj) {
        try {
            // autoplay, repeat, playButtonUrl, pauseButtonUrl and defaultMute are required. If one
            // is missing, the empty catch ends parsing and every later field keeps its default,
            // with margin left null.
            this.autoplay = playerObj.getBoolean("autoplay");
            this.repeat = playerObj.getBoolean("repeat");
            this.playButtonUrl = playerObj.getString("playButtonUrl");
            this.pauseButtonUrl = playerObj.getString("pauseButtonUrl");
            // When the mute and unmute icon URLs are not given, they fall back to hosted default
            // images.
            this.muteUrl = playerObj.optString("muteUrl", "https://cdn.sdk.example/template-images/mute-button.png");
            this.unmuteUrl = playerObj.optString("unmuteUrl", "https://cdn.sdk.example/template-images/unmute-button.png");
            this.defaultMute = playerObj.getBoolean("defaultMute");
            this.showMuteButton = playerObj.optBoolean("showMuteButton", true);

            this.hlsUrl = playerObj.optString("hlsUrl", "");
            this.isHidden = playerObj.optBoolean("isHidden", false);
            this.posterUrl = playerObj.optString("posterUrl", "");
            this.previewUrl = playerObj.optString("previewUrl", "");
            if(playerObj.has("isBackground")){
                this.isBackground = playerObj.getBoolean("isBackground");
            }
            if(playerObj.has("minimizeUrl")){
                this.minimizeUrl = playerObj.getString("minimizeUrl");
            }
            if(playerObj.has("expandUrl")){
                this.expandUrl = playerObj.getString("expandUrl");
            }
            if(playerObj.has("closeButtonUrl")){
                this.closeButtonUrl = playerObj.getString("closeButtonUrl");
            }
            if(playerObj.has("pipWidth")){
                this.pipWidth = playerObj.getInt("pipWidth");
            }
            if(playerObj.has("minPipIconSize")){
                this.minPipIconSize = playerObj.getInt("minPipIconSize");
            }
            if(playerObj.has("maxPipIconSize")){
                this.maxPipIconSize = playerObj.getInt("maxPipIconSize");
            }
            if(playerObj.has("pipIconMargin")){
                this.pipIconMargin = playerObj.getInt("pipIconMargin");
            }

            if(playerObj.has("loadingLottie")){
                this.loadingLottie = playerObj.getString("loadingLottie");
            }
            if(playerObj.has("loaderSize")){
                this.loaderSize = playerObj.getInt("loaderSize");
            }
            JSONArray marginArray = playerObj.optJSONArray("margin");
            // Starts from {30, 15, 0, 0} and overwrites entries by index, so [10, 20] gives {10,
            // 20, 0, 0}. Without a "margin" array, the defaults stay.
            this.margin = new float[]{30, 15, 0, 0};
            if (marginArray != null) {
                for (int i = 0; i < marginArray.length(); i++) {
                    margin[i] = (float) marginArray.getDouble(i);
                }
            }
            // isNull is true for both an absent key and a JSON null, so either case keeps "END".
            if(!playerObj.isNull("position")){
                this.position = playerObj.optString("position", "END");
            }
            // The buffer sizes use opt defaults, so absent keys never stop parsing.
            this.minBufferMs = playerObj.optInt("minBufferMs", 2000);
            this.maxBufferMs = playerObj.optInt("maxBufferMs", 60000);
            this.bufferForPlaybackMs = playerObj.optInt("bufferForPlaybackMs", 500);
            this.bufferForPlaybackAfterRebufferMs = playerObj.optInt("bufferForPlaybackAfterRebufferMs", 1000);

        } catch (JSONException e) {
        }
    }
}
