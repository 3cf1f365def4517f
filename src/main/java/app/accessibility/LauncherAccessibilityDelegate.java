/*
 * Holds, in one process-wide instance, the state of an accessible move: startAccessibleDrag
 * records the item, AccessibilityTouchHelper reads it to offer cells, and handleAccessibleDrop
 * places the item and clears the state.
 */
package app.accessibility;

import android.view.View;

import com.android.launcher3.CellLayout;
import com.android.launcher3.ItemInfo;

/**
 * Keeps the item a screen-reader user is moving, and drops it on the cell they pick.
 */
public class LauncherAccessibilityDelegate {
    private static final LauncherAccessibilityDelegate instance = new LauncherAccessibilityDelegate();

    public enum DragType {
        ICON,
        FOLDER,
        WIDGET
    }

    public static class DragInfo {
        public DragType dragType;
        public ItemInfo info;
        public View item;
    }

    private DragInfo dragInfo;

    public static LauncherAccessibilityDelegate getInstance() {
        return instance;
    }

    /** Starts moving the item shown by the view. */
    public void startAccessibleDrag(View item, ItemInfo info, DragType dragType) {
        // A new move replaces any move still in progress.
        dragInfo = new DragInfo();
        dragInfo.item = item;
        dragInfo.info = info;
        dragInfo.dragType = dragType;
    }

    public DragInfo getDragInfo() {
        return dragInfo;
    }

    /**
     * Ends the move on the cell and announces the result. The item moves there when the cell is
     * free or holds the item itself; merging into another item is left to the launcher.
     */
    public void handleAccessibleDrop(CellLayout target, int cellX, int cellY, String confirmation) {
        // Without a move in progress a drop does nothing, not even the announcement.
        if (dragInfo == null) {
            return;
        }
        View occupant = target.getChildAt(cellX, cellY);
        if (occupant == null || occupant == dragInfo.item) {
            // A view can have only one parent, so the item leaves its current CellLayout before it
            // is added to the target.
            if (dragInfo.item.getParent() instanceof CellLayout) {
                ((CellLayout) dragInfo.item.getParent()).removeItemView(dragInfo.item);
            }
            target.addViewToCell(dragInfo.item, cellX, cellY, dragInfo.info.spanX, dragInfo.info.spanY);
        }
        // Cleared whether or not the item moved, so a drop on an occupied cell still ends the move
        // and announces the confirmation.
        dragInfo = null;
        target.announceForAccessibility(confirmation);
    }
}
