/*
 * Draws one option of a single-answer question as a row with text, an optional icon and a circular
 * marker. A tap removes the click handlers of every option in the same parent, marks this one
 * selected and reports its id to the listener half a second later. setState redraws the marker and
 * the row background from StyleHelper's static option colors.
 */
package so.plotline.insights.OptionModals;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.ViewGroup;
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
import so.plotline.insights.R;

public class SingleCorrectOptionView extends LinearLayout {
    public TextView optionText;
    public TextView checkBox;
    public LinearLayout optionContainer;
    public ImageView optionImage;
    /**
     * Set by the constructor; true only for a non-null, non-empty icon string.
     */
    public Boolean hasIcon;
    /**
     * Receives the id of the option that was tapped.
     */
    public interface OptionClickListener {
        void onOptionClick(String optionId);
    }

    /**
     * The id is not stored in a field; the click lambda captures it.
     */
    public SingleCorrectOptionView(@NonNull final Context context, @NonNull final String optionId, @NonNull String optionTitle, @Nullable String optionIcon, int optionIconHeight, @NonNull final OptionClickListener optionClickListener) {
        super(context);
        inflate(getContext(), R.layout.plotline_single_correct_option_layout, this);

        hasIcon = optionIcon != null && !optionIcon.isEmpty();

        checkBox = findViewById(R.id.checkbox);
        optionImage = findViewById(R.id.option_image);
        optionText = findViewById(R.id.option_text);
        optionContainer = findViewById(R.id.ll_option);

        optionText.setText(optionTitle);

        // This first background uses the option text color as its border; setState("UNSELECTED")
        // below replaces it with the border color.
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
            // Icon height is converted from dp to pixels and width is left at the source size, so
            // centerInside fits the icon to that height while keeping its aspect ratio.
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

            optionImage.getLayoutParams().height = height;
            // With an icon, the circle marker is hidden and selection shows only through the row
            // background.
            checkBox.setVisibility(GONE);

        } else {
            optionImage.setVisibility(GONE);
        }

        // Draws the ring marker and the default row before the click handler exists.
        setState("UNSELECTED");
        // The first tap answers the question, so no option of the list takes another tap.
        optionContainer.setOnClickListener(v -> {
            // Requires every child of the parent to be a SingleCorrectOptionView, or the cast
            // throws; clearing includes this option's own handler.
            ViewGroup options = (ViewGroup) getParent();
            for (int i = 0; i < options.getChildCount(); i++) ((SingleCorrectOptionView) options.getChildAt(i)).optionContainer.setOnClickListener(null);
            setState("SELECTED");
            // A Handler created without a looper binds to the thread that delivers the click, so
            // the callback runs on that thread, with the selected style showing for 500 ms before
            // the listener gets the id.
            Handler handler = new Handler();
            handler.postDelayed(() -> optionClickListener.onOptionClick(optionId), 500);
        });

        ViewStyler.applyOptionStyle(optionContainer, false);
    }

    /**
     * Any string other than "SELECTED" draws the unselected state.
     */
    public void setState(String state) {
        int optionTextColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.optionTextColor, R.color.plotline_option_text);
        int optionBorderColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.optionBorderColor, R.color.plotline_option_border);
        int optionBackgroundColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.optionBackgroundColor, R.color.plotline_option_background);

        int cornerRadius = StyleHelper.optionStyle.borderRadius;

        int optionSelectedBackgroundColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.optionStyle.selectedBackgroundColor, R.color.plotline_option_background);

        int selectedBorderColor = StyleHelper.parseColorOrDefault(getContext(), StyleHelper.optionStyle.selectedBorderColor, R.color.plotline_option_text);

        // checkBox is a TextView used as a marker: a filled circle tinted with the text color when
        // selected, and otherwise a ring stroked with the same color at width 1.
        if (state.equals("SELECTED")) {
            checkBox.setBackground(StyleHelper.tintCircleDrawable(getContext(), R.drawable.plotline_circle_filled, optionTextColor));
            Drawable selectedBackground = StyleHelper.createBorderedDrawable(getContext(), R.drawable.plotline_optionbgselected, selectedBorderColor, 1, optionSelectedBackgroundColor, cornerRadius);
            optionContainer.setBackground(selectedBackground);
        } else {
            // Only the unselected branch sets the text color.
            optionText.setTextColor(optionTextColor);
            checkBox.setBackground(StyleHelper.createStrokedDrawable(getContext(), R.drawable.plotline_circle, optionTextColor, 1));
            Drawable unselectedBackground = StyleHelper.createBorderedDrawable(getContext(), R.drawable.plotline_optionbg, optionBorderColor, 1, optionBackgroundColor, cornerRadius);
            optionContainer.setBackground(unselectedBackground);
        }
    }
}
