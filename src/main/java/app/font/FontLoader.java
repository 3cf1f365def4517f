/*
 * Turns a font family and style string into a Typeface, loading the family from the app's assets
 * and caching results at two levels. getTypeface first checks a cache keyed by family plus style;
 * on a miss it loads or reuses the base family typeface, derives the styled variant and stores it.
 * When the callback is not a View, no AssetManager exists and every family resolves to
 * Typeface.DEFAULT.
 */
package app.font;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import app.text.TextDelegate;

import app.cache.CacheKey;

import app.util2.Logger;

public class FontLoader {
    /**
     * Refilled with the requested family and style on each getTypeface call before the
     * styled-cache lookup.
     */
    private final CacheKey<String> fontKey = new CacheKey<>();
    private final Map<CacheKey<String>, Typeface> typefaceCache = new HashMap<>();
    /**
     * Holds unstyled base typefaces per family, so each asset file is read at most once.
     */
    private final Map<String, Typeface> typefacesByName = new HashMap<>();
    private final AssetManager assets;
    private String fileExtension = ".ttf";

    public FontLoader(Drawable.Callback callback, @Nullable TextDelegate textDelegate) {
        if (!(callback instanceof View)) {
            Logger.warning("LottieDrawable must be inside of a view for images to work.");
            assets = null;
        } else {
            assets = ((View) callback).getContext().getAssets();
        }
    }

    private Typeface loadAsset(String fontFamily) {
        Typeface typeface = typefacesByName.get(fontFamily);

        if (typeface != null) {
            return typeface;
        }

        // A family of "Serif" with the default extension becomes the path "fonts/Serif.ttf".
        String fontPath = "fonts/" + fontFamily + fileExtension;
        // Without assets the default typeface is cached under the family name too, so later calls
        // for it never try the asset again.
        typeface = assets == null ? Typeface.DEFAULT : Typeface.createFromAsset(assets, fontPath);
        typefacesByName.put(fontFamily, typeface);

        return typeface;
    }

    private Typeface applyStyle(Typeface typeface, String style) {
        // Matching is a case-sensitive substring test: "Bold Italic" gives BOLD_ITALIC, while
        // "bold" gives NORMAL.
        boolean isItalic = style.contains("Italic");
        boolean isBold = style.contains("Bold");
        int typefaceStyle;

        if (isItalic && isBold) {
            typefaceStyle = Typeface.BOLD_ITALIC;
        } else if (isItalic) {
            typefaceStyle = Typeface.ITALIC;
        } else if (isBold) {
            typefaceStyle = Typeface.BOLD;
        } else {
            typefaceStyle = Typeface.NORMAL;
        }

        // Returns the base typeface itself when it already has the wanted style, avoiding a new
        // derived instance.
        if (typeface.getStyle() == typefaceStyle) {
            return typeface;
        }

        return Typeface.create(typeface, typefaceStyle);
    }

    public Typeface getTypeface(String fontFamily, String fontStyle) {
        fontKey.set(fontFamily, fontStyle);
        Typeface typeface = typefaceCache.get(fontKey);

        if (typeface != null) {
            return typeface;
        }

        Typeface typefaceAsset = loadAsset(fontFamily);
        typeface = applyStyle(typefaceAsset, fontStyle);
        typefaceCache.put(fontKey, typeface);

        return typeface;
    }

    public void setDelegate(@Nullable TextDelegate delegate) {
    }
}
