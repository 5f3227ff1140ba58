/*
 * Parses an optional style block from JSON into text, border and background properties. Each key
 * is copied only when present, so absent keys keep the field initializers. Validity is set partway
 * through, so a JSONException from a later key still clears it. The bgImage suffix chooses between
 * a Lottie background and an image background, and clone gives a field-by-field copy.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.annotation.NonNull;

import so.plotline.insights.Helpers.DebugHelper;

public class Styles implements Cloneable {
    /**
     * True only once the JSON constructor gets past its midpoint without a JSONException; the
     * no-argument constructor leaves it false, which is why Layout marks a default instance valid
     * itself.
     */
    public Boolean valid = false;

    public String bgColor = "";
    public String bgImage = "";
    /**
     * Rewritten only when bgImage is present in the JSON.
     */
    public String bgType = "IMAGE";
    public String bgImageFit = "CENTER_CROP";
    public Integer borderSize = 0;
    public String borderColor = "";
    public Integer borderRadius = 0;

    public Float fontSize = 0f;
    public String fontColor = "";
    public Float fontSpacing = 0f;
    public Integer fontWeight = 0;
    public Integer lineHeight = 0;
    public List<String> textDecoration = new ArrayList<>();
    public String fontFamily = "";
    public String fontURL = "";
    public Boolean shouldAnimate = false;
    public Integer numberOfLines = 0;
    public boolean useCustomButton = false;
    /**
     * These two stay null unless the JSON supplies a value, since optString is given null as its
     * fallback.
     */
    public String selectedBorderColor;
    public String selectedBackgroundColor;

    public Styles(){}

    public Styles(JSONObject styles) {
        try {
            if (styles.has("bgColor")) {
                bgColor = styles.optString("bgColor");
            }
            if (styles.has("borderSize")) {
                borderSize = styles.optInt("borderSize");
            }
            if (styles.has("borderColor")) {
                borderColor = styles.optString("borderColor");
            }
            if (styles.has("borderRadius")) {
                borderRadius = styles.optInt("borderRadius");
            }
            if (styles.has("fontSize")) {
                fontSize = (float)styles.optDouble("fontSize");
            }
            if (styles.has("fontColor")) {
                fontColor = styles.optString("fontColor");
            }
            if (styles.has("fontSpacing")) {
                fontSpacing = (float)styles.optDouble("fontSpacing");
            }
            if (styles.has("fontWeight")) {
                fontWeight = styles.optInt("fontWeight");
            }
            if (styles.has("lineHeight")) {
                lineHeight = styles.optInt("lineHeight");
            }
            // getJSONArray throws when the value is not an array, so a plain string here fails the
            // whole style.
            if (styles.has("textDecoration")) {
                JSONArray textDecorationArray = styles.getJSONArray("textDecoration");
                textDecoration = new ArrayList<>();
                for (int i = 0; i < textDecorationArray.length(); i++) {
                    textDecoration.add(textDecorationArray.optString(i));
                }
            }
            if (styles.has("fontFamily")) {
                fontFamily = styles.optString("fontFamily");
            }

            // Set before the remaining keys, so a later JSONException, such as one from a
            // non-boolean shouldAnimate, flips it back to false in the catch.
            valid = true;

            if (styles.has("fontURL")) {
                fontURL = styles.optString("fontURL");
            }

            // Checking isNull keeps false for an explicit null; getBoolean still throws on a value
            // that is not a boolean.
            if (styles.has("shouldAnimate") && !styles.isNull("shouldAnimate")) {
                shouldAnimate = styles.getBoolean("shouldAnimate");
            }

            if (styles.has("numberOfLines") && !styles.isNull("numberOfLines")) {
                numberOfLines = styles.optInt("numberOfLines");
            }

            useCustomButton = styles.optBoolean("useCustomButton", false);
            selectedBorderColor = styles.optString("selectedBorderColor", null);
            selectedBackgroundColor = styles.optString("selectedBackgroundColor", null);

            if (styles.has("bgImage")) {
                bgImage = styles.optString("bgImage", "");
                bgImageFit = styles.optString("bgImageFit", "CENTER_CROP");

                // Example: "promo.lottie" or "anim.json" gives LOTTIE, while "banner.png" or an
                // empty bgImage gives IMAGE.
                if (bgImage != null && (bgImage.endsWith(".lottie") || bgImage.endsWith(".json"))) {
                    bgType = "LOTTIE"; // Lottie
                } else {
                    bgType = "IMAGE"; // Default to IMAGE for other file formats
                }
            }

        } catch (JSONException e) {
            valid = false;
            DebugHelper.logException(e);
        }
    }

    /**
     * Never returns null.
     */
    public String getBgImage() {
        return bgImage == null ? "" : bgImage;
    }

    /**
     * Object.clone copies each field, so the copy shares the same textDecoration list with the
     * original; the fallback returns a blank Styles whose valid is false.
     */
    @Override
    @NonNull
    public Styles clone() {
        try {
            return (Styles) super.clone();
        } catch (CloneNotSupportedException e) {
            DebugHelper.logException(e);
            return new Styles();
        }
    }
}
