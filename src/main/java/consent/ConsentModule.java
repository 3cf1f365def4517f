/*
 * Describes a node in a tree of consent entries: its header and body content, its children and
 * depth, and a visibility flag that callers toggle to expand or collapse it.
 */
package consent;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import app.model.ConsentItemModel;

import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface ConsentModule {
    @Nullable List<ConsentModule> getChildren();
    boolean toggleVisibility();
    boolean hasParent();
    boolean isParentVisible();
    int getClickableCount();
    @Nullable ConsentItemModel getText();
    int getDepth();
    int getChildCount();
    void addChildren(List<ConsentModule> children);
    @Nullable ConsentItemModel getHeaderText();
    boolean isVisible();
    boolean hasChildren();
}
