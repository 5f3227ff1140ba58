/*
 * Static helpers for the study UI: validating hex color strings, building bordered, rounded,
 * stroked or tinted drawables from resources, and tinting progress bars and checkboxes.
 * parseStyleJson fills the static color, Styles, size and spacing fields from a style JSON object;
 * since all of them are static, the latest parse is what every reader sees. Absent keys leave
 * fields at earlier values, except backgroundRadius, buttonWidth and poweredFontSize, which reset
 * to defaults. The drawable builders load a resource and mutate it so the shared resource state
 * stays untouched, expecting a GradientDrawable, or a LayerDrawable for circles.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.CompoundButtonCompat;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.Models.Styles;
import so.plotline.insights.R;

public class StyleHelper {

    // region Validation Methods

    // Validate hex color format
    public static boolean isValidHexColor(String hex) {
        if (hex == null) return false;
        // Accepts only # followed by exactly six (RRGGBB) or eight (AARRGGBB) hex digits, so
        // "#FFF" or "FF0000" fail; the pattern is compiled again on every call.
        String hexColorPattern = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{8})$";
        Pattern pattern = Pattern.compile(hexColorPattern);
        Matcher matcher = pattern.matcher(hex);
        return matcher.matches();
    }

    // Get alpha value from hex color
    public static int getColorAlpha(String hex) {
        if (!isValidHexColor(hex)) return 0;
        // With eight digits the first pair after # is the alpha, e.g. "#80FF0000" gives 0x80 =
        // 128; invalid input gives 0 and six digits give 255, fully opaque.
        if (hex.length() == 9) {
            return Integer.parseInt(hex.substring(1, 3), 16);
        }
        return 255; // Default for 6-digit hex
    }

    // endregion

    // region Drawable Creation Methods

    public static Drawable createBorderedDrawable(Context context, int baseDrawableResId, int borderColor, int borderWidthDp, int backgroundColor) {
        // Passing null keeps whatever corner radius the resource itself defines.
        return createBorderedDrawable(context, baseDrawableResId, borderColor, borderWidthDp, backgroundColor, null);
    }

    // Generic method for creating bordered drawables
    public static Drawable createBorderedDrawable(Context context, int baseDrawableResId, int borderColor, int borderWidthDp, int backgroundColor, Integer cornerRadius) {
        Drawable baseDrawable = AppCompatResources.getDrawable(context, baseDrawableResId);
        // mutate() gives this drawable its own state, so changing stroke or fill does not alter
        // other users of the same resource; the cast expects a shape resource. A missing resource
        // yields a blank GradientDrawable.
        GradientDrawable drawable = baseDrawable != null ? (GradientDrawable) baseDrawable.mutate() : new GradientDrawable();

        // Convert dp to px for border width
        int borderWidthPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                borderWidthDp,
                context.getResources().getDisplayMetrics()
        );

        // The dp width is scaled by display density and truncated, e.g. 2 dp at density 2.75 gives
        // 5.5, stored as 5 px. Stroke and fill go only onto a loaded resource, so the blank
        // fallback stays unstyled.
        if (baseDrawable != null) {
            drawable.setStroke(borderWidthPx, borderColor);
            drawable.setColor(backgroundColor);
        }
        // The radius is converted through FlowViewUtils.dpToPx and is applied even to the blank
        // fallback.
        if (cornerRadius != null) {
            drawable.setCornerRadius(FlowViewUtils.dpToPx(cornerRadius));
        }

        return drawable;
    }

    // Create rounded drawable
    public static Drawable createRoundedDrawable(Context context, int drawableResId, Integer cornerRadius) {
        Drawable baseDrawable = AppCompatResources.getDrawable(context, drawableResId);
        // Same load-and-mutate pattern as createBorderedDrawable, but only the radius changes; a
        // null radius returns the resource as loaded.
        GradientDrawable drawable = baseDrawable != null ? (GradientDrawable) baseDrawable.mutate() : new GradientDrawable();

        if (cornerRadius != null) {
            drawable.setCornerRadius(FlowViewUtils.dpToPx(cornerRadius));
        }

        return drawable;
    }

    public static Drawable createStyledDrawable(Context context, int baseDrawableResId, int cornerRadiusDp, int backgroundColor, int borderWidthDp, int borderColor) {
        // newDrawable() from the constant state plus mutate() produces an independent copy, so
        // recoloring it leaves the cached resource alone.
        Drawable rawDrawable = AppCompatResources.getDrawable(context, baseDrawableResId).getConstantState().newDrawable().mutate();
        GradientDrawable gradientDrawable;

        // Convert corner radius from dp to pixels
        int cornerRadiusPx = (int) FlowViewUtils.dpToPx(cornerRadiusDp);
        // Fill, radius and stroke are all set here; radius and stroke width both go from dp to px
        // through FlowViewUtils.dpToPx and are truncated to int.
        if (rawDrawable != null) {
            gradientDrawable = (GradientDrawable) rawDrawable;
            gradientDrawable.setColor(backgroundColor);
            gradientDrawable.setCornerRadius(cornerRadiusPx);
            // Convert border width from dp to pixels and set stroke
            int borderWidthPx = (int) FlowViewUtils.dpToPx(borderWidthDp);
            gradientDrawable.setStroke(borderWidthPx, borderColor);
        } else {
            gradientDrawable = new GradientDrawable();
        }

        return gradientDrawable;
    }

    // Tint drawable
    public static Drawable tintDrawable(Context context, int drawableResId, int color) {
        Drawable wrappedDrawable = AppCompatResources.getDrawable(context, drawableResId);
        if (wrappedDrawable != null) {
            // Mutating before wrapping keeps the tint on this instance only; DrawableCompat.wrap
            // lets setTint work on older API levels too.
            wrappedDrawable = DrawableCompat.wrap(wrappedDrawable.mutate());
            DrawableCompat.setTint(wrappedDrawable, color);
            return wrappedDrawable;
        }
        return new GradientDrawable(); // Return empty drawable if null
    }

    // Tint circle drawable
    public static Drawable tintCircleDrawable(Context context, int circleDrawableResId, int color) {
        // Expects a layer-list resource holding layers with the ids inner_circle and outer_circle.
        LayerDrawable layerDrawable = (LayerDrawable) AppCompatResources.getDrawable(context, circleDrawableResId).mutate();

        Drawable innerCircle = layerDrawable.findDrawableByLayerId(R.id.inner_circle);
        Drawable outerCircle = layerDrawable.findDrawableByLayerId(R.id.outer_circle);

        // If either layer is not found the drawable is returned unchanged. SRC_IN keeps the inner
        // layer's shape and replaces its color, and the outer layer gets a 2 px stroke, since
        // setStroke takes pixels, not dp.
        if (innerCircle != null && outerCircle != null) {
            innerCircle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            ((GradientDrawable) outerCircle).setStroke(2, color);
        }

        return layerDrawable;
    }

    // Create stroked drawable
    public static Drawable createStrokedDrawable(Context context, int strokeDrawableResId, int strokeColor, int strokeWidthDp) {
        Drawable baseDrawable = AppCompatResources.getDrawable(context, strokeDrawableResId);
        GradientDrawable drawable = baseDrawable != null ? (GradientDrawable) baseDrawable.mutate() : new GradientDrawable();

        int strokeWidthPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                strokeWidthDp,
                context.getResources().getDisplayMetrics()
        );

        // Only the stroke changes; fill and radius stay as the resource defines them, and a
        // missing resource returns an unstroked blank drawable.
        if (baseDrawable != null) {
            drawable.setStroke(strokeWidthPx, strokeColor);
        }

        return drawable;
    }

    // endregion

    // region Color Management Methods
    // Set progress background color compatible with all API levels
    public static void setProgressBackgroundColor(ProgressBar progressBar, int color) {
        // Below API 21 nothing is set, because the progress tint setters exist only from that
        // level.
        if (Build.VERSION.SDK_INT >= 21) {// 21 stands for lollipop
            progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(color));
            // The mode switch depends on the static progressBackgroundColor field, which is
            // non-null once parseStyleJson has read a valid progressBackground color; with SRC the
            // tint color replaces the layer's pixels outright.
            if (progressBackgroundColor != null) {
                progressBar.setProgressBackgroundTintMode(PorterDuff.Mode.SRC);
            }
        }
    }

    // Set progress color compatible with all API levels
    public static void setProgressColor(ProgressBar progressBar, int color) {
        // Same API 21 guard; older devices keep the theme's progress color.
        if (Build.VERSION.SDK_INT >= 21) {// 21 stands for lollipop
            progressBar.setProgressTintList(ColorStateList.valueOf(color));
        }
    }

    // Set checkbox color compatible with all API levels
    public static void setCheckBoxColor(CheckBox checkBox, int color) {
        // Giving both checked and unchecked states the same color keeps the box one color whatever
        // its state.
        int[][] states = {
                {-android.R.attr.state_checked}, // unchecked
                {android.R.attr.state_checked}   // checked
        };

        int[] colors = {
                color, // unchecked color
                color  // checked color
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);

        // CompoundButtonCompat applies the tint also on API levels without a native button tint.
        CompoundButtonCompat.setButtonTintList(checkBox, colorStateList);
    }

    // endregion

    // region Utility Methods
    // Parse a color string, falling back to a color resource when it is null or empty (unset)
    public static int parseColorOrDefault(Context context, String colorString, int defaultColorRes) {
        // An unset string becomes the resource color as eight hex digits, e.g. 0xFF3366CC gives
        // "#ff3366cc", which Color.parseColor reads back as the same color; a non-empty malformed
        // string makes parseColor throw IllegalArgumentException.
        if (colorString == null || colorString.isEmpty()) {
            colorString = String.format("#%08x", ContextCompat.getColor(context, defaultColorRes));
        }
        return Color.parseColor(colorString);
    }
    // endregion

    // Parse style JSON

    // Color Styles for a Study
    public static String backgroundColor;
    /**
     * Each color field stays null until parseStyleJson reads a valid hex value for its key, then
     * keeps the last such value through later parses.
     */
    public static String titleColor;
    public static String descriptionColor;
    public static String optionTextColor;
    public static String optionBackgroundColor;
    public static String optionBorderColor;
    public static String buttonBackgroundColor;
    public static String buttonTextColor;
    public static String progressValueColor;
    public static String progressBackgroundColor;
    public static String asteriskColor;
    public static String disabledButtonBackgroundColor;
    public static String disabledButtonTextColor;

    // Text Style Objects
    public static Styles titleStyle = new Styles();
    /**
     * These Styles instances are replaced wholesale when the matching JSON object is present, and
     * otherwise carry over from earlier parses.
     */
    public static Styles descriptionStyle = new Styles();
    public static Styles optionStyle = new Styles();
    public static Styles buttonStyle = new Styles();

    /**
     * Reset to 0 by every completed parse when its key is missing, unlike the arrays below.
     */
    public static int backgroundRadius = 0;
    public static int buttonWidth = 0;
    /**
     * Each array holds four values that parseStyleJson overwrites in place by index; a shorter
     * JSON array updates only the leading entries, and the same array objects are shared with
     * every reader.
     */
    public static float[] buttonMargin = new float[]{20f, 0f, 0f, 0f};
    public static float[] buttonPadding = new float[]{10f, 25f, 10f, 25f};
    public static float[] optionMargin = new float[]{12f, 0f, 0f, 0f};
    public static float[] optionPadding = new float[]{6f, 0f, 6f, 6f};
    public static float[] titleMargin = new float[]{0f, 0f, 0f, 0f};
    public static float[] descriptionMargin = new float[]{5f, 0f, 8f, 0f};
    public static float[] progressMargin = new float[]{20f, 60f, 10f, 60f};
    public static float[] backgroundPadding = new float[]{24f, 20f, 20f, 20f};
    public static float[] contentMargin = new float[]{0f, 0f, 20f, 0f};
    public static float[] closeButtonMargin = new float[]{4f, 4f, 0f, 0f};
    /**
     * Reset to 16 by every completed parse when poweredFontSize is missing.
     */
    public static float poweredFontSize = 16f;

    /**
     * Though an instance method, it writes only static fields, so any instance updates the shared
     * style. Colors are read first so the option style fallbacks further down can use colors from
     * this same object.
     */
    public void parseStyleJson(JSONObject styleObject) {
        // Parse colors
        Iterator<String> colorKeys = styleObject.keys();

        while (colorKeys.hasNext()) {
            String key = colorKeys.next();
            try {
                // getString returns non-string values as text; values that are not six- or
                // eight-digit hex colors, and keys not listed below, are ignored and leave fields
                // unchanged.
                String value = styleObject.getString(key);
                if (StyleHelper.isValidHexColor(value)) {
                    switch (key) {
                        case "background":
                            backgroundColor = value;
                            break;
                        case "title":
                            titleColor = value;
                            break;
                        case "description":
                            descriptionColor = value;
                            break;
                        case "optionText":
                            optionTextColor = value;
                            break;
                        case "optionBackground":
                            optionBackgroundColor = value;
                            break;
                        case "optionBorder":
                            optionBorderColor = value;
                            break;
                        case "buttonBackground":
                            buttonBackgroundColor = value;
                            break;
                        case "buttonText":
                            buttonTextColor = value;
                            break;
                        case "progressValue":
                            progressValueColor = value;
                            break;
                        case "progressBackground":
                            progressBackgroundColor = value;
                            break;
                        // This key keeps the Color suffix, unlike the other color keys.
                        case "asteriskColor":
                            asteriskColor = value;
                            break;
                        case "disabledButtonBackground":
                            disabledButtonBackgroundColor = value;
                            break;
                        case "disabledButtonText":
                            disabledButtonTextColor = value;
                            break;
                    }
                }
            } catch (JSONException e) {
                // A failure on one key is logged and the loop goes on with the next key.
                DebugHelper.logException(e);
            }
        }

        // Parse fonts and margins
        try {
            if (styleObject.has("studyTitleStyle")) {
                // A nested style object replaces the whole Styles instance, with no merge into the
                // previous one.
                titleStyle = new Styles(styleObject.getJSONObject("studyTitleStyle"));
            }

            if (styleObject.has("studyDescriptionStyle")) {
                descriptionStyle = new Styles(styleObject.getJSONObject("studyDescriptionStyle"));
            }

            if (styleObject.has("studyOptionStyle")) {
                optionStyle = new Styles(styleObject.getJSONObject("studyOptionStyle"));
            }
            // An option style without its own background or border takes the optionBackground and
            // optionText colors, which are null if no parse has read them. When studyOptionStyle
            // is absent this touches the instance kept from earlier.
            if (optionStyle != null && optionStyle.bgColor.isEmpty()) {
                optionStyle.bgColor = optionBackgroundColor;
            }
            if (optionStyle != null && optionStyle.borderColor.isEmpty()) {
                optionStyle.borderColor = optionTextColor;
            }
            if (styleObject.has("studyButtonStyle")) {
                buttonStyle = new Styles(styleObject.getJSONObject("studyButtonStyle"));
            }

            // optInt gives 0 for a missing or non-numeric value, so these two fields never keep an
            // earlier parse's value.
            backgroundRadius = styleObject.optInt("backgroundRadius", 0);
            buttonWidth = styleObject.optInt("buttonWidth", 0);
            // Values are copied by index. A fifth entry throws ArrayIndexOutOfBoundsException and
            // a non-numeric entry throws JSONException; either ends parsing here, and later fields
            // keep their old values.
            if (styleObject.has("buttonMargin")) {
                JSONArray array = styleObject.getJSONArray("buttonMargin");
                for (int i = 0; i < array.length(); i++) {
                    buttonMargin[i] = (float) array.getDouble(i);
                }
            }
            if (styleObject.has("buttonPadding")) {
                JSONArray array = styleObject.getJSONArray("buttonPadding");
                for (int i = 0; i < array.length(); i++) {
                    buttonPadding[i] = (float) array.getDouble(i);
                }
            }

            if (styleObject.has("optionMargin")) {
                JSONArray array = styleObject.getJSONArray("optionMargin");
                for (int i = 0; i < array.length(); i++) {
                    optionMargin[i] = (float) array.getDouble(i);
                }
            }
            if (styleObject.has("optionPadding")) {
                JSONArray array = styleObject.getJSONArray("optionPadding");
                for (int i = 0; i < array.length(); i++) {
                    optionPadding[i] = (float) array.getDouble(i);
                }
            }
            if (styleObject.has("descriptionMargin")) {
                JSONArray array = styleObject.getJSONArray("descriptionMargin");
                for (int i = 0; i < array.length(); i++) {
                    descriptionMargin[i] = (float) array.getDouble(i);
                }
            }
            if (styleObject.has("titleMargin")) {
                JSONArray array = styleObject.getJSONArray("titleMargin");
                for (int i = 0; i < array.length(); i++) {
                    titleMargin[i] = (float) array.getDouble(i);
                }
            }
            if (styleObject.has("progressMargin")) {
                JSONArray array = styleObject.getJSONArray("progressMargin");
                for (int i = 0; i < array.length(); i++) {
                    progressMargin[i] = (float) array.getDouble(i);
                }
            }
            if (styleObject.has("backgroundPadding")) {
                JSONArray array = styleObject.getJSONArray("backgroundPadding");
                for (int i = 0; i < array.length(); i++) {
                    backgroundPadding[i] = (float) array.getDouble(i);
                }
            }
            if (styleObject.has("contentMargin")) {
                JSONArray array = styleObject.getJSONArray("contentMargin");
                for (int i = 0; i < array.length(); i++) {
                    contentMargin[i] = (float) array.getDouble(i);
                }
            }
            if (styleObject.has("closeButtonMargin")) {
                JSONArray array = styleObject.getJSONArray("closeButtonMargin");
                for (int i = 0; i < array.length(); i++) {
                    closeButtonMargin[i] = (float) array.getDouble(i);
                }
            }
            // optDouble falls back to 16 when the key is missing or not a number.
            poweredFontSize = (float) styleObject.optDouble("poweredFontSize", 16f);
        } catch (Exception e) {
            // Catching Exception covers both JSON type errors and index errors from the array
            // loops; anything assigned before the failure stays assigned.
            DebugHelper.logException(e);
        }
    }
}
