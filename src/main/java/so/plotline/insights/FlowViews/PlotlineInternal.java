/*
 * Holds one lazily created shared instance with two replaceable hooks: a screenshot callback and a
 * view-position callback, which the static setters swap out for app-supplied ones. The default
 * screenshot hook copies the window's pixels, or a dialog's window when one should be captured,
 * into a bitmap. The default position hook finds elements in three places, in this order: native
 * views, Jetpack Compose coordinates keyed by (current page, element id), and the WebView. Most
 * results reach listeners asynchronously, through the main looper, view.post or WebView search
 * callbacks, so callers must wait for the listener rather than a return value.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowController;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Helpers.WebViewHelper;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.ComposeCoordinate;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.ScreenshotTask;

public class PlotlineInternal {
    public static PlotlineInternal instance;
    /**
     * Creates the instance on the first call and returns that same instance afterwards; the static
     * setters below store their callbacks on it.
     */
    public static PlotlineInternal getInstance() {
        if (instance == null) {
            instance = new PlotlineInternal();
        }
        return instance;
    }

    // Get navigation bar height
    public static int getNavigationBarHeight(Activity act) {
        Resources resources = act.getResources();
        // The platform dimension is looked up by name; if it is missing the id is 0 and the method
        // returns 0. Dividing by density turns pixels into dp, for example 126 px at density 3.0
        // gives 42.
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            return (int) (resources.getDimensionPixelSize(resourceId) /
                    resources.getDisplayMetrics().density);
        }
        return 0;
    }

    // Lets the app register its own callback for finding the position of elements
    public static void setPositionCallback(PlotlineViewPositionCallback customPositionCallback) {
        getInstance().replacePositionCallback(customPositionCallback);
    }

    /**
     * Depth-first pre-order search that returns the first DialogFragment it finds. Children of a
     * fragment that is not visible or has no view are never searched.
     */
    public static DialogFragment findDialogFragment(Fragment fragment) {
        if (fragment != null && fragment.isVisible() && fragment.getView() != null) {
            if (fragment instanceof DialogFragment) {
                return (DialogFragment) fragment;
            }
            if (fragment.getChildFragmentManager() == null) {
                return null;
            }
            List<Fragment> fragments = fragment.getChildFragmentManager().getFragments();
            for (Fragment childFragment : fragments) {
                DialogFragment result = findDialogFragment(childFragment);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Searched only when the framework is "NATIVE", and a dialog counts only if its view is a
     * ViewGroup. Any exception is logged and gives null, which the screenshot code treats as
     * having no dialog.
     */
    public static DialogFragment findActiveDialogFragment() {
        try {
            if (Plotline.getInstance().getFramework() != null && Plotline.getInstance().getFramework().equals("NATIVE")) {
                List<Fragment> currentFragments = Plotline.getInstance().getCurrentFragments();
                for (Fragment fragment : currentFragments) {
                    DialogFragment result = findDialogFragment(fragment);
                    if (result != null && result.getView() instanceof ViewGroup) {
                        return result;
                    }
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    // Lets the app register its own screenshot callback
    public static void setScreenshotCallback(PlotlineScreenshotCallback customScreenshotCallback) {
        getInstance().replaceScreenshotCallback(customScreenshotCallback);
    }

    public PlotlineScreenshotCallback plotlineScreenshotCallback = new PlotlineScreenshotCallback() {
        @Override
        public void onScreenshot(Activity activity, PlotlineScreenshotBitmapCallback screenshotCompleteListener) {
            final DialogFragment dialogFragment = findActiveDialogFragment();

            // getRootView climbs from the content view to the window's root, so the bitmap covers
            // the whole decor view and not just the app content.
            View contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
            if (Build.VERSION.SDK_INT >= 26) {
                // The copy rectangle is in window coordinates, for example location (0, 0) with a
                // 1080x2400 root gives Rect(0, 0, 1080, 2400), which matches the bitmap size.
                final Bitmap bitmap = Bitmap.createBitmap(contentView.getWidth(), contentView.getHeight(), Bitmap.Config.ARGB_8888);
                int[] location = new int[2];
                contentView.getLocationInWindow(location);

                Window window = activity.getWindow();
                // Use the activity window by default, the dialog window if needed
                if (dialogFragment != null && dialogFragment.getDialog() != null && dialogFragment.getDialog().getWindow() != null) {
                    if (JsonUtils.shouldCaptureDialog(dialogFragment)) {
                        window = dialogFragment.getDialog().getWindow();
                    }
                }

                try {
                    // PixelCopy runs asynchronously and reports on the main looper; any result
                    // other than SUCCESS delivers null to the listener.
                    PixelCopy.request(window,
                            new Rect(
                                    location[0],
                                    location[1],
                                    location[0] + contentView.getWidth(),
                                    location[1] + contentView.getHeight()),
                            bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                                @Override
                                public void onPixelCopyFinished(int copyResult) {
                                    if (copyResult == PixelCopy.SUCCESS) {
                                        screenshotCompleteListener.onBitmap(bitmap);
                                    } else {
                                        screenshotCompleteListener.onBitmap(null);
                                    }
                                }
                            }, new Handler(Looper.getMainLooper()));
                } catch (Exception e) {
                    // The exception path passes the freshly created bitmap on without any pixels
                    // copied into it.
                    screenshotCompleteListener.onBitmap(bitmap);
                }
            } else {
                // On API levels below 26 the drawing cache is used, and it is copied with
                // createBitmap before the cache is turned off so the result outlives it.
                contentView.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(contentView.getDrawingCache());
                contentView.setDrawingCacheEnabled(false);
                screenshotCompleteListener.onBitmap(bitmap);
            }
        }
    };

    public PlotlineViewPositionCallback getPositionCallback() {
        return positionCallback;
    }

    public void replacePositionCallback(PlotlineViewPositionCallback customPositionCallback) {
        // Replaces the field used by every later getPositionCallback call; later lookups use only
        // the new callback.
        positionCallback = customPositionCallback;
    }

    public PlotlineScreenshotCallback getScreenshotCallback() {
        return plotlineScreenshotCallback;
    }

    public void replaceScreenshotCallback(PlotlineScreenshotCallback customScreenshotCallback) {
        plotlineScreenshotCallback = customScreenshotCallback;
    }

    public PlotlineViewPositionCallback positionCallback = new PlotlineViewPositionCallback() {
        @Override
        public void getAllElements(final Activity activity, final PlotlineScreenshotPositionsCompleteListener callback) {
            // Native positions are gathered first, and the Compose entries for the current page
            // are added to that same array inside the completion lambda.
            ScreenshotTask.collectPositions(activity, positions -> {
                try {
                    Map<Pair<String, String>, ComposeCoordinate> composePositions = Plotline.getInstance().getComposeCoordinates();
                    for (Pair<String, String> composeId : composePositions.keySet()) {
                        ComposeCoordinate composePosition = composePositions.get(composeId);
                        // Keys are (page, element id) pairs, so only coordinates recorded for the
                        // current page are reported.
                        if (composePosition != null && composeId.first.equals(Plotline.getInstance().getCurrentPage())) {
                            RectF windowRect = composePosition.rect;
                            // A null margin filter is passed, so this is a plain on-screen check.
                            if (!FlowViewUtils.isWithinScreen(activity, windowRect, null)) {
                                continue;
                            }

                            JSONObject item = new JSONObject();
                            item.put("clientElementId", composeId.second);
                            item.put("clientFragmentId", composePosition.fragmentId);
                            item.put("isWidget", Plotline.getInstance().getComposeWidgets().contains(composeId.second));

                            JSONObject position = new JSONObject();
                            // Casting to int truncates, for example left 10.7 becomes x 10.
                            position.put("x", (int) windowRect.left);
                            position.put("y", (int) windowRect.top);
                            position.put("width", (int) windowRect.width());
                            position.put("height", (int) windowRect.height());

                            item.put("position", position);

                            DebugHelper.log("Adding position for " + item);
                            positions.put(item);
                        }
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
                callback.onPositionsReady(positions);
            });
        }

        @Override
        public void getViewPosition(final Activity activity, final String fragmentId, final String elementId, final ClientElementSelector clientElementSelector, final PlotlineViewPositionCompleteListener viewPositionCompleteListener) {
            // A native view wins. Only when none is found are Compose coordinates tried, then the
            // WebView, and the listener gets null if neither gives a rect.
            final View view = FlowController.findElementInActivity(activity, fragmentId, elementId, clientElementSelector);

            if (view == null) {
                if (Plotline.getInstance().getComposeCoordinates().containsKey(new Pair<String, String>(Plotline.getInstance().getCurrentPage(), elementId))) {
                    ComposeCoordinate composePosition = Plotline.getInstance().getComposeCoordinates().get(new Pair<String, String>(Plotline.getInstance().getCurrentPage(), elementId));
                    // Use the Compose position if it was last updated more than half a second ago
                    // and it belongs to the requested fragment
                    if (composePosition != null && composePosition.updatedAt < (System.currentTimeMillis() - 500)
                            && JsonUtils.fragmentIdsMatch(fragmentId, composePosition.fragmentId)) {

                        // For example, with updatedAt 1000 and now 1400 the entry is too recent
                        // and the search falls through to the WebView.
                        RectF windowRect = composePosition.rect;
                        // Compose gives a single rect, so it serves as both the screen rect and
                        // the window rect.
                        viewPositionCompleteListener.onViewReady(new ViewPosition(windowRect, windowRect));
                        return;
                    }
                }

                if (WebViewHelper.hasWebView()) {
                    DebugHelper.log("Search all elements in WebView");
                    // The WebView returns a rect relative to itself; it is shifted by the
                    // WebView's window origin before being reported.
                    WebViewHelper.findElement(fragmentId, elementId, new WebViewHelper.SearchCallback() {

                        @Override
                        public void onElementRect(RectF rectF) {
                            if (rectF == null) {
                                viewPositionCompleteListener.onViewReady(null);
                            } else {
                                RectF webViewRect = FlowViewUtils.getWindowRect(WebViewHelper.getInstance().webView);
                                // For example, a WebView at (0, 200) and an element rect (10, 20,
                                // 110, 70) give (10, 220, 110, 270).
                                RectF computedRect = new RectF(webViewRect.left + rectF.left, webViewRect.top + rectF.top, webViewRect.left + rectF.right, webViewRect.top + rectF.bottom);
                                viewPositionCompleteListener.onViewReady(new ViewPosition(computedRect, computedRect));
                            }
                        }

                        @Override
                        public void onElements(JSONArray elements) {
                        }

                        @Override
                        public void onElementsPresent(List<ElementSearchObject> list) {
                        }
                    });
                } else {
                    viewPositionCompleteListener.onViewReady(null);
                }
                return;
            }

            // Posting runs the check on the view's UI thread after pending layout, so the
            // accessibility state and the rects reflect the current frame.
            view.post(new Runnable() {
                @Override
                public void run() {
                    boolean isViewVisible = false;
                    try {
                        AccessibilityNodeInfo accessibilityNodeInfo = AccessibilityNodeInfo.obtain();
                        view.onInitializeAccessibilityNodeInfo(accessibilityNodeInfo);
                        // Visibility comes from the accessibility node's isVisibleToUser; an
                        // exception leaves it false, so the listener gets null.
                        isViewVisible = accessibilityNodeInfo.isVisibleToUser();
                        accessibilityNodeInfo.recycle();
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                    if (isViewVisible) {
                        viewPositionCompleteListener.onViewReady(new ViewPosition(FlowViewUtils.getScreenRect(view), FlowViewUtils.getWindowRect(view)));
                    } else {
                        viewPositionCompleteListener.onViewReady(null);
                    }
                }
            });
        }

        // Synchronous check that the presence search runs for each dependency; unlike
        // getViewPosition it returns a boolean immediately.
        public boolean isViewVisible(Activity activity, String fragmentId, String elementId, JSONArray marginFilter, ClientElementSelector clientElementSelector) {
            View view = FlowController.findElementInActivity(activity, fragmentId, elementId, clientElementSelector);
            if (view == null) {
                // Try to find the elementId -> coordinates mapping existing in the Jetpack Compose function calls
                if (Plotline.getInstance().getComposeCoordinates().containsKey(new Pair<String, String>(Plotline.getInstance().getCurrentPage(), elementId))) {
                    ComposeCoordinate composePosition = Plotline.getInstance().getComposeCoordinates().get(new Pair<String, String>(Plotline.getInstance().getCurrentPage(), elementId));
                    // The Compose position counts if it was last updated more than half a second ago,
                    // lies within the screen margins and belongs to the requested fragment
                    if (composePosition.updatedAt < (System.currentTimeMillis() - 500)
                            && FlowViewUtils.isWithinScreen(activity, composePosition.rect, marginFilter) && JsonUtils.fragmentIdsMatch(fragmentId, composePosition.fragmentId)) {
                        return true;
                    }
                }
                return false;
            }

            boolean isVisible = false;
            try {
                // The accessibility check is optional by configuration; when it is off the view is
                // assumed visible and only the margin and size tests below decide.
                if (Plotline.getInstance().getShouldCheckAccessibilityNodeInfo()) {
                    AccessibilityNodeInfo accessibilityNodeInfo = AccessibilityNodeInfo.obtain();
                    view.onInitializeAccessibilityNodeInfo(accessibilityNodeInfo);
                    isVisible = accessibilityNodeInfo.isVisibleToUser();
                    accessibilityNodeInfo.recycle();
                } else {
                    isVisible = true;
                }

                DebugHelper.log("Element Visibility for elementID " + elementId + " is " + isVisible);

                if (isVisible && marginFilter != null) {
                    // The anchor rect with zero offsets is tested against the margin filter; a
                    // view partly outside the allowed area counts as not visible.
                    if (!FlowViewUtils.isWithinScreen(activity, new ViewPosition(FlowViewUtils.getScreenRect(view), FlowViewUtils.getWindowRect(view)).getAnchorRect(0, 0), marginFilter)) {
                        DebugHelper.log("Element going out of screen with elementID " + elementId);
                        return false;
                    }
                }

                // A zero width or height makes the view count as absent even when it is reported
                // visible.
                return view.getWidth() != 0 && view.getHeight() != 0 && isVisible;
            } catch (Exception e) {
                DebugHelper.logException(e);
                // Any failure during the checks is logged and treated as not visible.
                return false;
            }
        }

        @Override
        public View getView(Activity activity, String fragmentId, String id, ClientElementSelector clientElementSelector) {
            return FlowController.findElementInActivity(activity, fragmentId, id, clientElementSelector);
        }

        @Override
        public void areViewsPresent(final Activity activity, List<ElementSearchObject> dependenciesToSearch,
                                    final PlotlineViewsPresenceListener callback) {
            final List<ElementSearchObject> dependenciesFound = new ArrayList<>();
            // An empty request is answered at once with an empty list.
            if (dependenciesToSearch.size() == 0) {
                callback.onViewsPresent(dependenciesFound);
                return;
            }

            // Native and Compose matches are collected synchronously before the WebView search
            // starts.
            for (final ElementSearchObject elementSearchObject : dependenciesToSearch) {
                if (isViewVisible(activity, elementSearchObject.clientFragmentId, elementSearchObject.clientElementId, elementSearchObject.marginFilter, elementSearchObject.clientElementSelector)) {
                    dependenciesFound.add(elementSearchObject);
                }
            }

            if (WebViewHelper.hasWebView()) {
                DebugHelper.log("Checking for elements in WebView");
                // The full request list goes to the WebView, including elements already found
                // natively. The callback then fires once from the WebView result with both sets
                // combined.
                WebViewHelper.findElements(dependenciesToSearch, new WebViewHelper.SearchCallback() {
                    @Override
                    public void onElementRect(RectF rectF) {

                    }

                    @Override
                    public void onElements(JSONArray elements) {

                    }

                    @Override
                    public void onElementsPresent(List<ElementSearchObject> webViewDependenciesFound) {
                        DebugHelper.log("Found elements in Webview:" + webViewDependenciesFound.size());
                        dependenciesFound.addAll(webViewDependenciesFound);
                        callback.onViewsPresent(dependenciesFound);
                    }
                });
            } else {
                // Without a WebView the native and Compose matches are delivered directly.
                callback.onViewsPresent(dependenciesFound);
            }
        }
    };
}
