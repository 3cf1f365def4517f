/*
 * Holds one non-root node of the tree with a visibility flag that starts false. Switching it off
 * walks the descendants and switches off any that are still visible under a hidden parent, so a
 * collapsed branch leaves no open subnodes. Counts are delegated to ModuleUtils. Children can be
 * appended after construction, so a builder can create the node first and then pass it as the
 * parent of its own children.
 */
package consent;

import androidx.annotation.Nullable;

import app.model.ConsentItemModel;

import java.util.ArrayList;
import java.util.List;

class ConsentModuleImpl implements ConsentModule {
    @Nullable
    private final ConsentItemModel headerText;

    @Nullable
    private final ConsentItemModel text;

    /**
     * Nesting level set by the builder: first-level nodes under the root get 1, and each further
     * level adds 1.
     */
    private final int depth;

    @Nullable
    private List<ConsentModule> children;

    /**
     * Never changed after construction; isParentVisible reads the parent's flag at call time, so a
     * child's answer follows the parent's current state.
     */
    @Nullable
    private final ConsentModule parent;

    private boolean visible = false;

    ConsentModuleImpl(@Nullable ConsentItemModel headerText,
                      @Nullable ConsentItemModel text,
                      @Nullable List<ConsentModule> children,
                      @Nullable ConsentModule parent,
                      int depth) {
        this.headerText = headerText;
        this.text = text;
        this.children = children;
        this.parent = parent;
        this.depth = depth;
    }

    /**
     * Recurses through the whole subtree. For a node whose parent is hidden, toggleVisibility
     * flips it to false and itself recurses into that node's children. This loop then recurses
     * there as well, where the visible-under-hidden test finds nothing left to flip.
     */
    private void expandChildren(List<ConsentModule> consentModules) {
        if (consentModules == null || consentModules.size() == 0) {
            return;
        }

        for (ConsentModule consentModule : consentModules) {
            if (consentModule.isVisible() && !consentModule.isParentVisible()) {
                consentModule.toggleVisibility();
            }
            expandChildren(consentModule.getChildren());
        }
    }

    @Override
    public boolean toggleVisibility() {
        // Invert the visibility state.
        if (!(visible ^= true)) {
            // Now collapsed: collapse all visible children as well.
            expandChildren(children);
        }

        return visible;
    }

    @Override
    public void addChildren(List<ConsentModule> children) {
        if (children == null || children.size() == 0) {
            return;
        }

        // The list is created on the first non-empty add, so a node built with null children gets
        // one only when there is something to store.
        if (this.children == null) {
            this.children = new ArrayList<>(0);
        }
        this.children.addAll(children);
    }

    @Nullable
    @Override
    public List<ConsentModule> getChildren() {
        return children;
    }

    @Override
    public boolean hasParent() {
        return parent != null;
    }

    @Override
    public boolean isParentVisible() {
        return parent != null && parent.isVisible();
    }

    @Override
    public int getClickableCount() {
        return ModuleUtils.countVisibleItems(this);
    }

    @Nullable
    @Override
    public ConsentItemModel getText() {
        return text;
    }

    @Override
    public int getDepth() {
        return depth;
    }

    @Override
    public int getChildCount() {
        return ModuleUtils.countItems(this);
    }

    @Nullable
    @Override
    public ConsentItemModel getHeaderText() {
        return headerText;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean hasChildren() {
        return children != null && children.size() > 0;
    }

    @Override
    public String toString() {
        return "ConsentModuleImpl{" +
                "headerText=" + headerText +
                ", depth=" + depth +
                ", visible=" + visible +
                '}';
    }
}
