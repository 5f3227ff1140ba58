package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.MetricEvent;
import so.plotline.insights.Network.InsightsApi;
import so.plotline.insights.Plotline;

/**
 * Collects metric events and sends them in one sendEvents call: as soon as maxEventsBatch are
 * waiting, every maxEventsWaitTime seconds, and when the session ends. Plotline keeps the one
 * instance; events enqueued while there is none are dropped.
 */
public class EventsBatchUploader {
    public final int maxEventsBatch;
    public final int maxEventsWaitTime;
    public final List<MetricEvent> queue = new ArrayList<>();
    public final ScheduledExecutorService scheduler;

    public EventsBatchUploader(int maxEventsBatch, int maxEventsWaitTime) {
        this.maxEventsBatch = maxEventsBatch;
        this.maxEventsWaitTime = maxEventsWaitTime;
        scheduler = Executors.newSingleThreadScheduledExecutor();
        if (maxEventsWaitTime > 0) {
            scheduler.scheduleAtFixedRate(() -> {
                try {
                    flush();
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }, maxEventsWaitTime, maxEventsWaitTime, TimeUnit.SECONDS);
        }
    }

    public static void enqueue(MetricEvent event) {
        EventsBatchUploader uploader = Plotline.getInstance().getEventsBatchUploader();
        if (uploader == null) {
            return;
        }
        boolean isFull;
        synchronized (uploader.queue) {
            uploader.queue.add(event);
            isFull = uploader.queue.size() >= uploader.maxEventsBatch;
        }
        if (isFull) {
            uploader.flush();
        }
    }

    /**
     * Sends what is waiting, if anything. A batch that fails is not sent again.
     */
    public void flush() {
        JSONArray eventsData = new JSONArray();
        synchronized (queue) {
            for (MetricEvent event : queue) {
                eventsData.put(event.eventJson);
            }
            queue.clear();
        }
        if (eventsData.length() > 0) {
            InsightsApi.sendEventsBatch(eventsData, null);
        }
    }

    /**
     * Sends what is waiting under the current user and drops the uploader, so the next init
     * creates a fresh one.
     */
    public static void stop() {
        EventsBatchUploader uploader = Plotline.getInstance().getEventsBatchUploader();
        if (uploader == null) {
            return;
        }
        Plotline.getInstance().setEventsBatchUploader(null);
        uploader.scheduler.shutdown();
        uploader.flush();
    }
}
