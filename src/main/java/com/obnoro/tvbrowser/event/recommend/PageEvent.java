/*
 * Builds a recommendation page-exposure record of guid, category, transactionID and pageInfo; null
 * values become empty strings.
 */
package com.obnoro.tvbrowser.event.recommend;

public class PageEvent extends RecommendLogItem{
    /**
     * 智能推荐页面曝光事件
     */
    public PageEvent(String guid, String category, String tid, String pageInfo) {
        this.putParam("guid", guid);
        this.putParam("category", category);
        this.putParam("transactionID", tid);
        this.putParam("pageInfo", pageInfo);
    }
}
