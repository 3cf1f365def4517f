/*
 * Binds a header row: both the title text and the row's padding follow the node's depth, through
 * the base class's bindDefaultText and ViewPaddingStyler.
 */
package consent.ui;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.util.ViewPaddingStyler;
import com.syvano.consentmodule.R;
import consent.ConsentModule;

import java.util.Objects;

/**
 * ViewHolder class responsible for displaying the header of a top-level consent module.
 */
class HeaderViewHolder extends ConsentViewHolder {
    private final TextView titleView;

    /**
     * Constructs the holder of the header view.
     *
     * @param itemView The view of the item to be rendered.
     */
    public HeaderViewHolder(@NonNull View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.title);
    }

    @Override
    public void bind(ConsentModule node) {
        // requireNonNull throws NullPointerException at bind time when a node bound as a header
        // has no header text.
        bindDefaultText(titleView, Objects.requireNonNull(node.getHeaderText()), node.getDepth());
        // Layout padding kind 0 marks headers, indented by node depth.
        ViewPaddingStyler.applyLayoutPadding(itemView, 0, node.getDepth());
    }
}
