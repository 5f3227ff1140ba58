/*
 * Builds a rating-scale question: a header with close button, image or media, title, description
 * and progress bar, then a row of tappable cells with optional low and high labels. Cells come
 * from the question's custom rating values or from an inclusive numeric range. Each cell gets a
 * left, middle or right bordered background and, for coloured questions, a fill chosen by position
 * or from a colour list. One tap clears the listeners of every cell in the row, highlights the
 * chosen cell and, 500 ms later, sends that cell's text to the AnswerListener. The close button
 * sends a dismissal with an empty list.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Helpers.ViewStyler;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.R;

public class RatingView extends LinearLayout {

    public SurveyQuestion question;
    public Integer questionIndex;
    public AnswerListener answerListener;

    public RatingView(final Context context, final Integer qIndex, final List<SurveyQuestion> questionList, final AnswerListener listener, Boolean hidePlotline) {
        super(context);
        answerListener = listener;
        questionIndex = qIndex;
        // qIndex must be a valid index into questionList, or get throws before any view exists.
        question = questionList.get(qIndex);

        inflate(getContext(), R.layout.plotline_rating_layout, this);
        final LinearLayout ratingLayout = findViewById(R.id.rating_layout);

        int backgroundColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.backgroundColor, R.color.plotline_background);
        Drawable backgroundShape = JsonUtils.createTopRoundedDrawable(StyleHelper.backgroundRadius, backgroundColor);
        ratingLayout.setBackground(backgroundShape);

        final ImageView closeButton = findViewById(R.id.close_button);
        // Dismissal is reported with the third argument true and an empty answer list.
        closeButton.setOnClickListener(v -> listener.onAnswer(question.questionType, qIndex, true, new ArrayList<>()));

        int descriptionColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.descriptionColor, R.color.plotline_description);
        Drawable closeIconDrawable = StyleHelper.tintDrawable(getContext(), R.drawable.plotline_ic_close, descriptionColor);
        closeButton.setImageDrawable(closeIconDrawable);
        // With dismiss disabled, the user can leave this step only by tapping a rating cell.
        if (question.disableDismiss) {
            closeButton.setVisibility(GONE);
        }

        ImageView questionImage = findViewById(R.id.question_image);

        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            // A width that converts to zero or less keeps the width set in the layout XML.
            int widthPixels = (int) FlowViewUtils.dpToPx(question.imageWidth);
            if (widthPixels > 0) {
                questionImage.getLayoutParams().width = widthPixels;
            }
            FlowViewUtils.loadImage(question.imageUrl, context, questionImage);
            questionImage.setVisibility(VISIBLE);
        } else {
            questionImage.setVisibility(GONE);

            LinearLayout llContent = findViewById(R.id.ll_content);
            LottieAnimationView lottieAnimation = findViewById(R.id.study_video_loader);
            ViewStyler.addQuestionView(context, llContent, lottieAnimation, question);
        }

        final TextView questionTextView = findViewById(R.id.question_text);
        final TextView descriptionTextView = findViewById(R.id.description_text);
        final ProgressBar progressbar = findViewById(R.id.progressbar);

        // Apply colors
        int titleColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.titleColor, R.color.plotline_title);
        ViewStyler.applyTextStyle(questionTextView, question.question, titleColor, "TEXT_TYPE_TITLE");
        // The title text comes from getQuestionTitle and replaces the raw question string that was
        // passed for styling.
        questionTextView.setText(ViewStyler.getQuestionTitle(context, question));

        ViewStyler.applyTextStyle(descriptionTextView, question.description, descriptionColor, "TEXT_TYPE_DESCRIPTION");
        // description must be non-null, because equals is called on it.
        if (question.description.equals("")) descriptionTextView.setVisibility(GONE);
        else descriptionTextView.setText(question.description);

        int progressColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.progressValueColor,
                R.color.plotline_progress_value);
        int progressBackgroundColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.progressBackgroundColor,
                R.color.plotline_progress_background);
        StyleHelper.setProgressColor(progressbar, progressColor);
        StyleHelper.setProgressBackgroundColor(progressbar, progressBackgroundColor);

        // Integer division over size + 1; e.g. with 5 questions, index 4 gives 500/6 = 83, so the
        // bar never fills.
        progressbar.setProgress((qIndex + 1) * 100 / (questionList.size() + 1));

        TextView plotline = findViewById(R.id.plotline);
        plotline.setTextColor(descriptionColor);
        plotline.setTextSize(StyleHelper.poweredFontSize);
        // hidePlotline is a boxed Boolean, so a null value throws when it is unboxed here.
        if (hidePlotline) plotline.setVisibility(GONE);

        LinearLayout ll_Ratings = findViewById(R.id.ll_ratings);
        // The row container itself gets a rounded background with radius 5, behind the bordered
        // cells added below.
        Drawable ratingItemBg = StyleHelper.createRoundedDrawable(context, R.drawable.plotline_optionbg, 5);
        ll_Ratings.setBackground(ratingItemBg);
        LinearLayout ll_label = findViewById(R.id.ll_label);
        TextView low_tv = findViewById(R.id.low_label);
        TextView high_tv = findViewById(R.id.high_label);

        // Set Text colors
        int textColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.optionTextColor, R.color.plotline_option_text);
        int borderColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.optionBorderColor, R.color.plotline_option_border);
        int backgroundOptionColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.optionBackgroundColor, R.color.plotline_option_background);
        // This colour outlines the tapped cell in the click handler.
        int selectedBorderColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.optionStyle.selectedBorderColor, R.color.plotline_option_text);

        // The label row is shown only when both labels are non-empty; both must be non-null for
        // equals to run.
        if (question.lowLabel.equals("") || question.highLabel.equals("")) {
            ll_label.setVisibility(View.GONE);
        } else {
            low_tv.setText(question.lowLabel);
            high_tv.setText(question.highLabel);
        }

        // The labels are styled even when their row is hidden.
        ViewStyler.applyTextStyle(low_tv, question.lowLabel, textColor, "TEXT_TYPE_OPTION_TEXT");
        ViewStyler.applyTextStyle(high_tv, question.highLabel, textColor, "TEXT_TYPE_OPTION_TEXT");

        high_tv.setGravity(Gravity.END);
        float scale = getResources().getDisplayMetrics().density;
        // Converts 60 dp to pixels and rounds to nearest; at density 2.0 this is 120 + 0.5, cast
        // to 120.
        int optionHeight = (int) (60 * scale + 0.5f);

        // Create rating item values (can be numbers or custom strings)
        List<String> ratingItems = new ArrayList<>();
        // True only for a coloured 0 to 10 scale with an empty colour list; in that case colors
        // must be non-null for isEmpty to run.
        boolean isDefaultRange = question.isColored && question.scaleRangeStart == 0 &&
                question.scaleRangeEnd == 10 && question.colors.isEmpty();

        // A non-empty ratingValues list takes precedence, and the numeric range is then ignored.
        if (question.ratingValues != null && !question.ratingValues.isEmpty()) {
            // Use custom values if provided
            ratingItems.addAll(question.ratingValues);
        } else {
            // Fall back to a numbered scale
            for (int i = question.scaleRangeStart; i <= question.scaleRangeEnd; i++) {
                // The range is inclusive, so 1 to 5 gives the five cells "1" to "5"; a start above
                // the end gives an empty row.
                ratingItems.add(String.valueOf(i));
            }
        }

        for (int j = 0; j < ratingItems.size(); j++) {
            final int clickIndex = j;
            final String ratingValue = ratingItems.get(j);
            final TextView singleRating = new TextView(context);
            // Weight 1 with wrap_content width makes the cells share the row width evenly.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    optionHeight,
                    1);
            singleRating.setLayoutParams(lp);
            singleRating.setText(String.valueOf(ratingValue));
            singleRating.setTextColor(textColor);
            singleRating.setGravity(Gravity.CENTER);
            // applyDimension turns 5 sp into pixels, and setTextSize then reads that number as sp;
            // at a scale of 2 the cell text is 10 sp.
            singleRating.setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    5.0f,
                    getResources().getDisplayMetrics()
            ));
            // The first cell gets the left-rounded shape, the last the right-rounded one, and the
            // rest the plain one; a single cell matches j == 0 and is left-rounded.
            if (j == 0) {
                final Drawable rating_item_bg;
                rating_item_bg = StyleHelper.createBorderedDrawable(getContext(),
                        R.drawable.plotline_ratingitemleftbg, borderColor, 1, backgroundOptionColor);
                singleRating.setBackground(rating_item_bg);
            } else if (j == ratingItems.size() - 1) {
                final Drawable rating_item_bg;
                rating_item_bg = StyleHelper.createBorderedDrawable(getContext(),
                        R.drawable.plotline_ratingitemrightbg, borderColor, 1, backgroundOptionColor);
                singleRating.setBackground(rating_item_bg);
            } else {
                final Drawable rating_item_bg;
                rating_item_bg = StyleHelper.createBorderedDrawable(getContext(),
                        R.drawable.plotline_ratingitembg, borderColor, 1, backgroundOptionColor);
                singleRating.setBackground(rating_item_bg);
            }

            if (question.isColored) {
                int colorValue = 0;
                // Coloured cells use white text on the fill chosen below, and the text size is
                // computed the same way from 6 sp.
                singleRating.setTextColor(Color.WHITE);
                singleRating.setTextSize(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        12.0f * 0.5f ,
                        getResources().getDisplayMetrics()
                ));
                int newRoundedDrawable = R.drawable.plotline_ratingitembg;

                // For example, j = 7 on the default scale takes the passive colour;
                // Color.parseColor throws if a colour string cannot be parsed.
                if (isDefaultRange) {
                    // Default 0-10 scale: colour by position
                    if (j <= 6) {
                        // Detractors (0-6)
                        colorValue = Color.parseColor(question.detractorColor);
                    } else if (j <= 8) {
                        // Passives (7-8)
                        colorValue = Color.parseColor(question.passiveColor);
                    } else {
                        // Promoters (9-10)
                        colorValue = Color.parseColor(question.promoterColor);
                    }
                } else if (question.colors != null &&
                        j < question.colors.size()) {
                    // Use array index for custom values
                    colorValue = Color.parseColor(
                            question.colors.get(j));
                }

                if (j == 0) {
                    // Leftmost item
                    newRoundedDrawable = R.drawable.plotline_ratingitemleftbg;
                } else if (j == ratingItems.size() - 1) {
                    // Rightmost item
                    newRoundedDrawable = R.drawable.plotline_ratingitemrightbg;
                }

                // Zero stands for no colour chosen, so a colour that parses to 0, which is fully
                // transparent black, is also skipped.
                if (colorValue != 0) {
                    // The border takes the panel background colour, and the fill takes the chosen
                    // colour.
                    singleRating.setBackground(StyleHelper.createBorderedDrawable(getContext(),
                            newRoundedDrawable, backgroundColor, 1, colorValue));
                }
            }

            // The first tap answers the question, so no cell takes another tap.
            singleRating.setOnClickListener(v -> {
                // Clearing every cell's listener before the delayed submit keeps a second tap
                // within the 500 ms from sending a second answer.
                for (int i = 0; i < ll_Ratings.getChildCount(); i++) ll_Ratings.getChildAt(i).setOnClickListener(null);
                // Highlight the selected item
                if (clickIndex == 0) {
                    // Leftmost item
                    singleRating.setBackground(StyleHelper.createBorderedDrawable(getContext(),
                            R.drawable.plotline_ratingitemleftbgselected, selectedBorderColor, 1, backgroundOptionColor));
                } else if (clickIndex == ratingItems.size() - 1) {
                    // Rightmost item
                    singleRating.setBackground(StyleHelper.createBorderedDrawable(getContext(),
                            R.drawable.plotline_ratingitemrightbgselected, selectedBorderColor, 1, backgroundOptionColor));
                } else {
                    singleRating.setBackground(StyleHelper.createBorderedDrawable(getContext(),
                            R.drawable.plotline_ratingitembgselected, selectedBorderColor, 1, backgroundOptionColor));
                }

                if (question.isColored) {
                    // Recomputes the colour exactly as at build time, so the tapped cell keeps its
                    // hue.
                    int colorValue = 0;;
                    if (isDefaultRange) {
                        // Default 0-10 scale: colour by position
                        if (clickIndex <= 6) {
                            // Detractors (0-6)
                            colorValue = Color.parseColor(question.detractorColor);
                        } else if (clickIndex <= 8) {
                            // Passives (7-8)
                            colorValue = Color.parseColor(question.passiveColor);
                        } else {
                            // Promoters (9-10)
                            colorValue = Color.parseColor(question.promoterColor);
                        }
                    } else if (question.colors != null &&
                            clickIndex < question.colors.size()) {
                        // Use array index for custom values
                        colorValue = Color.parseColor(
                                question.colors.get(clickIndex));
                    }
                    int newRoundedDrawable = R.drawable.plotline_ratingitembg;
                    if (clickIndex == 0) {
                        // Leftmost item
                        newRoundedDrawable = R.drawable.plotline_ratingitemleftbg;
                    } else if (clickIndex == ratingItems.size() - 1) {
                        // Rightmost item
                        newRoundedDrawable = R.drawable.plotline_ratingitemrightbg;
                    }

                    if (colorValue != 0) {
                        // Replaces the selected outline with a shape whose border and fill are
                        // both the cell colour; when colorValue is 0 the outline stays.
                        singleRating.setBackground(StyleHelper.createBorderedDrawable(getContext(),
                                newRoundedDrawable, colorValue, 1, colorValue));
                    }
                }

                // Submit the answer after a short delay
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    ArrayList<String> answers = new ArrayList<>();
                    // The answer is the cell's text, not its index; on a 1 to 5 range, tapping the
                    // third cell sends "3".
                    answers.add(String.valueOf(ratingItems.get(clickIndex)));
                    // The third argument false marks a real answer, not a dismissal.
                    listener.onAnswer(question.questionType, qIndex, false, answers);
                }, 500);
            });

            // Cells are added in list order, so the first value is the leftmost.
            ll_Ratings.addView(singleRating);
        }

        // null is passed for the button argument because this layout has no submit button.
        ViewStyler.applyQuestionStyles(ratingLayout, questionTextView, descriptionTextView, progressbar,
                null, closeButton, questionImage);
        // Runs after every cell has been added to the row.
        ViewStyler.applyOptionStyle(ll_Ratings, true);
        ViewStyler.applyOptionStyle(high_tv, true);
        ViewStyler.applyOptionStyle(low_tv, true);
        // Runs last, after the title and description texts have been set.
        ViewStyler.hideEmptyTexts(question, questionTextView, descriptionTextView);
    }

}
