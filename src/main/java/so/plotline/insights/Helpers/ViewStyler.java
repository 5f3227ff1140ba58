/*
 * Applies survey question layout and styling to Android views. It places question content, holding
 * back video content until the video loads, builds the question title, and copies margins,
 * padding, text styles and button colors from the shared StyleHelper settings onto views. Margin
 * and padding arrays share one order, top, right, bottom, left, and are converted from dp to
 * pixels in applyMargins and applyPadding, which the other helpers call. Most helpers skip null
 * views and log exceptions instead of throwing.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import java.util.Arrays;

import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.Models.ConditionalStudy;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.Models.Styles;
import so.plotline.insights.R;

// helper class to handle view styling stuff
public class ViewStyler {

    /**
     * Video content is placed in two steps: the container is sized and the loader shown right
     * away, and the real view is added once loadVideos completes. Other layouts are built and
     * added immediately. Nothing is added unless the question and its content are non-null, and
     * layoutType must be non-null.
     */
    public static void addQuestionView(Context context, LinearLayout llContent, LottieAnimationView ivLoader,
                                SurveyQuestion question) {
        if (question != null && question.content != null) {
            if (question.content.layoutType.equals("VIDEO")) {
                // inflate view and apply layout modifications without video
                layoutQuestionView(context, llContent, ivLoader, question);
                // load video and add layoutView to the parent
                ResourceLoader.loadVideos(context, Arrays.asList(question.content), new ResourceLoader.LoadListener() {
                    @Override
                    public void onComplete() {
                        View layoutView = FlowViewBuilder.createQuestionView(context, question);
                        if(layoutView != null) {
                            // hide the loading screen
                            ivLoader.post(() -> {
                                ivLoader.setVisibility(View.GONE);
                            });
                            // add the video layout
                            llContent.post(() -> {
                                llContent.addView(layoutView);
                            });
                        }
                    }
                });
                // Margins are applied right away, before the video view is added.
                if(llContent != null) {
                    applyMargins(llContent, StyleHelper.contentMargin);
                }
            } else {
                View layoutView = FlowViewBuilder.createQuestionView(context, question);

                if(layoutView != null) {
                    llContent.addView(layoutView);
                    applyMargins(llContent, StyleHelper.contentMargin);
                }
            }
        }
    }

    /**
     * Sizes llContent to the content's dp width and height on a black background. When a loading
     * Lottie is set, plays it on repeat in a square of loaderSize dp centered in the container.
     */
    public static void layoutQuestionView(Context context, LinearLayout llContent, LottieAnimationView ivLoader,
                                          SurveyQuestion question) {
        // size the container and show the loading lottie
        ViewGroup.LayoutParams params = llContent.getLayoutParams();
        params.width = (int) FlowViewUtils.dpToPx(question.content.width);
        params.height = (int) FlowViewUtils.dpToPx(question.content.height);
        llContent.setBackgroundColor(Color.BLACK);
        llContent.setLayoutParams(params);

        // An empty loadingLottie leaves ivLoader untouched; the field must be non-null.
        if (!question.content.videoSettings.loadingLottie.isEmpty()) {
            ivLoader.setRepeatCount(LottieDrawable.INFINITE);
            // setLottie here
            LottieCache.loadAnimationInto(context, ivLoader, question.content.videoSettings.loadingLottie);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams((int) FlowViewUtils.dpToPx(question.content.videoSettings.loaderSize),
                    (int) FlowViewUtils.dpToPx(question.content.videoSettings.loaderSize));
            lparams.gravity = Gravity.CENTER;
            ivLoader.setLayoutParams(lparams);
            ivLoader.playAnimation();
        }
    }

    /**
     * Mandatory questions get a trailing asterisk that is colored on its own: for "Rate us"
     * (length 7) the text becomes "Rate us*" and the span covers index 7 to 8. Any exception while
     * building it falls back to the plain question text.
     */
    public static CharSequence getQuestionTitle(Context context, SurveyQuestion question) {
        // Add formatting
        if (question.isMandatory) {
            try {
                // Formatting a sequence of characters into a SpannableString
                SpannableString qn = new SpannableString(question.question + "*");
                // Creating the span color which accepts a color argument
                ForegroundColorSpan asteriskSpan = new ForegroundColorSpan(StyleHelper.parseColorOrDefault(context, StyleHelper.asteriskColor, R.color.plotline_asterisk_color));
                // Assigning the color to the trailing asterisk
                qn.setSpan(asteriskSpan, question.question.length(), qn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Show the text
                return qn;
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
        return question.question;
    }

    /**
     * Any argument may be null and is then skipped. The container gets padding only, the finish
     * button gets both margins and padding, and the rest get margins only.
     */
    public static void applyQuestionStyles(View llContainer, View mainQuestion,
                                           View subText, View questionProgressBar,
                                           View btnFinish, View tvClose,
                                           View llContent) {
        // Set styles
        if (llContainer != null) applyPadding(llContainer, StyleHelper.backgroundPadding);
        if (mainQuestion != null) applyMargins(mainQuestion, StyleHelper.titleMargin);
        if (subText != null) applyMargins(subText, StyleHelper.descriptionMargin);
        if (questionProgressBar != null) applyMargins(questionProgressBar, StyleHelper.progressMargin);
        if (btnFinish != null) {
            applyMargins(btnFinish, StyleHelper.buttonMargin);
            applyPadding(btnFinish, StyleHelper.buttonPadding);
        }
        if (tvClose != null) applyMargins(tvClose, StyleHelper.closeButtonMargin);
        if (llContent != null) applyMargins(llContent, StyleHelper.contentMargin);
    }

    /**
     * Collapses the view with zero height and zero margins while leaving its visibility unchanged.
     */
    public static void hideTextView(TextView tv) {
        try {
            tv.setHeight(0);
            applyMargins(tv, new float[]{0f, 0f, 0f, 0f});
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Sequential layouts get option margins but keep their own padding.
     */
    public static void applyOptionStyle(View v, boolean sequentialLayout) {
        if (v != null) {
            try {
                applyMargins(v, StyleHelper.optionMargin);
                if (!sequentialLayout)
                    applyPadding(v, StyleHelper.optionPadding);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * Picks a shared style by textType and clears its background color, plus its border color for
     * options, on the clone() result before use. Matching is exact and case-sensitive, and an
     * unmatched textType returns without touching tv. When the ConditionalStudy built from the
     * style reports valid, the full styling is applied with a blank Layout; otherwise only
     * defColor is set.
     */
    public static void applyTextStyle(TextView tv, String text, int defColor, String textType) {
        Styles aStyle;
        switch (textType) {
            case "TEXT_TYPE_TITLE":
                aStyle = StyleHelper.titleStyle.clone();
                // remove any bgcolor change as they may be used for background.
                aStyle.bgColor = "";
                break;
            case "TEXT_TYPE_DESCRIPTION":
                aStyle = StyleHelper.descriptionStyle.clone();
                // remove any bgcolor change as they may be used for background.
                aStyle.bgColor = "";
                break;
            case "TEXT_TYPE_OPTION_TEXT":
                aStyle = StyleHelper.optionStyle.clone();
                // remove any bgcolor change as they may be used for background.
                aStyle.bgColor = "";
                aStyle.borderColor = "";
                break;
            case "TEXT_TYPE_BUTTON_TEXt":
                aStyle = StyleHelper.buttonStyle.clone();
                // remove any bgcolor change as they may be used for background.
                aStyle.bgColor = "";
                break;
            default:
                return;
        }
        // If styles difined then apply them to textview
        if (new ConditionalStudy(aStyle).isValid()) {
            FlowViewBuilder.applyTextStyles(tv.getContext(), new Layout(), aStyle, tv, text, false);
        } else { // Else apply default style according to view type
            // if no color was applied then use default textColor.
            tv.setTextColor(defColor);
        }
    }

    /**
     * The arrays are ordered top, right, bottom, left, while setMargins takes left, top, right,
     * bottom, hence the index shuffle. For {4, 8, 12, 16} the margins become left 16 dp, top 4 dp,
     * right 8 dp, bottom 12 dp. Layout params that are null or not MarginLayoutParams raise an
     * exception that is logged.
     */
    public static void applyMargins(View v, float[] margins) {
        if (v != null) {
            try {
                ViewGroup.MarginLayoutParams lparams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                lparams.setMargins((int) FlowViewUtils.dpToPx(margins[3]),
                        (int) FlowViewUtils.dpToPx(margins[0]),
                        (int) FlowViewUtils.dpToPx(margins[1]),
                        (int) FlowViewUtils.dpToPx(margins[2]));
                v.setLayoutParams(lparams);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * Uses the same index order as applyMargins but has no try block, so an array shorter than
     * four entries throws to the caller.
     */
    public static void applyPadding(View v, float[] padding) {
        if (v != null) {
            v.setPadding((int) FlowViewUtils.dpToPx(padding[3]),
                    (int) FlowViewUtils.dpToPx(padding[0]),
                    (int) FlowViewUtils.dpToPx(padding[1]),
                    (int) FlowViewUtils.dpToPx(padding[2]));
        }
    }

    /**
     * question.question and description must be non-null; a view whose text is empty is collapsed.
     */
    public static void hideEmptyTexts(SurveyQuestion question, TextView tvMainQuestion, TextView tvSubtext) {
        if (question != null) {
            if (question.question.isEmpty()) ViewStyler.hideTextView(tvMainQuestion);
            if (question.description.isEmpty()) ViewStyler.hideTextView(tvSubtext);
        }
    }

    /**
     * enabled is unboxed, so it must be non-null. The enabled colors are read first and replaced
     * by the disabled ones when the button is off; each lookup passes its R.color resource as the
     * fallback argument.
     */
    public static void styleFinishButton(TextView btnFinish, Boolean enabled) {
        btnFinish.setEnabled(enabled);
        int backgroundColor = StyleHelper.parseColorOrDefault(btnFinish.getContext(), StyleHelper.buttonBackgroundColor, R.color.plotline_button_background);
        int textColor = StyleHelper.parseColorOrDefault(btnFinish.getContext(), StyleHelper.buttonTextColor, R.color.plotline_button_text);

        if (!enabled) {
            backgroundColor = StyleHelper.parseColorOrDefault(btnFinish.getContext(), StyleHelper.disabledButtonBackgroundColor, R.color.plotline_disabled_button_background);
            textColor = StyleHelper.parseColorOrDefault(btnFinish.getContext(), StyleHelper.disabledButtonTextColor, R.color.plotline_disabled_button_text);

        }
        // Set the background drawable object.
        btnFinish.setBackground(StyleHelper.createStyledDrawable(btnFinish.getContext(), R.drawable.plotline_button_black,
                StyleHelper.buttonStyle.borderRadius,
                backgroundColor,
                0, 0));
        btnFinish.setTextColor(textColor);
    }
}
