/*
 * Slides itself left off-screen to lock and back again to unlock, and can loop a small horizontal
 * bump to draw attention until it is clicked. applyStayLocked and setStayLocked either jump
 * straight there or run a 300 ms animator whose frames reach setFractionX. The bump animator
 * writes the same translationX through setPaddingX, so setFractionX cancels it. Every translation
 * is shifted by a left inset read from the host context. The lock and bump states survive
 * instance-state saving, and a preference flag starts the bump on attach until the bump has been
 * shown once.
 */
package com.valsalor.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.launcher3.b0;
import com.android.launcher3.k_2;
import com.android.launcher3.r1_2;

import java.util.LinkedHashSet;
import java.util.Set;

import app.util2.DeferredTask;

public class StarContainerLayout extends FrameLayout implements View.OnClickListener, ValueAnimator.AnimatorUpdateListener, k_2.b_2 {

    /**
     * Holds translation updates requested while the view has zero width. They run in insertion
     * order and are cleared on the next onDraw.
     */
    private final Set<DeferredTask> pendingActions = new LinkedHashSet<>();

    private final Rect paddingRect = new Rect();
    private boolean layoutLocked = false;
    /**
     * When true, setFractionX/Y and setPaddingX/Y ignore calls and onClick does not forward
     * clicks, unless animating is also true.
     */
    private boolean stayLocked = false;
    private boolean animating = false;
    /**
     * Set by a click. The bump's repeat listener acts on it only when the bump is back at its
     * start.
     */
    private boolean bumpStopRequested = false;
    private boolean startBumpLoopAfterLockAnim = false;
    private boolean startBumpLoopPending = false;
    private boolean bumpResumePending = false;
    private ValueAnimator lockAnimator;

    private View.OnClickListener userClickListener;

    private final SharedPreferences prefs;
    private final ValueAnimator bumpAnimator;
    // Left inset added to every horizontal translation.
    private float translationOffset = 0f;
    private boolean layoutPending = false;

