/*
 * Shows a full-screen, titleless dialog holding a near-square grid of icon-and-label menu entries
 * that the user moves through with the D-pad. A subclass fills the menu in buildMenu, which show()
 * calls once with the dialog itself, normally through chained addItem calls. Each addItem marks
 * the grid stale, and show() lays the grid out again before the dialog appears. Layout gives every
 * item its grid index as view id and a GridItem tag, and the shared key listener reads both to
 * move focus between neighbours.
 */
package com.obnoro.tvbrowser.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.GridLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.bean.GridItem;

import java.util.ArrayList;
import java.util.List;

public abstract class MenuDialog extends Dialog {

    private GridLayout grid;
    /**
     * Created on the first addItem; stays null for a menu with no items, which arrangeGrid treats
     * as nothing to lay out.
     */
    private List<TextView> items;
    /**
     * Set by addItem and cleared by arrangeGrid, so the grid is rebuilt only when items were added
     * since the last layout.
     */
    private boolean needsLayout;
    /**
     * Guards buildMenu so a subclass fills the menu only on the first show(); without it every
     * show would append the same items again.
     */
    private boolean menuInitialized;

    public MenuDialog(Context context) {
        super(context);

        needsLayout = true;
        menuInitialized = false;
        items = null;
        grid = null;

        // The Dialog API requires requestWindowFeature to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        // The grid is centred inside a layout that fills the window, because configureWindow makes
        // the window match its parent.
        layout.setGravity(Gravity.CENTER);
        grid = new GridLayout(context);
        grid.setClipChildren(true);
        layout.addView(grid);
        setContentView(layout);
        configureWindow();
    }

    /**
     * Returns this so calls can be chained inside buildMenu. The icon goes in the top drawable
     * slot, above the label. An item added while the dialog is showing only marks the grid stale
     * and is laid out on the next show() after dismissal.
     */
    public MenuDialog addItem(int strId, int iconId, View.OnClickListener listener) {
        if (items == null) {
            items = new ArrayList<>();
        }

        TextView item = (TextView) View.inflate(getContext(), R.layout.item_menu, null);
        item.setText(strId);
        item.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
        item.setOnClickListener(listener);
        item.setOnFocusChangeListener(focusListener);
        item.setOnKeyListener(keyListener);
        items.add(item);
        needsLayout = true;

        return this;
    }

    @Override
    public void show() {
        // When the boolean resource need_show_menu is false, show() does nothing: the menu is
        // never built and the dialog never appears.
        if (getContext().getResources().getBoolean(R.bool.need_show_menu)) {
            if (!menuInitialized) {
                buildMenu(this);
                menuInitialized = true;
            }

            // A call while the dialog is already showing skips layout entirely.
            if (!isShowing()) {
                if (needsLayout) {
                    arrangeGrid();
                }
                super.show();
            }
        }
    }

    /**
     * Called once, on the first show(), with this dialog; implementations add their entries
     * through addItem.
     */
    protected abstract void buildMenu(MenuDialog dialog);

