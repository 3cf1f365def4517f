package app.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;

import com.android.launcher3.CellLayout;
import com.android.launcher3.FolderInfo;
import com.android.launcher3.WorkspaceItemInfo;
import com.android.launcher3.b0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CellLayoutAccessibilityHelperTest {

    private static View place(CellLayout layout, Object info, int x, int y) {
        View v = new View(layout.getContext());
        v.setTag(info);
        layout.addViewToCell(v, x, y, 1, 1);
        return v;
    }

    @Test
    public void listsTheCellsAndDropsOnTheChosenOne() {
        b0 launcher = Robolectric.buildActivity(b0.class).setup().get();
        CellLayout grid = launcher.getWorkspace();
        WorkspaceItemInfo mail = new WorkspaceItemInfo();
        mail.title = "Mail";
        WorkspaceItemInfo moved = new WorkspaceItemInfo();
        moved.title = "Maps";
        FolderInfo folder = new FolderInfo();
        place(grid, mail, 0, 0);
        place(grid, folder, 1, 0);
        View dragged = place(grid, moved, 2, 0);
        CellLayoutAccessibilityHelper helper = new CellLayoutAccessibilityHelper(grid);
        AccessibilityNodeProviderCompat provider = helper.getAccessibilityNodeProvider(grid);

        // A folder can't go onto another item: the occupied cells other than its own are left out.
        LauncherAccessibilityDelegate.getInstance().startAccessibleDrag(dragged, folder,
                LauncherAccessibilityDelegate.DragType.FOLDER);
        List<Integer> cells = new ArrayList<>();
        helper.getVisibleVirtualViews(cells);
        int all = grid.getCountX() * grid.getCountY();
        assertEquals(all - 2, cells.size());
        assertFalse(cells.contains(0));

        LauncherAccessibilityDelegate.getInstance().startAccessibleDrag(dragged, moved,
                LauncherAccessibilityDelegate.DragType.ICON);
        cells.clear();
        helper.getVisibleVirtualViews(cells);
        assertEquals(all, cells.size());
        AccessibilityNodeInfoCompat onMail = provider.createAccessibilityNodeInfo(0);
        assertEquals("Create folder with: Mail", onMail.getContentDescription().toString());
        int target = 1 + grid.getCountX();
        assertEquals("Row 2, Column 2",
                provider.createAccessibilityNodeInfo(target).getContentDescription().toString());

        assertTrue(provider.performAction(target, AccessibilityNodeInfo.ACTION_CLICK, null));
        assertSame(dragged, grid.getChildAt(1, 1));
        assertEquals(null, grid.getChildAt(2, 0));
    }
}
