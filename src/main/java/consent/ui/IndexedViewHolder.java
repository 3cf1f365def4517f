package consent.ui;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.util.ViewPaddingStyler;
import com.syvano.consentmodule.R;
import consent.ConsentModule;

import java.util.Map;

/**
 * ViewHolder which displays a line based on an index.
 */
class IndexedViewHolder extends ConsentViewHolder {
    /**
     * Shared with the adapter and cleared on every rebuild, not copied.
     */
    private final Map<Integer, Integer> indexMap;
    private final TextView textView;

    /**
     * Constructs the indexed holder
     *
     * @param indexMap The adapter position to line index map.
     * @param itemView The view used to render the items for this holder.
     */
    public IndexedViewHolder(@NonNull Map<Integer, Integer> indexMap, @NonNull View itemView) {
        super(itemView);
        this.indexMap = indexMap;
        textView = itemView.findViewById(R.id.text);
    }

    @Override
    public void bind(ConsentModule module) {
        // indexMap is the adapter's live map, read at bind time, so it must match the current
        // model; a position missing from it fails on unboxing null.
        bindText(textView, module.getText(), module.getDepth(), module.getText().getItems().get(indexMap.get(getAdapterPosition())));
        // Layout padding kind 3 marks indexed lines, indented by node depth.
        ViewPaddingStyler.applyLayoutPadding(itemView, 3, module.getDepth());
    }
}
