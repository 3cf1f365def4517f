// Stand-in for Launcher3 (the launcher host, not served): a grid of cells holding launcher items.
// As Launcher3's, its accessibility delegate shows the cells an item can be moved to.
package com.android.launcher3;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import app.accessibility.CellLayoutAccessibilityHelper;

public class CellLayout extends ViewGroup {
    private int countX;
    private int countY;
    private boolean acceptsWidgets = true;
    private View[][] cells;
    private final CellLayoutAccessibilityHelper touchHelper;

    public CellLayout(Context context) {
        this(context, null);
    }

    public CellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        w_2 grid = new w_2(context);
        setGridSize(grid.e, grid.d);
        touchHelper = new CellLayoutAccessibilityHelper(this);
        ViewCompat.setAccessibilityDelegate(this, touchHelper);
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        return touchHelper.dispatchHoverEvent(event) || super.dispatchHoverEvent(event);
    }

    public void setGridSize(int x, int y) {
        countX = x;
        countY = y;
        cells = new View[x][y];
        // This stub drops the existing child views, whereas Launcher3's setGridSize keeps them and
        // only resets the grid and its occupancy.
        removeAllViews();
    }

    public int getCountX() {
        return countX;
    }

    public int getCountY() {
        return countY;
    }

    public void setAcceptsWidgets(boolean accepts) {
        acceptsWidgets = accepts;
    }

    public boolean acceptsWidget() {
        return acceptsWidgets;
    }

    /** Puts the view (its tag being the item) at a cell, covering spanX by spanY cells. */
    public void addViewToCell(View view, int cellX, int cellY, int spanX, int spanY) {
        for (int x = cellX; x < cellX + spanX; x++) {
            for (int y = cellY; y < cellY + spanY; y++) {
                cells[x][y] = view;
            }
        }
        addView(view);
    }

    /** Takes the view out of the grid. */
    public void removeItemView(View view) {
        for (int x = 0; x < countX; x++) {
            for (int y = 0; y < countY; y++) {
                if (cells[x][y] == view) {
                    cells[x][y] = null;
                }
            }
        }
        removeView(view);
    }

    /** The bounds of spanX by spanY cells from the cell, in this layout's coordinates. */
    public void cellToRect(int cellX, int cellY, int spanX, int spanY, android.graphics.Rect out) {
        int cellW = getWidth() / Math.max(1, countX);
        int cellH = getHeight() / Math.max(1, countY);
        // Padding and the space between cells are ignored here, unlike in Launcher3's cellToRect.
        out.set(cellX * cellW, cellY * cellH, (cellX + spanX) * cellW, (cellY + spanY) * cellH);
    }

    /** The view covering the cell, or null. */
    public View getChildAt(int cellX, int cellY) {
        if (cellX < 0 || cellY < 0 || cellX >= countX || cellY >= countY) {
            return null;
        }
        return cells[cellX][cellY];
    }

    public boolean isOccupied(int cellX, int cellY) {
        return getChildAt(cellX, cellY) != null;
    }

    /** Spoken text for moving an item to the cell: "Row r, Column c", counted from 1. */
    public String getItemMoveDescription(int cellX, int cellY) {
        // The English text is fixed here, whereas Launcher3 takes it from localized string
        // resources and words hotseat positions differently.
        return "Row " + (cellY + 1) + ", Column " + (cellX + 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width / Math.max(1, countX), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height / Math.max(1, countY), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellW = (r - l) / Math.max(1, countX);
        int cellH = (b - t) / Math.max(1, countY);
        for (int x = 0; x < countX; x++) {
            for (int y = 0; y < countY; y++) {
                View v = cells[x][y];
                if (v != null && (x == 0 || cells[x - 1][y] != v) && (y == 0 || cells[x][y - 1] != v)) {
                    v.layout(x * cellW, y * cellH, x * cellW + v.getMeasuredWidth(), y * cellH + v.getMeasuredHeight());
                }
            }
        }
    }
}
