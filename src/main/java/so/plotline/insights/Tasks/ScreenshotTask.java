package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.JsonUtils;
import so.plotline.insights.Network.InsightsApi;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;

/**
 * Page capture for test users: writes the screenshot to a file, uploads it through a signed URL
 * and registers the page with the positions of its elements. The completion runnable (showing the
 * test overlay again) runs once the file is written, whether or not the capture worked.
 */
public class ScreenshotTask extends AsyncTask<Void, Void, String> {
    // One file, overwritten by every capture, so captures do not pile up in the cache
    public static final String FILE_NAME = "plotline_page_capture.jpg";

    public final Context context;
    public final Runnable onComplete;
    public final Bitmap screenshot;
    public final JSONArray positions;
    public final String clientPageId;

    public ScreenshotTask(Activity activity, Runnable onComplete, Bitmap screenshot, JSONArray positions) {
        this.context = activity.getApplicationContext();
        this.onComplete = onComplete;
        this.screenshot = screenshot;
        this.positions = positions != null ? positions : new JSONArray();
        this.clientPageId = Plotline.getInstance().getCurrentPage();
    }

    @Override
    public String doInBackground(Void... voids) {
        if (screenshot == null) {
            DebugHelper.log("Page capture failed: no screenshot");
            return null;
        }
        File file = new File(context.getCacheDir(), FILE_NAME);
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    @Override
    public void onPostExecute(String imageFile) {
        if (onComplete != null) {
            onComplete.run();
        }
        if (imageFile == null || clientPageId == null) {
            return;
        }
        final int pageHeight = screenshot.getHeight();
        final int pageWidth = screenshot.getWidth();
        final String orientation = JsonUtils.getOrientationName();
        // The signed-URL response carries the upload "url"; without its query it is where the
        // image now lives
        InsightsApi.uploadPageImage(clientPageId, imageFile, data -> {
            try {
                Uri url = Uri.parse(data.getString("url"));
                String imagePath = url.buildUpon().clearQuery().build().toString();
                InsightsApi.registerPage(imagePath, clientPageId, pageHeight, pageWidth, positions, orientation);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    /**
     * Lists the elements of the captured window (the dialog's when the screenshot takes it, else
     * the activity's) with their window rects, on the main thread. Each item holds
     * clientElementId, clientFragmentId (the class of the nearest fragment, or ""), isWidget and
     * position {x, y, width, height}. The listener is called exactly once.
     */
    public static void collectPositions(final Activity activity, final PlotlineScreenshotPositionsCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONArray positions = new JSONArray();
            try {
                View root = activity.getWindow().getDecorView();
                DialogFragment dialogFragment = PlotlineInternal.findActiveDialogFragment();
                if (dialogFragment != null && dialogFragment.getDialog() != null && dialogFragment.getDialog().getWindow() != null
                        && JsonUtils.shouldCaptureDialog(dialogFragment)) {
                    root = dialogFragment.getDialog().getWindow().getDecorView();
                }

                Map<View, String> fragmentRoots = new HashMap<>();
                List<Fragment> fragments = Plotline.getInstance().getCurrentFragments();
                if (fragments != null) {
                    for (Fragment fragment : fragments) {
                        addFragmentRoot(fragmentRoots, fragment);
                        for (Fragment child : JsonUtils.getChildFragments(fragment)) {
                            addFragmentRoot(fragmentRoots, child);
                        }
                    }
                }

                for (View view : ElementScanner.scan(root)) {
                    RectF rect = FlowViewUtils.getWindowRect(view);
                    if (!FlowViewUtils.isWithinScreen(activity, rect, null)) {
                        continue;
                    }
                    JSONObject item = new JSONObject();
                    item.put("clientElementId", JsonUtils.getElementId(view));
                    item.put("clientFragmentId", findFragmentId(fragmentRoots, view));
                    item.put("isWidget", view instanceof PlotlineWidget);

                    JSONObject position = new JSONObject();
                    position.put("x", (int) rect.left);
                    position.put("y", (int) rect.top);
                    position.put("width", (int) rect.width());
                    position.put("height", (int) rect.height());
                    item.put("position", position);
                    positions.put(item);
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
            listener.onPositionsReady(positions);
        });
    }

    public static void addFragmentRoot(Map<View, String> fragmentRoots, Fragment fragment) {
        if (fragment != null && fragment.isVisible() && fragment.getView() != null) {
            fragmentRoots.put(fragment.getView(), fragment.getClass().getSimpleName());
        }
    }

    // The nearest enclosing fragment view decides, so an element in a nested fragment gets the inner one
    public static String findFragmentId(Map<View, String> fragmentRoots, View view) {
        for (Object current = view; current instanceof View; current = ((View) current).getParent()) {
            String fragmentId = fragmentRoots.get(current);
            if (fragmentId != null) {
                return fragmentId;
            }
        }
        return "";
    }
}
