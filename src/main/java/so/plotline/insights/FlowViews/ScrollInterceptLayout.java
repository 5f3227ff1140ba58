/*
 * Blocks its parent from taking touch events at the start of each gesture and releases it on lift,
 * on cancel or on a mostly vertical drag. Vertical drags can then scroll the parent while other
 * gestures reach the children.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * Keeps the parent from intercepting touches until a mostly vertical drag
 * goes beyond the touch slop
 */
public class ScrollInterceptLayout extends RelativeLayout {

    public int touchSlop;
    public float downX;
    public float downY;

    public ScrollInterceptLayout(@NonNull Context context) {
        super(context);

        // System touch slop scaled to pixels for this device.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {

        // Events are only observed here and the result is left to super. Any failure, such as
        // having no parent, is logged and ignored.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();

                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;

            case MotionEvent.ACTION_MOVE: {
                float upX = ev.getX();
                float upY = ev.getY();
                float deltaX = Math.abs(upX - downX);
                float deltaY = Math.abs(upY - downY);

                /*
                 * Hand vertical drags back to the parent
                 */
                if (deltaY > touchSlop && deltaY > deltaX) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }

                break;
            }

        }

        } catch (Exception e) {
            DebugHelper.logException(e);
        }

        return super.onInterceptTouchEvent(ev);
    }
}
