/*
 * Describes and filters the cells of a launcher grid for accessibility drags, treating each
 * virtual view id as a cell index counted row by row. getVirtualViewText and getDropActionText
 * choose spoken text based on whether the cell holds an item other than the one being dragged.
 * findTargetIndex decides which index a drop at a cell actually lands on, or rejects it with -1.
 * onPopulateNodeForVirtualView remaps each node's bounds into drag layer coordinates.
 */
package app.accessibility;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.android.launcher3.AppInfo;
import com.android.launcher3.CellLayout;
import com.android.launcher3.FolderInfo;
import com.android.launcher3.ItemInfo;
import com.android.launcher3.LauncherActivity;
import com.android.launcher3.WorkspaceItemInfo;
import com.android.launcher3.dragndrop.DragLayer;

import java.util.Iterator;

import mobi.bgn.launcher.R;

public class CellLayoutAccessibilityHelper extends AccessibilityTouchHelper {

    /**
     * Scratch buffers reused by onPopulateNodeForVirtualView so that mapping bounds allocates
     * nothing per node; their contents only matter during that call.
     */
    private final Rect tempBounds = new Rect();
    private final int[] tempLocation = new int[2];

    public CellLayoutAccessibilityHelper(CellLayout host) {
        super(host);
    }

    /**
     * A shortcut tag yields the create-folder text with its title, and a folder tag yields
     * add-to-folder text; any other tag, null included, yields an empty string.
     */
    public static String getFolderDescription(View intersectView, Context context) {
        ItemInfo item = (ItemInfo) intersectView.getTag();

        if (item instanceof WorkspaceItemInfo) {
            return context.getString(R.string.create_folder_with, item.title);
        } else if (item instanceof FolderInfo) {
            // An untitled folder is named after its lowest-rank content instead; if the folder is
            // empty, firstItem stays null and the generic add-to-folder text with the empty title
            // is used.
            if (TextUtils.isEmpty(item.title)) {
                FolderInfo folderItem = (FolderInfo) item;
                ItemInfo firstItem = null;

                // Pick the item with the lowest rank to describe an untitled folder
                Iterator<WorkspaceItemInfo> iterator = folderItem.contents.iterator();
                while (iterator.hasNext()) {
                    ItemInfo itemInFolder = iterator.next();
                    // The strict comparison keeps the first item met when ranks tie, so ranks 2,
                    // 0, 0 pick the first of the two zeros.
                    if (firstItem == null || firstItem.rank > itemInFolder.rank) {
                        firstItem = itemInFolder;
                    }
                }

                if (firstItem != null) {
                    return context.getString(R.string.add_to_folder_with_app, firstItem.title);
                }
            }

            return context.getString(R.string.add_to_folder, item.title);
        }

        return "";
    }

    @Override
    protected String getDropActionText(int virtualViewId) {
        // Ids are row-major: with 4 columns, id 9 is column 9 % 4 = 1, row 9 / 4 = 2.
        final int cellXNew = virtualViewId % cellLayout.getCountX();
        final int cellYNew = virtualViewId / cellLayout.getCountX();
        final LauncherAccessibilityDelegate.DragInfo dragInfo = delegate.getDragInfo();
        final View intersectView = cellLayout.getChildAt(cellXNew, cellYNew);
        String dropDescription;

        // A cell holding the dragged item itself counts as a plain move, not a merge.
        if (intersectView != null && intersectView != dragInfo.item) {
            // This is an intersection proposal for combining the dragged item
            // with an existing item on the home screen.
            final ItemInfo item = (ItemInfo) intersectView.getTag();

            if (item instanceof AppInfo ||
                    item instanceof WorkspaceItemInfo) {
                dropDescription = context.getString(R.string.folder_created);
            } else if (item instanceof FolderInfo) {
                dropDescription = context.getString(R.string.added_to_folder);
            } else {
                // Any other occupant, such as a widget, gets no announcement text.
                dropDescription = "";
            }
        } else {
            dropDescription = context.getString(R.string.item_moved);
        }

        return dropDescription;
    }

    @Override
    protected String getVirtualViewText(int virtualViewId) {
        final int cellXNew = virtualViewId % cellLayout.getCountX();
        final int cellYNew = virtualViewId / cellLayout.getCountX();
        final LauncherAccessibilityDelegate.DragInfo dragInfo = delegate.getDragInfo();
        final View intersectView = cellLayout.getChildAt(cellXNew, cellYNew);
        final String cellDescription;

        // A missing drag also falls through to the cell's ordinary move description.
        if (intersectView != null && dragInfo != null && intersectView != dragInfo.item) {
            // This is an intersection proposal for combining the dragged item
            // with an existing item on the home screen.
            cellDescription = getFolderDescription(intersectView, context);
        } else {
            // Normal cell description, because the user isn't hovering over
            // an item in this cell.
            cellDescription = cellLayout.getItemMoveDescription(cellXNew, cellYNew);
        }
        return cellDescription;
    }

