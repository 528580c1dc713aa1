package com.obnoro.tvbrowser.bean;

import java.util.List;

/**
 * One tab of the home tab list (Gson bean): its title, the scene name sent with click logs, and
 * the grid of items with its column and row counts.
 */
public class Tab {

    private String title;
    private String sceneName;
    private List<GridItem> itemList;
    private int columnCount;
    private int rowCount;

    public String getTitle() {
        return title;
    }

    public String getSceneName() {
        return sceneName;
    }

    public List<GridItem> getItemList() {
        return itemList;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getRowCount() {
        return rowCount;
    }
}
