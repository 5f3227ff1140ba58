package so.plotline.insights.Modal;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.LoaderSettings;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

/**
 * The campaign loader: a spinner in a dialog over the resumed activity, shown while a campaign
 * loads and closed by FlowController.dismissLoader. Without a resumed activity nothing is shown.
 */
public class LoaderDialog {
    public final LoaderSettings loaderSettings;
    public Dialog dialog;

    public LoaderDialog(LoaderSettings loaderSettings) {
        this.loaderSettings = loaderSettings;
    }

    public void show() {
        Activity activity = Plotline.getInstance().getResumedActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            Dialog loader = new Dialog(activity, R.style.plotline_dialog_transparent);
            ProgressBar spinner = new ProgressBar(activity);
            spinner.setIndeterminate(true);
            loader.setContentView(spinner);
            loader.setCanceledOnTouchOutside(false);
            loader.show();
            dialog = loader;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * May be called from any thread; the dialog is closed on the main thread.
     */
    public void dismiss() {
        final Dialog loader = dialog;
        dialog = null;
        if (loader == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (loader.isShowing()) {
                    loader.dismiss();
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }
}
