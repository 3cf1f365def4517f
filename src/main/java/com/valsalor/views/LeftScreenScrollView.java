/*
 * Scroll container for a left drawer screen that shows one of two content sections and hands its
 * scroll position and the drawer's slide state to one ContentScrollTracker per section. Scrolling
 * is only acted on after showActualContent or showBoostContent has enabled it; reset turns it off
 * again and scrolls back to the top. Drawer callbacks, restored state and window-inset changes all
 * end up in the trackers and in a system bar controller, with cached inset flags so that bar
 * changes are applied only when they differ. findContentViews must run before the trackers exist,
 * and until then every tracker call is skipped. The bottom inset is given to the inner sections as
 * padding instead of to the ScrollView itself.
 */
package com.valsalor.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.launcher3.CustomDrawerLayout;
import com.android.launcher3.DeviceUtils;
import com.android.launcher3.LauncherActivity;
import com.android.launcher3.ProgressFormats;

import java.lang.reflect.InvocationTargetException;

import mobi.bgn.launcher.R;

import scrim.ContentScrollTracker;
import scrim.ScrimCallback;

import systembars.SystemBarController;

public class LeftScreenScrollView extends ScrollView implements ScrimCallback, CustomDrawerLayout.DrawerListener, ProgressFormats.InsetsListener
{
	
	private final Rect visibleRect = new Rect();
	private final int screenWidth;
	private CustomDrawerLayout drawerLayout;
	private ContentScrollTracker actualContentHolder;
	private ContentScrollTracker boostContentHolder;
	/**
	 * The two shown flags record which section is selected and gestureEnabled gates all touch
	 * handling; only showActualContent, showBoostContent and reset change them.
	 */
	private boolean actualContentShown = false, boostContentShown = false, gestureEnabled = false;
	private boolean drawerOpened = false;
	private boolean lastTopInset = false;
	private boolean lastBottomInset = false;
	private SystemBarController windowInsets;
	/**
	 * scrollTouchPending is true while a touch may still turn into a scroll; onScrollChanged uses
	 * it to set touchIntercepted.
	 */
	private boolean scrollTouchPending = false;
	private boolean needsPaddingUpdate = true;
	private boolean pendingLayoutSync = false;
	private boolean suspended = false;
	private LauncherActivity launcher;
	private boolean touchIntercepted = false;
	private long lastScrollTime = 0L;
	/**
	 * -50 is not a valid Surface rotation (0 to 3), so the first difference that setPadding
	 * computes from it can never be 2.
	 */
	private int lastRotation = -50;
	/**
	 * Captured once, after the superclass constructor has read the XML attributes, so
	 * updatePadding always adds insets to the layout's own padding and never to insets added
	 * earlier.
	 */
	private Rect basePadding = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
	
