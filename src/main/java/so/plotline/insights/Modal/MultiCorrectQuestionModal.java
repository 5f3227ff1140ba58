/*
 * Builds the survey screen for a question that accepts several options. It inflates a layout,
 * styles it from StyleHelper's shared colors and adds one MultiCorrectOptionView per entry in the
 * question's JSON options. Results go to the AnswerListener: tapping close reports the question
 * index with true and an empty list, and tapping the finish button walks the option views in order
 * and reports the ids of the selected ones with false. For mandatory questions, a
 * FinishButtonRefresher is built before the option views and handed to each of them, so the button
 * style can follow hasSelectedOption.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Helpers.ViewStyler;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.OptionModals.MultiCorrectOptionView;
import so.plotline.insights.R;

public class MultiCorrectQuestionModal extends LinearLayout {
    /**
     * Options copied out of question.options in order; an entry that fails to read as a JSON
     * object is logged and left out, so this list can be shorter than the JSON array.
     */
    public List<JSONObject> options;
    public SurveyQuestion question;
    public AnswerListener answerListener;
    public Integer questionIndex;
    /**
     * Set only for mandatory questions; otherwise it stays null, and that null is what each option
     * view receives.
     */
    public FinishButtonRefresher finishRefresher;

    public MultiCorrectQuestionModal(Context context, final Integer index, List<SurveyQuestion> questions,
                                     AnswerListener answerListener, Boolean hidePlotline) {
        super(context);
        this.answerListener = answerListener;
        this.questionIndex = index;
        // questions.get throws if index is outside the list; beyond this lookup, the full list is
        // used only by the progress calculation below.
        this.question = questions.get(index);
        options = new ArrayList<>();
        for (int i = 0; i < question.options.length(); i++) {
            try {
                options.add(question.options.getJSONObject(i));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }

        inflate(getContext(), R.layout.plotline_multi_choice_multi_correct_layout, this);
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.plotline_multi_choice_multi_correct_layout);

        // Dynamic Colors
        int bgColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.backgroundColor,
                R.color.plotline_background);
        // Rounded background filled with bgColor
        Drawable bg = JsonUtils.createTopRoundedDrawable(StyleHelper.backgroundRadius, bgColor);
        linearLayout.setBackground(bg);

        final ImageView cancel = (ImageView) findViewById(R.id.close_button);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissal reports the same index with true and no ids, so the listener never
                // gets a partial selection from the close button.
                answerListener.onAnswer(question.questionType, index, true, new ArrayList<>());
            }
        });
        int descColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.descriptionColor,
                R.color.plotline_description);
        cancel.setImageDrawable(StyleHelper.createRoundedDrawable(getContext(), R.drawable.plotline_ic_close, descColor));
        if (question.disableDismiss) {
            cancel.setVisibility(GONE);
        }

        final ImageView question_image = (ImageView) findViewById(R.id.question_image);
        // With an image URL, the image is loaded and shown, and a positive dpToPx(imageWidth)
        // overrides the layout width while zero or negative keeps the width from the layout.
        // Without one, the image view is hidden and ViewStyler.addQuestionView fills ll_content
        // using the Lottie view instead.
        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            int widthImage = (int) FlowViewUtils.dpToPx(question.imageWidth);
            if (widthImage > 0) question_image.getLayoutParams().width = widthImage;
            FlowViewUtils.loadImage(question.imageUrl, context, question_image);
            question_image.setVisibility(VISIBLE);
        }  else {
            question_image.setVisibility(GONE);
            LinearLayout parentLayout = (LinearLayout) findViewById(R.id.ll_content);
            LottieAnimationView lottieAnimationView = (LottieAnimationView) findViewById(R.id.study_video_loader);
            ViewStyler.addQuestionView(context, parentLayout, lottieAnimationView, question);
        }

        final TextView questionText = (TextView) findViewById(R.id.question_text);
        int titleColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.titleColor,
                R.color.plotline_title);
        ViewStyler.applyTextStyle(questionText, question.question, titleColor, "TEXT_TYPE_TITLE");
        questionText.setText(ViewStyler.getQuestionTitle(context, question));

        final TextView desc_text = (TextView) findViewById(R.id.description_text);
        ViewStyler.applyTextStyle(desc_text, question.description, descColor, "TEXT_TYPE_DESCRIPTION");
        // Hide desc_text if it's empty
        if (question.description.equals("")) {
            desc_text.setVisibility(View.GONE);
        } else {
            desc_text.setText(question.description);
        }

        final TextView finish_button = (TextView) findViewById(R.id.finish_button);
        if (question.isMandatory) {
            // The lambda calls hasSelectedOption, which scans options_layout at call time, so it
            // sees the option views added below even though the lambda is created first.
            finishRefresher = () -> ViewStyler.styleFinishButton(finish_button, hasSelectedOption());
        }

        final LinearLayout optionsLayout = (LinearLayout) findViewById(R.id.options_layout);
        for (JSONObject option : options) {
            try {
                // An option without an icon, or with a JSON null icon, gets an empty image string
                // and size 0. An icon missing url or size throws, and then that whole option is
                // logged and skipped while the loop goes on.
                JSONObject icon = null;
                if (option.has("icon") && !option.isNull("icon"))
                    icon = option.getJSONObject("icon");
                String image = "";
                int size = 0;
                if (icon != null) {
                    image = icon.getString("url");
                    size = icon.getInt("size");
                }
                optionsLayout.addView(new MultiCorrectOptionView(context, option.getString("optionId"),
                        option.getString("optionText"), image, size, finishRefresher));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
        // Dynamic Progress Bar Colors
        int progressColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.progressValueColor,
                R.color.plotline_progress_value);
        int progressBGColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.progressBackgroundColor,
                R.color.plotline_progress_background);
        StyleHelper.setProgressColor(progressBar, progressColor);
        StyleHelper.setProgressBackgroundColor(progressBar, progressBGColor);
        // Integer progress out of 100 with one extra step in the divisor, so the last question
        // never reaches 100: with 4 questions, index 0 gives 100/5 = 20 and index 3 gives 400/5 =
        // 80.
        progressBar.setProgress((index + 1) * 100 / (questions.size() + 1));
        TextView plotline = (TextView)findViewById(R.id.plotline);
        plotline.setTextColor(descColor);
        plotline.setTextSize(StyleHelper.poweredFontSize);
        if (hidePlotline) plotline.setVisibility(GONE);

        // Dynamic Button Colors
        int bgButtonColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.buttonBackgroundColor,
                R.color.plotline_button_background);
        finish_button.setBackground(StyleHelper.createStyledDrawable(getContext(), R.drawable.plotline_button_black,
                StyleHelper.buttonStyle.borderRadius.intValue(), bgButtonColor, 0, 0));
        int buttonTextColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.buttonTextColor,
                R.color.plotline_button_text);
        ViewStyler.applyTextStyle(finish_button, question.buttonText, buttonTextColor, "TEXT_TYPE_BUTTON_TEXt");
        // Mandatory questions start in the unselected style, matching hasSelectedOption returning
        // false before any option is tapped.
        if (question.isMandatory) {
            ViewStyler.styleFinishButton(finish_button, false);
        }
        finish_button.setText(question.buttonText);
        finish_button.setVisibility(VISIBLE);
        // Only MATCH_PARENT from StyleHelper changes the button; any other width keeps the
        // layout's own width and gravity.
        if (StyleHelper.buttonWidth == LayoutParams.MATCH_PARENT) {
            finish_button.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            finish_button.setGravity(Gravity.CENTER);
        }
        finish_button.setOnClickListener(v -> {
            List<String> selected = new ArrayList<>();
            // Ids are collected in child order, which is the order of the surviving JSON options;
            // an empty list is sent when nothing is selected.
            for (int i = 0; i < optionsLayout.getChildCount(); i++) {
                MultiCorrectOptionView option = (MultiCorrectOptionView) optionsLayout.getChildAt(i);
                if (option.isSelected())
                    selected.add(option.getOptionId());
            }
            answerListener.onAnswer(question.questionType, index, false, selected);
        });

        // Shared question styling runs once every view is set up, and hideEmptyTexts runs last so
        // it acts on the final title and description.
        ViewStyler.applyQuestionStyles(linearLayout, questionText, desc_text, progressBar, finish_button, cancel, question_image);

        ViewStyler.hideEmptyTexts(question, questionText, desc_text);

    }

    /**
     * Checks if any option is selected by the user
     * Used to enable/disable the finish button for Mandatory questions
     */
    public boolean hasSelectedOption() {
        // The scan stops at the first selected view; children that are not MultiCorrectOptionView
        // are ignored, and an empty options layout gives false.
        LinearLayout optionsLayout = findViewById(R.id.options_layout);
        Boolean anySelected = Boolean.FALSE;
        for (int i = 0; i < optionsLayout.getChildCount(); i++) {
            View v = optionsLayout.getChildAt(i);
            if (v instanceof MultiCorrectOptionView) {
                if (((MultiCorrectOptionView) v).isSelected()) {
                    anySelected = Boolean.TRUE;
                    break;
                }
            }
        }
        return anySelected;
    }

    /**
     * Passed to each option view; the implementation built in the constructor restyles the finish
     * button from hasSelectedOption.
     */
    public interface FinishButtonRefresher {
        void refresh();
    }
}
