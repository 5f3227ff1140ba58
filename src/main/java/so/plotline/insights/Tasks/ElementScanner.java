package so.plotline.insights.Tasks;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Helpers.JsonUtils;

/**
 * Lists the elements under a view that flows can target: shown, laid-out views that carry an
 * element id (see JsonUtils.getElementId). Ids of the Android framework itself are left out,
 * because JsonUtils.findViewByElementId resolves ids only in the app's package.
 */
public class ElementScanner {
    public static List<View> scan(View root) {
        List<View> elements = new ArrayList<>();
        collect(root, elements);
        return elements;
    }

    public static void collect(View view, List<View> elements) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getWidth() > 0 && view.getHeight() > 0 && JsonUtils.getElementId(view) != null && !isFrameworkId(view)) {
            elements.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), elements);
            }
        }
    }

    public static boolean isFrameworkId(View view) {
        if (view.getTag() instanceof String || view.getId() == View.NO_ID) {
            return false;
        }
        try {
            return "android".equals(view.getResources().getResourcePackageName(view.getId()));
        } catch (Exception e) {
            return false;
        }
    }
}
