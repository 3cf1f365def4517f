/*
 * Draws a solid-color area with a curved cutout and can force itself square by using either its
 * width or its height for both sides. The shape mode and color come from the view's styled
 * attributes. A full-size offscreen bitmap is created on every size change and redrawn and copied
 * to the screen on each draw.
 */
package com.valsalor.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.android.launcher3.R;

@SuppressWarnings("WeakerAccess")
public class MaskView extends View
{
	private Bitmap maskBitmap;
	private Canvas maskCanvas;
	private Paint clearPaint = new Paint();
	private Paint fillPaint = new Paint();
	@ColorInt
	private int fillColor;
	private SquareType maskShape;
	
	public MaskView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context.obtainStyledAttributes(attrs, R.styleable.MaskView));
	}
	
	private void readAttributes(TypedArray a) {
		
		// The shape mode is attribute index 1 and the fill color is index 2; the array must be
		// recycled after use.
		maskShape = SquareType.fromValue(a.getInt(1, 0));
		fillColor = a.getColor(2, 0);
		a.recycle();
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		clearPaint.setAntiAlias(true);
		clearPaint.setColor(Color.TRANSPARENT);
		
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(fillColor);
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Before the first non-zero size there is no bitmap, and nothing is drawn.
		if (maskCanvas != null) {
			// draw the non transparent thing
			maskCanvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
			// The oval spans twice the view's size, so its center is the bottom-right corner. The
			// 90 to 270 degree arc, drawn without the center, clears a quarter-ellipse, which
			// leaves the fill only in the top-left area outside the curve.
			maskCanvas.drawArc(0, 0, 2 * getWidth(), 2 * getHeight(), 90.0f, 180.0f, false, clearPaint);
			// The bitmap is fully refilled before each cutout, so results from earlier frames do
			// not add up.
			canvas.drawBitmap(maskBitmap, 0, 0, null);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		switch (maskShape) {
			
			case NONE:
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				break;
			case WIDTH:
				// Passing one spec for both sides makes the view square, measured from its width
				// here and from its height in the HEIGHT case.
				super.onMeasure(widthMeasureSpec, widthMeasureSpec);
				break;
			case HEIGHT:
				super.onMeasure(heightMeasureSpec, heightMeasureSpec);
				break;
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (getWidth() > 0 && getHeight() > 0) {
			
			// A new bitmap the size of the view replaces the old one on every non-zero size
			// change.
			maskBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			maskBitmap.eraseColor(Color.TRANSPARENT);
			maskCanvas = new Canvas(maskBitmap);
		}
	}
	
	public MaskView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributes(context.obtainStyledAttributes(attrs, R.styleable.MaskView));
	}
}
