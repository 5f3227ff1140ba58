/*
 * Static helpers for the SDK. They turn org.json arrays and objects into Java collections and
 * merge them, read the device configuration, and find target views in a hierarchy by string tag,
 * resource entry name, React Native nativeId, content description or text selector. They also
 * forward tracked events to a listener on the main thread, apply small styling and animation
 * effects, and keep campaign load times in Plotline's shared load-time map. State is shared
 * through the Plotline singleton and the cached nativeIdTagKey. getElementId produces the ids that
 * findViewByElementId resolves back to views. The campaign timing calls must run in order: start,
 * end, take.
 */
package so.plotline.insights.Helpers;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.LoaderSettings;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.Styles;
import so.plotline.insights.Models.TimerSettings;
import so.plotline.insights.Plotline;

/**
 * Every member is static; the only mutable state kept here is nativeIdTagKey, and everything else
 * goes through Plotline.getInstance().
 */
public class JsonUtils {
    /**
     * Resource id of "view_tag_native_id", used as the key for View.getTag(int). Null means it has
     * not been looked up yet. Once resolved it is reused for every later view, and it is set to 0
     * if the lookup throws.
     */
    public static Integer nativeIdTagKey = null;

    /**
     * Each element is read with getString, which on Android turns non-string values into text, so
     * 5 becomes "5". An element that fails is logged and skipped, so the list can be shorter than
     * the array. A null array gives an empty list.
     */
    public static List<String> toStringList(JSONArray jsonArray) {
        List<String> list = new ArrayList<>();
        if (jsonArray == null) {
            return list;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                list.add(jsonArray.getString(i));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }

        return list;
    }

    /**
     * Works like toStringList, but duplicates collapse and the order of the array is not kept.
     */
    public static Set<String> toStringSet(JSONArray jsonArray) {
        Set<String> set = new HashSet<>();
        if (jsonArray == null) {
            return set;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                set.add(jsonArray.getString(i));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }

        return set;
    }

    /**
     * Elements that are not JSON objects throw, are logged and are skipped, so positions in the
     * result need not match positions in the array.
     */
    public static ArrayList<JSONObject> toJsonObjectList(JSONArray jsonArray) {
        ArrayList<JSONObject> list = new ArrayList<>();
        if (jsonArray == null) {
            return list;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                list.add(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }

        return list;
    }

    /**
     * Reads the system Resources rather than an activity's. Any value other than landscape,
     * including undefined, maps to "PORTRAIT".
     */
    public static String getOrientationName() {
        int orientation = Resources.getSystem().getConfiguration().orientation;
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            return "PORTRAIT";
        } else {
            return "LANDSCAPE";
        }
    }

    public static boolean isTablet() {
        int screenLayout = Resources.getSystem().getConfiguration().screenLayout;
        // Masks out only the size bits of screenLayout. Only LARGE and XLARGE count as a tablet;
        // SMALL, NORMAL and undefined give false.
        return ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
                || ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    /**
     * Density of the system display, for example 2.0 on a 320 dpi screen, so 1 dp equals 2 px
     * there.
     */
    public static float getDisplayDensity() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return displayMetrics.density;
    }

    /**
     * The radius is given in dp and truncated to whole pixels; at density 2, a radius of 8 gives
     * 16. setCornerRadii takes x/y pairs in the order top-left, top-right, bottom-right,
     * bottom-left, which gives {16,16,16,16,0,0,0,0}.
     */
    public static GradientDrawable createTopRoundedDrawable(int radiusInDp, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        int radius = (int) FlowViewUtils.dpToPx(radiusInDp);
        // Only the top-left and top-right corners are rounded
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        return drawable;
    }

