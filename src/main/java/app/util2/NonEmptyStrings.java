/*
 * Counting and filtering helpers that treat both null and "" as empty through TextUtils.isEmpty.
 */
package app.util2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class NonEmptyStrings {

    public static int countNonEmpty(String... values) {
        int total = 0;
        for (String s : values) {
            if (!TextUtils.isEmpty(s)) {
                total++;
            }
        }
        return total;
    }

    public static List<String> nonEmptyList(Set<String> values) {
        List<String> out = new ArrayList<>();
        for (String s : values) {
            // The literal text "null" is dropped as well; kept values follow the set's iteration
            // order.
            if (!TextUtils.isEmpty(s) && !"null".equals(s)) {
                out.add(s);
            }
        }
        return out;
    }

    public static boolean allNonEmpty(String... values) {
        // With no arguments both sides are 0, so this returns true; ("a", "", null) gives 1 != 3,
        // so it returns false.
        return countNonEmpty(values) == values.length;
    }

}
