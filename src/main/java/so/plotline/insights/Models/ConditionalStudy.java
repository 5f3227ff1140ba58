package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

/**
 * The font a Styles object asks for: a family name (looked up in the app's assets, then Google
 * Fonts) or a font file URL, with the BOLD/ITALIC decorations and weight that pick the variant.
 * family and url are never null, so they can serve as font cache keys.
 */
public class ConditionalStudy {
    public String family = "";
    public String url = "";
    public List<String> style = new ArrayList<>();
    public Integer weight = null;
    /**
     * True when the styles were parsed successfully, i.e. the config defined them.
     */
    public boolean valid = false;

    public ConditionalStudy(Styles styles) {
        if (styles == null) return;
        if (styles.fontFamily != null) family = styles.fontFamily;
        if (styles.fontURL != null) url = styles.fontURL;
        if (styles.textDecoration != null) style = styles.textDecoration;
        weight = styles.fontWeight;
        valid = styles.valid != null && styles.valid;
    }

    /**
     * A font must be loaded when the styles name a family or a font URL.
     */
    public boolean hasFont() {
        return !family.isEmpty() || !url.isEmpty();
    }

    public boolean isValid() {
        return valid;
    }
}