    /**
     * Builds the id that findViewByElementId later matches against. A String tag always wins. In
     * React Native mode the fallback is the nativeId tag. Otherwise the fallbacks are the resource
     * entry name, then "CD_" plus the content description for bottom-navigation items and tab
     * views. Null is returned when nothing applies.
     */
    public static String getElementId(View view) {
        if (view == null) {
            return null;
        }
        // A null framework takes the non-React-Native branch.
        if (Plotline.getInstance().getFramework() != null &&
                Plotline.getInstance().getFramework().equals("REACT_NATIVE")) {
            if (view.getTag() != null && view.getTag() instanceof String) {
                return view.getTag().toString();
            }
            return getRnNativeId(view);
        } else {
            if (view.getTag() != null && view.getTag() instanceof String) {
                return view.getTag().toString();
            }
            // Views without an id are skipped. An id that is not in the app's resources makes
            // getResourceEntryName throw; that error is logged and the content-description check
            // runs instead.
            if (view.getId() != View.NO_ID) {
                try {
                    return view.getResources().getResourceEntryName(view.getId());
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
            // Fetch content description only if user does not want to use legacy material
            if (!Plotline.getInstance().getShouldUseLegacyMaterial() &&
                    (view instanceof BottomNavigationItemView || view instanceof TabLayout.TabView) &&
                    view.getContentDescription() != null) {
                // findViewByElementId recognises the "CD_" prefix and searches content
                // descriptions instead of tags or resource ids.
                return "CD_" + view.getContentDescription().toString();
            } else {
                return null;
            }
        }
    }

    /**
     * A valid text selector always takes precedence, and clientElementId is used only when the
     * selector is missing or invalid.
     */
    public static View findElementView(Activity activity, View viewToSearch, String clientElementId, ClientElementSelector clientElementSelector) {
        if (ClientElementSelector.isValid(clientElementSelector)) {
            return findViewBySelector(activity, viewToSearch, clientElementSelector);
        } else {
            return findViewByElementId(activity, viewToSearch, clientElementId);
        }
    }

    /**
     * Reverses getElementId: it finds the view in viewToSearch that carries the given id. Any null
     * argument, or any exception during the search, gives null.
     */
    public static View findViewByElementId(Activity activity, View viewToSearch, String clientElementId) {
        if (viewToSearch == null || activity == null || clientElementId == null) {
            return null;
        }

        DebugHelper.log("Finding Element Id: " + clientElementId + " in function findPlotlineView");
        try {
            if (Plotline.getInstance().getFramework() != null &&
                    Plotline.getInstance().getFramework().equals("REACT_NATIVE")) {
                // findViewWithTag compares tags with equals, so String tags are checked first in
                // both framework modes, just as getElementId checks them first.
                View view = viewToSearch.findViewWithTag(clientElementId);
                DebugHelper.log("Found view with tag:" + view);
                if (view != null) {
                    return view;
                } else {
                    // If no view has the id as its tag, the tree is walked depth-first and each
                    // view's nativeId is compared.
                    return findViewByNativeId(viewToSearch, clientElementId);
                }
            } else {
                // For all non react native frameworks
                View view = viewToSearch.findViewWithTag(clientElementId);
                if (view != null) {
                    return view;
                } else if (clientElementId.startsWith("CD_") && clientElementId.length() > 3) {
                    // Fetch content description only if user does not want to use legacy material
                    String contentDescription = clientElementId.substring(3);
                    ArrayList<View> foundViews = new ArrayList<>();
                    // findViewsWithText with this flag matches descriptions that contain the text,
                    // ignoring case, so "Home" also finds "Homepage".
                    viewToSearch.findViewsWithText(foundViews, contentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                    // Only bottom-navigation items and tab views are accepted, the same view kinds
                    // getElementId labels with "CD_". The legacy-material flag turns this match
                    // off.
                    if (foundViews.size() > 0 && !Plotline.getInstance().getShouldUseLegacyMaterial()) {
                        for (View foundView : foundViews) {
                            if (foundView instanceof BottomNavigationItemView ||
                                    foundView instanceof TabLayout.TabView) {
                                return foundView;
                            }
                        }
                    }
                    // When no description match is accepted, the whole id, prefix included, is
                    // looked up as a resource name in the app's package, and only a visible view
                    // carrying it is returned.
                    return findVisibleViewById(viewToSearch, activity.getResources().getIdentifier(clientElementId, "id", activity.getPackageName()));
                } else {
                    // A plain id is the counterpart of getResourceEntryName in getElementId: it is
                    // turned back into a resource id, and the first visible view with that id is
                    // returned.
                    return findVisibleViewById(viewToSearch, activity.getResources().getIdentifier(clientElementId, "id", activity.getPackageName()));
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    /**
     * True only when the window has FLAG_LAYOUT_NO_LIMITS and the activity's own configuration is
     * landscape. A null activity or any exception gives false.
     */
    public static boolean isFullscreenLandscape(Activity activity) {
        try {
            if (activity != null) {
                return activity != null &&
                        (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0
                        && (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return false;
    }

    /**
     * Searches viewToSearch for text first, then the active DialogFragment's view. It then climbs
     * nthParent levels from the match. Finally it returns that ancestor if it is visible, or else
     * the first visible descendant that shares the ancestor's id.
     */
    public static View findViewBySelector(Activity activity, View viewToSearch, ClientElementSelector clientElementSelector) {
        try {
            // First look in viewToSearch
            View targetView = findViewByText(activity, viewToSearch, clientElementSelector);

            if (targetView == null) {
                DialogFragment dialogFragment = PlotlineInternal.findActiveDialogFragment();
                if (dialogFragment != null) {
                    targetView = findViewByText(activity, dialogFragment.getView(), clientElementSelector);
                }
            }

            if (targetView == null) {
                return null;
            }

            // For example, nthParent 2 on a label inside a button inside a card returns the card.
            // If the chain is too short, the result is null.
            View nthParent = getNthParent(targetView, clientElementSelector.nthParent);

            if (nthParent == null) {
                return null;
            }

            // The ancestor is matched through its own id. An ancestor without an id is therefore
            // matched by any visible view that also has no id.
            return findVisibleViewById(nthParent, nthParent.getId());
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    /**
     * WebView work has to run on the main thread, hence the post. A PlotlineWebView is built over
     * an empty page and then dropped, so that the first real one created later starts faster.
     */
    public static void preloadWebView(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                DebugHelper.log("Initializing Plotline WebView for optimal load time");
                Layout layout = new Layout();
                layout.value = "<html><body></body></html>";
                new so.plotline.insights.FlowViews.WebView.PlotlineWebView(context, layout);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    /**
     * Dispatches on the selector type. CONTAINS returns the first view whose text contains the
     * selector text, ignoring case. EQUALS keeps only TextViews whose whole text matches, ignoring
     * case. REGEX runs its own tree walk. Any other type, or an exception, gives null.
     */
    public static View findViewByText(Activity activity, View viewToSearch, ClientElementSelector clientElementSelector) {
        if (viewToSearch == null || activity == null || !ClientElementSelector.isValid(clientElementSelector)) {
            return null;
        }

        DebugHelper.log("Finding Element with Text Value: " + clientElementSelector.text + " in function findPlotlineView");
        try {
            switch (clientElementSelector.type) {
                case "CONTAINS": {
                    ArrayList<View> foundViews = new ArrayList<>();
                    viewToSearch.findViewsWithText(foundViews, clientElementSelector.text, View.FIND_VIEWS_WITH_TEXT);
                    if (foundViews.size() > 0) {
                        // The first view in traversal order wins.
                        return foundViews.get(0);
                    } else {
                        return null;
                    }
                }
                case "EQUALS": {
                    ArrayList<View> foundViews = new ArrayList<>();
                    viewToSearch.findViewsWithText(foundViews, clientElementSelector.text, View.FIND_VIEWS_WITH_TEXT);
                    View foundView = null;
                    // The loop does not stop at a hit, so when several TextViews match exactly,
                    // the last one in traversal order is returned.
                    for (View view : foundViews) {
                        if (view instanceof TextView) {
                            String viewText = ((TextView) view).getText().toString();
                            // Both sides are lower-cased, so "Buy Now" equals "buy now". "Buy
                            // Now!" is found by the contains search above but is rejected here.
                            if (Objects.equals(viewText.toLowerCase(), clientElementSelector.text.toLowerCase())) {
                                foundView = view;
                            }
                        }
                    }
                    return foundView;
                }
                case "REGEX": {
                    return findViewByRegex(viewToSearch, clientElementSelector);
                }
                default: {
                    return null;
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    /**
     * Depth-first, pre-order walk. A TextView matches when Pattern.find succeeds anywhere in its
     * text, so "\\d+" matches "Save 20%". The pattern is compiled for every TextView visited. An
     * invalid pattern throws, and findViewByText catches that and returns null. The first match
     * found is returned.
     */
    public static View findViewByRegex(View viewToSearch, ClientElementSelector clientElementSelector) {
        if (viewToSearch == null) {
            return null;
        }

        if (viewToSearch instanceof TextView) {
            String viewText = ((TextView) viewToSearch).getText().toString();

            Pattern pattern = Pattern.compile(clientElementSelector.text);
            Matcher matcher = pattern.matcher(viewText);
            if (matcher.find()) {
                return viewToSearch;
            }
        }

        if (viewToSearch instanceof ViewGroup) {
            ViewGroup viewGroup = ((ViewGroup) viewToSearch);
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View resultView = findViewByRegex(viewGroup.getChildAt(i), clientElementSelector);
                if (resultView != null) {
                    return resultView;
                }
            }
        }

        return null;
    }

    /**
     * Climbs the tree recursively: 0 returns the view itself, and a negative count gives null. The
     * walk stops with null when a parent is not a View, as at the root of a window, so asking for
     * 3 levels with only 2 View ancestors gives null.
     */
    public static View getNthParent(View viewToSearch, int nthParent) {
        if (viewToSearch == null || nthParent < 0) {
            return null;
        }

        if (nthParent == 0) {
            return viewToSearch;
        }

        try {
            ViewParent parent = viewToSearch.getParent();

            if (!(parent instanceof View)) {
                return null;
            }

            return getNthParent((View) parent, nthParent - 1);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

        return null;
    }

    /**
     * Depth-first, pre-order walk. A view matches only when its id equals viewId and its
     * accessibility info reports it as visible to the user. A hidden match does not end the
     * search; its children are searched too. viewToSearch must not be null.
     */
    public static View findVisibleViewById(View viewToSearch, int viewId) {
        if (viewToSearch.getId() == viewId) {
            boolean isCurrentViewVisible = false;

            try {
                AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
                viewToSearch.onInitializeAccessibilityNodeInfo(info);
                // If filling the accessibility info throws, the view counts as not visible.
                isCurrentViewVisible = info.isVisibleToUser();
                info.recycle();
            } catch (Exception e) {
                DebugHelper.logException(e);
            }

            if (isCurrentViewVisible) {
                return viewToSearch;
            }
        }

        if (viewToSearch instanceof ViewGroup) {
            ViewGroup viewGroup = ((ViewGroup) viewToSearch);
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View resultView = findVisibleViewById(viewGroup.getChildAt(i), viewId);
                if (resultView != null) {
                    return resultView;
                }
            }
        }

        return null;
    }

    /**
     * Sends the message to every registered init callback, then asks Plotline to clear them. If a
     * callback throws, the rest are skipped, the clear does not run, and the error is logged.
     */
    public static void notifyInitFailure(String message) {
        try {
            for (InitCallback callback : Plotline.getInstance().getInitCallbacks()) {
                callback.onFailure(message);
            }
            Plotline.getInstance().clearCallBacks();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Reads the React Native nativeId stored as a tag under the cached key. The key is resolved
     * once from the view's own resources; getIdentifier gives 0 when the resource is absent. A tag
     * that is not a String gives null.
     */
    public static String getRnNativeId(View view) {
        if (nativeIdTagKey == null) {
            try {
                nativeIdTagKey =
                        view.getResources().getIdentifier("view_tag_native_id", "id",
                                view.getContext().getPackageName());
                DebugHelper.log("Found RN Native ID: " + nativeIdTagKey);
            } catch (Exception e) {
                DebugHelper.logException(e);
                nativeIdTagKey = 0;
            }
        }
        // After the block above, the key is never null here.
        if (nativeIdTagKey != null) {
            Object tagObj = view.getTag(nativeIdTagKey);
            if (tagObj instanceof String) {
                return tagObj.toString();
            }
        }
        return null;
    }

    /**
     * Pre-order walk that returns the first view whose nativeId equals elementId. A null elementId
     * never matches.
     */
    public static View findViewByNativeId(View viewToSearch, String elementId) {
        String nativeId = getRnNativeId(viewToSearch);

        if (nativeId != null && nativeId.equals(elementId)) {
            return viewToSearch;
        }

        if (viewToSearch instanceof ViewGroup) {
            ViewGroup viewGroup = ((ViewGroup) viewToSearch);
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View resultView = findViewByNativeId(viewGroup.getChildAt(i), elementId);
                if (resultView != null) {
                    return resultView;
                }
            }
        }

        return null;
    }

    /**
     * Plotline.track receives properties before the listener fields are added. A non-null
     * properties object passed by the caller is then changed in place, gaining the timestamp, ids
     * and labels.
     */
    public static void trackEvent(String eventName, JSONObject properties, JSONObject labels) {
        Plotline.track(eventName, properties);
        // Forward the event to the registered event listener
        if (Plotline.getInstance().getPlotlineEventListener() != null) {
            try {
                // Seconds since the epoch, truncated; 12345 ms becomes 12.
                long timestamp = System.currentTimeMillis() / 1000;
                if (properties == null) {
                    properties = new JSONObject();
                }
                properties.put("timestamp", timestamp);
                properties.put("userId", Plotline.getInstance().getIdentityManager().getUserId());
                properties.put("deviceId", Plotline.getInstance().getIdentityManager().getDeviceId());
                // Labels are copied last, so a label named "timestamp", "userId" or "deviceId"
                // replaces the value computed above.
                if (labels != null) {
                    Iterator<String> iterator = labels.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        properties.put(key, labels.get(key));
                    }
                }

                // properties is reassigned above, so it cannot be captured by the anonymous
                // Runnable; this final copy can.
                JSONObject finalProperties = properties;
                // The listener runs on the main thread. It is read from the singleton again when
                // the Runnable runs.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Plotline.getInstance().getPlotlineEventListener()
                                .onEvent(eventName, finalProperties);
                    }
                });
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * stringMap must not be null. Only JSONException is caught, and a null value removes that key
     * instead of storing it.
     */
    public static JSONObject mapToJson(Map<String, String> stringMap) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : stringMap.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
        return jsonObject;
    }

    /**
     * Every single quote becomes a double quote, including quotes inside values, so {'a':'b'}
     * becomes {"a":"b"}. input must not be null, and malformed JSON throws from Gson without being
     * caught here.
     */
    public static Map<String, String> parseStringMap(String input) {
        // Replace single quotes with double quotes
        String formattedInput = input.replace("'", "\"");

        // Use Gson to parse the formatted input string
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, String>>() {}.getType();
        return gson.fromJson(formattedInput, type);
    }

    /**
     * Keeps only entries whose string form is at most 200 characters; longer entries are dropped,
     * not shortened. The kept value is the original object, so the number 42 is measured as "42"
     * but stored as a number. Null input gives null, and any other failure gives an empty object.
     */
    public static JSONObject sanitizeProperties(JSONObject properties) {
        if (properties == null) {
            return null;
        }
        try {
            JSONObject newProperties = new JSONObject();
            Iterator<String> iterator = properties.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    if (properties.getString(key).length() <= 200) {
                        newProperties.put(key, properties.get(key));
                    }
                } catch (JSONException e) {
                    DebugHelper.logException(e);
                }
            }
            return newProperties;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return new JSONObject();
    }

    /**
     * Each key must map to a JSON array. Other keys are logged and left out of the result.
     * eventAttributes must not be null.
     */
    public static HashMap<String, Set<String>> parseEventAttributes(JSONObject eventAttributes) {
        HashMap<String, Set<String>> map = new HashMap<>();
        Iterator<String> keys = eventAttributes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                JSONArray jsonArray = eventAttributes.getJSONArray(key);
                map.put(key, JsonUtils.toStringSet(jsonArray));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return map;
    }

    // Merge the newJson into oldJson.
    public static JSONObject mergeJson(JSONObject oldJson, JSONObject newJson) {
        try {
            Iterator<String> iterator = newJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                oldJson.put(key, newJson.get(key));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return oldJson;
    }

    /**
     * Entries flow from target into source; target is not changed. Sets already in source grow
     * through addAll, so they must be mutable. Keys new to source get a fresh HashSet, so later
     * edits to target's sets do not reach source.
     */
    public static void mergeStringSetMaps(Map<String, Set<String>> source, Map<String, Set<String>> target) {
        for (Map.Entry<String, Set<String>> entry : target.entrySet()) {
            String key = entry.getKey();
            Set<String> value = entry.getValue();

            if (source.containsKey(key)) {
                // Key exists, merge the values
                source.get(key).addAll(value);
            } else {
                // Key doesn't exist, create a new entry
                source.put(key, new HashSet<>(value));
            }
        }
    }

    /**
     * Collects descendants in pre-order, each child followed by its own subtree. A fragment that
     * is not visible or has no view adds nothing below it, but it is still listed itself by its
     * parent.
     */
    public static List<Fragment> getChildFragments(Fragment fragment) {
        List<Fragment> allNestedFragments = new ArrayList<>();
        if (fragment == null || !fragment.isVisible() || fragment.getView() == null) {
            return allNestedFragments;
        }
        if (fragment.getChildFragmentManager() == null) {
            return new ArrayList<>();
        }
        List<Fragment> childFragments = fragment.getChildFragmentManager().getFragments();
        for (Fragment childFragment : childFragments) {
            allNestedFragments.add(childFragment);
            allNestedFragments.addAll(getChildFragments(childFragment));
        }
        return allNestedFragments;
    }

    /**
     * With overlap detection off, Plotline's current fragments are returned as they are, with no
     * walk. Otherwise a new list holds each top-level fragment followed by its descendants. An
     * exception partway returns what was collected so far.
     */
    public static List<Fragment> getCurrentFragmentsDeep() {
        if (!Plotline.getInstance().getShouldDetectOverlappingFragments()) {
            return Plotline.getInstance().getCurrentFragments();
        }
        List<Fragment> currentFragments = new ArrayList<>();
        try {
            for (Fragment fragment : Plotline.getInstance().getCurrentFragments()) {
                currentFragments.add(fragment);
                currentFragments.addAll(getChildFragments(fragment));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return currentFragments;
    }

    /**
     * Pairs each visible, window-attached fragment's simple class name with its window rectangle.
     * Order follows getCurrentFragmentsDeep, so children come after their parents;
     * isFragmentOverlapping relies on this by scanning from the end. A fragment that fails is
     * skipped.
     */
    public static List<Pair<String, RectF>> getVisibleFragmentRects() {
        List<Fragment> currentFragments = getCurrentFragmentsDeep();

        List<Pair<String, RectF>> fragmentRects = new ArrayList<>();
        for (Fragment fragment : currentFragments) {
            try {
                if (!fragment.isVisible() || (fragment.getView() == null | fragment.getView().getWindowToken() == null)) {
                    continue;
                }

                String className = fragment.getClass().getSimpleName();
                RectF rect = FlowViewUtils.getWindowRect(fragment.getView());
                fragmentRects.add(new Pair<>(className, rect));
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
        if (Plotline.getInstance().getShouldEnableDebug()) {
            DebugHelper.log("[Overlapping Fragment] Fragments Captured: " + fragmentRects);
        }
        return fragmentRects;
    }

    /**
     * Scans from the last entry back, so the latest fragment whose rectangle meets the view
     * decides the answer. A different class name gives true, the triggered fragment's own name
     * gives false, and no intersection gives false. With [Home, Sheet] and a view under both,
     * Sheet decides and the result is true. Two instances of one class count as the same.
     */
    public static boolean isFragmentOverlapping(View viewToCheck, String triggeredFragment, List<Pair<String, RectF>> fragmentRects) {
        DebugHelper.log("[Overlapping Fragment] Checking for Overlapping Fragment for " + triggeredFragment);
        if (viewToCheck == null || triggeredFragment == null || fragmentRects == null) {
            DebugHelper.log("[Overlapping Fragment] View or fragmentId or fragmentRects is null");
            return false;
        }
        RectF viewRect = FlowViewUtils.getWindowRect(viewToCheck);
        for (int i = fragmentRects.size() - 1; i >= 0; i--) {
            Pair<String, RectF> fragmentRect = fragmentRects.get(i);
            // RectF.intersects needs a real overlap; rectangles that only share an edge are
            // skipped.
            if (!RectF.intersects(viewRect, fragmentRect.second)) {
                continue;
            }
            if (!triggeredFragment.equals(fragmentRect.first)) {
                DebugHelper.log("[Overlapping Fragment] Overlapping Fragment Found: " + fragmentRect.first + " with position " + fragmentRect.second);
                return true;
            } else {
                DebugHelper.log("[Overlapping Fragment] Same Fragment Found: " + fragmentRect.first + " with position " + fragmentRect.second);
                return false;
            }
        }
        return false;
    }

    /**
     * Applies Text Styles on view
     * Font and border take the background color and the background is made transparent
     */
    public static void applyTextStyles(
            Context context,
            Layout layout,
            Styles styles,
            TextView textView,
            String buttonText,
            Boolean shouldHideBeforeLoading
    ) {
        // The colour changes go to buttonStyles, a clone, and not to styles.
        Styles buttonStyles = styles.clone();

        buttonStyles.fontColor = styles.bgColor;
        buttonStyles.bgColor = "#00000000";
        buttonStyles.borderColor = styles.bgColor;
        buttonStyles.borderSize = 1;

        FlowViewBuilder.applyTextStyles(context, layout, buttonStyles, textView, buttonText, shouldHideBeforeLoading);
    }

    /**
     * Animates Text Styles and applies them
     * Starts from the styles of applyTextStyles and animates to the given ones
     */
    public static void animateTextStyles(
            Context context,
            final Layout layout,
            Styles styles,
            final TextView textView,
            String buttonText
    ) {
        // Apply the styles initially
        applyTextStyles(context, layout, styles, textView, buttonText, false);

        // The animation starts from the colours applyTextStyles just set: a transparent background
        // and text in the background colour. The text therefore does not jump at the start.
        // parseColor throws on a malformed colour, and nothing catches it here.
        int bgColorFrom = Color.parseColor("#00000000");
        int bgColorTo = Color.parseColor(styles.bgColor);

        int fontColorFrom = Color.parseColor(styles.bgColor);
        int fontColorTo = Color.parseColor(styles.fontColor);

        GradientDrawable gradientDrawable; // Used to change colors dynamically

        // An existing GradientDrawable is reused so the border set by FlowViewBuilder stays.
        // Otherwise a new drawable gets styles.borderRadius as given, with no dp conversion.
        if (textView.getBackground() instanceof GradientDrawable) {
            gradientDrawable = (GradientDrawable) textView.getBackground();
        } else {
            gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(styles.borderRadius);
            textView.setBackground(gradientDrawable);
        }
        int duration = 600;

        // Create bg color animation
        ValueAnimator bgColorAnimation = null;
        // ofArgb needs API 21 and blends each ARGB channel separately, so colours pass through
        // sensible mid-tones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bgColorAnimation = ValueAnimator.ofArgb(bgColorFrom, bgColorTo);
        }
        if (bgColorAnimation != null) {
            bgColorAnimation.setDuration(duration); // Animation duration
            bgColorAnimation.addUpdateListener(animation -> gradientDrawable.setColor((int) animation.getAnimatedValue()));
        }

        // Create font color animation
        ValueAnimator fontColorAnimation = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fontColorAnimation = ValueAnimator.ofArgb(fontColorFrom, fontColorTo);
        }
        if (fontColorAnimation != null) {
            fontColorAnimation.setDuration(duration); // Animation duration
            fontColorAnimation.addUpdateListener(animation -> textView.setTextColor((int) animation.getAnimatedValue()));
        }

        // Combine the animations into a set
        AnimatorSet animatorSet = new AnimatorSet();
        // Both colour animations run together over the same 600 ms.
        animatorSet.playTogether(
                bgColorAnimation, fontColorAnimation
        );

        // Start the animation set
        animatorSet.start();
    }

    /**
     * -1 means MATCH_PARENT. Positive values are dp, converted and truncated, so 48.5 at density 2
     * gives 97. Zero and other negatives mean WRAP_CONTENT.
     */
    public static int toPixelSize(double size) {
        if (size == -1) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (size > 0) {
            return (int) FlowViewUtils.dpToPx((float) size);
        }
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Null input gives an empty set, and duplicate story ids collapse into one.
     */
    public static Set<String> getStoryIds(List<Story> storiesData) {
        Set<String> storyIds = new HashSet<>();
        if (storiesData != null) {
            for (Story story : storiesData) {
                storyIds.add(story.storyId);
            }
        }
        return storyIds;
    }

    /**
     * Moves translationY, in pixels, from -20 to 0 and back without end, 800 ms per leg, so the
     * view bobs. No reference is returned, so this method gives the caller no way to stop it.
     */
    public static void animateBounce(View view) {
        final int start = 0;
        final int end = -20;

        ValueAnimator animator = ValueAnimator.ofFloat(end, start);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(800);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(animation -> view.setTranslationY((float) animation.getAnimatedValue()));
        animator.start();
    }

    /**
     * Result is "PL-" followed by length characters drawn from 36 upper-case letters and digits,
     * with a hyphen before every fourth character after the first. Length 16 gives 22 characters
     * in total, length 6 gives "PL-ABCD-EF" in shape, and length 0 gives just "PL-".
     */
    public static String generateRandomId(int length) {
        final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder randomId = new StringBuilder();
        SecureRandom random = new SecureRandom();

        randomId.append("PL-");
        // Sample Id: PL-QWRV-MYVV-ECXZ-678F, here length = 16
        for (int i = 0; i < length; i++) {
            if (i > 0 && i % 4 == 0) {
                randomId.append('-');
            }
            int randomIndex = random.nextInt(CHARACTERS.length());
            char randomChar = CHARACTERS.charAt(randomIndex);
            randomId.append(randomChar);
        }

        return randomId.toString();
    }

    /**
     * Two nulls are equal, one null never equals a string, and otherwise String.equals decides.
     */
    public static boolean equalsNullSafe(String s1, String s2)
    {
        if(s1 == null) {
            if(s2 == null) {
                return true;
            } else {
                return false;
            }
        } else if(s2 == null) {
            return false;
        } else {
            return s1.equals(s2);
        }
    }

    /**
     * Records the current time as the start for each campaign, with no end yet, and replaces any
     * earlier entry for the same campaignId. A null list throws, and the error is logged.
     */
    public static void recordCampaignLoadStart(List<Campaign> campaigns) {
        try {
            for (Campaign campaign : campaigns) {
                Plotline.getInstance().getLoadTimeMap()
                        .put(campaign.campaignId, new Pair<>(System.currentTimeMillis(), null));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void recordCampaignLoadEnd(String campaignId) {
        try {
            // Only existing entries are updated, so an end without a start is ignored, and the
            // original start time is kept.
            if (Plotline.getInstance().getLoadTimeMap().containsKey(campaignId)) {
                Pair<Long, Long> loadTime = Plotline.getInstance().getLoadTimeMap().get(campaignId);
                Plotline.getInstance().getLoadTimeMap()
                        .put(campaignId, new Pair<>(loadTime.first, System.currentTimeMillis()));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Returns (load time, time since start) and removes the entry, so a second call gives null.
     * Load time is null if no end was recorded. With start 1000, end 1400 and now 2000, the result
     * is (400, 1000).
     */
    public static Pair<Long,Long> takeCampaignTiming(String campaignId) {
        try {
            if (!Plotline.getInstance().getLoadTimeMap().containsKey(campaignId)) {
                return null;
            }
            Pair<Long, Long> loadTime = Plotline.getInstance().getLoadTimeMap().get(campaignId);
            if(loadTime == null) {
                return null;
            }
            Long startTime = loadTime.first;
            Long endTime = loadTime.second;

            Long showExecutionTime = System.currentTimeMillis() - startTime;
            Long loadTimeInMillis = endTime != null ? endTime - startTime : null;

            Plotline.getInstance().getLoadTimeMap().remove(campaignId);
            return new Pair<>(loadTimeInMillis, showExecutionTime);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    /**
     * Takes the first campaign, in list order, whose loader settings are enabled. It shows a
     * LoaderDialog on the main thread and registers it with FlowController. If no campaign has
     * enabled settings, nothing happens.
     */
    public static void showFirstModal(List<Campaign> eligibleCampaigns) {
        LoaderSettings loaderSettings = null;
        for (Campaign campaign : eligibleCampaigns) {
            if (campaign.loaderSettings != null && campaign.loaderSettings.isEnabled) {
                loaderSettings = campaign.loaderSettings;
                break;
            }
        }
        if(loaderSettings == null) {
            return;
        }
        LoaderSettings finalSettings = loaderSettings;
        new Handler(Looper.getMainLooper()).post(() -> {
            so.plotline.insights.Modal.LoaderDialog loaderDialog =
                    new so.plotline.insights.Modal.LoaderDialog(finalSettings);
            loaderDialog.show();
            so.plotline.insights.FlowController.getInstance().setLoader(loaderDialog);
        });
    }

    public static boolean isFragmentEmpty(DialogFragment dialogFragment) {
        try {
            // Get the view hierarchy of the DialogFragment
            ViewGroup viewGroup = (ViewGroup) dialogFragment.getView();
            if (viewGroup == null) {
                return true;
            }
            if(viewGroup.getChildCount() > 0) {
                View view = viewGroup.getChildAt(0);
                if(!so.plotline.insights.Tasks.ElementScanner.scan(view).isEmpty()) {
                    return false;
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
            return true;
        }
        return true;
    }

    /**
     * True while the fragment's dialog window is on screen. Null, or a DialogFragment embedded
     * without a dialog, gives false.
     */
    public static boolean isFragmentShowing(DialogFragment dialogFragment) {
        return dialogFragment != null && dialogFragment.isAdded()
                && dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing();
    }

    /**
     * A screenshot takes the dialog's window instead of the activity's when the showing dialog
     * covers the whole activity window, since the dialog window then holds what is on screen and
     * the capture rect of the activity fits inside it.
     */
    public static boolean shouldCaptureDialog(DialogFragment dialogFragment) {
        try {
            if (!isFragmentShowing(dialogFragment) || dialogFragment.getActivity() == null) {
                return false;
            }
            View dialogRoot = dialogFragment.getDialog().getWindow().getDecorView();
            View activityRoot = dialogFragment.getActivity().getWindow().getDecorView();
            return dialogRoot.getWidth() >= activityRoot.getWidth() && dialogRoot.getHeight() >= activityRoot.getHeight();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return false;
    }

    /**
     * An element asked for without a fragment id matches in any fragment, as in
     * FlowController.findElementInActivity; otherwise the ids must be equal, null counting as "".
     */
    public static boolean fragmentIdsMatch(String requestedFragmentId, String fragmentId) {
        if (requestedFragmentId == null || requestedFragmentId.isEmpty()) {
            return true;
        }
        return requestedFragmentId.equals(fragmentId == null ? "" : fragmentId);
    }

    /**
     * Window metrics describe the activity's own window, so they are read only while that window
     * is alive and attached.
     */
    public static boolean canReadWindowMetrics(Activity activity) {
        try {
            return !activity.isFinishing() && !activity.isDestroyed() && activity.getWindow() != null
                    && activity.getWindow().getDecorView().isAttachedToWindow();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return false;
    }

    /**
     * Integer division truncates to whole megabytes, so 1,610,612,735 bytes gives 1535. Null is
     * returned on failure, so callers must check for it.
     */
    public static MemoryInfo getMemoryStats(Context ctx) {
        try {
            ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);

            long availableMemory = memInfo.availMem / 1048576L; // Convert bytes to megabytes
            long totalMemory = memInfo.totalMem / 1048576L; // Convert bytes to megabytes
            return new MemoryInfo(availableMemory, totalMemory);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    /**
     * Fixed megabyte figures taken from ActivityManager.MemoryInfo.
     */
    public static class MemoryInfo {
        public final long availMb;
        public final long totalMb;
        public MemoryInfo(long availMb, long totalMb) {
            this.availMb = availMb;
            this.totalMb = totalMb;
        }
    }

    /**
     * Checks uiElement first, then its nested layouts depth-first, for the first layout whose type
     * is layoutType. A fixed timer returns duration minus the current time in ms, so 10000 at time
     * 4000 gives 6000; other timers return duration. A nested result of 0 or less is treated as
     * not found and the search goes on. A match at the top level is returned even if negative. No
     * match, or an exception such as missing timerSettings, gives 0.
     */
    public static long findLayoutDuration(Layout uiElement, String layoutType) {
        try {
            if (uiElement.layoutType.equals(layoutType)) {
                if (uiElement.timerSettings.timerType.equals(TimerSettings.TIMER_TYPE_FIXED)) {
                    return uiElement.timerSettings.duration - System.currentTimeMillis();
                } else {
                    return uiElement.timerSettings.duration;
                }
            } else {
                for (Layout layout : uiElement.layouts) {
                    long duration = findLayoutDuration(layout, layoutType);
                    if (duration > 0) {
                        return duration;
                    }
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return 0;
    }
}
