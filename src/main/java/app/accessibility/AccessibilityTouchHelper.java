/*
 * Maps touch points and virtual view ids onto the cells of a CellLayout while
 * LauncherAccessibilityDelegate holds an item being moved. A virtual view id is a cell index,
 * cellX + cellY * countX, and subclasses decide through findTargetIndex which cells accept the
 * item. Hit testing, the list of visible cells and node bounds all read the delegate's drag info,
 * so nothing is offered when no move is in progress. A click hands the cell back to the delegate,
 * which drops the item and clears the move.
 */
package app.accessibility;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import com.android.launcher3.CellLayout;

import java.util.List;

/**
 * Exposes the cells of a CellLayout to accessibility services while an item is being moved: each
 * cell the item can go to is a virtual view, and clicking it drops the item there.
 */
public abstract class AccessibilityTouchHelper extends ExploreByTouchHelper {
    protected final CellLayout cellLayout;
    protected final Context context;
    protected final LauncherAccessibilityDelegate delegate;
    /**
     * Reused for every bounds request, so each returned Rect is overwritten by the next call.
     */
    private final Rect tempRect = new Rect();

    public AccessibilityTouchHelper(CellLayout host) {
        super(host);
        cellLayout = host;
        context = host.getContext();
        delegate = LauncherAccessibilityDelegate.getInstance();
    }

    /** The cell index the item would land on when dropped at index, or -1 if it can't go there. */
    protected abstract int findTargetIndex(int index);

    /** Text announced once the item is dropped on the virtual view. */
    protected abstract String getDropActionText(int virtualViewId);

    /** Description of the virtual view. */
    protected abstract String getVirtualViewText(int virtualViewId);

    @Override
    protected int getVirtualViewAt(float x, float y) {
        if (delegate.getDragInfo() == null
                || x < 0 || y < 0 || x >= cellLayout.getWidth() || y >= cellLayout.getHeight()) {
            return INVALID_ID;
        }
        // Scales the point to a column: with width 500 and 5 columns, x = 230 gives 230 * 5 / 500
        // = 2.3, truncated to column 2.
        int cellX = (int) (x * cellLayout.getCountX() / cellLayout.getWidth());
        int cellY = (int) (y * cellLayout.getCountY() / cellLayout.getHeight());
        // Row-major index: column 2, row 3 in a 5-column layout gives 2 + 3 * 5 = 17.
        int target = findTargetIndex(cellX + cellY * cellLayout.getCountX());
        return target < 0 ? INVALID_ID : target;
    }

    @Override
    protected void getVisibleVirtualViews(List<Integer> virtualViewIds) {
        // No item is being moved: there is no cell to offer.
        if (delegate.getDragInfo() == null) {
            return;
        }
        int cells = cellLayout.getCountX() * cellLayout.getCountY();
        for (int i = 0; i < cells; i++) {
            // Only cells that map to themselves are listed, so each listed id is a cell that takes
            // the item at its own position.
            if (findTargetIndex(i) == i) {
                virtualViewIds.add(i);
            }
        }
    }

    @Override
    protected void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {
        if (virtualViewId == INVALID_ID) {
            // INVALID_ID is the helper's value for no virtual view and never names a cell.
            throw new IllegalArgumentException("Invalid virtual view id");
        }
        node.setContentDescription(getVirtualViewText(virtualViewId));
        node.setBoundsInParent(getItemBounds(virtualViewId));
        node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
        node.setClickable(true);
        node.setFocusable(true);
    }

    @Override
    protected boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
        if (action == AccessibilityNodeInfoCompat.ACTION_CLICK && virtualViewId != INVALID_ID) {
            int countX = cellLayout.getCountX();
            // Splits the id back into a cell: 17 in a 5-column layout gives column 17 % 5 = 2 and
            // row 17 / 5 = 3.
            delegate.handleAccessibleDrop(cellLayout, virtualViewId % countX, virtualViewId / countX,
                    getDropActionText(virtualViewId));
            return true;
        }
        return false;
    }

    private Rect getItemBounds(int virtualViewId) {
        int countX = cellLayout.getCountX();
        LauncherAccessibilityDelegate.DragInfo dragInfo = delegate.getDragInfo();
        if (dragInfo == null) {
            // No move is in progress, so a one-pixel rect stands in for the bounds.
            tempRect.set(0, 0, 1, 1);
            return tempRect;
        }
        // The bounds span as many cells as the moved item, starting at the cell of the id.
        cellLayout.cellToRect(virtualViewId % countX, virtualViewId / countX,
                dragInfo.info.spanX, dragInfo.info.spanY, tempRect);
        // A layout that was never laid out still gets a one-pixel node, which accessibility needs.
        if (tempRect.isEmpty()) {
            tempRect.set(0, 0, 1, 1);
        }
        return tempRect;
    }
}
