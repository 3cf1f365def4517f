// Stand-in for androidx.percentlayout:percentlayout's PercentLayoutHelper (not served on Maven Central): sizes and
// margins of a layout's children given as fractions of the layout's own size.
package androidx.percentlayout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import mobi.bgn.launcher.R;

public class PercentLayoutHelper {
    private final ViewGroup host;

    public PercentLayoutHelper(ViewGroup host) {
        this.host = host;
    }

    /** Reads the layout_*Percent attributes; null when the child sets none. */
    static PercentLayoutInfo getPercentLayoutInfo(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PercentLayout_Layout);
        PercentLayoutInfo info = new PercentLayoutInfo();
        float margin = a.getFraction(R.styleable.PercentLayout_Layout_layout_marginPercent, 1, 1, -1f);
        info.leftMarginPercent = info.topMarginPercent = info.rightMarginPercent = info.bottomMarginPercent = margin;
        info.widthPercent = a.getFraction(R.styleable.PercentLayout_Layout_layout_widthPercent, 1, 1, -1f);
        info.heightPercent = a.getFraction(R.styleable.PercentLayout_Layout_layout_heightPercent, 1, 1, -1f);
        info.leftMarginPercent = a.getFraction(R.styleable.PercentLayout_Layout_layout_marginLeftPercent, 1, 1, info.leftMarginPercent);
        info.topMarginPercent = a.getFraction(R.styleable.PercentLayout_Layout_layout_marginTopPercent, 1, 1, info.topMarginPercent);
        info.rightMarginPercent = a.getFraction(R.styleable.PercentLayout_Layout_layout_marginRightPercent, 1, 1, info.rightMarginPercent);
        info.bottomMarginPercent = a.getFraction(R.styleable.PercentLayout_Layout_layout_marginBottomPercent, 1, 1, info.bottomMarginPercent);
        info.startMarginPercent = a.getFraction(R.styleable.PercentLayout_Layout_layout_marginStartPercent, 1, 1, -1f);
        info.endMarginPercent = a.getFraction(R.styleable.PercentLayout_Layout_layout_marginEndPercent, 1, 1, -1f);
        a.recycle();
        return info.isSet() ? info : null;
    }

    /** Resolves every child's percentages against the layout's size without its padding. */
    public void adjustChildren(int widthMeasureSpec, int heightMeasureSpec) {
        int widthHint = View.MeasureSpec.getSize(widthMeasureSpec) - host.getPaddingLeft() - host.getPaddingRight();
        int heightHint = View.MeasureSpec.getSize(heightMeasureSpec) - host.getPaddingTop() - host.getPaddingBottom();
        for (int i = 0; i < host.getChildCount(); i++) {
            PercentLayoutInfo info = infoOf(host.getChildAt(i));
            if (info != null) info.apply((ViewGroup.MarginLayoutParams) host.getChildAt(i).getLayoutParams(), widthHint, heightHint);
        }
    }

    /** Puts back the sizes and margins the children had before adjustChildren. */
    public void restoreOriginalParams() {
        for (int i = 0; i < host.getChildCount(); i++) {
            PercentLayoutInfo info = infoOf(host.getChildAt(i));
            if (info != null) info.restore((ViewGroup.MarginLayoutParams) host.getChildAt(i).getLayoutParams());
        }
    }

    /**
     * A child given a percentage size that came out too small for its content falls back to
     * wrap_content; true when one did, so the layout measures again.
     */
    public boolean handleMeasuredStateTooSmall() {
        boolean remeasure = false;
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);
            PercentLayoutInfo info = infoOf(child);
            if (info == null) continue;
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (info.widthPercent >= 0 && info.originalWidth == ViewGroup.LayoutParams.WRAP_CONTENT
                    && (child.getMeasuredWidthAndState() & View.MEASURED_STATE_TOO_SMALL) != 0) {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                remeasure = true;
            }
            if (info.heightPercent >= 0 && info.originalHeight == ViewGroup.LayoutParams.WRAP_CONTENT
                    && (child.getMeasuredHeightAndState() & View.MEASURED_STATE_TOO_SMALL) != 0) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                remeasure = true;
            }
        }
        return remeasure;
    }

    private static PercentLayoutInfo infoOf(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        // Params that are not MarginLayoutParams give null here, so this stub's adjustChildren and
        // restoreOriginalParams skip that child. The library instead still sets and restores such
        // a child's width and height.
        return params instanceof PercentLayoutParams && params instanceof ViewGroup.MarginLayoutParams
                ? ((PercentLayoutParams) params).getPercentLayoutInfo() : null;
    }

    public interface PercentLayoutParams {
        PercentLayoutInfo getPercentLayoutInfo();
    }

    /** Fractions of the parent (0.1 is 10%); a negative value means not set. */
    public static class PercentLayoutInfo {
        /**
         * This stub's info has no aspect ratio, unlike the library's PercentLayoutInfo, which also
         * reads layout_aspectRatio and derives a missing width or height from it.
         */
        public float widthPercent = -1f;
        public float heightPercent = -1f;
        public float leftMarginPercent = -1f;
        public float topMarginPercent = -1f;
        public float rightMarginPercent = -1f;
        public float bottomMarginPercent = -1f;
        public float startMarginPercent = -1f;
        public float endMarginPercent = -1f;

        private final ViewGroup.MarginLayoutParams original = new ViewGroup.MarginLayoutParams(0, 0);
        private int originalWidth;
        private int originalHeight;

        boolean isSet() {
            return widthPercent >= 0 || heightPercent >= 0 || leftMarginPercent >= 0 || topMarginPercent >= 0
                    || rightMarginPercent >= 0 || bottomMarginPercent >= 0 || startMarginPercent >= 0 || endMarginPercent >= 0;
        }

        void apply(ViewGroup.MarginLayoutParams params, int widthHint, int heightHint) {
            originalWidth = params.width;
            originalHeight = params.height;
            original.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);
            original.setMarginStart(params.getMarginStart());
            original.setMarginEnd(params.getMarginEnd());
            if (widthPercent >= 0) params.width = Math.round(widthHint * widthPercent);
            if (heightPercent >= 0) params.height = Math.round(heightHint * heightPercent);
            if (leftMarginPercent >= 0) params.leftMargin = Math.round(widthHint * leftMarginPercent);
            if (topMarginPercent >= 0) params.topMargin = Math.round(heightHint * topMarginPercent);
            if (rightMarginPercent >= 0) params.rightMargin = Math.round(widthHint * rightMarginPercent);
            if (bottomMarginPercent >= 0) params.bottomMargin = Math.round(heightHint * bottomMarginPercent);
            if (startMarginPercent >= 0) params.setMarginStart(Math.round(widthHint * startMarginPercent));
            if (endMarginPercent >= 0) params.setMarginEnd(Math.round(widthHint * endMarginPercent));
        }

        void restore(ViewGroup.MarginLayoutParams params) {
            params.width = originalWidth;
            params.height = originalHeight;
            params.setMargins(original.leftMargin, original.topMargin, original.rightMargin, original.bottomMargin);
            params.setMarginStart(original.getMarginStart());
            params.setMarginEnd(original.getMarginEnd());
        }
    }
}
