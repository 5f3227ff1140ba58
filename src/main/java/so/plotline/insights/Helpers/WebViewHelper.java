package so.plotline.insights.Helpers;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.Plotline;

/**
 * Finds elements by id inside the host WebView set through Plotline.setWebView, so flows can
 * target elements of a hybrid page. Rects are relative to the WebView, in device pixels.
 */
public class WebViewHelper {
    // The page script gets this long to answer before the search counts as finding nothing
    public static final long SEARCH_TIMEOUT_MILLIS = 1000;

    // For each id: [left, top, right, bottom] of the element in CSS pixels, or null when the
    // element is missing, hidden, empty or outside the visible part of the page
    public static final String FIND_SCRIPT = "(function(ids){return ids.map(function(id){"
            + "var e=id?document.getElementById(id):null;if(!e)return null;"
            + "var r=e.getBoundingClientRect();"
            + "if(r.width<=0||r.height<=0||window.getComputedStyle(e).visibility==='hidden'"
            + "||r.bottom<=0||r.right<=0||r.top>=window.innerHeight||r.left>=window.innerWidth)return null;"
            + "return [r.left,r.top,r.right,r.bottom];});})(%s)";

    public static WebViewHelper instance;
    public WebView webView;
    public WeakReference<Activity> activity = new WeakReference<>(null);
    public boolean enabled = false;

    public interface SearchCallback {
        // Rect of the element relative to the WebView, or null when it is not visible
        void onElementRect(RectF rect);

        // One entry per searched element: its rect as [left, top, right, bottom] or null
        void onElements(JSONArray elements);

        void onElementsPresent(List<ElementSearchObject> found);
    }

    public static synchronized WebViewHelper getInstance() {
        if (instance == null) {
            instance = new WebViewHelper();
        }
        return instance;
    }

    // With an activity, the WebView is searched only while that activity is the resumed one
    public void setWebView(WebView webView, Activity activity) {
        this.webView = webView;
        this.activity = new WeakReference<>(activity);
        this.enabled = true;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static boolean hasWebView() {
        WebViewHelper helper = getInstance();
        WebView webView = helper.webView;
        if (!helper.enabled || webView == null || !webView.isAttachedToWindow() || !webView.isShown()) {
            return false;
        }
        Activity owner = helper.activity.get();
        return owner == null || owner == Plotline.getInstance().getResumedActivity();
    }

    public static void findElement(String fragmentId, String elementId, final SearchCallback callback) {
        List<String> ids = new ArrayList<>();
        ids.add(isInFragment(getInstance().webView, fragmentId) ? elementId : null);
        search(ids, rects -> callback.onElementRect(toRect(rects.optJSONArray(0))));
    }

    // Reports which of the objects have a visible element in the WebView, within their margins
    public static void findElements(final List<ElementSearchObject> objects, final SearchCallback callback) {
        List<String> ids = new ArrayList<>();
        for (ElementSearchObject object : objects) {
            ids.add(isInFragment(getInstance().webView, object.clientFragmentId) ? object.clientElementId : null);
        }
        search(ids, rects -> {
            List<ElementSearchObject> found = new ArrayList<>();
            try {
                Activity activity = Plotline.getInstance().getResumedActivity();
                RectF webViewRect = FlowViewUtils.getWindowRect(getInstance().webView);
                for (int i = 0; i < objects.size(); i++) {
                    RectF rect = toRect(rects.optJSONArray(i));
                    if (rect == null) {
                        continue;
                    }
                    rect.offset(webViewRect.left, webViewRect.top);
                    if (activity == null || FlowViewUtils.isWithinScreen(activity, rect, objects.get(i).marginFilter)) {
                        found.add(objects.get(i));
                    }
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
            callback.onElements(rects);
            callback.onElementsPresent(found);
        });
    }

    public interface RectsListener {
        void onRects(JSONArray rects);
    }

    /**
     * Runs the search script on the main thread and answers exactly once: with the script's
     * result, or with an empty array when the WebView is gone, the script fails or it times out.
     */
    public static void search(final List<String> ids, final RectsListener listener) {
        final AtomicBoolean answered = new AtomicBoolean(false);
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable timeout = () -> {
            if (answered.compareAndSet(false, true)) {
                listener.onRects(new JSONArray());
            }
        };
        handler.post(() -> {
            final WebView webView = getInstance().webView;
            try {
                if (webView == null) {
                    timeout.run();
                    return;
                }
                final float density = webView.getResources().getDisplayMetrics().density;
                String script = String.format(FIND_SCRIPT, new JSONArray(ids).toString());
                handler.postDelayed(timeout, SEARCH_TIMEOUT_MILLIS);
                webView.evaluateJavascript(script, value -> {
                    handler.removeCallbacks(timeout);
                    if (answered.compareAndSet(false, true)) {
                        listener.onRects(scale(value, density));
                    }
                });
            } catch (Exception e) {
                DebugHelper.logException(e);
                timeout.run();
            }
        });
    }

    // Turns the script's CSS-pixel rects into device pixels
    public static JSONArray scale(String value, float density) {
        JSONArray scaled = new JSONArray();
        try {
            JSONArray rects = new JSONArray(value);
            for (int i = 0; i < rects.length(); i++) {
                JSONArray rect = rects.optJSONArray(i);
                if (rect == null || rect.length() != 4) {
                    scaled.put(JSONObject.NULL);
                    continue;
                }
                JSONArray px = new JSONArray();
                for (int j = 0; j < 4; j++) {
                    px.put(rect.getDouble(j) * density);
                }
                scaled.put(px);
            }
        } catch (Exception e) {
            DebugHelper.log("WebView search gave no result: " + value);
        }
        return scaled;
    }

    public static RectF toRect(JSONArray rect) {
        if (rect == null || rect.length() != 4) {
            return null;
        }
        return new RectF((float) rect.optDouble(0), (float) rect.optDouble(1), (float) rect.optDouble(2), (float) rect.optDouble(3));
    }

    /**
     * For native apps a fragment id names the fragment the element is in, so the WebView must sit
     * inside a visible fragment of that class. No fragment id, or another framework, matches.
     */
    public static boolean isInFragment(View view, String fragmentId) {
        if (view == null || fragmentId == null || fragmentId.isEmpty()
                || !"NATIVE".equals(Plotline.getInstance().getFramework())) {
            return true;
        }
        List<Fragment> fragments = new ArrayList<>();
        List<Fragment> current = Plotline.getInstance().getCurrentFragments();
        if (current != null) {
            for (Fragment fragment : current) {
                fragments.add(fragment);
                fragments.addAll(JsonUtils.getChildFragments(fragment));
            }
        }
        for (Fragment fragment : fragments) {
            if (fragment == null || !fragment.isVisible() || fragment.getView() == null
                    || !fragment.getClass().getSimpleName().equals(fragmentId)) {
                continue;
            }
            for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
                if (parent == fragment.getView()) {
                    return true;
                }
            }
        }
        return false;
    }
}
