package consent.ui;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.util.ViewPaddingStyler;
import com.syvano.consentmodule.R;
import consent.ConsentModule;

import java.util.Objects;

/**
 * ViewHolder class responsible for displaying the text of a consent module.
 */
class TitleViewHolder extends ConsentViewHolder {
    private final TextView titleView;

    /**
     * Constructs the holder of the title view.
     *
     * @param itemView The view of the item to be rendered.
     */
    public TitleViewHolder(@NonNull View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.text);
    }

    /**
     * Binds the node's text, or its footer text when {@code expanded} is set.
     *
     * @param node     The node to bind.
     * @param expanded Whether the footer text should be shown.
     */
    public void bindExpanded(ConsentModule node, boolean expanded) {
        // The null check covers only the first read; with expanded set the footer replaces the
        // content, and a null footer falls back to the content.
        bindText(titleView, Objects.requireNonNull(node.getText()), node.getDepth(),
                expanded ? node.getText().getFooterText() : null);
        // Layout padding kind 1 marks text rows, indented by node depth.
        ViewPaddingStyler.applyLayoutPadding(itemView, 1, node.getDepth());
    }

    @Override
    public void bind(ConsentModule node) {
        // The adapter always calls bindExpanded for this holder, so this generic entry must not be
        // used.
        throw new UnsupportedOperationException("Call bind(ConsentModule, boolean) instead.");
    }
}
