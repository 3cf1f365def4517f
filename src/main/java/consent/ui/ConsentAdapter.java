package consent.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.consent.AttrUtils;
import com.syvano.consentmodule.R;
import com.google.android.material.internal.ThemeEnforcement;
import consent.ConsentModule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Internal class used for building the model and creating the view holders.
 */
public class ConsentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemActionListener {

    private final List<ConsentModule> nodes;
    /**
     * Keys are consecutive adapter positions starting at 0; several rows of one node map to the
     * same node.
     */
    private final SortedMap<Integer, ConsentModule> visibleItems = new TreeMap<>();
    /**
     * Holds exactly the same keys as visibleItems; its size is the item count.
     */
    private final SortedMap<Integer, Integer> itemTypes = new TreeMap<>();
    /**
     * Only type 4 rows have an entry, giving the index into the node's text items.
     */
    private final Map<Integer, Integer> subItemIndex = new HashMap<>();
    /**
     * Positions of type 2 rows that show the footer text instead of the content.
     */
    private final Set<Integer> expandedPositions = new HashSet<>();
    private final LayoutInflater inflater;

    private boolean built = false;

    /**
     * Constructs the adapter and builds the model.
     *
     * @param context           The context in which the model will be seen.
     * @param consentModuleList The list of root modules.
     */
    @SuppressLint("RestrictedApi")
    public ConsentAdapter(Context context, List<ConsentModule> consentModuleList) {
        this.nodes = consentModuleList;
        Context activity = context;
        // Falls back to the module's own theme when the host context lacks what the layouts need.
        if (!ThemeEnforcement.isMaterialTheme(activity) || !AttrUtils.hasRequiredAttributes(activity)) {
            activity = new ContextThemeWrapper(activity, R.style.ConsentTheme);
        }
        inflater = LayoutInflater.from(activity);
        rebuild();
    }

    /**
     * Private function that will run a {@link NodeVisitor} on a given {@code node} and all its children recursively.
     *
     * @param node          The root node on which the visitor will be run.
     * @param childProvider The {@link ChildProvider} from which to get the child nodes.
     * @param visitor       The {@link NodeVisitor} on the node and it's children.
     * @param <T>           The type of the node.
     */
    private <T> void traverseNode(T node, ChildProvider<T> childProvider, NodeVisitor<T> visitor) {
        visitor.visit(node);
        List<T> children = childProvider.children(node);
        // Depth first and pre-order: a parent's rows come before its children's, which fixes the
        // on-screen order.
        if (children != null && children.size() > 0) {
            for (T child : children)
                traverseNode(child, childProvider, visitor);
        }
    }

    /**
     * Private function to traverse the whole tree and run a given {@link NodeVisitor} on each node.
     *
     * @param roots         The {@link List} of root {@link ConsentModule}s given to the {@link ConsentAdapter} in the constructor.
     * @param childProvider The {@link ChildProvider} that will be used for the recursion.
     * @param visitor       The {@link NodeVisitor} that will be called for each node in the tree.
     * @param <T>           The generic type of the list and node.
     */
    private <T> void traverseList(List<T> roots, ChildProvider<T> childProvider, NodeVisitor<T> visitor) {
        if (roots != null) {
            for (T node : roots)
                traverseNode(node, childProvider, visitor);
        }
    }

    /**
     * Adds the rows of the given node to the model of visible items.
     *
     * @param node The node to add.
     */
    private void addNode(ConsentModule node) {
        // View types: 1 header, 2 text, 3 group, 4 indexed line.
        boolean hasTitle = node.getHeaderText() != null && !TextUtils.isEmpty(node.getHeaderText().getContent());
        boolean hasDescription = node.getText() != null && !TextUtils.isEmpty(node.getText().getContent());
        boolean hasFooter = node.getText() != null && !TextUtils.isEmpty(node.getText().getFooterText());
        int subItems = node.getText() != null && node.getText().getItems() != null ? node.getText().getItems().size() : 0;
        // Hidden nodes still get a collapsed group row under a visible parent, but only with a
        // title, so it can be toggled open.
        if (node.isVisible()) {
            int position = nextPosition();
            if (node.hasParent() && node.isParentVisible()) {
                visibleItems.put(position, node);
                itemTypes.put(position, 3);
                position++;
            } else if (hasTitle) {
                visibleItems.put(position, node);
                itemTypes.put(position, 1);
                position++;
            }
            if (hasDescription) {
                visibleItems.put(position, node);
                itemTypes.put(position, 2);
                position++;
            }
            if (subItems > 0) {
                for (int x = 0; x < subItems; x++) {
                    visibleItems.put(position, node);
                    itemTypes.put(position, 4);
                    subItemIndex.put(position, x);
                    position++;
                }
            }
            if (hasFooter) {
                visibleItems.put(position, node);
                itemTypes.put(position, 2);
                // Last row; position is not advanced because the next node asks nextPosition anew.
                expandedPositions.add(position);
            }
        } else {
            if (node.hasParent() && node.isParentVisible() && hasTitle) {
                int position = nextPosition();
                visibleItems.put(position, node);
                itemTypes.put(position, 3);
            }
        }
    }

