/*
 * Checks that FontLoader's download task leaves nothing in the cache's fonts directory when the
 * server drops the connection partway through the body. A 64 KiB body of f characters is sent in
 * 1024-byte chunks, so some bytes arrive before the disconnect. doInBackground runs on the test
 * thread with a null callback.
 */
package so.plotline.insights.Helpers;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import java.io.File;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontLoaderTest {

  @Test
  public void aDownloadCutOffPartwayLeavesNoFileForTheCacheToReuse() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    try (MockWebServer server = new MockWebServer()) {
      server.enqueue(new MockResponse().setChunkedBody(new String(new char[64 * 1024]).replace('\0', 'f'), 1024)
          .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
      server.start();
      new FontLoader.FontDownloadTask(context, server.url("/brand.ttf").toString(), null).doInBackground();
      // listFiles has to return an empty array rather than null, so the fonts directory must exist
      // after the failure.
      assertEquals(0, new File(context.getCacheDir(), "fonts").listFiles().length);
    }
  }
}
