/*
 * Sets a view's padding and top margin from a view type (0 to 3) and an indentation level, working
 * in dp and converting to pixels through ViewUtils. Right padding is fixed at 16dp and vertical
 * padding at 6dp, while left padding grows with indentation and the top margin shrinks.
 */
package app.util;

import android.view.View;

import androidx.annotation.RestrictTo;

import app.util2.ViewUtils;

@RestrictTo({RestrictTo.Scope.LIBRARY})
public class ViewPaddingStyler {
    public static void applyLayoutPadding(View view, int viewType, int indentationLevel) {
        int leftPaddingDp;
        int rightPaddingDp = 16;
        int topMarginDp;

        // Types 1 and 3 add an extra 34dp at level 1 and 12dp per further level, with type 3
        // adding 12dp more; types 0 and 2 add 12dp per level past the first.
        switch (viewType) {
            case 0:
                leftPaddingDp = rightPaddingDp +
                        (Math.max(0, indentationLevel - 1) * 12);

                topMarginDp = indentationLevel == 0 ? 30 :
                        (rightPaddingDp - (Math.max(0, indentationLevel - 1) * 3));
                break;
            case 1:
                leftPaddingDp = indentationLevel <= 0 ? rightPaddingDp :
                        rightPaddingDp + 34 + (Math.max(0, indentationLevel - 1) * 12);

                topMarginDp = indentationLevel == 0 ? 20 :
                        (rightPaddingDp - (indentationLevel * 3));
                break;
            case 2:
                // There is no floor on the level here, so level 0 raises the margin to 16 + 6 =
                // 22dp, which becomes 10dp after the common reduction.
                topMarginDp = rightPaddingDp -
                        ((indentationLevel - 1) * 6);
                leftPaddingDp = rightPaddingDp +
                        (Math.max(0, indentationLevel - 1) * 12);
                break;
            case 3:
                leftPaddingDp = (indentationLevel <= 0 ? rightPaddingDp :
                        rightPaddingDp + 34 + (Math.max(0, indentationLevel - 1) * 12)) + 12;

                topMarginDp = indentationLevel == 0 ? 20 :
                        (rightPaddingDp - (indentationLevel * 3));
                break;
            default:
                throw new IllegalArgumentException("Unknown view type: " + viewType);
        }

        // Every type loses 12dp here with a floor of 3dp: type 1 at level 2 gives 16 - 6 = 10,
        // then 3, and type 0 at level 0 gives 30, then 18.
        topMarginDp = Math.max(3, (topMarginDp - 12));

        int paddingRightPx = ViewUtils.dpToPx(view.getContext(), rightPaddingDp);
        int paddingLeftPx = ViewUtils.dpToPx(view.getContext(), leftPaddingDp);
        int marginTopPx = ViewUtils.dpToPx(view.getContext(), topMarginDp);

        int paddingTopBottomPx = ViewUtils.dpToPx(view.getContext(), 6.0F);

        ViewUtils.setPaddingLeft(view, paddingLeftPx);
        ViewUtils.setPaddingRight(view, paddingRightPx);
        ViewUtils.setTopMarginWhenAttached(view, marginTopPx);
        ViewUtils.setPaddingTop(view, paddingTopBottomPx);
        ViewUtils.setPaddingBottom(view, paddingTopBottomPx);
    }
}
