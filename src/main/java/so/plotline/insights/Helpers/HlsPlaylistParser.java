/*
 * Downloads an HLS master playlist and lists its variant streams with resolution and bandwidth.
 * parseVariants reads the playlist line by line over HTTP and uses parseBandwidth and
 * parseResolution to pull attribute values out of each line.
 */
package so.plotline.insights.Helpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HlsPlaylistParser {

  public static class StreamVariant {
    public final int width;
    public final int height;
    public final int bandwidth;

    public StreamVariant(int width, int height, int bandwidth) {
      this.width = width;
      this.height = height;
      this.bandwidth = bandwidth;
    }
  }

  /**
   * Blocking network call, so it has to run off the main thread; a null URL yields an empty list,
   * while connection and read errors propagate as IOException.
   */
  public static List<StreamVariant> parseVariants(String m3u8Url) throws IOException {
    List<StreamVariant> variants = new ArrayList<>();
    if (m3u8Url == null) return variants;

    HttpURLConnection connection = null;
    BufferedReader reader = null;

    try {
      URL url = new URL(m3u8Url);
      connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("GET");
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);

      reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
      String line;
      // The last bandwidth seen carries forward, so a resolution pairs with the bandwidth from the
      // same or an earlier line; one seen before any bandwidth gets 0.
      int currentBandwidth = 0;

      while ((line = reader.readLine()) != null) {
        if (line.contains("BANDWIDTH=")) {
          currentBandwidth = parseBandwidth(line);
        }
        if (line.contains("RESOLUTION=")) {
          int[] resolution = parseResolution(line);
          if (resolution != null) {
            // Lines whose resolution cannot be parsed add no variant.
            variants.add(new StreamVariant(resolution[0], resolution[1], currentBandwidth));
          }
        }
      }
    } finally {
      if (reader != null) reader.close();
      if (connection != null) connection.disconnect();
    }

    return variants;
  }

  public static int[] parseResolution(String line) {
    try {
      // 11 is the length of "RESOLUTION="; the value runs to the next comma or the line end, and
      // splitting on ':' or 'x' turns "1280x720" into width 1280 and height 720.
      int start = line.indexOf("RESOLUTION=") + 11;
      int end = line.indexOf(",", start);
      if (end == -1) end = line.length();
      String resolutionStr = line.substring(start, end);
      String[] parts = resolutionStr.split("[:x]");
      return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
    } catch (Exception e) {
      DebugHelper.logException(e);
      return null;
    }
  }

  public static int parseBandwidth(String line) {
    try {
      // 10 is the length of "BANDWIDTH="; e.g. "BANDWIDTH=800000,RESOLUTION=640x360" gives 800000,
      // and a value that does not parse yields 0 without logging.
      int start = line.indexOf("BANDWIDTH=") + 10;
      int end = line.indexOf(",", start);
      if (end == -1) end = line.length();
      String bwStr = line.substring(start, end);
      return Integer.parseInt(bwStr);
    } catch (Exception e) {
      return 0;
    }
  }
}
