/*
 * Listener for ViewUtils.startFadeOut. It keeps the view VISIBLE while the view fades and, when
 * the animation ends, applies the requested final visibility before forwarding to an optional
 * caller listener. Start, repeat and end are each passed on after any view update.
 */
package app.util2;

import android.view.View;
import android.view.animation.Animation;

class FadeOutAnimationListener implements Animation.AnimationListener {

    final View view;
    final Animation.AnimationListener listener;
    final int visibility;

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only the three View constants are acted on; any other int leaves the view as it was, and
        // the caller's listener is still told.
        switch (visibility) {
            case View.VISIBLE:
                ViewUtils.setVisible(view);
                break;
            case View.INVISIBLE:
                ViewUtils.setInvisible(view);
                break;
            case View.GONE:
                ViewUtils.setGone(view);
                break;
        }
        if (listener != null) {
            listener.onAnimationEnd(animation);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        if (listener != null) {
            listener.onAnimationRepeat(animation);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        ViewUtils.setVisible(view);
        if (listener != null) {
            listener.onAnimationStart(animation);
        }
    }

    FadeOutAnimationListener(View view, Animation.AnimationListener listener, int visibility) {
        this.view = view;
        this.listener = listener;
        this.visibility = visibility;
    }

}