    public StarContainerLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StarContainerLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public StarContainerLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // When the context is a b0, the view registers through m2().a(this); onDetachedFromWindow
        // calls m2().y(this) on the same object.
        if (context instanceof b0) {
            ((b0) context).m2().a(this);
        }
        prefs = r1_2.p(context);
        // Each leg of the bump, out or back, takes 500 ms.
        bumpAnimator = ValueAnimator.ofFloat(0f, r1_2.g(3f, getResources().getDisplayMetrics())).setDuration(500);
        setupBumpAnimator();
    }

    private void animateFractionX(boolean lock) {
        animating = true;
        // Locking runs 0 to 1 and unlocking runs 1 to 0, over 300 ms. Each frame goes through
        // onAnimationUpdate to setFractionX.
        ValueAnimator lockAnim = ValueAnimator.ofFloat(lock ? 0 : 1, lock ? 1 : 0).setDuration(300);
        ValueAnimator previous = lockAnimator;
        // The new animator is stored before the old one is cancelled. Cancel fires the old end
        // callback, which must find it is no longer current; otherwise it would clear animating
        // under the new animation.
        lockAnimator = lockAnim;
        if (previous != null) {
            previous.cancel();
        }
        lockAnim.addUpdateListener(this);
        lockAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (animation != lockAnimator) {
                    return;
                }
                animating = false;
                if (!lock && startBumpLoopAfterLockAnim) {
                    startBumpAnimation();
                    startBumpLoopAfterLockAnim = false;
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (!lock) {
                    VisibilityUtils.setVisible(StarContainerLayout.this);
                }
            }
        });
        lockAnim.start();
    }

    private void runPendingActions() {
        for (DeferredTask pendingAction : pendingActions) {
            pendingAction.run();
        }
        pendingActions.clear();
    }

    private float scaleOffset(float value, float scale) {
        return value * scale;
    }

    private void setupBumpAnimator() {
        bumpAnimator.setRepeatMode(ValueAnimator.REVERSE);
        bumpAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        bumpAnimator.setRepeatCount(ValueAnimator.INFINITE);

        bumpAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                // Goes through setPaddingX, which writes translation rather than padding. Bump
                // frames are therefore dropped while the view is locked and not animating, and
                // translationOffset is added on top.
                setPaddingX(animatedValue);
            }
        });

        bumpAnimator.addListener(new AnimatorListenerAdapter() {

            // Tracks the direction of the leg that just ended. The first repeat fires at the peak
            // with forward true, so a stop request made there waits one more leg.
            private boolean forward = true;

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                // Cancel only once the bump has returned to its start position.
                if (bumpStopRequested && !forward) {
                    animation.cancel();
                    bumpStopRequested = false;
                }
                forward = !forward;
            }
        });
    }

    @Override
    public void h() {
        if (getContext() instanceof b0) {
            final int left = ((b0) getContext()).m2().m().left;
            if (left > 0) {
                // getTranslationX includes the old offset, so the old offset is removed before the
                // new one is stored; setTranslationX then adds the new one. Example: a translation
                // of 20 with offset 10 gives base 10, and a left inset of 30 then yields 40. An
                // inset of 0 or less leaves the offset unchanged.
                float base = getTranslationX() - translationOffset;
                translationOffset = left;
                setTranslationX(base);
            }
        }
    }

    public boolean consumeLayoutLock() {
        boolean isLocked = layoutLocked;
        layoutLocked = false;
        return isLocked;
    }

    public void maybeStartBumpLoop() {
        // Starts only while a loop was requested and the translation, offset included, is no
        // further left than -5 pixels. The pending flag stays set.
        if (startBumpLoopPending && getTranslationX() >= -5) {
            startBumpAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        paddingRect.set(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        // Bumps on the first attach ever, since the preference defaults to true, when a loop
        // was requested, or when a loop was running at the last detach.
        if (shouldStartBump() || bumpResumePending) {
            startBumpAnimation();
        }
        bumpResumePending = false;
    }

    @Override
    public void onClick(View v) {
        // Clicks are swallowed while the view is locked. Otherwise the user's listener runs first,
        // and the bump is then asked to stop at its next return to start.
        if (!stayLocked && userClickListener != null) {
            userClickListener.onClick(v);
            if (bumpAnimator != null) {
                bumpStopRequested = true;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (getContext() instanceof b0) {
            ((b0) getContext()).m2().y(this);
        }
        // Must be read before cancel, because cancel stops the animator and makes isRunning false.
        bumpResumePending = bumpAnimator.isRunning();
        bumpAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs after the frame is drawn, when layout has set the width that deferred setFractionX
        // calls need.
        runPendingActions();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // A saved running bump takes precedence: the bump restarts and the saved lock flag is not
        // applied. Otherwise the lock is applied instantly, without animation.
        if (savedState.wasBumpAnimationPlaying == 1) {
            startBumpAnimation();
        } else {
            applyStayLocked(savedState.mStayLocked == 1, false);
        }
    }

    @Nullable
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);

        savedState.mStayLocked = stayLocked ? 1 : 0;
        savedState.wasBumpAnimationPlaying = bumpAnimator.isRunning() && !bumpAnimator.isPaused() ? 1 : 0;

        return savedState;
    }

    public void applyStayLocked(boolean stayLocked, boolean reposition) {
        if (this.stayLocked != stayLocked) {
            // For an instant change, animating is held true around setFractionX. This lets an
            // unlock through even though stayLocked is still true at that point.
            if (!reposition) {
                animating = true;
            }

            if (reposition) {
                animateFractionX(stayLocked);
            } else {
                setFractionX(stayLocked ? 1f : 0f);
            }

            // Assigned after the animation starts. During a locking animation stayLocked is
            // therefore already true, and only animating lets its frames through until
            // onAnimationEnd.
            this.stayLocked = stayLocked;
            if (!reposition) {
                animating = false;
            }
        }
    }

    public void startBumpAnimation() {
        // Clears any earlier stop request and records in preferences that the bump has been shown,
        // so later attaches no longer start it automatically.
        bumpStopRequested = false;
        bumpAnimator.start();
        markBumpShown();
    }

    @Keep
    public void setFractionX(float value) {
        if (animating || !stayLocked) {
            // The bump writes the same translationX, so it is stopped before the lock position is
            // applied.
            if (bumpAnimator.isRunning()) {
                bumpAnimator.cancel();
            }

            // Before layout the width is 0, so the update is queued. The queued task reads the
            // width when it runs and does not recheck the lock gate.
            if (getWidth() == 0) {
                DeferredTask pendingAction = new DeferredTask(1) {
                    @Override
                    public void run() {
                        setTranslationX(scaleOffset(-value, getWidth() + (getPaddingLeft() + getPaddingRight()) + translationOffset));
                    }
                };
                pendingActions.add(pendingAction);
            } else {
                // The translation is -value times (width + horizontal padding + offset), and
                // setTranslationX adds the offset again. Example: width 200, padding 8 and 8,
                // offset 24 and value 1 give -240 + 24 = -216; value 0 gives 24.
                setTranslationX(scaleOffset(-value, getWidth() + (getPaddingLeft() + getPaddingRight()) + translationOffset));
            }
        }
    }

    @Keep
    public void setFractionY(float value) {
        if (animating || !stayLocked) {
            if (bumpAnimator.isRunning()) {
                bumpAnimator.cancel();
            }

            setTranslationY(scaleOffset(-value, getHeight() + getPaddingTop() + getPaddingBottom()));
        }
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        // The view itself always becomes the platform listener, even when l is null, so every
        // click passes through onClick and its lock check.
        super.setOnClickListener(this);

        userClickListener = l;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        paddingRect.set(left, top, right, bottom);
    }

    @Override
    public void setPaddingRelative(int start, int top, int end, int bottom) {
        super.setPaddingRelative(start, top, end, bottom);
        paddingRect.set(start, top, end, bottom);
    }

    @Keep
    public void setPaddingX(float value) {
        if (animating || !stayLocked) {
            setTranslationX(value);
        }
    }

    @Keep
    public void setPaddingY(float value) {
        if (animating || !stayLocked) {
            setTranslationY(value);
        }
    }

    public void setStartBumpLoopAfterLockAnim(boolean startBumpLoopAfterLockAnim) {
        this.startBumpLoopAfterLockAnim = startBumpLoopAfterLockAnim;
        startBumpLoopPending = startBumpLoopAfterLockAnim;
    }

    private void markBumpShown() {
        prefs.edit().putBoolean("star_bump_animation", false).apply();
    }

    private boolean shouldStartBump() {
        // When the key is absent the default is true, so the bump starts. A loop requested for
        // after the unlock animation also counts.
        return prefs.getBoolean("star_bump_animation", true) || startBumpLoopAfterLockAnim;
    }

    public boolean isStayLocked() {
        return stayLocked;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        setFractionX((float) animation.getAnimatedValue());
    }

    public void setLayoutLocked(boolean layoutLocked) {
        this.layoutLocked = layoutLocked;
    }

    public void setStayLocked(boolean stayLocked) {
        applyStayLocked(stayLocked, true);
    }

    /**
     * Fields are written and read in the same order after the superclass state: the lock flag,
     * then the bump flag, each as 0 or 1.
     */
    @Keep
    private static class SavedState extends BaseSavedState {

        private int mStayLocked;
        private int wasBumpAnimationPlaying;

        public SavedState(Parcel in) {
            super(in);
            mStayLocked = in.readInt();
            wasBumpAnimationPlaying = in.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.mStayLocked);
            out.writeInt(this.wasBumpAnimationPlaying);
        }
    }

    @Override
    @Keep
    public void setTranslationX(float translationX) {
        // Every translation, including framework and animator calls, is shifted by
        // translationOffset, so getTranslationX returns the shifted value.
        super.setTranslationX(translationX + translationOffset);
    }
}
