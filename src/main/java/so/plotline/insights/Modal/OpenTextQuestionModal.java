/*
 * Builds the survey screen for a free-text question. It inflates a layout and styles the
 * background, close button, image, title, description, progress bar, text field and finish button
 * from StyleHelper's shared values. Answers go to the AnswerListener: closing reports the question
 * index with true and an empty list, while the finish button reports false with a one-element list
 * holding the field's text as typed. For mandatory questions, the button starts in its unanswered
 * style and a TextWatcher restyles it on each edit, according to whether the trimmed text is
 * non-empty.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Helpers.ViewStyler;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.R;

public class OpenTextQuestionModal extends LinearLayout {
    public SurveyQuestion question;
    public AnswerListener answerListener;
    public Integer questionIndex;

    /**
     * Everything is built eagerly here; questions is used only to look up this question and to
     * size the progress bar.
     */
    public OpenTextQuestionModal(Context context, Integer index, List<SurveyQuestion> questions, AnswerListener answerListener, Boolean hidePlotline) {
        super(context);
        this.answerListener = answerListener;
        this.questionIndex = index;
        this.question = questions.get(index);

        inflate(getContext(), R.layout.plotline_open_text_layout, this);
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.open_text_layout);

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
                // Dismissal reports the index with true and an empty list, regardless of anything
                // typed into the field.
                answerListener.onAnswer(question.questionType, index, true, new ArrayList<>());
            }
        });
        int descColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.descriptionColor,
                R.color.plotline_description);
        cancel.setImageDrawable(StyleHelper.createRoundedDrawable(getContext(), R.drawable.plotline_ic_close, descColor));
        if (this.question.disableDismiss) {
            cancel.setVisibility(GONE);
        }

        final ImageView question_image = (ImageView) findViewById(R.id.question_image);
        // A positive dpToPx(imageWidth) overrides the image width, while zero or negative keeps
        // the layout width. With no URL, the image is hidden and addQuestionView fills ll_content
        // using the Lottie view.
        if (question.imageUrl != null && !question.imageUrl.isEmpty()) {
            int widthImage = (int) FlowViewUtils.dpToPx(question.imageWidth);
            if (widthImage > 0) question_image.getLayoutParams().width = widthImage;
            FlowViewUtils.loadImage(question.imageUrl, context, question_image);
            question_image.setVisibility(VISIBLE);
        } else {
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

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
        // Dynamic Progress Bar Colors
        int progressColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.progressValueColor, R.color.plotline_progress_value);
        int progressBGColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.progressBackgroundColor, R.color.plotline_progress_background);
        StyleHelper.setProgressColor(progressBar, progressColor);
        StyleHelper.setProgressBackgroundColor(progressBar, progressBGColor);
        // Integer division with one extra step in the divisor keeps progress below 100: with 2
        // questions, index 0 gives 100/3 = 33 and index 1 gives 200/3 = 66.
        progressBar.setProgress((index + 1) * 100 / (questions.size() + 1));
        TextView plotline = (TextView)findViewById(R.id.plotline);
        plotline.setTextColor(descColor);
        plotline.setTextSize(StyleHelper.poweredFontSize);
        if (hidePlotline) plotline.setVisibility(GONE);

        final EditText open_text = findViewById(R.id.open_text);
        // The placeholder is set as a hint, so it is never part of the submitted text.
        open_text.setHint(question.textPlaceholder);

        // Dynamic Colors
        int optionBorder = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.optionBorderColor,
                R.color.plotline_option_border);
        int optionBackground = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.optionBackgroundColor,
                R.color.plotline_option_background);
        int optionText = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.optionTextColor,
                R.color.plotline_option_text);

        // The field takes the option border, background and radius values with a border width of
        // 1, so it follows the same StyleHelper option styling as the choice screens.
        Drawable open_text_bg = StyleHelper.createBorderedDrawable(getContext(), R.drawable.plotline_textbg,
                optionBorder, 1, optionBackground, StyleHelper.optionStyle.borderRadius);
        open_text.setBackground(open_text_bg);
        open_text.setHintTextColor(descColor);

        ViewStyler.applyOptionStyle(open_text, true);
        // Styled with whatever text the field holds right after inflation, not with any question
        // text.
        ViewStyler.applyTextStyle(open_text, open_text.getText().toString(), optionText, "TEXT_TYPE_OPTION_TEXT");

        final TextView finish_button = (TextView) findViewById(R.id.finish_button);

        if (StyleHelper.buttonWidth == LayoutParams.MATCH_PARENT) {
            if (finish_button != null) {
                finish_button.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            }
        }

        // Dynamic Button Colors
        int bgButtonColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.buttonBackgroundColor,
                R.color.plotline_button_background);
        finish_button.setBackground(StyleHelper.createStyledDrawable(getContext(), R.drawable.plotline_button_black,
                StyleHelper.buttonStyle.borderRadius.intValue(), bgButtonColor, 0, 0));
        int buttonTextColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.buttonTextColor,
                R.color.plotline_button_text);
        ViewStyler.applyTextStyle(finish_button, question.buttonText, buttonTextColor, "TEXT_TYPE_BUTTON_TEXt");
        finish_button.setText(question.buttonText);

        finish_button.setVisibility(VISIBLE);
        if (StyleHelper.buttonWidth == LayoutParams.MATCH_PARENT) {
            finish_button.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            finish_button.setGravity(Gravity.CENTER);
        }
        finish_button.setOnClickListener(v -> {
            List<String> finalSelection = new ArrayList<>();
            // The text is sent untrimmed and may be empty; only the mandatory-button styling below
            // looks at the trimmed value.
            finalSelection.add(open_text.getText().toString());
            answerListener.onAnswer(question.questionType, index, false, finalSelection);
        });

        // Non-mandatory questions get no watcher, so their button keeps the style applied above
        // for the whole screen.
        if (question.isMandatory) {
            ViewStyler.styleFinishButton(finish_button, false);
            open_text.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    try {
                        // "finish_button" needs to be enabled only when the TextEdit is not blank
                        ViewStyler.styleFinishButton(finish_button, !open_text.getText().toString().trim().isEmpty());
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                }
            });
        }

        // Shared styling runs after the watcher is attached, and hideEmptyTexts runs last so it
        // acts on the final title and description.
        ViewStyler.applyQuestionStyles(linearLayout, questionText, desc_text, progressBar, finish_button, cancel, question_image);

        ViewStyler.hideEmptyTexts(question, questionText, desc_text);
    }
}
