/*
 * Holds every setting needed to draw a coachmark (anchor bounds, title and description text,
 * colors, typefaces, sizes, alphas and flags) in a mutable builder whose setters return the same
 * instance for chaining. Values come either from the setters or from applyFlowStep, which reads a
 * step's two layout elements as title and description and the step's own styles as background and
 * border. Colors and text sizes each have a raw field and a resource-id field. The getters resolve
 * them against a Context when asked, and the resource id wins whenever it is not -1.
 */
package so.plotline.insights.FlowViews.CoachmarkViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Helpers.FontLoader;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.FlowController.ActionListener;
import so.plotline.insights.Models.ConditionalStudy;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Layout;

public class CoachmarkBuilder {

    public CharSequence titleText = "";

    @Nullable
    public CharSequence descriptionText = "";

    /**
     * Stays null when the two-argument constructor is used; getBounds covers that case by handing
     * out an empty Rect.
     */
    public Rect bounds;

    public float lineSpacing = 0.96F;

    /**
     * -1 means no resource was chosen, and resolveColor then falls back to the matching Integer
     * field below.
     */
    @ColorRes
    public int backgroundColorRes = -1, borderColorRes = -1, buttonColorRes = -1,titleColorRes = -1, descriptionColorRes = -1;

    /**
     * Null means unset; the color getters return null for these unless a resource id was given.
     */
    public Integer backgroundColor = null, borderColor = null, buttonColor = null, titleColor = null, descriptionColor = null;

    public Typeface titleTypeface, descriptionTypeface;

    public FlowStep flowStep;
    public ActionListener actionListener;

    /**
     * Uses the same -1 sentinel as the color resources: when set, getTitleTextSize reads this
     * dimension in pixels and ignores titleTextSize.
     */
    @DimenRes
    public int titleTextSizeRes = -1;

    @DimenRes
    public int descriptionTextSizeRes = -1;

    /**
     * Sizes are in scaled pixels and are converted with spToPx only when no dimension resource is
     * set; the setters reject negatives.
     */
    public float titleTextSize = 20F;
    public float descriptionTextSize = 18F;

    public int maxWidth = -1;
    public int targetRadius = 44;
    public boolean showOverlay = false;
    public boolean dismissOnTouch = true;
    /**
     * The alpha setters keep this within 0..1; applyFlowStep can overwrite it from the alpha
     * digits of an eight-digit hex color.
     */
    public float descriptionAlpha = .54F;
    public float titleAlpha = 1.0F;

    // region [󰆙] Static Factory Methods
    public static CoachmarkBuilder create(Rect anchorRect,
                                   CharSequence title,
                                   @Nullable CharSequence description) {
        return new CoachmarkBuilder(anchorRect, title, description);
    }
    // endregion

    // region [󰆙] Constructors
    public CoachmarkBuilder(CharSequence title,
                             @Nullable CharSequence description) {
        // A null title returns early, so the description is dropped too and both texts keep their
        // empty defaults.
        if(title == null) {
            titleText = "";
            return;
        }
        titleText = title;
        descriptionText = description;
    }

    public CoachmarkBuilder(Rect anchorRect,
                             CharSequence title,
                             @Nullable CharSequence description) {
        this(title, description);
        // A null anchor is stored as a zero-size Rect at the origin, so bounds is never null after
        // this constructor.
        if(anchorRect == null) {
            bounds = new Rect(0, 0, 0, 0);
            return;
        }
        bounds = anchorRect;
    }
    // endregion

    // region [󰆙] Helper Methods
    @Nullable
    public final Integer resolveColor(Context context, @Nullable Integer colorInt, @ColorRes int colorRes) {
        // The resource id takes precedence: if both are set, the color from the resource is
        // returned. With colorRes at -1 the raw Integer is returned as it is, which may be null.
        if(colorRes != -1) {
            return ContextCompat.getColor(context, colorRes);
        }
        return colorInt;
    }

    /**
     * Always yields pixels. A set resource goes through getDimensionPixelSize; otherwise
     * fallbackValue is treated as sp, so a size of 20 with no resource returns spToPx(context,
     * 20).
     */
    public final int resolveDimen(Context context, float fallbackValue, @DimenRes int sizeRes) {
        if(sizeRes != -1) {
            return context.getResources().getDimensionPixelSize(sizeRes);
        }
        return CoachmarkUtils.spToPx(context, fallbackValue);
    }
    // endregion

    // region [󰆙] Setter Methods
    public CoachmarkBuilder setBackgroundColor(@ColorInt int color) {
        backgroundColor = color;
        return this;
    }

    public CoachmarkBuilder setBorderColor(@ColorInt int color) {
        borderColor = color;
        return this;
    }

    public CoachmarkBuilder setTitleColor(@ColorInt int color) {
        titleColor = color;
        return this;
    }

    public CoachmarkBuilder setDescriptionColor(@ColorInt int color) {
        descriptionColor = color;
        return this;
    }

    public CoachmarkBuilder setTitleTypeface(Typeface typeface) {
        // A null typeface is ignored and the one already set is kept.
        if(typeface == null) return this;
        titleTypeface = typeface;
        return this;
    }

    public CoachmarkBuilder setDescriptionTypeface(Typeface typeface) {
        if(typeface == null) return this;
        descriptionTypeface = typeface;
        return this;
    }

    public CoachmarkBuilder setTitleTextSize(float textSize) {
        // Negative sizes are ignored and leave the previous size; zero is accepted.
        if(textSize < 0) return this;
        titleTextSize = textSize;
        return this;
    }

    public CoachmarkBuilder setDescriptionTextSize(float textSize) {
        if(textSize < 0) return this;
        descriptionTextSize = textSize;
        return this;
    }

