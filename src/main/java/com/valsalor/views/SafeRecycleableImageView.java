/*
 * Image view that skips drawing when its drawable is a BitmapDrawable whose bitmap is null or has
 * been recycled. Drawing a recycled bitmap makes Canvas throw, so this lets a bitmap be recycled
 * while the view still refers to it. All other drawable types are drawn as usual.
 */
package com.valsalor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatImageView;

@SuppressWarnings("unused")
@Keep
public class SafeRecycleableImageView extends AppCompatImageView
{
	public SafeRecycleableImageView(Context context) {
		super(context);
	}
	
	private boolean shouldDraw() {
		boolean shouldDraw = true;
		if (getDrawable() instanceof BitmapDrawable) {
			BitmapDrawable bmpDrawable = (BitmapDrawable) getDrawable();
			if (bmpDrawable.getBitmap() == null || bmpDrawable.getBitmap().isRecycled())
				shouldDraw = false;
		}
		return shouldDraw;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		// Skipped frames draw nothing, not even a placeholder.
		if (shouldDraw())
			super.onDraw(canvas);
	}
	
	public SafeRecycleableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SafeRecycleableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
