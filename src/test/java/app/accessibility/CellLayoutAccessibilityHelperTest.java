/*
 * Checks the home grid's accessibility node provider during an accessible drag. With no drag it
 * exposes no cells; a folder drag leaves out the occupied cells other than its own; an icon drag
 * exposes every cell; and clicking a cell moves the dragged view there. The launcher activity is
 * built with its privacy note marked as shown, and three items fill the start of the top row
 * before the drags begin.
 */
package app.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import com.android.launcher3.CellLayout;
import com.android.launcher3.FolderInfo;
import com.android.launcher3.WorkspaceItemInfo;
import com.android.launcher3.r1_2;
import com.google.android.apps.nexuslauncher.NexusLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CellLayoutAccessibilityHelperTest {

    /**
     * Adds a plain View into a 1x1 span at (x, y), tagged with the item info whose title shows up
     * in the cell descriptions below.
     */
    private static View place(CellLayout layout, Object info, int x, int y) {
        View v = new View(layout.getContext());
        v.setTag(info);
        layout.addViewToCell(v, x, y, 1, 1);
        return v;
    }

    @Test
    public void theHomeGridOffersItsCellsWhileAnItemMovesAndDropsOnTheChosenOne() {
        // Committed synchronously, before the activity is built, so the setting is in place during
        // setup.
        r1_2.p(RuntimeEnvironment.getApplication()).edit().putBoolean("privacy_note_shown", true).commit();
        CellLayout grid = Robolectric.buildActivity(NexusLauncherActivity.class).setup().get().getWorkspace();
        WorkspaceItemInfo mail = new WorkspaceItemInfo();
        mail.title = "Mail";
        WorkspaceItemInfo moved = new WorkspaceItemInfo();
        FolderInfo folder = new FolderInfo();
        place(grid, mail, 0, 0);
        place(grid, folder, 1, 0);
        View dragged = place(grid, moved, 2, 0);
        AccessibilityNodeProvider provider = grid.getAccessibilityNodeProvider();
        int host = AccessibilityNodeProvider.HOST_VIEW_ID;
        // Outside a drag, the host node has no virtual children.
        assertEquals(0, provider.createAccessibilityNodeInfo(host).getChildCount());

        // A folder can't go onto another item: the occupied cells other than its own are left out.
        LauncherAccessibilityDelegate.getInstance().startAccessibleDrag(dragged, folder,
                LauncherAccessibilityDelegate.DragType.FOLDER);
        int all = grid.getCountX() * grid.getCountY();
        // Three cells are taken, and the folder keeps its own, so 2 cells drop out.
        assertEquals(all - 2, provider.createAccessibilityNodeInfo(host).getChildCount());

        LauncherAccessibilityDelegate.getInstance().startAccessibleDrag(dragged, moved,
                LauncherAccessibilityDelegate.DragType.ICON);
        assertEquals(all, provider.createAccessibilityNodeInfo(host).getChildCount());
        // Virtual id 0 is cell (0,0), where Mail sits, so dropping an icon there would make a
        // folder.
        assertEquals("Create folder with: Mail", provider.createAccessibilityNodeInfo(0).getContentDescription().toString());
        // Ids run row by row, so column 1 of row 1 is 1 + countX; the description reads Row 2,
        // Column 2 because it counts from one.
        int target = 1 + grid.getCountX();
        assertEquals("Row 2, Column 2",
                provider.createAccessibilityNodeInfo(target).getContentDescription().toString());

        assertTrue(provider.performAction(target, AccessibilityNodeInfo.ACTION_CLICK, null));
        // The drop moves the dragged view to (1,1) and frees its old cell (2,0).
        assertSame(dragged, grid.getChildAt(1, 1));
        assertEquals(null, grid.getChildAt(2, 0));
    }
}
