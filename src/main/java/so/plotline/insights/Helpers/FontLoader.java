/*
 * Turns a ConditionalStudy font description into a Typeface, trying several sources in turn and
 * reporting through a FontListener. loadFont checks the in-memory cache, then app assets and font
 * resources, then either downloads the font URL into an on-disk cache on a background task or
 * requests the family from a downloadable-font provider. Asset hits are cached under the family
 * name and downloads under the URL, both in the singleton's fontCache. On the failure paths shown
 * here the listener receives null.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Pair;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.Models.ConditionalStudy;
import so.plotline.insights.R;
import so.plotline.insights.Tasks.TaskRunner;

public class FontLoader {
  /**
   * One map serves two kinds of key: family names from asset loads and URLs from downloads.
   */
  public Map<String, Typeface> fontCache = new HashMap<>();

  public static FontLoader instance;

  public FontLoader() {
  }

  public static FontLoader getInstance() {
    if (instance == null) {
      instance = new FontLoader();
    }
    return instance;
  }

  public interface FontListener {
    void onFontLoaded(Typeface typeface);
  }

  /**
   * Family is checked before URL, so a family entry wins when both exist for the same font.
   */
  public static Typeface getCachedFont(ConditionalStudy plFont) {
    if (plFont == null) return null;
    if (getInstance().fontCache.containsKey(plFont.family)) {
      return getInstance().fontCache.get(plFont.family);
    }
    if (getInstance().fontCache.containsKey(plFont.url)) {
      return getInstance().fontCache.get(plFont.url);
    }
    return null;
  }

  public static Typeface loadFromAssets(Context context, ConditionalStudy plFont) {
    if (plFont == null || context == null) {
      return null;
    }

    // Sources are tried in order assets fonts/<family>.ttf, then fonts/<family>.otf, then a font
    // resource of that name; e.g. family "MyFont" first tries fonts/MyFont.ttf. Each failure is
    // logged and the next source tried.
    if (!plFont.family.equals("")) {
      Typeface typeface = null;
      try {
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + plFont.family + ".ttf");
      } catch (Exception e) {
        DebugHelper.logException(e);
      }
      if (typeface != null) {
        return typeface;
      }

      try {
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + plFont.family + ".otf");
      } catch (Exception e) {
        DebugHelper.logException(e);
      }
      if (typeface != null) {
        return typeface;
      }

      try {
        // getIdentifier returns 0 when no such resource exists, and getFont then throws, which the
        // catch turns into a null result.
        int fontId = context.getResources().getIdentifier(plFont.family, "font", context.getPackageName());
        typeface = ResourcesCompat.getFont(context, fontId);
      } catch (Exception e) {
        DebugHelper.logException(e);
      }
      if (typeface != null) {
        return typeface;
      }
    }

    return null;
  }

  public static void fetchFromNetwork(Context context, ConditionalStudy plFont, FontListener fontListener) {
    try {
      String url = plFont.url;
      FontDownloadTask task = new FontDownloadTask(context, url, fontListener);
      // Download and decoding happen on the task; the listener is called later from onPostExecute.
      TaskRunner.execute(task);
    } catch (Exception e) {
      DebugHelper.logException(e);
      fontListener.onFontLoaded(null);
    }
  }

  public static void loadFromGoogleFonts(Context context, ConditionalStudy plFont, FontListener fontListener) {
    try {
      String family = plFont.family;
      Integer weight = null;
      Float width = null;
      Float italic = null;
      Boolean besteffort = true;

      // BOLD sets weight 700 and ITALIC sets italic 1, but a positive explicit weight overrides
      // the bold weight; e.g. style "BOLD" with weight 300 queries weight=300.
      if (plFont.style.contains("BOLD")) weight = 700;
      if (plFont.style.contains("ITALIC")) italic = 1f;
      if (plFont.weight != null && plFont.weight > 0) weight = plFont.weight;

      // besteffort is always set, so the full form is built; e.g. family "MyFont" with style
      // "BOLD_ITALIC" gives "name=MyFont&weight=700&italic=1.0&besteffort=true".
      String query = buildFontQuery(family, width, weight, italic, besteffort);

      // The no-argument Handler binds to the calling thread's looper, so the provider's answer
      // comes back on that thread; on a thread without a looper the constructor throws and the
      // catch reports null.
      Handler handler = new Handler();
      FontsContractCompat.requestFont(context, new FontRequest("com.google.android.gms.fonts", "com.google.android.gms", query, R.array.com_google_android_gms_fonts_certs_plotline), new FontRequestCallback(handler, fontListener), handler);
    } catch (Exception e) {
      DebugHelper.logException(e);
      fontListener.onFontLoaded(null);
    }
  }

  public static void loadFont(Context context, ConditionalStudy plFont, FontListener fontListener) {
    // With no listener there is nobody to report to, so nothing is loaded.
    if (fontListener == null) return;
    if (context == null || plFont == null || !plFont.hasFont()) {
      fontListener.onFontLoaded(null);
      return;
    }

    Typeface cachedFont = getCachedFont(plFont);
    if (cachedFont != null) {
      fontListener.onFontLoaded(cachedFont);
      return;
    }

    // Asset and resource loading run synchronously on the calling thread.
    Typeface typeface = loadFromAssets(context, plFont);
    if (typeface != null) {
      // Cached under the family so getCachedFont finds it on the next request.
      getInstance().fontCache.put(plFont.family, typeface);
      fontListener.onFontLoaded(typeface);
      return;
    }

    // A font URL takes precedence over the family name
    if (!plFont.url.equals("")) {
      fetchFromNetwork(context, plFont, fontListener);
    } else {
      loadFromGoogleFonts(context, plFont, fontListener);
    }
  }

  /**
   * With every option null the bare name is returned; otherwise a query starting with name= is
   * built, appending only the non-null options in the order weight, width, italic, besteffort.
   */
  public static String buildFontQuery(
    String name, Float width, Integer weight, Float italic, Boolean besteffort) {

    if (weight == null && width == null && italic == null && besteffort == null) {
      return name;
    }

    StringBuilder builder = new StringBuilder();
    builder.append("name=").append(name);

    if (weight != null) {
      builder.append("&weight=").append(weight);
    }

    if (width != null) {
      builder.append("&width=").append(width);
    }

    if (italic != null) {
      builder.append("&italic=").append(italic);
    }

    if (besteffort != null) {
      builder.append("&besteffort=").append(besteffort);
    }

    return builder.toString();
  }

  /**
   * Finds or downloads the font file in the app cache's fonts folder and decodes it off the main
   * thread; onPostExecute then caches and delivers the result on the main thread.
   */
  public static class FontDownloadTask extends AsyncTask<Void, Void, Typeface> {
    public Context context = null;
    public String fontUrl = "";
    public FontListener listener = null;
    public int maxCachedFonts = 15;

    public FontDownloadTask(Context context, String fontUrl, FontListener fontListener) {
      this.context = context;
      this.fontUrl = fontUrl;
      this.listener = fontListener;
    }

    @Override
    public Typeface doInBackground(Void... params) {
      try {
        URL url = new URL(fontUrl);

        // The pair gives the file-name prefix and extension that identify this URL's font on disk.
        Pair<String, String> result = FlowViewUtils.getCacheFileKey(fontUrl);
        if (result == null) return null;
        String tempName = result.first;
        String tempExtension = result.second;

        File directory = context.getCacheDir();
        File fontDir = new File(directory, "fonts");
        if (!fontDir.exists()) {
          if (!fontDir.mkdirs()) {
            DebugHelper.log("Failed to create font directory");
          }
        }
        File[] files = fontDir.listFiles();
        int count = 0;
        if (files != null) {
          count = files.length;
        }

        if (files != null) {
          DebugHelper.log("Number of fonts in cache " + count);
          // Files are matched by prefix and extension rather than exact name because
          // createTempFile inserts a generated part between them; the first matching file that
          // decodes is returned, and one that fails is skipped.
          for (File file : files) {
            DebugHelper.log("Font Name " + file.getName());
            if (file.isFile()) {
              if (file.getName().startsWith(tempName)) {
                if (file.getName().endsWith(tempExtension)) {
                  DebugHelper.log("Font File Exists in Cache");
                  try {
                    Typeface typeface = Typeface.createFromFile(file);
                    return typeface;
                  } catch (Exception e) {
                    DebugHelper.logException(e);
                  }
                }
              }
            }
          }
        }

        DebugHelper.log("Font Downloading");

        if (files != null) {
          try {
            // Only runs when more than 15 files exist; after sorting newest first, every file past
            // index 15 is deleted, so the newest 15 are the ones kept.
            if (count > maxCachedFonts) {
              Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                  return Long.compare(file2.lastModified(), file1.lastModified());
                }
              });

              File[] filesToDelete = Arrays.copyOfRange(files, maxCachedFonts, files.length);

              for (File file : filesToDelete) {
                DebugHelper.log("Deleting File");
                if (!file.delete()) {
                  DebugHelper.log("Error Removing File:" + file.getPath());
                }
              }
            }
          } catch (Exception e) {
            DebugHelper.logException(e);
          }
        }

        // File.createTempFile rejects a prefix shorter than three characters, and that exception
        // is caught below and turned into null.
        if (tempExtension == null || tempName == null) return null;
        if (tempName.isEmpty()) return null;

        File tempFontFile = File.createTempFile(tempName, tempExtension, fontDir);
        // A partly written file would match the cache scan above, so a failed download leaves none.
        ResourceLoader.downloadFile(url.toString(), tempFontFile.getPath());

        // The file keeps its generated name, so a later task for the same URL finds it by prefix
        // and extension.
        return Typeface.createFromFile(tempFontFile);
      } catch (Exception e) {
        DebugHelper.logException(e);
        return null;
      }
    }

    @Override
    public void onPostExecute(Typeface typeface) {
      super.onPostExecute(typeface);
      // The result is cached under the URL even when null; a null entry makes getCachedFont return
      // null, so a later loadFont goes on to the other sources.
      getInstance().fontCache.put(fontUrl, typeface);
      if (listener != null) {
        listener.onFontLoaded(typeface);
      }
    }
  }
}
