/*
 * Resolves font family names for Lottie animations. A file in the fonts asset folder whose name
 * matches the family plus .ttf, ignoring case, is loaded directly. Otherwise the family is wrapped
 * in a Styles and ConditionalStudy and looked up through FontLoader's cache. A cache miss or any
 * exception yields the default typeface.
 */
package so.plotline.insights.Helpers;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.airbnb.lottie.FontAssetDelegate;

import so.plotline.insights.Models.ConditionalStudy;
import so.plotline.insights.Models.Styles;

public class AssetFontDelegate extends FontAssetDelegate {
    public final AssetManager assetManager;

    public AssetFontDelegate(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    @Override
    public Typeface fetchFont(String fontFamily) {
        String path = "fonts/" + fontFamily + ".ttf";
        try {
            // A null listing skips straight to the cached-font lookup below.
            String[] fonts = assetManager.list("fonts");
            if(fonts != null){
                for (String fontName : fonts) {
                    if (fontName.equalsIgnoreCase(fontFamily + ".ttf")) {
                        return Typeface.createFromAsset(assetManager, path);
                    }
                }
            }
            Styles styles = new Styles();
            styles.fontFamily = fontFamily;
            ConditionalStudy conditionalStudy = new ConditionalStudy(styles);
            Typeface typeface = FontLoader.getCachedFont(conditionalStudy);
            return typeface != null ? typeface : Typeface.DEFAULT;

        } catch (Exception e) {
            return Typeface.DEFAULT;
        }
    }
}
