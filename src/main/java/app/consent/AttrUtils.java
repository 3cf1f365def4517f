/*
 * Reports whether the context's theme supplies a value for both styled attributes in the array,
 * returning true only when each one resolves.
 */
package app.consent;

import android.content.Context;
import android.content.res.TypedArray;

import androidx.annotation.RestrictTo;

import com.syvano.consentmodule.R;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AttrUtils {
    private static final int[] attrs = new int[]{
            R.attr.a,
            R.attr.b
    };

    public static boolean hasRequiredAttributes(Context context) {
        final TypedArray ta = context.obtainStyledAttributes(attrs);
        boolean result = true;
        for (int i = 0; i < attrs.length; ++i) {
            // Index i of the TypedArray matches position i in attrs, and the first missing value
            // settles the result as false.
            if (!ta.hasValue(i)) {
                result = false;
                break;
            }
        }
        ta.recycle();
        return result;
    }
}
