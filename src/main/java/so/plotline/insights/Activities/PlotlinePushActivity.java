/*
 * Handles taps on this SDK's push notifications in a transparent activity with no animation. It
 * reads the intent's "bundle" extra and takes one of three paths: an effect other than empty or
 * "NONE" goes to PushViewBuilder, otherwise a deep link is opened, otherwise a notification
 * permission request is made when asked for. Deep-link clicks marked isPlotline are reported to
 * the push listener and the insights API before navigating. The permission result is saved, passed
 * to the registered listener and ends the activity.
 */
package so.plotline.insights.Activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Objects;

import so.plotline.insights.FlowViews.PushViewBuilder;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Listeners.PlotlinePushPermissionListener;
import so.plotline.insights.Network.InsightsApi;
import so.plotline.insights.PlotlinePush;
import so.plotline.insights.R;

public class PlotlinePushActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate, because the window takes its style from
        // the theme at creation time.
        setTheme(R.style.plotline_activity_transparent);
        super.onCreate(savedInstanceState);
        Bundle recdBundle = getIntent().getBundleExtra("bundle");

        String deepLink;
        boolean requestPermission;

        // Without the bundle there is nothing to act on, so the activity closes right away.
        if (recdBundle == null) {
            finish();
            return;
        }

        if (recdBundle.containsKey("effect") && !Objects.equals(recdBundle.getString("effect"), "") && !Objects.equals(recdBundle.getString("effect"), "NONE")) {
            if (recdBundle.containsKey("effect"))
                PushViewBuilder.handleClick(recdBundle, this);
        } else {
            // A deep link takes precedence, so a bundle holding both a link and requestPermission
            // only opens the link.
            deepLink = recdBundle.getString("deepLink");
            requestPermission = recdBundle.getBoolean("requestPermission");
            if (deepLink != null) {
                openDeepLink(deepLink, recdBundle);
            } else {
                if (requestPermission) {
                    requestPushPermission();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the one passed in requestPushPermission; results for other codes
        // are ignored, but the activity still finishes.
        if (requestCode == 1) {
            // If request is cancelled, the result arrays are empty.
            boolean granted = false;
            // A cancelled request arrives with empty arrays, which counts as not granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                granted = true;
            }
            PlotlinePush.setPushPermissionGranted(this, granted);
            // Notify the listener
            PlotlinePushPermissionListener listener = PlotlinePush.getInstance().getPlotlinePushPermissionListener();
            if (listener != null) {
                // Listener exceptions are logged and swallowed so that finish below still runs.
                try {
                    listener.onPermission(granted);
                } catch (Exception ignore) {
                    DebugHelper.logException(ignore);
                }
            }
        }
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 and 0 turns off the exit animation, so closing this transparent activity is
        // not visible.
        overridePendingTransition(0, 0);
    }

    public final void openDeepLink(String deepLink, Bundle recdBundle) {
        // Handle notification clicks only for the SDK's own deep links
        if (recdBundle.getBoolean("isPlotline")) {
            String notificationId = recdBundle.getString("notificationId");
            String campaignId = recdBundle.getString("campaignId");
            // Send the message to listener
            PlotlinePush.getInstance().notifyNotificationClicked(recdBundle);

            // Report the click
            InsightsApi.sendNotificationEvent(this, notificationId, campaignId, "click");
        }
        // An empty deep link reopens the app through its own launch intent instead of parsing an
        // empty URI.
        if (deepLink.isEmpty()) {
            Intent launchIntent =
                    this.getPackageManager().getLaunchIntentForPackage(this.getApplicationContext().getPackageName());
            startActivity(launchIntent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        finish();
    }

    public final void requestPushPermission() {
        // From SDK 33 on, POST_NOTIFICATIONS must be requested at runtime; on older versions only
        // the status check runs, and then the activity finishes.
        if (Build.VERSION.SDK_INT >= 33) {
            // Android 13 / Tiramisu / SDK version 33 and above
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                String[] permissions = new String[1];
                permissions[0] = android.Manifest.permission.POST_NOTIFICATIONS;
                // The activity stays open until onRequestPermissionsResult finishes it, and the
                // request count is incremented each time a dialog is requested.
                ActivityCompat.requestPermissions(this, permissions, 1);
                PlotlinePush.incrementPushPermissionCount(this);
            } else {
                // When the permission is already granted, no dialog is shown, so the status is
                // checked and the activity closes at once.
                PlotlinePush.checkPushNotificationPermission(this);
                finish();
            }
        } else {
            PlotlinePush.checkPushNotificationPermission(this);
            finish();
        }
    }
}
