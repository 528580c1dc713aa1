/*
 * Describes one grid cell: its row and column, its rowSpec and columnSpec, a title, a picture and
 * an ActionItem. isValid checks whether the cell fits a grid of a given size, and equals compares
 * only these four placement numbers.
 */
package com.obnoro.tvbrowser.bean;

import com.obnoro.tvbrowser.action.ActionItem;

public class GridItem {

    private String  title;
    private String  pic;
    private int     column;
    private int     columnSpec;
    private int     row;
    private int     rowSpec;
    /**
     * Stays -1 until an index comes through the three-argument constructor or setIndex.
     */
    private int     mIndex = -1;

    private ActionItem actionItem;

    public GridItem() {
    }

    public GridItem(int index, int row, int column) {
        mIndex = index;
        this.row = row;
        this.column = column;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (null != o) {
            if (!(o instanceof GridItem)) {
                result = super.equals(o);
            } else {
                GridItem item = (GridItem) o;
                if (column == item.column && columnSpec == item.columnSpec
                        && row == item.row && rowSpec == item.rowSpec) {
                    result = true;
                }
            }
        }
        return result;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public int getColumnSpec() {
        return columnSpec;
    }

    public void setColumnSpec(int columnSpec) {
        this.columnSpec = columnSpec;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getRowSpec() {
        return rowSpec;
    }

    public void setRowSpec(int rowSpec) {
        this.rowSpec = rowSpec;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public ActionItem getActionItem() {
        return actionItem;
    }

    public void setActionItem(ActionItem actionItem) {
        this.actionItem = actionItem;
    }

    /**
     * Example: with columnCount 4, column 2 and columnSpec 2, the sum is 4 <= 4, so the cell is
     * valid; columnSpec 3 gives 5 > 4, which is invalid. Any negative field, or a column or row
     * count of zero or less, also gives false.
     */
    public boolean isValid(int columnCount, int rowCount) {
        boolean isValid = column >= 0 && columnSpec >= 0 && row >= 0 && rowSpec >= 0;
        isValid = isValid && columnCount > 0 && rowCount > 0;
        isValid = isValid && (column+columnSpec) <= columnCount
                && (row + rowSpec) <= rowCount;
        return isValid;
    }
}
