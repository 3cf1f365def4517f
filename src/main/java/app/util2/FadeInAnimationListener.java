/*
 * Animation listener used by ViewUtils.startFadeIn. When the fade begins it makes the view VISIBLE
 * through ViewUtils.setVisible, which acts only when the visibility differs, and it forwards every
 * callback to an optional caller listener.
 */
package app.util2;

import android.view.View;
import android.view.animation.Animation;

class FadeInAnimationListener implements Animation.AnimationListener {

    final View view;
    /**
     * May be null; each callback checks it before forwarding.
     */
    final Animation.AnimationListener listener;

    @Override
    public void onAnimationEnd(Animation animation) {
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

    FadeInAnimationListener(View view, Animation.AnimationListener listener) {
        this.view = view;
        this.listener = listener;
    }

}
