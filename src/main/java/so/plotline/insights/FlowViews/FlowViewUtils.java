/*
 * Static helpers for flow views. They measure views on screen and in the window, and convert
 * between dp and pixels using the system display density. They resolve screen, root and visible
 * sizes, falling back to system display metrics whenever an activity lookup throws. They also load
 * and prefetch images through Glide, add image or Lottie backgrounds, build cache file paths from
 * SHA-256 hex of URLs, probe AVC decoder limits, and substitute {{user.key | default: value}}
 * placeholders in text. The class keeps no state; size helpers read the resumed activity through
 * the Plotline singleton.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Helpers.LottieCache;
import so.plotline.insights.Models.Styles;
import so.plotline.insights.Plotline;
import so.plotline.insights.Track;

public final class FlowViewUtils {
    /**
     * Receives the outcome of prefetchImage; each method is posted to the main thread, so
     * implementations may touch views.
     */
    public interface ImagePrefetchCallback {
        void onReady();
        void onFailed();
    }

    /**
     * Uses the measured size, so the rect is only meaningful after a measure pass; e.g. a view at
     * screen (10, 20) measured 100x50 gives (10, 20, 110, 70).
     */
    public static RectF getScreenRect(View v) {
        RectF location = new RectF();
        int[] pos = new int[2];
        v.getLocationOnScreen(pos);
        location.set(pos[0], pos[1],pos[0] + v.getMeasuredWidth(),pos[1] + v.getMeasuredHeight());
        return location;
    }

    /**
     * Same as getScreenRect but relative to the view's own window, which differs from screen
     * coordinates when the window itself is offset.
     */
    public static RectF getWindowRect(View v) {
        RectF location = new RectF();
        int[] pos = new int[2];
        v.getLocationInWindow(pos);
        location.set(pos[0], pos[1],pos[0] + v.getMeasuredWidth(),pos[1] + v.getMeasuredHeight());
        return location;
    }

    // Display convert functions
    public static float pxToDp(float px) {
        // Uses the system density rather than a context's; e.g. 300 px at density 3.0 gives 100
        // dp.
        return px / Resources.getSystem().getDisplayMetrics().density;
    }
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
    /**
     * With no layout params yet, new generic params keep the current height, which is 0 before
     * layout; the width is truncated to int.
     */
    public static void setViewWidth(View v, float width) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams((int) width, v.getHeight());
        } else {
            params.width = (int) width;
        }
        v.setLayoutParams(params);
    }


    /**
     * Unknown strings and "CENTER_CROP" both give CENTER_CROP; a null bgImageFit makes the string
     * switch throw NullPointerException.
     */
    public static ImageView.ScaleType parseScaleType(Styles styles) {
        switch (styles.bgImageFit) {
            case "FIT_XY":
                return ImageView.ScaleType.FIT_XY;
            case "CENTER_INSIDE":
                return ImageView.ScaleType.CENTER_INSIDE;
            case "CENTER":
                return ImageView.ScaleType.CENTER;
            case "FIT_CENTER":
                return ImageView.ScaleType.FIT_CENTER;
            case "FIT_END":
                return ImageView.ScaleType.FIT_END;
            case "FIT_START":
                return ImageView.ScaleType.FIT_START;
            case "CENTER_CROP":
            default:
                return ImageView.ScaleType.CENTER_CROP;
        }
    }

    /**
     * Adds a full-size background view as the last child of flowBase. Only the "IMAGE" and
     * "LOTTIE" templates add anything; any exception during setup is logged, not thrown.
     */
    public static void addBackgroundView(Context context, FrameLayout flowBase, String bgImage, ImageView.ScaleType scaleType, String template, Float width, Float height) {
        if (flowBase == null || context == null || bgImage == null || scaleType == null) {
            return;
        }
        try {
            switch (template) {
                case "IMAGE": {
                    ReferenceImageView imageView = new ReferenceImageView(context);
                    imageView.setReferenceView(flowBase);
                    imageView.setScaleType(scaleType);
                    imageView.setAdjustViewBounds(false);
                    imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    // Background loads skip Glide's fitCenter, so scaleType alone decides how the
                    // image fills the view.
                    FlowViewUtils.loadImageWithFallback(bgImage, context, imageView, Boolean.TRUE);
                    flowBase.addView(imageView);
                    break;
                }
                case "LOTTIE": {
                    ReferenceLottieView lottieImage = new ReferenceLottieView(context);
                    lottieImage.setReferenceView(flowBase);
                    // Reuses a cached composition when present so the animation is ready at once;
                    // otherwise LottieCache loads it into the view.
                    LottieComposition composition = LottieCache.getInstance().getCachedComposition(bgImage);
                    lottieImage.setAdjustViewBounds(true);
                    if (composition != null) {
                        lottieImage.setComposition(composition);
                    } else {
                        LottieCache.loadAnimationInto(context, lottieImage, bgImage);
                    }
                    // Loops indefinitely; playback is started only after the view has been added
                    // to flowBase.
                    lottieImage.setRepeatCount(LottieDrawable.INFINITE);
                    lottieImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    lottieImage.setScaleType(scaleType);
                    flowBase.addView(lottieImage);
                    lottieImage.playAnimation();
                    break;
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Maps a Gravity constant to an index: END 0, CENTER 1, BOTTOM 1, START 2, TOP 3. Combined
     * flags such as TOP|START match no case and fall back to 1 with a log message.
     */
    public static int gravityToPosition(int tooltipGravity) {
        switch (tooltipGravity) {
            case Gravity.CENTER:
                return 1;
            case Gravity.START:
                return 2;
            case Gravity.END:
                return 0;
            case Gravity.TOP:
                return 3;
            case Gravity.BOTTOM:
                return 1;
            default:
                DebugHelper.log("Gravity must have be CENTER, START, END, TOP or BOTTOM. Setting Default CENTER");
                return 1;
        }
    }

    /**
     * On API 11 and above sets the X property directly; below that it emulates it with a left
     * margin relative to the current left edge, e.g. x 150 with getLeft 100 gives leftMargin 50.
     */
    public static void setViewX(View v, int x) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            v.setX(x);
        } else {
            ViewGroup.MarginLayoutParams lp = FlowViewUtils.getMarginParams(v);
            lp.leftMargin = x - v.getLeft();
            v.setLayoutParams(lp);
        }
    }

    /**
     * Vertical counterpart of setViewX, using the top margin below API 11, e.g. y 80 with getTop
     * 30 gives topMargin 50.
     */
    public static void setViewY(View v, int y) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            v.setY(y);
        } else {
            ViewGroup.MarginLayoutParams lp = FlowViewUtils.getMarginParams(v);
            lp.topMargin = y - v.getTop();
            v.setLayoutParams(lp);
        }
    }

    /**
     * Returns existing margin params by reference, so edits apply to them directly. Otherwise it
     * returns new MarginLayoutParams copying width and height from the existing params, or from
     * the current view size when there are none; callers must set the result back on the view.
     */
    public static ViewGroup.MarginLayoutParams getMarginParams(View v) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp != null) {
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                return (ViewGroup.MarginLayoutParams) lp;
            } else {
                return new ViewGroup.MarginLayoutParams(lp);
            }
        } else {
            return new ViewGroup.MarginLayoutParams(v.getWidth(), v.getHeight());
        }
    }

    /**
     * removeGlobalOnLayoutListener is the pre-API 16 name of the same removal call.
     */
    public static void removeLayoutListener(final View v, final ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }

    /**
     * Context.getColor exists from API 23; older releases use the deprecated Resources.getColor,
     * which ignores the theme.
     */
    public static int getColorCompat(Context context, @ColorRes int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(color);
        } else {
            return context.getResources().getColor(color);
        }
    }
    /**
     * Full display height in pixels from system metrics, not from an activity window.
     */
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Only the "FLUTTER" framework is measured: root view height minus top and bottom system-bar
     * insets, e.g. 2400 - (80 + 48) = 2272. Other frameworks get the raw screen height; missing
     * insets return the raw root height. Any exception, such as a null resumed activity, falls
     * back to the screen height.
     */
    public static int getVisibleHeight() {
        try {
            if (!Objects.equals(Plotline.getInstance().getFramework(), "FLUTTER")) {
                return FlowViewUtils.getScreenHeight();
            }
            Activity ctx = Plotline.getInstance().getResumedActivity();
            final View content = ctx.getWindow().getDecorView().findViewById(android.R.id.content);
            View rootView = content.getRootView();
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(rootView);
            if (insets == null) {
                return rootView.getHeight();
            }
            Insets inset = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            int systemWindowInsetTop = inset.top;
            int bottomInset = inset.bottom;
            int height = rootView.getHeight();
            int usableHeight = height - (systemWindowInsetTop + bottomInset);
            return usableHeight;
        } catch (Exception e) {
            DebugHelper.log(e.getMessage());
            return FlowViewUtils.getScreenHeight();
        }
    }

    /**
     * On API 30+, with a resumed activity whose window metrics JsonUtils allows reading, returns
     * the current window bounds width. Otherwise, or on exception, it returns the system display
     * width.
     */
    public static int getScreenWidth() {
        try {
            Activity activity = Plotline.getInstance().getResumedActivity();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && activity != null && JsonUtils.canReadWindowMetrics(activity)) {
                return activity.getWindowManager().getCurrentWindowMetrics().getBounds().width();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Height comes from raw display metrics while getScreenWidthDp goes through getScreenWidth, so
     * on API 30+ the two can come from different sources.
     */
    public static float getScreenHeightDp() {
        return FlowViewUtils.pxToDp(Resources.getSystem().getDisplayMetrics().heightPixels);
    }

    public static float getScreenWidthDp() {
        return FlowViewUtils.pxToDp(FlowViewUtils.getScreenWidth());
    }

    /**
     * counter limits retries: if the root view width is still 0, as before layout, and counter is
     * 0, it retries once with the resumed activity and counter 1; a second 0 is returned as is.
     * Any exception, e.g. a null activity, returns getScreenWidth.
     */
    public static int getRootWidth(Context cx, int counter) {
        try {
            Activity ctx = null;
            if (cx instanceof Activity) {
                ctx = (Activity) cx;
            } else {
                ctx = Track.getDisplayActivity(cx);
            }
            final View content = ctx.getWindow().getDecorView().findViewById(android.R.id.content);
            View rootView = content.getRootView();
            int rootWidthPx = rootView.getWidth();
            if (rootWidthPx <= 0 && counter <= 0) {
                return FlowViewUtils.getRootWidth(Plotline.getInstance().getResumedActivity(), counter + 1);
            }
            return rootWidthPx;
        } catch (Exception e) {
            return FlowViewUtils.getScreenWidth();
        }
    }

    /**
     * Mirrors getRootWidth for height, falling back to getScreenHeight on any exception.
     */
    public static int getRootHeight(Context cx, int counter) {
        try {
            Activity ctx = null;
            if (cx instanceof Activity) {
                ctx = (Activity) cx;
            } else {
                ctx = Track.getDisplayActivity(cx);
            }
            final View content = ctx.getWindow().getDecorView().findViewById(android.R.id.content);
            View rootView = content.getRootView();
            int rootHeightPx = rootView.getHeight();
            if (rootHeightPx <= 0 && counter <= 0) {
                return FlowViewUtils.getRootHeight(Plotline.getInstance().getResumedActivity(), counter + 1);
            }
            return rootHeightPx;
        } catch (Exception e) {
            return FlowViewUtils.getScreenHeight();
        }
    }

    /**
     * margin is [top, right, bottom, left] in dp and is applied only with exactly four entries.
     * E.g. margin [0, 0, 50, 0] at density 2 gives marginBottom 100, so on a 2000 px root a rect
     * with top 1950 fails. A bad entry stops parsing there, keeping the values already read.
     */
    public static boolean isWithinScreen(Activity activity, RectF location, JSONArray margin) {

        int marginTop = 0;
        int marginRight = 0;
        int marginBottom = 0;
        int marginLeft = 0;
        if (margin != null && margin.length() == 4) {
            try {
                marginTop = (int) FlowViewUtils.dpToPx(margin.getInt(0));
                marginRight = (int) FlowViewUtils.dpToPx(margin.getInt(1));
                marginBottom = (int) FlowViewUtils.dpToPx(margin.getInt(2));
                marginLeft = (int) FlowViewUtils.dpToPx(margin.getInt(3));

            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }

        // Partial overlap counts as within; only a rect lying wholly left of, above, right of or
        // below the margin-shrunk root area returns false.
        if (location.right < marginLeft) {
            return false;
        }
        if (location.bottom < marginTop) {
            return false;
        }
        if (location.left > FlowViewUtils.getRootWidth(activity, 0) - marginRight) {
            return false;
        }
        if (location.top > FlowViewUtils.getRootHeight(activity, 0) - marginBottom) {
            return false;
        }

        return true;
    }

    /**
     * Each byte becomes two lowercase hex digits, zero-padded, so the result is always 64
     * characters; getBytes uses the platform default charset. Returns null only when SHA-256 is
     * unavailable.
     */
    public static String sha256Hex(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes());
            StringBuilder builder = new StringBuilder();
            for (byte value: digest) {
                String hex = Integer.toHexString(0xFF & value);
                if (hex.length() == 1) {
                    builder.append('0');
                }
                builder.append(hex);
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    /**
     * Builds filesDir/storyVideos/<sha256 of url>.<extension>, creating the directory first.
     * Returns null for a null or empty url, or when the directory cannot be created.
     */
    public static String getVideoCachePath(Context context, String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        File sDir = new File(context.getFilesDir(), "storyVideos");
        if (!sDir.exists()) {
            if (!sDir.mkdirs()) {
                return null;
            }
        }
        String fileHash = FlowViewUtils.sha256Hex(url);
        return context.getFilesDir() + "/storyVideos/" + fileHash + "." + FlowViewUtils.getFileExtension(url);
    }

    /**
     * Returns the text after the last dot, e.g. "clip.mp4" gives "mp4". "clip" and "clip." both
     * give null, since split drops trailing empty strings and leaves one element.
     */
    public static String getFileExtension(String url) {
        if (url.split("\\.").length < 2) {
            return null;
        }
        return url.split("\\.")[url.split("\\.").length - 1];
    }

    /**
     * Unlike the video path, the file name is a fixed constant, so every audio url with the same
     * extension maps to the same file in filesDir; null for a null url or one without a dot.
     */
    public static String getAudioCachePath(Context context, String url) {
        if (url == null) {
            return null;
        }
        if (url.split("\\.").length < 2) {
            return null;
        }
        String ext = url.split("\\.")[url.split("\\.").length - 1];
        String name = "FCD9AHG11";
        return context.getFilesDir() + "/" + name + "." + ext;
    }

    public static Pair<String, String> getCacheFileKey(String url) {
        if (url.split("\\.").length < 2) {
            return null;
        }
        String cleanedString = FlowViewUtils.sha256Hex(url.split("\\.")[url.split("\\.").length - 2]);
        String sizeRestrictedCacheKey = cleanedString.length() > 64 ? cleanedString.substring(cleanedString.length() - 64) : cleanedString;
        String cacheKey = sizeRestrictedCacheKey.trim().replaceAll("[/\\-:]", "");
        return Pair.create(cacheKey, url.split("\\.")[url.split("\\.").length - 1]);
    }

    /**
     * Starts from 1280x720 and raises each dimension to the largest upper bound any AVC decoder
     * reports. Width and height are maximised independently, so the pair may come from different
     * codecs; below API 21 or on error the defaults stand.
     */
    public static Pair<Integer, Integer> getMaxCodecSize() {
        int maxWidth = 1280;
        int maxHeight = 720;
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
                for (MediaCodecInfo codec : list.getCodecInfos()) {
                    if (codec.isEncoder()) {
                        continue;
                    }
                    for (String type : codec.getSupportedTypes()) {
                        if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                            MediaCodecInfo.VideoCapabilities capabilities = codec.getCapabilitiesForType(type).getVideoCapabilities();
                            if (capabilities.getSupportedWidths().getUpper() > maxWidth) {
                                maxWidth = capabilities.getSupportedWidths().getUpper();
                            }
                            if (capabilities.getSupportedHeights().getUpper() > maxHeight) {
                                maxHeight = capabilities.getSupportedHeights().getUpper();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return new Pair<Integer, Integer>(maxWidth, maxHeight);
    }

    // region Image
    public static void loadImage(final String url, final Context context, final ImageView target){
        FlowViewUtils.loadImageWithFallback(url, context, target, Boolean.FALSE);
    }
    /**
     * Foreground loads request the original size scaled with fitCenter; background loads skip both
     * so the ImageView's scaleType decides. If Glide.with(context) throws, e.g. for a destroyed
     * activity, the same load is retried with the application context. The timeout is 60000 ms.
     */
    public static void loadImageWithFallback(final String url, final Context context, final ImageView target, Boolean isBackground) {
        try {
            if (!isBackground) { // no fitcenter for background
                RequestOptions options = new RequestOptions()
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .fitCenter();
                Glide.with(context)
                        .load(url)
                        .timeout(60000)
                        .apply(options)
                        .into(target);
            } else {
                Glide.with(context)
                        .load(url).timeout(60000).into(target);
            }
        } catch (Exception e) {
            try {
                if (!isBackground) { // no fitcenter for background
                    RequestOptions options = new RequestOptions()
                            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                            .fitCenter();
                    Glide.with(context.getApplicationContext())
                            .load(url).timeout(60000).apply(options).into(target);
                } else {
                    Glide.with(context.getApplicationContext())
                            .load(url).timeout(60000).into(target);
                }
            } catch (Exception ex) {
                DebugHelper.logException(ex);
            }
            DebugHelper.logException(e);
        }
    }

    /**
     * Loads without a view target through submit(), using the same override and fitCenter options
     * as loadImage. Returning false lets Glide finish its normal handling. A null callback just
     * skips notification; an exception while starting is logged without calling onFailed.
     */
    public static void prefetchImage(final String url, final Context context, final ImagePrefetchCallback imagePrefetchCallback) {

        try {
            RequestOptions options = new RequestOptions()
                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .fitCenter();
            Glide.with(context)
                    .load(url)
                    .apply(options)
                    .priority(Priority.HIGH)
                    .timeout(60000)
                    .addListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            if (imagePrefetchCallback != null) {
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    imagePrefetchCallback.onFailed();
                                });
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (imagePrefetchCallback != null) {
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    imagePrefetchCallback.onReady();
                                });
                            }
                            return false;
                        }
                    })
                    .submit();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Returns a square view of width by width with the given gravity and margins, or null for a
     * null or empty url; setMargins takes left, top, right, bottom, hence the reordering.
     */
    public static ImageView createImageView(Context context, String imageUrl, int width, int gravity, int marginTop, int marginRight, int marginBottom, int marginLeft) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            return null;
        }
        ImageView imageView = new ImageView(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, width);
        lp.gravity = gravity;
        lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        imageView.setLayoutParams(lp);
        FlowViewUtils.loadImage(imageUrl, context, imageView);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }


    /**
     * Requires the view to already have FrameLayout.LayoutParams, otherwise the cast or field
     * access throws. Both sides are set to width, making the view square.
     */
    public static void setLayoutSize(View v, int width, int marginTop, int marginRight, int marginBottom, int marginLeft) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        lp.width = width;
        lp.height = width;
        lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        v.setLayoutParams(lp);
    }
    // endregion

    public static List<String> extractUserKeys(String text) {
        List<String> userKeys = new ArrayList<>();

        try {
            // Group 1 is the key, matched lazily up to optional whitespace and the optional
            // default; group 3 is the default, either a double-quoted string or a number with an
            // optional minus sign.
            String regex = "\\{\\{\\s*user\\.(.*?)\\s*(\\|\\s*default\\s*:\\s*((?:\".*?\")|[-]?\\d+(\\.\\d+)?))?\\s*\\}\\}";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(text);
            while (m.find()) {
                String key = m.group(1).trim();
                userKeys.add(key);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return userKeys;
    }

    /**
     * Each placeholder becomes its mapped value, else its default with surrounding quotes
     * stripped. Returns null as soon as one placeholder has neither a non-null mapping nor a
     * default, or on any exception. E.g. "Hi {{user.name | default: \"friend\"}}" gives "Hi
     * friend" with an empty map and "Hi X" with name mapped to "X".
     */
    public static String replaceUserKeys(String text, Map<String, String> replacements) {
        try {
            String regex = "\\{\\{\\s*user\\.(.*?)\\s*(\\|\\s*default\\s*:\\s*((?:\".*?\")|[-]?\\d+(\\.\\d+)?))?\\s*\\}\\}";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(text);
            StringBuffer result = new StringBuffer();

            while (m.find()) {
                String key = m.group(1).trim();
                String rawDefault = m.group(3);
                String defaultValue = rawDefault;
                if (rawDefault != null
                        && (rawDefault.startsWith("\"")
                        && rawDefault.endsWith("\""))) {
                    defaultValue = rawDefault.substring(1, rawDefault.length() - 1);
                }
                if (defaultValue == null
                        && (!replacements.containsKey(key) || replacements.get(key) == null)
                ) {
                    // neither a value nor a default for this key
                    return null;
                }

                // A key mapped to null yields a null replacement here, so the later branch falls
                // back to the default; quoteReplacement keeps '$' and '\' in values literal.
                String replacement = replacements.containsKey(key) ? replacements.get(key) : defaultValue;
                if (replacement != null) {
                    m.appendReplacement(result, Matcher.quoteReplacement(replacement));
                } else if (replacements.containsKey(key) && replacements.get(key) != null) {
                    m.appendReplacement(result, "");
                } else if (defaultValue != null) {
                    m.appendReplacement(result, Matcher.quoteReplacement(defaultValue));
                }
            }
            // Copies the text after the last placeholder, which appendReplacement alone never
            // adds.
            m.appendTail(result);
            return result.toString();
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }
}
