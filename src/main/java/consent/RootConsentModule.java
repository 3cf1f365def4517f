/*
 * Represents the fixed top of the tree: always visible, at depth 0 and without a parent, so
 * toggling has no effect and its first-level children always see a visible parent. The parser
 * attaches its children after construction, the same way as for inner nodes.
 */
package consent;

import androidx.annotation.Nullable;

import app.model.ConsentItemModel;

import java.util.ArrayList;
import java.util.List;

class RootConsentModule implements ConsentModule {
    private final ConsentItemModel headerText;
    private final ConsentItemModel text;
    private List<ConsentModule> children;

    RootConsentModule(ConsentItemModel headerText,
                      ConsentItemModel text,
                      List<ConsentModule> children) {
        this.headerText = headerText;
        this.text = text;
        this.children = children;
    }

    @Override
    public void addChildren(List<ConsentModule> children) {
        if (children == null || children.size() == 0) {
            return;
        }

        if (this.children == null) {
            this.children = new ArrayList<>(0);
        }
        this.children.addAll(children);
    }

    @Override
    public List<ConsentModule> getChildren() {
        return children;
    }

    /**
     * Returns true without changing any state, so the root can never be collapsed.
     */
    @Override
    public boolean toggleVisibility() {
        return true;
    }

    @Override
    public boolean hasParent() {
        return false;
    }

    @Override
    public boolean isParentVisible() {
        // Reports true even though there is no parent, consistent with the root being always
        // shown.
        return true;
    }

    @Override
    public int getClickableCount() {
        // Callers must not ask the root for a clickable count; only ConsentModuleImpl computes
        // one, from its own visible subtree.
        throw new IllegalStateException("Root is not clickable.");
    }

    @Nullable
    @Override
    public ConsentItemModel getText() {
        return text;
    }

    @Override
    public int getDepth() {
        return 0;
    }

    @Override
    public int getChildCount() {
        // Counts first-level children plus the root's own text items, not deeper nodes.
        return ModuleUtils.countItems(this);
    }

    @Nullable
    @Override
    public ConsentItemModel getHeaderText() {
        return headerText;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public boolean hasChildren() {
        return children != null && children.size() > 0;
    }

    @Override
    public String toString() {
        return "RootConsentModule{" +
                "headerText=" + headerText +
                ", text=" + text +
                '}';
    }
}
