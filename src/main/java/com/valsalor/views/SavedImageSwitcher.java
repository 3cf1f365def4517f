/*
 * ImageSwitcher that accepts a view factory only before it has any child views, since each
 * accepted factory adds new children. It keeps the factory reference until the view is detached.
 */
package com.valsalor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageSwitcher;

public class SavedImageSwitcher extends ImageSwitcher
{
	private ViewFactory viewFactory;
	
	public SavedImageSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Only the stored reference is dropped; children already made by the factory stay.
		viewFactory = null;
		
	}
	
	@Override
	public void setFactory(ViewFactory factory) {
		// Only install a factory while no child views exist yet
		if (getChildCount() == 0) {
			// Later calls, made after children exist, are ignored.
			super.setFactory(factory);
			viewFactory = factory;
		}
		
	}
	
}
