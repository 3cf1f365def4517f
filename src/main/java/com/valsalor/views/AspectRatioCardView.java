/*
 * A card view whose height follows its width by a ratio read as "w:h" from its first styleable
 * attribute, defaulting to 1:1.
 */
package com.valsalor.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.android.launcher3.R;

public class AspectRatioCardView extends CardView {

  /**
   * Width and height parts of the ratio. They stay 1:1 when the attribute is missing or
   * non-numeric.
   */
  private int[] aspectRatio = {1, 1};
  private int measuredWidth = 0;

  public AspectRatioCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    parseAspectRatio(context.obtainStyledAttributes(attrs, R.styleable.AspectRatioCardView));
  }

  private void parseAspectRatio(TypedArray typedArray) {
    String ratio = typedArray.getString(0);
    if (ratio != null) {
      String[] split = ratio.split(":");
      try {
        aspectRatio[0] = Integer.parseInt(split[0]);
        aspectRatio[1] = Integer.parseInt(split[1]);
      } catch (NumberFormatException e) {
        // If either part fails to parse, both are reset, so "16:x" gives 1:1.
        aspectRatio[0] = 1;
        aspectRatio[1] = 1;
      }
    }
    typedArray.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
    // Integer division rounds down: a width of 1080 with 16:9 gives 9720 / 16 = 607 px. The height
    // is forced EXACTLY, while the width spec passes through unchanged.
    int height = measuredWidth * aspectRatio[1] / aspectRatio[0];
    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
      MeasureSpec.getSize(height), MeasureSpec.EXACTLY
    );
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  public AspectRatioCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    parseAspectRatio(context.obtainStyledAttributes(attrs, R.styleable.AspectRatioCardView));
  }
}
