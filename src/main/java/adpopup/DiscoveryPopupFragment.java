/*
 * Shows a full-screen promotional popup for one app: an icon, a title, a three-dot page indicator,
 * an endlessly paging image carousel and a pulsing download button. The host passes the promoted
 * item and a source name through withData. In onViewCreated, findViews caches the views and
 * bindData fills them, restoring both values from saved state when the fields are empty. From
 * onStart to onStop the carousel advances one page every 3.5 seconds, pausing while a finger is on
 * it, and each page change lights the dot for its page index modulo 3. Download opens the
 * promotion and then backs out of the host activity; close backs out directly.
 */
package adpopup;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.launcher3.r0_2;
import com.syvano.analytics.BGNAnalytics;
import com.syvano.core.crosspromotions.CrossPromotionOpener;
import com.syvano.core.BaseActivity;
import com.bumptech.glide.Glide;
import com.valsalor.BrowserActivity;
import com.valsalor.leftscreen.adapter.Data;
import com.valsalor.views.CustomViewPager;

import java.util.Arrays;

import app.leftscreen.EventPrefixes;

import mobi.bgn.launcher.R;

import app.util2.ResultCallback2;
import app.util2.CollectionUtils;

import com.valsalor.toast.ToastHelper;

public class DiscoveryPopupFragment extends Fragment {
    /**
     * Milliseconds between automatic page advances; each tick reposts itself with this delay.
     */
    private static final int AUTO_SCROLL_DELAY = 3500;
    private static final String INSTANCE_DATA = "com.martianmode.discoverylauncher.INSTANCE_DATA";
    private static final String INSTANCE_SOURCE = "com.martianmode.discoverylauncher.INSTANCE_SOURCE";
    /**
     * Main-thread handler used only by the auto-scroll loop, so stopAutoScroll can clear
     * everything queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView titleView;
    private ImageView iconView;
    private LinearLayout tabLayout;
    private CustomViewPager pager;
    private TextView downloadButton;
    private Data popupData;
    private String sourceName;

    /**
     * Android uses the first entry whose states match, so an enabled view gets base and a disabled
     * one gets base lightened by 25 percent.
     */
    public static ColorStateList buildTextColors(int base) {
        final int[][] states = new int[][]{
                {android.R.attr.state_enabled},
                {-android.R.attr.state_enabled},
                {-android.R.attr.state_checked},
                {android.R.attr.state_pressed} // PRESSED
        };

        final int[] colors = new int[]{
                base,
                lighten(base, 25),
                lighten(base, 25),
                base
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Pill-shaped background: a gradient with 50dp corners filled from the state list, inside a
     * ripple of white at 0x40 alpha whose mask has the same 50dp radius, so the ripple stays
     * within the pill.
     */
    private Drawable createButtonBackground(int baseColor) {
        final ColorStateList colorStateList = buildTextColors(baseColor);

        final GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dpToPx(50));
        drawable.setColor(colorStateList);

        return new RippleDrawable(ColorStateList.valueOf(0x40ffffff), drawable, createRoundShape(colorStateList.getDefaultColor()));
    }

    private Drawable createRoundShape(int color) {
        // RoundRectShape takes eight values, an x and a y radius for each of the four corners.
        final float[] outerRadius = new float[8];
        Arrays.fill(outerRadius, dpToPx(50));
        final RoundRectShape rr = new RoundRectShape(outerRadius, null, null);

        final ShapeDrawable oval = new ShapeDrawable(rr);
        oval.getPaint().setColor(color);
        return oval;
    }

    private Animation createPulseAnimation() {
        // Scales from full size down to 87 percent around the view's centre.
        final ScaleAnimation animation = new ScaleAnimation(
                1.0f, 0.87f,
                1.0f, 0.87f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
        );
        animation.setDuration(300);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        // Reverse mode with infinite repeats shrinks the view over 300 ms, grows it back over 300
        // ms and repeats forever, which gives a steady pulse.
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }

    /**
     * Oval dot tinted by createTabTint: the given colour while selected, grey otherwise.
     */
    private GradientDrawable createDotDrawable(int tabColorResId) {
        final GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(createTabTint(tabColorResId));
        return shape;
    }

    /**
     * Returns null when the fragment has no activity, and bindData skips such dots. A dot is 9dp
     * square in landscape and 12dp in portrait, with 3dp on each side; at density 2 that is 24px
     * with 6px margins.
     */
    private View createTabView(int tabColorResId) {
        if (getActivity() == null) {
            return null;
        }
        final int sidePadding = dpToPx(3);
        boolean isLandscape = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int tabSize = dpToPx(isLandscape ? 9 : 12);
        final View view = new View(getActivity());
        view.setSelected(false);
        // On attach, the same side margins are set again on whatever margin params the parent
        // holds by then, which keeps the 3dp spacing.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    params.setMargins(sidePadding, 0, sidePadding, 0);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        final ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(tabSize, tabSize);
        params.leftMargin = sidePadding;
        params.rightMargin = sidePadding;
        view.setLayoutParams(params);
        view.setBackground(createDotDrawable(tabColorResId));
        return view;
    }

    // Mixes the colour towards white by the given percentage.
    public static int lighten(int color, float percent) {
        // Each channel moves the given percent of its distance to 255; for example, red 100 at 25
        // percent becomes 100 + 155 × 0.25 = 138.75, which rounds to 139. Color.rgb returns an
        // opaque colour, so any alpha is dropped.
        final int intPercent = 255;
        float r = Color.red(color);
        float gr = Color.green(color);
        float bl = Color.blue(color);
        float cf = percent / 100;
        r += (intPercent - r) * cf;
        gr += (intPercent - gr) * cf;
        bl += (intPercent - bl) * cf;
        r = Math.min(Math.round(r), intPercent);
        gr = Math.min(Math.round(gr), intPercent);
        bl = Math.min(Math.round(bl), intPercent);
        return Color.rgb((int) r, (int) gr, (int) bl);
    }

    /**
     * Truncates toward zero; for example, 3dp at density 2.625 gives 7.875, returned as 7.
     */
    private int dpToPx(float dp) {
        return (int) (getResources().getDisplayMetrics().density * dp);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindData(Bundle savedInstanceState) {
        // Saved values are restored only into null fields, so values set through withData on this
        // instance take precedence; with no data at all, nothing is bound.
        if (savedInstanceState != null && popupData == null) {
            popupData = savedInstanceState.getParcelable(INSTANCE_DATA);
        }
        if (savedInstanceState != null && sourceName == null) {
            sourceName = savedInstanceState.getString(INSTANCE_SOURCE);
        }
        if (popupData == null) {
            return;
        }

        iconView.setImageResource(popupData.getActiveIconResId());
        titleView.setText(popupData.getAppNameResId());
        downloadButton.setBackground(createButtonBackground(popupData.getAccentColor()));
        // Three dots, matching the modulo 3 in onPageSelected.
        for (int i = 0; i < 3; i++) {
            View view = createTabView(popupData.getAccentColor());
            if (view != null) {
                tabLayout.addView(view);
            }
        }

        pager.setPageMargin(dpToPx(16));

        pager.setAdapter(new ImagePagerAdapter(popupData.getPackageName()));
        // Page 3000 is 0 modulo 3, so the starting page matches the first dot, which is selected
        // below.
        pager.setCurrentItem(3000, false);
        pager.setOnTouchListener(new View.OnTouchListener() {

            private boolean pressed = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down and move count as touching; every other action counts as released.
                // Auto-scroll changes only on a transition, so a stream of move events does not
                // restart the timer.
                pressed = event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE;
                if (pressed != userTouching) {
                    if (pressed) {
                        stopAutoScroll();
                    } else {
                        startAutoScroll();
                    }
                }
                userTouching = pressed;
                // Returning false leaves the event to the pager, so swiping still works.
                return false;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Maps the page index onto a dot; page 3004, for example, selects dot 1.
                selectTab(position % 3);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The listener was added after setCurrentItem, so it never saw the starting page; the
        // first dot is therefore lit here.
        if (tabLayout.getChildCount() > 0) {
            tabLayout.getChildAt(0).setSelected(true);
        }
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof BaseActivity) {
                    final BaseActivity activity = (BaseActivity) getActivity();
                    // Read at click time, so the promotion gets the source current at that moment.
                    final String source = sourceName;
                    CrossPromotionOpener.setProgressTint(Color.YELLOW);
                    CrossPromotionOpener.openPromotion(activity, source, new ResultCallback2<Void>() {
                        private static void showNoConnectionToast(View view) {
                            ToastHelper.makeText(view.getContext(), R.string.com_valsalor_analyticsmodule_no_connection, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(@Nullable Void data) {
                            // On success and on failure alike, the host backs out through
                            // runWhenResumed, which defers the call until the activity is resumed.
                            if (activity != null) {
                                activity.runWhenResumed(activity::onBackPressed);
                            }
                        }

                        @Override
                        public void onFailure(@NonNull String message, @Nullable Exception exception) {
                            if (activity != null) {
                                activity.runWhenResumed(activity::onBackPressed);
                            }
                        }

                        @Override
                        public void onComplete() {
                            CollectionUtils.runOnMainThread(() -> showNoConnectionToast(v));
                        }
                    });
                    // Logged on each click, using the current event prefix.
                    BGNAnalytics.event(v.getContext(), EventPrefixes.getPrefix() + "_DFF_click").send();

                }
            }
        });
        // Starts the pulse once binding is done.
        downloadButton.startAnimation(createPulseAnimation());
    }

    /**
     * Selected comes first; an empty state set matches any view, so it must stay last as the grey
     * fallback.
     */
    private ColorStateList createTabTint(int color) {
        final int[][] states = new int[][]{
                new int[]{
                        android.R.attr.state_selected
                },
                new int[]{
                }
        };
        int unselectedColor = 0xFFA9A9A9;
        final int[] colors = new int[]{
                color,
                unselectedColor
        };
        return new ColorStateList(states, colors);
    }

    /**
     * Must run before bindData, which uses these fields. The close button backs out of the host
     * activity and does nothing when the fragment is detached.
     */
    private void findViews(View view) {
        iconView = view.findViewById(R.id.iconImageView);
        titleView = view.findViewById(R.id.titleTextView);
        tabLayout = view.findViewById(R.id.tabLayout);
        pager = view.findViewById(R.id.viewPager);
        downloadButton = view.findViewById(R.id.downloadFreeTextView);
        View closeButton = view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Marks only the dot at pos as selected, which switches its tint to the accent colour; an
     * index outside the dot range clears them all.
     */
    private void selectTab(int pos) {
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            tabLayout.getChildAt(i).setSelected(i == pos);
        }
    }

    /**
     * Shared with the pager's touch listener; true from a down or move until the next release.
     */
    private boolean userTouching = false;

    /**
     * Clears any pending tick first, so calls from onStart and from touch release never run two
     * loops at once. Each tick advances one page with animation and reposts itself, and it stops
     * rescheduling once the fragment is no longer added.
     */
    private void startAutoScroll() {
        stopAutoScroll();
        final Runnable r = new Runnable() {
            public void run() {
                if (isAdded() && pager != null) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                    handler.postDelayed(this, AUTO_SCROLL_DELAY);
                }
            }
        };
        handler.postDelayed(r, AUTO_SCROLL_DELAY);
    }

    private void stopAutoScroll() {
        // A null token removes every callback and message on this handler, including the pending
        // tick.
        handler.removeCallbacksAndMessages(null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both branches inflate the same layout; only inside the browser activity is the root
        // background removed.
        if (!(inflater.getContext() instanceof BrowserActivity)) {
            return inflater.inflate(R.layout.ad_popup_activity, container, false);
        }
        View view = inflater.inflate(R.layout.ad_popup_activity, container, false);
        view.setBackground(null);
        return view;
    }

    @Override
    public void onDestroyView() {
        if (getContext() != null) {
            // Clears Glide's memory cache here and passes the disk-cache clear to r0_2.K.
            final Glide glide = Glide.get(getContext());
            glide.clearMemory();
            r0_2.K(glide::clearDiskCache);
        }
        // Event prefixes are reset only when the view goes away for good, not during a
        // configuration change such as rotation.
        if ((getActivity() == null || !getActivity().isChangingConfigurations())) {
            EventPrefixes.reset();
            EventPrefixes.clear();
            EventPrefixes.release();
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saved so bindData can restore them when the fragment is recreated without a withData
        // call.
        outState.putParcelable(INSTANCE_DATA, popupData);
        outState.putString(INSTANCE_SOURCE, sourceName);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Auto-scroll runs only while the fragment is started; onStop cancels it.
        startAutoScroll();
    }

    @Override
    public void onStop() {
        stopAutoScroll();
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViews(view);
        bindData(savedInstanceState);
        // The view event is logged on first creation only, not when the fragment is rebuilt from
        // saved state.
        if (savedInstanceState == null) {
            BGNAnalytics.event(view.getContext(), EventPrefixes.getPrefix() + "_view").send();
        }
    }

    /**
     * Must be called before the view is created, because bindData reads these fields once in
     * onViewCreated; returns this so calls can be chained.
     */
    public DiscoveryPopupFragment withData(Data popupData, String sourceName) {
        this.popupData = popupData;
        this.sourceName = sourceName;
        return this;
    }
}
