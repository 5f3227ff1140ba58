/*
 * Tests ResourceLoader.VideoLoadTask by calling its methods directly rather than through an
 * executor. One test covers the cleanup that trims the storyVideos folder, the other the error
 * path of a download. The second test runs doInBackground and then onPostExecute on the same
 * thread, so the callback's result can be asserted at once.
 */
package so.plotline.insights.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.FlowViews.Stories.StoryCallback;

@RunWith(RobolectricTestRunner.class)
public class ResourceLoaderTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void trimmingStoryVideosKeepsTheNewestFiles() throws Exception {
    File dir = new File(context.getFilesDir(), "storyVideos");
    dir.mkdirs();
    for (int i = 0; i < 17; i++) {
      File f = new File(dir, "v" + i + ".mp4");
      f.createNewFile();
      // Modification times rise with the index, so v0 is the oldest and v16 the newest. With 17
      // files and 15 left afterwards, two must go, v0 among them.
      f.setLastModified(1_000_000L * (i + 1));
    }
    new ResourceLoader.VideoLoadTask(context, "https://x/v.mp4", null).deleteOldFiles();
    assertEquals(15, dir.listFiles().length);
    assertFalse(new File(dir, "v0.mp4").exists());
    assertTrue(new File(dir, "v16.mp4").exists());
  }

  @Test
  public void aFailedVideoDownloadIsReportedAndLeavesNoFile() throws Exception {
    try (MockWebServer server = new MockWebServer()) {
      // A 404 status must count as a failure, so onError runs instead of onVideoReady.
      server.enqueue(new MockResponse().setResponseCode(404));
      server.start();
      String url = server.url("/clip.mp4").toString();
      AtomicReference<String> result = new AtomicReference<>();
      ResourceLoader.VideoLoadTask task = new ResourceLoader.VideoLoadTask(context, url, new StoryCallback() {
        @Override
        public void onVideoReady(String localFile, int videoHeight, int videoWidth) {
          result.set("ready " + videoWidth + "x" + videoHeight);
        }

        @Override
        public void onError(Exception e) {
          result.set("error");
        }
      });
      task.onPostExecute(task.doInBackground());
      assertEquals("error", result.get());
      // FlowViewUtils gives the path the task caches this URL to; nothing may exist there after
      // the failure.
      assertFalse(new File(FlowViewUtils.getVideoCachePath(context, url)).exists());
    }
  }
}