    @Override
    protected int findTargetIndex(int index) {
        final int countX = cellLayout.getCountX();
        final int countY = cellLayout.getCountY();
        final int cellXNew = index % countX;
        final int cellYNew = index / countX;
        final LauncherAccessibilityDelegate.DragInfo dragInfo = delegate.getDragInfo();

        // A layout that does not accept widgets refuses a widget drag at every cell.
        if (dragInfo.dragType == LauncherAccessibilityDelegate.DragType.WIDGET
                && !cellLayout.acceptsWidget()) {
            return -1;
        }

        if (dragInfo.dragType == LauncherAccessibilityDelegate.DragType.WIDGET) {
            final ItemInfo item = dragInfo.info;
            final int spanX = item.spanX;
            final int spanY = item.spanY;

            // Each offset shifts the widget's top-left anchor up and left so the hovered cell
            // still lies inside its span, and the first anchor whose whole span is in the grid and
            // unoccupied wins. With 4 columns, a 2x1 widget at cell (1,1) first tries anchor
            // (1,1), covering (1,1) and (2,1); if (2,1) is taken it tries (0,1) and returns 4.
            for (int xOffset = 0; xOffset < spanX; ++xOffset) {
                for (int yOffset = 0; yOffset < spanY; ++yOffset) {
                    int nextX = cellXNew - xOffset;
                    int nextY = cellYNew - yOffset;

                    if (nextX < 0 || nextY < 0) {
                        continue;
                    }

                    boolean succeeded = true;

                    // The break below only ends the row scan, and the succeeded test in this loop
                    // condition then stops the column scan.
                    for (int x = nextX; x < nextX + spanX && succeeded; ++x) {
                        for (int y = nextY; y < nextY + spanY; ++y) {
                            if (x >= countX || y >= countY
                                    // The cell is outside the grid or
                                    // already occupied.
                                    || cellLayout.isOccupied(x, y)) {
                                succeeded = false;
                                break;
                            }
                        }
                    }

                    if (succeeded) {
                        // The returned index is the anchor cell, which can differ from the hovered
                        // one.
                        return nextX + countX * nextY;
                    }
                }
            }

            return -1;
        }

        final View intersectView = cellLayout.getChildAt(cellXNew, cellYNew);

        // Dropping a folder onto another item is rejected, and only apps, shortcuts and folders
        // can be merged with; an empty cell or the dragged item's own cell keeps the index
        // unchanged.
        if (intersectView != null && intersectView != dragInfo.item) {
            if (dragInfo.dragType == LauncherAccessibilityDelegate.DragType.FOLDER) {
                return -1;
            }

            final ItemInfo item = (ItemInfo) intersectView.getTag();

            if (!(item instanceof AppInfo || item instanceof FolderInfo || item instanceof WorkspaceItemInfo)) {
                return -1;
            }
        }

        return index;
    }

    @Override
    protected void onPopulateNodeForVirtualView(int virtualViewId, final AccessibilityNodeInfoCompat node) {
        super.onPopulateNodeForVirtualView(virtualViewId, node);

        // Map the parent-relative bounds into drag layer coordinates
        final DragLayer dragLayer = LauncherActivity.getLauncher(LauncherActivity.contextOf(cellLayout)).getDragLayer();
        // Zeroing the location makes the call map the layout's own origin, which returns its
        // offset within the drag layer along with the scale.
        tempLocation[0] = tempLocation[1] = 0;
        final float scale = dragLayer.getDescendantCoordRelativeToSelf(cellLayout, tempLocation);
        node.getBoundsInParent(tempBounds);
        // Each edge is scaled and then offset, so offset 100, scale 0.5 and left 40 give 120. The
        // drag layer coordinates that result are what the node reports as its screen bounds.
        tempBounds.left = tempLocation[0] + (int) (tempBounds.left * scale);
        tempBounds.right = tempLocation[0] + (int) (tempBounds.right * scale);
        tempBounds.top = tempLocation[1] + (int) (tempBounds.top * scale);
        tempBounds.bottom = tempLocation[1] + (int) (tempBounds.bottom * scale);
        node.setBoundsInScreen(tempBounds);
    }

}