    public CoachmarkBuilder setDescriptionAlpha(float descriptionTextAlpha) {
        // Values outside 0..1 are ignored and leave the current alpha unchanged.
        if(descriptionTextAlpha < 0 || descriptionTextAlpha > 1) return this;
        descriptionAlpha = descriptionTextAlpha;
        return this;
    }

    public CoachmarkBuilder setTitleAlpha(float titleTextAlpha) {
        if(titleTextAlpha < 0 || titleTextAlpha > 1) return this;
        titleAlpha = titleTextAlpha;
        return this;
    }

    public CoachmarkBuilder setTargetRadius(int targetRadius) {
        this.targetRadius = targetRadius;
        return this;
    }

    public CoachmarkBuilder applyFlowStep(FlowStep flowStep, Activity activity) {
        this.flowStep = flowStep;
        // Text is read only when the step has exactly two layout elements, and each one is used
        // only if its type is TEXT; with any other count only the background and border colors
        // below are applied.
        if(flowStep != null && flowStep.layout.layouts.size() == 2) {
            Layout titleElement = flowStep.layout.layouts.get(0);
            if(titleElement.layoutType.equals("TEXT")) {
                titleText = FlowViewBuilder.buildStyledText(titleElement.styles.textDecoration, titleElement.value);
                if(StyleHelper.isValidHexColor(titleElement.styles.fontColor)) {
                    setTitleColor(Color.parseColor(titleElement.styles.fontColor));
                }
                // An eight-digit color such as #80FF0000 carries alpha in its first two hex
                // digits: "80" is 128, and 128 / 255 gives a title alpha of about 0.50. A
                // six-digit color leaves titleAlpha unchanged.
                if(StyleHelper.isValidHexColor(titleElement.styles.fontColor) && titleElement.styles.fontColor.length() == 9) {
                    setTitleAlpha(Integer.parseInt(titleElement.styles.fontColor.substring(1, 3), 16) * 1.0f / 255);
                }
                // A font size of 0 means none was given, so the current size stays.
                if(titleElement.styles.fontSize != 0)
                    setTitleTextSize(titleElement.styles.fontSize);

                ConditionalStudy study = new ConditionalStudy(titleElement.styles);
                if(study.hasFont()) {
                    // The typeface is applied only when the loader delivers a non-null one, so a
                    // failed load keeps the earlier typeface.
                    FontLoader.loadFont(activity, study, typeface -> {
                        if(typeface != null) setTitleTypeface(typeface);
                    });
                }
            }
            Layout descriptionElement = flowStep.layout.layouts.get(1);
            if(descriptionElement.layoutType.equals("TEXT")) {
                descriptionText = FlowViewBuilder.buildStyledText(descriptionElement.styles.textDecoration, descriptionElement.value);
                if(StyleHelper.isValidHexColor(descriptionElement.styles.fontColor)) {
                    setDescriptionColor(Color.parseColor(descriptionElement.styles.fontColor));
                }
                if(StyleHelper.isValidHexColor(descriptionElement.styles.fontColor) && descriptionElement.styles.fontColor.length() == 9) {
                    setDescriptionAlpha(Integer.parseInt(descriptionElement.styles.fontColor.substring(1, 3), 16) * 1.0f / 255);
                }
                if(descriptionElement.styles.fontSize != 0)
                    setDescriptionTextSize(descriptionElement.styles.fontSize);

                ConditionalStudy study = new ConditionalStudy(descriptionElement.styles);
                if(study.hasFont()) {
                    FontLoader.loadFont(activity, study, typeface -> {
                        if(typeface != null) setDescriptionTypeface(typeface);
                    });
                }
            }
        }
        // Background and border come from the step's own styles, not from either text element, and
        // are parsed only when they are valid hex strings.
        if(flowStep != null && StyleHelper.isValidHexColor(flowStep.layout.styles.bgColor)) {
            setBackgroundColor(Color.parseColor(flowStep.layout.styles.bgColor));
        }
        if(flowStep != null && StyleHelper.isValidHexColor(flowStep.layout.styles.borderColor)) {
            setBorderColor(Color.parseColor(flowStep.layout.styles.borderColor));
        }
        return this;
    }

    /**
     * Runs the task at once on the calling thread; nothing is queued or deferred.
     */
    public void execute(Runnable runnable) {
        runnable.run();
    }

    public CoachmarkBuilder setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }
    // endregion

    // region [󰆙] Getter Methods
    public Rect getBounds() {
        // A new empty Rect is returned rather than stored, so the field itself stays null.
        if(bounds == null) return new Rect(0, 0, 0, 0);
        return bounds;
    }

    @Nullable
    public Integer getBackgroundColor(Context context) {
        // Each color getter passes its own pair to resolveColor, so a resource id wins over a
        // value set through the matching setter.
        return resolveColor(context, backgroundColor, backgroundColorRes);
    }

    @Nullable
    public Integer getBorderColor(Context context) {
        return resolveColor(context, borderColor, borderColorRes);
    }

    @Nullable
    public Integer getButtonColor(Context context) {
        return resolveColor(context, buttonColor, buttonColorRes);
    }

    @Nullable
    public Integer getTitleColor(Context context) {
        return resolveColor(context, titleColor, titleColorRes);
    }

    @Nullable
    public Integer getDescriptionColor(Context context) {
        return resolveColor(context, descriptionColor, descriptionColorRes);
    }

    public int getTitleTextSize(Context context) {
        return resolveDimen(context, titleTextSize, titleTextSizeRes);
    }

    public int getDescriptionTextSize(Context context) {
        return resolveDimen(context, descriptionTextSize, descriptionTextSizeRes);
    }
    // endregion
}