    private void arrangeGrid() {
        if (items == null || items.size() < 1) {
            return;
        }

        int count = items.size();
        // The column count is the smallest square side that holds all items. For 6 items,
        // ceil(sqrt(6)) = 3, and 9 - 6 = 3 equals the side, so rows become 2 and the grid is 2 x
        // 3. For 7 items, 9 - 7 = 2, so 3 rows remain.
        int size = (int) Math.ceil(Math.sqrt(count));

        int rows;
        int columns = size;
        // A whole empty last row is dropped
        if (size * size - count == size) {
            rows = size - 1;
        } else {
            rows = size;
        }

        // Items from an earlier layout are still children of the grid. Removing them first lets
        // addView take them again, since a view may have only one parent.
        grid.removeAllViews();
        grid.setRowCount(rows);
        grid.setColumnCount(columns);

        float itemSize = getContext().getResources().getDimension(R.dimen.size_menu_item);
        for (int i = 0; i < grid.getRowCount(); i++) {
            for (int j = 0; j < columns; j++) {
                int index = i * columns + j;
                // The inner loop stops past the last item, so the final row may be partly filled.
                if (index >= items.size()) {
                    break;
                }

                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.height = (int) itemSize;
                params.width = (int) itemSize;

                int marginEdge = (int) getContext().getResources().getDimension(R.dimen.margin_menu_item_edge);
                int marginInside = (int) getContext().getResources().getDimension(R.dimen.margin_menu_item_inside);

                // Outer sides of the grid get the edge margin, and sides facing a neighbour get
                // the inside margin.
                params.leftMargin = j == 0 ? marginEdge : marginInside;
                params.topMargin = i == 0 ? marginEdge : marginInside;
                params.rightMargin = j + 1 == columns ? marginEdge : marginInside;
                params.bottomMargin = i + 1 == rows ? marginEdge : marginInside;
                params.rowSpec = GridLayout.spec(i, 1);
                params.columnSpec = GridLayout.spec(j, 1);

                // The tag and the id both carry the item's position. The key listener finds
                // neighbours with findViewById on the index plus or minus one or plus or minus the
                // column count.
                GridItem gridItem = new GridItem(index, i, j);
                TextView menuItem = items.get(index);
                menuItem.setLayoutParams(params);
                menuItem.setTag(gridItem);
                menuItem.setId(index);
                grid.addView(menuItem);
            }
        }

        needsLayout = false;
    }

    /**
     * Makes the window fill the screen without a status bar and paints it with the black_80 colour
     * resource; the dim amount is set to zero.
     */
    private void configureWindow() {
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setDimAmount(0.0f);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setBackgroundDrawableResource(R.color.black_80);
    }

    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // bringToFront lets the zoomed item draw over its neighbours instead of under them;
            // gaining focus zooms in and losing it zooms out.
            v.bringToFront();
            Animation animation = AnimationUtils.loadAnimation(getContext(),
                    hasFocus ? R.anim.zoomin_20_center : R.anim.zoomout_20_center);
            v.startAnimation(animation);
        }
    };

    /**
     * D-pad moves are done by index arithmetic on the grid. At a grid edge the key is still
     * consumed, so focus stays inside the menu. Right and down check for a missing neighbour,
     * because the last row may be partly filled.
     */
    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean consumed = false;
            // Only key-down is handled; other actions return false and pass on.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }

            GridItem item = (GridItem) v.getTag();
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (item.getColumn() == 0) {
                        consumed = true;
                    } else {
                        // When the column is above zero, index - 1 is always an earlier item in
                        // the same row, so no null check is needed.
                        grid.findViewById(item.getIndex() - 1).requestFocus();
                        consumed = true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (item.getColumn() == grid.getColumnCount() - 1) {
                        consumed = true;
                    } else {
                        // In a partly filled last row the next index may have no view. Focus then
                        // stays put and the key is still consumed.
                        View next = grid.findViewById(item.getIndex() + 1);
                        if (next != null) {
                            next.requestFocus();
                        }
                        consumed = true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (item.getRow() == 0) {
                        consumed = true;
                    } else {
                        // Index minus the column count lies in an earlier row, and every row
                        // before the last is full, so the view exists.
                        grid.findViewById(item.getIndex() - grid.getColumnCount()).requestFocus();
                        consumed = true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (item.getRow() == grid.getRowCount() - 1) {
                        consumed = true;
                    } else {
                        // For example, with 7 items in a 3 x 3 grid, item 5 (row 1, column 2)
                        // pressing down looks for id 8. That id does not exist, so focus stays
                        // put.
                        View newFocusItem = grid.findViewById(item.getIndex() + grid.getColumnCount());
                        if (newFocusItem != null) {
                            newFocusItem.requestFocus();
                        }
                        consumed = true;
                    }
                    break;
                // Other keys return false, so the view and the dialog handle them as usual.
                default:
                    break;
            }

            return consumed;
        }
    };
}
