package so.plotline.insights.Modal;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.R;

/**
 * Floating control for test users (config pageCaptureUsers): shows the current page name and a
 * button that captures the page. It floats over the activity without taking focus or touches
 * outside it. Expanded it shows the page name, collapsed only the button; a long press on the
 * button switches between the two, and the choice is kept across activities.
 */
public class TestOverlay extends Dialog {
    public static TestOverlay instance;
    public static boolean collapsed = false;

    public final Activity activity;
    public TextView screenName;
    public Button screenshotButton;

    public static boolean isCollapsed() {
        return collapsed;
    }

    // One overlay at a time, bound to the activity it floats over
    public static TestOverlay getInstance(Activity activity) {
        if (instance == null || instance.activity != activity) {
            if (instance != null) {
                instance.dismiss();
            }
            instance = new TestOverlay(activity);
        }
        return instance;
    }

    public TestOverlay(Activity activity) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.plotline_test_overlay);
        setCancelable(false);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Not focusable, so the activity keeps focus and input while the overlay shows
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.TOP | Gravity.END);
        }
        screenName = findViewById(R.id.plotlinefloatingbutton_screen_name);
        screenshotButton = findViewById(R.id.plotlinefloatingbutton_screenshot);
        screenshotButton.setOnLongClickListener(v -> {
            if (collapsed) {
                showExpanded();
            } else {
                showCollapsed();
            }
            return true;
        });
    }

    public void showCollapsed() {
        collapsed = true;
        screenName.setVisibility(View.GONE);
    }

    public void showExpanded() {
        collapsed = false;
        screenName.setVisibility(View.VISIBLE);
    }

    // Shown again after a capture, when the activity may be gone
    @Override
    public void show() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        try {
            super.show();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
