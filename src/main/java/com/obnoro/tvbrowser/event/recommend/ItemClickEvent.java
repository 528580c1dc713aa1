package com.obnoro.tvbrowser.event.recommend;

public class ItemClickEvent extends RecommendLogItem{
    /**
     * 智能推荐条目点击事件
     */
    public ItemClickEvent(String guid, String category, String tid, String id, String itemInfo) {
        // Null arguments become empty strings in putParam. The id argument is logged under the key
        // pos.
        this.putParam("guid", guid);
        this.putParam("category", category);
        this.putParam("transactionID", tid);
        this.putParam("pos",id);
        this.putParam("itemInfo",itemInfo);
    }
}
