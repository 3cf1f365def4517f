package consent.ui;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import app.util.ViewPaddingStyler;
import com.syvano.consentmodule.R;
import consent.ConsentModule;

import java.util.Objects;

/**
 * Class for holding group view data (such as title and arrow).
 *
 */
class GroupViewHolder extends ConsentViewHolder {
    private final ItemActionListener listener;
    private final TextView titleView;
    private final ImageView arrowView;

    private boolean expanded = false;

    /**
     * Constructs the holder.
     *
     * @param listener The item listener which will be called once an action is performed.
     * @param itemView The item view.
     */
    public GroupViewHolder(ItemActionListener listener, @NonNull View itemView) {
        super(itemView);
        this.listener = listener;
        titleView = itemView.findViewById(R.id.title);
        arrowView = itemView.findViewById(R.id.arrow);
    }

    /**
     * Resolves the title color for the node.
     *
     * @param node The node to resolve the title color form.
     * @return The color based on the depth or on the headerText color.
     */
    private int resolveTitleColor(ConsentModule node) {
        // An explicit header color wins; otherwise depth 2 and deeper take the nested color, as in
        // bindText.
        if (node.getHeaderText() != null && node.getHeaderText().getTextColor() != 0) {
            return node.getHeaderText().getTextColor();
        } else if (node.getDepth() >= 2) {
            return ContextCompat.getColor(itemView.getContext(), R.color.consent_header_nested);
        } else {
            return ContextCompat.getColor(itemView.getContext(), R.color.consent_header);
        }
    }

    /**
     * Click event on the item which will animate the arrow and issue the callback for toggling.
     *
     * @param node The node which is being clicked
     * @param view The view that was clicked
     */
    private void onToggleClick(ConsentModule node, View view) {
        // The arrow flips before the adapter rebuilds, so it reflects the new state right away.
        animateArrow();
        listener.onNodeToggled(node, this);
    }

    /**
     * Basic method for animating arrow.
     */
    private void animateArrow() {
        if (expanded) {
            expanded = false;
            // The rotationBy call is overridden by the following absolute rotation, so the arrow
            // ends at 0 or 90 degrees.
            arrowView.animate()
                    .rotationBy(arrowView.getRotation())
                    .rotation(0)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(200)
                    .start();
        } else {
            expanded = true;
            arrowView.animate()
                    .rotationBy(arrowView.getRotation())
                    .rotation(90)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(200)
                    .start();
        }
    }

    @Override
    public void bind(ConsentModule node) {
        int titleColor = resolveTitleColor(node);
        bindDefaultText(titleView, Objects.requireNonNull(node.getHeaderText()), node.getDepth());
        // The arrow is tinted with the same color as the title.
        ImageViewCompat.setImageTintList(arrowView, ColorStateList.valueOf(titleColor));
        ViewPaddingStyler.applyLayoutPadding(itemView, 2, node.getDepth());
        // Recycled holders take expanded and rotation from the node, not from the last animation.
        if (node.isVisible()) {
            expanded = true;
            arrowView.setRotation(90);
        } else {
            expanded = false;
            arrowView.setRotation(0);
        }
        // The listener is set again on each bind so it captures the current node rather than a
        // recycled one.
        itemView.setOnClickListener(clickedView -> onToggleClick(node, clickedView));
    }
}
