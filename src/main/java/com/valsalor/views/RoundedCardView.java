/*
 * Material card whose background color changes are animated and whose corner radius is set once to
 * half its height, which gives it a pill shape. Every setCardBackgroundColor call goes through
 * animateCardColor, and the animation sets the color with the superclass setter, so it does not
 * re-enter the override. One shared 300 ms animator from 0 to 1 is reused for each change, with
 * its listeners replaced each time.
 */
package com.valsalor.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;

import com.google.android.material.card.MaterialCardView;

import app.util2.ViewUtils;

@SuppressWarnings("WeakerAccess")
public class RoundedCardView extends MaterialCardView
{
	private static final ArgbEvaluator colorEvaluator = new ArgbEvaluator();
	private boolean radiusApplied = false;
	@ColorInt
	private int startColor, endColor;
	/**
	 * The animator's fraction is turned into a color by blending startColor and endColor with
	 * ArgbEvaluator.
	 */
	private final ValueAnimator colorAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
	                                                         .setDuration(300);
	
	
	public RoundedCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void animateCardColor(@ColorInt int cardBackgroundColor, boolean animate) {
		if (animate && getCardColor() != cardBackgroundColor && !ViewUtils.isGone(this)) {
			// Old listeners are removed before cancelling, so cancel does not run the previous end
			// handler.
			colorAnimator.removeAllListeners();
			colorAnimator.removeAllUpdateListeners();
			if (colorAnimator.isRunning()) {
				colorAnimator.cancel();
				// An interrupted animation jumps to its previous target when that target is
				// non-zero, so the next blend starts from a finished color.
				if (endColor != 0)
					super.setCardBackgroundColor(endColor);
				
			}
			
			// The blend starts from the card's current default color, or from 0 when it has no
			// color list.
			startColor = getCardBackgroundColor() != null ? getCardBackgroundColor().getDefaultColor() : 0;
			endColor = cardBackgroundColor;
			
			colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float progress = (float) animation.getAnimatedValue();
					RoundedCardView.super.setCardBackgroundColor((int) colorEvaluator.evaluate(progress,
					                                                                           startColor,
					                                                                           endColor));
				}
			});
			colorAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					RoundedCardView.super.setCardBackgroundColor(endColor);
					startColor = endColor;
				}
			});
			
			colorAnimator.start();
		}
		else {
			// A change without animation, to the same color, or while the view is gone is applied
			// at once.
			super.setCardBackgroundColor(cardBackgroundColor);
		}
		
	}
	
	@Override
	public void setCardBackgroundColor(int color) {
		// Animation is requested for every change here; animateCardColor itself decides when to
		// apply the color at once.
		animateCardColor(color, true);
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (!radiusApplied && getHeight() != 0) {
			if (getHeight() / 2f != getRadius()) {
				// For example, a height of 48 px gives a radius of 24 px. The flag is set only
				// after a change, so when the radius already matches the check simply runs again
				// on the next draw.
				setRadius(getHeight() / 2f);
				radiusApplied = true;
			}
		}
		super.onDraw(canvas);
	}
	
	
	public RoundedCardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@ColorInt
	private int getCardColor() {
		return getCardBackgroundColor() != null ? getCardBackgroundColor().getDefaultColor() : 0;
	}
}
