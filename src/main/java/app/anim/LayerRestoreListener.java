/*
 * Switches recorded views to hardware layers for the length of an animation and puts each back to
 * its earlier layer type when it ends. Views must be recorded before start. onAnimationStart
 * re-reads each view's current type, so a change made between recording and start is the one
 * restored.
 */
package app.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.ArrayMap;
import android.view.View;

import java.util.Map;

public class LayerRestoreListener extends AnimatorListenerAdapter {
    private final ArrayMap<View, Integer> layerTypes;

    public LayerRestoreListener() {
        layerTypes = new ArrayMap<>();
    }

    public LayerRestoreListener(View view) {
        layerTypes = new ArrayMap<>(1);
        recordLayerType(view);
    }

    public void recordLayerType(View view) {
        layerTypes.put(view, view.getLayerType());
    }

    public void onAnimationEnd(Animator animator) {
        for (Map.Entry<View, Integer> entry : layerTypes.entrySet()) {
            entry.getKey().setLayerType(entry.getValue(), null);
        }
    }

    public void onAnimationStart(Animator animator) {
        for (Map.Entry<View, Integer> entry : layerTypes.entrySet()) {
            View key = entry.getKey();
            entry.setValue(key.getLayerType());
            key.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // Builds the layer now only for attached, visible views, so it is ready before the
            // first frame.
            if (key.isAttachedToWindow() && key.getVisibility() == View.VISIBLE) {
                key.buildLayer();
            }
        }
    }
}
