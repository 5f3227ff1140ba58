/*
 * Writes debug logs and sends debug events when the SDK's debug flags allow. The log methods print
 * to logcat under the tag "Plotline", each message prefixed with the current epoch milliseconds.
 * sendDebugEvent builds a "Plotline Debug Event" on a lazily started background thread and either
 * sends it at once or queues it for batched upload.
 */
package so.plotline.insights.Helpers;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Models.MetricEvent;
import so.plotline.insights.Network.InsightsApi;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.EventsBatchUploader;

public class DebugHelper {
  public static Handler handler;
  public static HandlerThread handlerThread;

  /**
   * Starts the thread on first use or after it has died and binds handler to its looper, so
   * handler is usable only after this has run.
   */
  public static void ensureHandlerThread() {
    if (handlerThread == null || !handlerThread.isAlive()) {
      handlerThread = new HandlerThread("DebugEventThread");
      handlerThread.start();
      handler = new Handler(handlerThread.getLooper());
    }
  }

  public static void log(String message) {
    if (Plotline.getInstance().getShouldEnableDebug()) {
      String logMessage = System.currentTimeMillis() + ", " + message;
      Log.d("Plotline", logMessage);
    }
  }

  public static void logException(Exception e) {
    if (Plotline.getInstance().getShouldEnableDebug()) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      // The whole stack trace, causes included, is rendered into one string so it goes out as a
      // single log entry.
      e.printStackTrace(pw);
      String stackTrace = sw.toString();
      String message = System.currentTimeMillis() + ", " + stackTrace;
      Log.d("Plotline", message);
    }
  }

  public static void logThrowable(Throwable t) {
    if (Plotline.getInstance().getShouldEnableDebug()) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      t.printStackTrace(pw);
      String stackTrace = sw.toString();
      String message = System.currentTimeMillis() + ", " + stackTrace;
      Log.d("Plotline", message);
    }
  }

  public static void sendDebugEvent(DebugCode category, Map<String, String> properties) {
    try {
      if (Plotline.getInstance().getShouldEnableDebugEvents()) {
        ensureHandlerThread();
        // JSON building and the send or enqueue run on the debug thread, off the caller's thread.
        handler.post(() -> {
          try {
            String eventName = "Plotline Debug Event";
            JSONArray array = new JSONArray();
            JSONObject jsonEvent = new JSONObject().put("eventName", eventName);
            JSONObject eventProperties = new JSONObject();
            // Caller properties are written after category, so a map key named "category" replaces
            // it.
            eventProperties.put("category", category.name());

            if (properties != null && !properties.isEmpty()) {
              for (String key : properties.keySet()) {
                eventProperties.put(key, properties.get(key));
              }
            }
            jsonEvent.put("properties", eventProperties);

            // A name in the metric-event list is sent at once as a one-event batch; otherwise it
            // is queued only when the metric type is "ALL", and dropped in any other case.
            if (Plotline.getInstance().getMetricEvents().contains(eventName)) {
              array.put(jsonEvent);
              InsightsApi.sendEventsBatch(array, null);
            } else if (Plotline.getInstance().getMetricEventsType().equals("ALL")) {
              MetricEvent event = new MetricEvent(jsonEvent);
              EventsBatchUploader.enqueue(event);
            }
          } catch (Exception e) {
            DebugHelper.logException(e);
          }
        });
      }
    } catch (Exception e) {
      DebugHelper.logException(e);
    }
  }
}
