/*
 * Each reader resolves one attribute through a one-element array and recycles the TypedArray
 * before returning. A missing attribute gives 0 for colours and false for booleans.
 */
package theme;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads values of the current theme's attributes.
 */
public class Themes {

    public static int getAttrColor(Context context, int attr) {
        TypedArray ta = context.obtainStyledAttributes(new int[]{attr});
        int color = ta.getColor(0, 0);
        ta.recycle();
        return color;
    }

    public static boolean getAttrBoolean(Context context, int attr) {
        TypedArray ta = context.obtainStyledAttributes(new int[]{attr});
        boolean value = ta.getBoolean(0, false);
        ta.recycle();
        return value;
    }
}