	public LeftScreenScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		setFillViewport(true);
		// In the layout editor there is no launcher activity, so the launcher and bar controller
		// stay unset.
		if (!isInEditMode()) {
			launcher = LauncherActivity.fromContext(context);
			windowInsets = launcher.getSystemBarController();
		}
		else
			launcher = null;
		
	}
	
	public LeftScreenScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		setFillViewport(true);
		if (!isInEditMode()) {
			launcher = LauncherActivity.fromContext(context);
			windowInsets = launcher.getSystemBarController();
		}
		else
			launcher = null;
		
	}
	
	private boolean hasNavigationBar() {
		
		// Below Android P, or on a device that matches the emulator checks, the answer comes from
		// the window manager service through reflection; otherwise it comes from the framework's
		// config_showNavigationBar boolean resource.
		return (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P || isEmulator())
			   ? hasNavigationBarViaWindowManager() : checkNavBarResource(getResources());
	}
	
	private boolean checkNavBarResource(Resources res) {
		int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
		return id > 0 && res.getBoolean(id);
	}
	
	private boolean isEmulator() {
		if ((android.os.Build.BRAND.startsWith("generic") && android.os.Build.DEVICE
				.startsWith("generic")) || android.os.Build.FINGERPRINT.startsWith("generic")
				|| android.os.Build.FINGERPRINT.startsWith("unknown") || android.os.Build.HARDWARE
				.contains("goldfish") || android.os.Build.HARDWARE.contains("ranchu") || android.os.Build.MODEL
				.contains("google_sdk") || android.os.Build.MODEL.contains("Emulator") || android.os.Build.MODEL
				.contains("Android SDK built for x86") || android.os.Build.MANUFACTURER
				.contains("Genymotion") || (android.os.Build.PRODUCT
				.contains("sdk_google")) || android.os.Build.PRODUCT.contains(
				"google_sdk") || android.os.Build.PRODUCT.contains(
				"sdk") || android.os.Build.PRODUCT.contains(
				"sdk_x86") || android.os.Build.PRODUCT.contains("vbox86p") || android
				
				.os.Build.PRODUCT.contains("emulator") || android.os.Build.PRODUCT.contains("simulator")) {
			return true;
		}
		return false;
	}
	
	@SuppressLint("PrivateApi")
	public boolean hasNavigationBarViaWindowManager() {
		// Reaches the hidden ServiceManager and IWindowManager through reflection; if any of these
		// lookups fails, the method logs a warning and returns false.
		try {
			Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
			IBinder serviceManager = (IBinder) serviceManagerClass.getMethod("getService", String.class)
			                                                      .invoke(serviceManagerClass, "window");
			
			Class<?> windowManagerClass = Class.forName("android.view.IWindowManager$Stub");
			Object windowManagerService = windowManagerClass.getMethod("asInterface", IBinder.class)
			                                                .invoke(windowManagerClass, serviceManager);
			
			Object val = windowManagerService.getClass().getMethod("hasNavigationBar").invoke(windowManagerService);
			return (Boolean) val;
		}
		catch (ClassNotFoundException | ClassCastException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException exception) {
			Log.w("CustomListView", "Couldn't determine whether the device has a navigation bar", exception);
		}
		return false;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		updateTouchState(ev, true);
		StringBuilder message = (new StringBuilder()).append("Event action from intercept: ");
		
		String actionName = MotionEvent.actionToString(ev.getAction());
		message.append(actionName);
		if (!gestureEnabled) {
			return false;
		}
		int action = ev.getActionMasked() & 255;
		// ACTION_DOWN is still passed to ScrollView so it records where the gesture starts, but it
		// is never intercepted, which lets children receive it.
		if (action == 0) {
			super.onInterceptTouchEvent(ev);
			return false;
		}
		
		boolean ret = super.onInterceptTouchEvent(ev);
		if (ret) {
			StringBuilder interceptMessage = (new StringBuilder()).append("Intercepting event: ");
			actionName = MotionEvent.actionToString(ev.getAction());
			interceptMessage.append(actionName);
			touchIntercepted = true;
		}
		return ret;
	}
	
	private void updateTouchState(MotionEvent event, boolean onIntercept) {
		int action = event.getActionMasked();
		if (onIntercept) {
			// On the intercept path every standard touch action (DOWN, UP, MOVE, CANCEL, OUTSIDE,
			// POINTER_DOWN, POINTER_UP) clears the pending flag, so only other action codes leave
			// it set.
			scrollTouchPending = action != 1 && action != 3 && action != 4 && action != 6 && action != 0 &&
								 action != 2 && action != 5;
		}
		else {
			// On the touch path only UP, CANCEL, OUTSIDE and POINTER_UP end the pending state;
			// DOWN and MOVE keep it, so a scroll during the gesture can mark it as intercepted.
			scrollTouchPending = action != 1 && action != 3 && action != 4 && action != 6;
		}
		
		if (!scrollTouchPending) {
			touchIntercepted = false;
		}
	}
	
	private boolean isVisibleEnough() {
		this.getGlobalVisibleRect(visibleRect);
		// For example, with a screen width of 1080 px at least 270 px of this view must be on
		// screen.
		boolean visibleEnough = visibleRect.width() >= this.screenWidth / 4;
		if (!visibleEnough) {
			scrollTouchPending = false;
		}
		return visibleEnough;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		updateTouchState(ev, false);
		StringBuilder message = (new StringBuilder()).append("Event action from touch: ");
		String actionName = MotionEvent.actionToString(ev.getAction());
		message.append(actionName);
		if (!gestureEnabled) {
			return false;
		}
		int action = ev.getActionMasked() & 255;
		// Returning true for DOWN makes this view receive the rest of the gesture.
		if (action == 0) {
			super.onTouchEvent(ev);
			return true;
		}
		
		super.onTouchEvent(ev);
		if (touchIntercepted) {
			StringBuilder processMessage = (new StringBuilder()).append("Processing event: ");
			actionName = MotionEvent.actionToString(ev.getAction());
			
			processMessage.append(actionName);
		}
		// After DOWN, events count as consumed only once a scroll or an intercept has claimed the
		// gesture.
		return touchIntercepted;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
		// Restored scroll state can change what the trackers and system bars should show, so they
		// are synced again right away.
		syncBarsWithDrawer();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	private void syncBarsWithDrawer() {
		// The drawer layout is looked up only in onAttachedToWindow, so a sync before that is
		// deferred and run there.
		if (drawerLayout == null) {
			pendingLayoutSync = true;
		}
		else {
			if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
				boolean topInset = windowInsets.hasTopInset();
				boolean bottomInset = windowInsets.hasBottomInset();
				lastTopInset = topInset;
				lastBottomInset = bottomInset;
				if (!suspended) {
					if (actualContentHolder != null)
						actualContentHolder.setInitialState(topInset, bottomInset);
					
					if (boostContentHolder != null)
						boostContentHolder.setInitialState(topInset, bottomInset);
				}
				
				// With no section shown, or while suspended, the bars are reset to no insets
				// instead of following the scroll position.
				if (gestureEnabled && !suspended) {
					updateContentScroll();
				}
				else {
					updateScrim(null, false, false);
				}
			}
			else {
				// A closed drawer reports zero progress to the launcher.
				launcher.setDrawerProgress(0.0F);
			}
			
			pendingLayoutSync = false;
		}
	}
	
	private void updateContentScroll() {
		if (!suspended) {
			if (actualContentShown && actualContentHolder != null) {
				actualContentHolder.update();
			}
			
			if (boostContentShown && boostContentHolder != null) {
				boostContentHolder.update();
			}
		}
	}
	
	private void hideContent() {
		if (!suspended) {
			if (actualContentHolder != null) {
				actualContentHolder.reset();
			}
			
			if (boostContentHolder != null) {
				boostContentHolder.reset();
			}
		}
		
		lastBottomInset = lastTopInset = false;
	}
	
	private void setContentVisibility(boolean visible) {
		if (actualContentHolder != null) {
			actualContentHolder.setActive(visible && actualContentShown);
		}
		
		if (boostContentHolder != null) {
			boostContentHolder.setActive(visible && boostContentShown);
		}
	}
	
	@Override
	public void updateScrim(@Nullable View bgView, boolean applyBottomInset, boolean applyTopInset) {
		// Bars are applied only when one of the inset flags changes; hideContent clears the cache,
		// so after it a call with both flags false does nothing.
		if (lastBottomInset != applyBottomInset || lastTopInset != applyTopInset) {
			this.windowInsets.apply(0, applyTopInset, applyBottomInset);
			lastTopInset = applyTopInset;
			lastBottomInset = applyBottomInset;
		}
		
	}
	
	public void findContentViews() {
		View actualContent = findViewById(R.id.leftScreenActualContentBackgroundView);
		View boostContent = findViewById(R.id.leftScreenBoostResultItemContainer);
		View boostAd = findViewById(R.id.leftScreenBoostNativeAdsContainer);
		// The trackers are created only when all three views exist; otherwise the fields keep
		// their earlier values and the tracker calls elsewhere are skipped while they are null.
		if (actualContent != null && boostContent != null && boostAd != null) {
			actualContentHolder = new ContentScrollTracker(this,
									  36,
									  true,
									  this,
									  actualContent);
			boostContentHolder = new ContentScrollTracker(this,
									 0,
									 false,
									 this,
									 boostContent,
									 boostAd);
		}
	}
	
	@Override
	public void updatePadding() {
		ProgressFormats formats = LauncherActivity.fromContext(getContext()).getProgressFormats();
		if (formats.landscape) {
			Rect m = formats.getInsets();
			// In landscape the right inset stands for the navigation or gesture area; on versions
			// below M it is replaced by a fixed 48 dp when a navigation bar is detected.
			int gestureHeight = m.right;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				if (hasNavigationBar()) {
					gestureHeight = DeviceUtils.dpToPx(48, getResources().getDisplayMetrics());
				}
			}
			
			// Only the larger side gets its inset: left 0 and gestureHeight 126 add 126 on the
			// right only, while equal values such as 50 and 50 add 50 on both sides.
			setPadding(basePadding.left + (m.left >= gestureHeight ? m.left : 0),
					   basePadding.top,
					   basePadding.right + (gestureHeight >= m.left ? gestureHeight : 0),
					   basePadding.bottom);
		}
		else {
			// In portrait only the bottom inset changes, and the override of setPadding below
			// passes it on to the inner sections.
			setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), formats.getInsets().bottom);
		}
	}
	
	public void releaseScrollLock() {
		ScrollLocks.release(this);
	}
	
	public boolean shouldInterceptTouch() {
		return touchIntercepted && isVisibleEnough();
	}
	
	public void acquireScrollLock() {
		ScrollLocks.acquire(this);
	}
	
	public void showBoostContent() {
		if (!suspended) {
			if (actualContentHolder != null) {
				actualContentHolder.setActive(false);
			}
			
			if (boostContentHolder != null) {
				boostContentHolder.setActive(true);
			}
		}
		
		// The selection flags are updated even while suspended, so later updates act on the latest
		// choice.
		actualContentShown = false;
		boostContentShown = true;
		gestureEnabled = true;
	}
	
	public void showActualContent() {
		if (!suspended) {
			if (actualContentHolder != null) {
				actualContentHolder.setActive(true);
			}
			
			if (boostContentHolder != null) {
				boostContentHolder.setActive(false);
			}
		}
		
		boostContentShown = false;
		actualContentShown = true;
		gestureEnabled = true;
		
	}
	
	public void reset() {
		actualContentShown = false;
		boostContentShown = false;
		gestureEnabled = false;
		updateScrim(null, false, false);
		// Scrolling back to the top happens after the scrim is reset, so onScrollChanged during
		// the animation finds no section shown and no tracker updates.
		this.smoothScrollTo(0, 0);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (launcher != null) {
			if (!isInEditMode()) {
				launcher.getProgressFormats().addListener(this);
				// Insets are applied once on the first attach; after that, changes reach this view
				// through the updatePadding listener registered on the line above.
				if (needsPaddingUpdate) {
					updatePadding();
					needsPaddingUpdate = false;
				}
			}
			
			// The drawer is looked up in the activity because it is an ancestor, which can only be
			// found once the view is attached.
			drawerLayout = launcher.findViewById(R.id.drawerLayout);
			if (!suspended) {
				drawerLayout.addDrawerListener(this);
			}
		}
		
		if (pendingLayoutSync) {
			syncBarsWithDrawer();
		}
		
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Trackers and listeners are released before the superclass detaches, and they are
		// registered again on the next attach.
		if (actualContentHolder != null)
			actualContentHolder.release();
		if (boostContentHolder != null)
			boostContentHolder.release();
		
		if (drawerLayout != null) {
			drawerLayout.removeDrawerListener(this);
		}
		
		if (launcher != null) {
			launcher.getProgressFormats().removeListener(this);
		}
		
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// A scroll during a pending touch claims the gesture, so onTouchEvent returns true for the
		// rest of it.
		if (scrollTouchPending) {
			touchIntercepted = true;
		}
		super.onScrollChanged(l, t, oldl, oldt);
		updateContentScroll();
		// Only jumps of at least 10 px update lastScrollTime; smaller changes are ignored.
		if (Math.abs(t - oldt) >= 10) {
			lastScrollTime = SystemClock.uptimeMillis();
		}
		
	}
	
	@Override
	public void onDrawerOpened(@NonNull View drawerView) {
	}
	
	@Override
	public void onDrawerClosed(@NonNull View drawerView) {
		setContentVisibility(false);
		releaseScrollLock();
		scrollTouchPending = false;
	}
	
	@Override
	public void onDrawerStateChanged(int newState) {
		
	}
	
	@Override
	public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
		// Content is treated as opened at 75 % of the drawer's slide; the work below runs only
		// when this threshold is crossed, for example from 0.7 to 0.8 (activate and update) or
		// from 0.8 to 0.5 (hide and report zero progress).
		boolean slideEnough = slideOffset >= 0.75f;
		acquireScrollLock();
		if (drawerOpened != slideEnough) {
			setContentVisibility(slideEnough);
			if (!slideEnough) {
				hideContent();
				launcher.setDrawerProgress(0.0F);
			}
			else {
				updateContentScroll();
			}
		}
		
		drawerOpened = slideEnough;
	}
	
	@Override
	public void setPadding(int left,
						   int top,
						   int right,
						   int bottom) {
		View bg = findViewById(R.id.leftScreenActualContentBackgroundView);
		int orientation = getResources().getConfiguration().orientation;
		// Holds the current display rotation under the same name as the field; the field keeps the
		// previous value until the end of this method.
		int lastRotation = -50;
		if (getContext() instanceof Activity) {
			lastRotation = ((Activity) this.getContext()).getWindowManager().getDefaultDisplay().getRotation();
		}
		
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// A direct flip between the two landscape rotations recreates the activity
			if (Math.abs(this.lastRotation - lastRotation) == 2) {
				// A change of 2 between 90 and 270 recreates the activity and returns without
				// applying any padding, and the stored rotation is cleared so that the recreated
				// state starts fresh.
				if ((lastRotation == Surface.ROTATION_90 || lastRotation == Surface.ROTATION_270) &&
					getContext() instanceof Activity) {
					this.lastRotation = -50;
					((Activity) getContext()).recreate();
					return;
				}
			}
			RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) bg.getLayoutParams();
			
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) findViewById(R.id.leftScreenOptimizeHeadBackgroundView)
					.getLayoutParams();
			// Negative margins equal to the padding let the background views extend past the
			// padded area to the view's edges.
			p.setMargins(-left, -top, -right, -bottom);
			p = (ViewGroup.MarginLayoutParams) findViewById(R.id.leftScreenOptimizeBackgroundView).getLayoutParams();
			p.setMargins(-left, -top, -right, -bottom);
			// The content background keeps its top margin and gets no bottom margin; only its
			// sides are pulled out.
			l.setMargins(-left, l.topMargin, -right, 0);
			
		}
		this.lastRotation = lastRotation;
		// The bottom padding goes to both inner sections, so the space for the bottom inset
		// scrolls with the content; the ScrollView itself gets a bottom padding of 0.
		findViewById(R.id.leftScreenActualContent).setPadding(0, 0, 0, bottom);
		findViewById(R.id.leftScreenBoostContent).setPadding(0, 0, 0, bottom);
		super.setPadding(left, top, right, 0);
	}
}
