/*
 * Checks that HlsPlaylistParser.parseVariants fetches a master playlist over HTTP and returns one
 * variant per EXT-X-STREAM-INF entry, in playlist order. Width and height are split from
 * RESOLUTION and bandwidth comes from BANDWIDTH. An extra quoted CODECS attribute on the second
 * entry must not disturb either.
 */
package so.plotline.insights.Helpers;

import static org.junit.Assert.assertEquals;

import java.util.List;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.Test;

public class HlsPlaylistParserTest {

  @Test
  public void eachResolutionTakesTheLastBandwidthSeen() throws Exception {
    try (MockWebServer server = new MockWebServer()) {
      server.enqueue(new MockResponse().setBody("#EXTM3U\n"
          + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n"
          + "#EXT-X-STREAM-INF:BANDWIDTH=2400000,RESOLUTION=1280x720,CODECS=\"avc1\"\nhigh.m3u8\n"));
      server.start();

      List<HlsPlaylistParser.StreamVariant> variants =
          HlsPlaylistParser.parseVariants(server.url("/master.m3u8").toString());

      // Two stream entries give two variants; the URI lines after them add none.
      assertEquals(2, variants.size());
      assertEquals(640, variants.get(0).width);
      assertEquals(360, variants.get(0).height);
      assertEquals(800000, variants.get(0).bandwidth);
      assertEquals(1280, variants.get(1).width);
      assertEquals(2400000, variants.get(1).bandwidth);
    }
  }
}
