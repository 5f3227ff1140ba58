/*
 * Draws one selectable option of a multi-answer question as a row with text, an optional icon and
 * a checkbox, toggled by tapping either the row or the box. Colors and corner radius come from
 * StyleHelper's static option settings and are read again on each state change. Every state
 * change, including the initial one, calls the supplied refresher.
 */
package so.plotline.insights.OptionModals;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Helpers.ViewStyler;
import so.plotline.insights.Modal.MultiCorrectQuestionModal;
import so.plotline.insights.R;

public class MultiCorrectOptionView extends LinearLayout {
    public TextView optionText;
    public CheckBox checkBox;
    public LinearLayout optionContainer;
    /**
     * Boxed flag that the row tap handler reads to decide the next state.
     */
    public Boolean selected = false;
    public ImageView optionImage;
    public Boolean hasIcon = false;
    public String optionId;
    /**
     * May be null; setIsSelected then skips the callback.
     */
    public MultiCorrectQuestionModal.FinishButtonRefresher changeListener;


    public MultiCorrectOptionView (@NonNull Context context, @NonNull String optionId, @NonNull String optionTitle, @Nullable String optionIcon, int optionIconHeight, MultiCorrectQuestionModal.FinishButtonRefresher changeListener) {
        super(context);

        this.optionId = optionId;
        this.changeListener = changeListener;

        // Inflates into this view, so the lookups below find children of the inflated layout.
        inflate(getContext(), R.layout.plotline_multi_correct_option_layout, this);

        hasIcon = optionIcon != null && !optionIcon.isEmpty();
        checkBox = findViewById(R.id.checkbox);
        optionImage = findViewById(R.id.option_image);
        optionText = findViewById(R.id.option_text);
        optionContainer = findViewById(R.id.ll_option);

        optionText.setText(optionTitle);

        // This first background uses the option text color as its border; setIsSelected below
        // replaces it with the border color straight away.
        if (optionContainer != null) {
            int optionTextColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.optionTextColor, R.color.plotline_option_text);
            int optionBackgroundColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.optionBackgroundColor, R.color.plotline_option_background);

            int cornerRadius = StyleHelper.optionStyle.borderRadius;

            Drawable unselectedBackground = StyleHelper.createBorderedDrawable(getContext(), R.drawable.plotline_optionbg, optionTextColor, 1, optionBackgroundColor, cornerRadius);
            optionContainer.setBackground(unselectedBackground);
        }

        int optionTextColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.optionTextColor, R.color.plotline_option_text);
        ViewStyler.applyTextStyle(optionText, optionTitle, optionTextColor, "TEXT_TYPE_OPTION_TEXT");

        if (hasIcon) {
            // Height is converted from dp to pixels and width is left at the source size, so
            // centerInside scales the icon to that height while keeping its aspect ratio.
            int height = (int) FlowViewUtils.dpToPx(optionIconHeight);
            int radius = (int) FlowViewUtils.dpToPx(2);

            RequestOptions requestOptions = new RequestOptions()
                    .override(Target.SIZE_ORIGINAL, height)
                    .centerInside(); // To maintain aspect ratio

            RoundedCorners roundedCorners = new RoundedCorners(radius);

            Glide.with(context)
                    .load(optionIcon)
                    .apply(requestOptions)
                    .transform(roundedCorners) // Apply the rounded corners transformation
                    .into(optionImage);

            // Sets the view height to the same pixel value that was requested for the image.
            optionImage.getLayoutParams().height = height;
            // With an icon, the checkbox is hidden and only the row background shows selection.
            checkBox.setVisibility(GONE);

        } else {
            optionImage.setVisibility(GONE);
        }

        // Runs before the checkbox listener is attached, so the initial setChecked(false) does not
        // re-enter; it still calls the refresher once.
        setIsSelected(selected);

        // Toggles from the stored flag rather than from the checkbox.
        optionContainer.setOnClickListener(v-> setIsSelected(!selected));

        // Also fires when setIsSelected calls setChecked with a changed value; see the trace on
        // setIsSelected.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> setIsSelected(isChecked));

        ViewStyler.applyOptionStyle(optionContainer, false);
    }

    /**
     * Overrides View.isSelected, so callers get this option's own flag rather than the view's
     * selected state.
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Row tap trace: the flag is false, so setIsSelected(true) runs; setChecked(true) changes the
     * box and fires its listener; that runs setIsSelected(true) again; the nested setChecked(true)
     * changes nothing, so the recursion stops and refresh runs twice. The argument must be
     * non-null, since it is unboxed below.
     */
    public void setIsSelected(Boolean selected) {
        this.selected = selected;

        int optionTextColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.optionTextColor, R.color.plotline_option_text);
        int optionBorderColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.optionBorderColor, R.color.plotline_option_border);
        int optionBackgroundColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.optionBackgroundColor, R.color.plotline_option_background);

        // Selected colors come from the option style, with the resource colors named here as
        // fallbacks.
        int optionSelectedBackgroundColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.optionStyle.selectedBackgroundColor, R.color.plotline_option_background);

        int cornerRadius = StyleHelper.optionStyle.borderRadius;

        int selectedBorderColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.optionStyle.selectedBorderColor, R.color.plotline_option_text);

        // Only the unselected branch resets the text color; selecting changes the border, the fill
        // and the checkbox tint.
        if (selected) {
            checkBox.setChecked(true);

            Drawable selectedBackground = StyleHelper.createBorderedDrawable(getContext(), R.drawable.plotline_optionbgselected, selectedBorderColor, 1, optionSelectedBackgroundColor, cornerRadius);
            optionContainer.setBackground(selectedBackground);

            StyleHelper.setCheckBoxColor(checkBox, optionTextColor);
        } else {
            checkBox.setChecked(false);

            optionText.setTextColor(optionTextColor);

            Drawable unselectedBackground = StyleHelper.createBorderedDrawable(getContext(), R.drawable.plotline_optionbg, optionBorderColor, 1, optionBackgroundColor, cornerRadius);
            optionContainer.setBackground(unselectedBackground);
            // Update checkbox color to match option text color
            StyleHelper.setCheckBoxColor(checkBox, optionTextColor);
        }

        if (changeListener != null)
            changeListener.refresh();
    }

    public String getOptionId() {
        return optionId;
    }
}