    /**
     * Private method used to rebuild the structure of the tree after content changes.
     */
    private void reset() {
        // All four maps must be cleared together, otherwise keys from the old layout linger beside
        // the new ones.
        built = false;
        visibleItems.clear();
        itemTypes.clear();
        expandedPositions.clear();
        subItemIndex.clear();
        rebuild();
    }

    /**
     * Force rebuilds the model of visible items.
     */
    private void rebuild() {
        // Appends to whatever the maps hold, so only call it on cleared maps.
        traverseList(nodes, ConsentModule::getChildren, this::addNode);
        built = true;
    }

    @Override
    public void onNodeToggled(ConsentModule node, RecyclerView.ViewHolder holder) {
        boolean isVisible = node.isVisible();
        int position = holder.getAdapterPosition();
        // Size is read before toggling; the change notice assumes the rows right after the group
        // row are exactly those removed or added.
        int size = isVisible
                ? node.getClickableCount()
                : node.getChildCount();
        // The model is rebuilt from the toggled tree before notifying so the counts the
        // RecyclerView reads already match.
        node.toggleVisibility();
        reset();
        if (isVisible) {
            notifyItemRangeRemoved(position + 1, size);
        } else {
            notifyItemRangeInserted(position + 1, size);
        }
    }

    @Override
    public int getItemCount() {
        if (built)
            return itemTypes.size();
        // Defensive rebuild when the model was not built; reset clears first so rows are not
        // duplicated.
        reset();
        return itemTypes.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TitleViewHolder) {
            TitleViewHolder titleHolder = (TitleViewHolder) holder;
            // Type 2 rows share TitleViewHolder; the footer flag picks which text a given position
            // shows.
            titleHolder.bindExpanded(visibleItems.get(position), expandedPositions.contains(position));
        } else {
            ConsentViewHolder consentViewHolder = (ConsentViewHolder) holder;
            consentViewHolder.bind(visibleItems.get(position));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                return new HeaderViewHolder(inflater.inflate(R.layout.consent_header_item, parent, false));
            case 2:
                return new TitleViewHolder(inflater.inflate(R.layout.consent_text_item, parent, false));
            case 3:
                return new GroupViewHolder(this, inflater.inflate(R.layout.consent_group_item, parent, false));
            case 4:
                return new IndexedViewHolder(subItemIndex, inflater.inflate(R.layout.consent_line_item, parent, false));
            default:
                throw new IllegalArgumentException("Unknown type: " + viewType);
        }
    }

    /**
     * Helper method to compute the position of the next item based on the highest.
     *
     * @return The next available position in the visible item map.
     */
    private int nextPosition() {
        int nextPosition;
        try {
            // lastKey throws on an empty map, which means the first row goes at position 0.
            nextPosition = visibleItems.lastKey() + 1;
        } catch (NoSuchElementException exception) {
            nextPosition = 0;
        }
        return nextPosition;
    }

    @Override
    public int getItemViewType(int position) {
        // Throws for a position outside the model instead of returning an unknown type.
        return Objects.requireNonNull(itemTypes.get(position));
    }

    // Simple interface used for traversing the tree.
    private interface ChildProvider<T> {
        List<T> children(T node);
    }

    // Simple interface used for recursive calls.
    private interface NodeVisitor<T> {
        void visit(T node);
    }
}
