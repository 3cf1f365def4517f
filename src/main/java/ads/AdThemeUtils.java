/*
 * Inflates ad layouts with a theme that defines every ad styling attribute. wrapContext keeps the
 * caller's context when the factory needs no wrapping, or when the context's theme already
 * resolves all twelve attributes in themeAttrs. Otherwise it wraps the context in
 * theme_dark_default before inflating.
 */
package ads;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.RestrictTo;

import com.syvano.common.ads.R;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class AdThemeUtils {
    /**
     * hasThemeAttrs checks each of these by its index in this array.
     */
    private static final int[] themeAttrs = {
            R.attr.background,
            R.attr.title_color,
            R.attr.advertiser_color,
            R.attr.body_color,
            R.attr.cta_button_color,
            R.attr.cta_button_press_color,
            R.attr.cta_button_text_color,
            R.attr.loading_color,
            R.attr.loading_background,
            R.attr.loading_count,
            R.attr.ads_background,
            R.attr.ads_text_color
    };

    public static boolean hasThemeAttrs(Context context) {
        // The TypedArray is recycled in finally, including after the early false return.
        TypedArray ta = context.obtainStyledAttributes(themeAttrs);
        try {
            for (int i = 0; i < themeAttrs.length; i++) {
                // A single missing attribute makes the whole set count as absent, so a partly
                // themed context gets the default theme.
                if (!ta.hasValue(i))
                    return false;
            }
        } finally {
            ta.recycle();
        }

        return true;
    }

    public static Context wrapContext(AdViewFactory factory, Context context) {
        if (factory.needsThemeWrap()) {
            if (hasThemeAttrs(context)) return context;

            return new ContextThemeWrapper(context, R.style.theme_dark_default);
        }

        return context;
    }

    public static ViewGroup inflate(AdViewFactory factory, Context context, @LayoutRes int layoutId) {
        return inflateIntoGroup(factory, context, layoutId, null, false);
    }

    public static ViewGroup inflateIntoGroup(AdViewFactory factory, Context context, @LayoutRes int layoutId, ViewGroup container, boolean attach) {
        Context wrapped = wrapContext(factory, context);
        LayoutInflater inflater = LayoutInflater.from(wrapped);
        // inflate passes a null parent and false for attach, so the caller receives the unattached
        // root; the cast requires the layout root to be a ViewGroup.
        return (ViewGroup) inflater.inflate(layoutId, container, attach);
    }

}
