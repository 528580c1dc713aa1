/*
 * Builds a recommendation item-click record as a flat string map of guid, category, transactionID,
 * pos and itemInfo, each stored unencoded.
 */
package com.obnoro.tvbrowser.event.recommend;

public class ItemClickEvent extends RecommendLogItem{
    /**
     * 智能推荐条目点击事件
     */
    public ItemClickEvent(String guid, String category, String tid, String position, String itemInfo) {
        // Null arguments become empty strings in putParam.
        this.putParam("guid", guid);
        this.putParam("category", category);
        this.putParam("transactionID", tid);
        this.putParam("pos",position);
        this.putParam("itemInfo",itemInfo);
    }
}
