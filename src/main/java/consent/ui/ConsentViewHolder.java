package consent.ui;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.syvano.consentmodule.R;
import consent.ConsentModule;
import app.model.ConsentItemModel;

/**
 * Class that provides the means of binding the data to views.
 *
 */
abstract class ConsentViewHolder extends RecyclerView.ViewHolder {
    /**
     * Constructs the holder.
     *
     * @param itemView The item view.
     */
    public ConsentViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /**
     * Applies the given model to the view holder.
     *
     * @param model The model which should be applied.
     */
    public abstract void bind(ConsentModule model);

    /**
     * Helper method for binding a simple {@link ConsentItemModel} to a given text view.
     * <p>
     * This will style the view based on the {@code depth} of the given node.
     *
     * @param textView The view on which to apply the model.
     * @param model    The model which should be applied.
     * @param depth    The depth in the tree of this node.
     * @param text     The text to show, or null to use the model's text.
     */
    protected final void bindText(TextView textView, ConsentItemModel model, int depth,
                                  @Nullable CharSequence text) {
        // A null model fails early with the depth in the message.
        if (model == null) {
            throw new NullPointerException("model: " + null + ", depth: " + depth);
        }

        if (text == null) {
            text = model.getContent();
        }
        textView.setText(text);
        // A color or size of 0 means unset, so the depth-based theme defaults apply.
        if (model.getTextColor() != 0) {
            textView.setTextColor(model.getTextColor());
        } else if (this instanceof HeaderViewHolder) {
            // Header rows at depth 2 and deeper share the nested color.
            if (depth >= 2) {
                textView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.consent_header_nested));
            } else {
                textView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.consent_header));
            }
        } else {
            textView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.consent_text));
        }
        if (model.getTextSize() != 0) {
            // Model sizes use setTextSize's default unit, while defaults are exact pixels from
            // dimension resources.
            textView.setTextSize(model.getTextSize());
        } else if (this instanceof HeaderViewHolder || this instanceof GroupViewHolder) {
            // Headers and groups step down per level; depth 3 and deeper share one size.
            if (depth == 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensionSize(R.dimen.consent_header_size_top));
            } else if (depth == 1) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensionSize(R.dimen.consent_header_size_level1));
            } else if (depth == 2) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensionSize(R.dimen.consent_header_size_level2));
            } else {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensionSize(R.dimen.consent_header_size_deep));
            }
        } else {
            if (depth >= 1) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensionSize(R.dimen.consent_text_size_nested));
            } else {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensionSize(R.dimen.consent_text_size));
            }
        }
        // Only spannable text gets link movement, so spans with links become clickable.
        if (text instanceof Spannable) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    protected final void bindDefaultText(TextView textView, ConsentItemModel model, int depth) {
        bindText(textView, model, depth, null);
    }

    /**
     * Simple helper method for extracting the correct dimension size from resources.
     *
     * @param dimen The dimension resource id.
     * @return The int corresponding to the dimension.
     */
    private int dimensionSize(@DimenRes int dimen) {
        return itemView.getContext().getResources().getDimensionPixelSize(dimen);
    }
}
