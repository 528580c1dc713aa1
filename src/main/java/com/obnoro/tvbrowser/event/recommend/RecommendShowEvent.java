package com.obnoro.tvbrowser.event.recommend;

import android.text.TextUtils;

import java.util.List;

public class RecommendShowEvent extends RecommendLogItem {
    /**
     * 智能推荐模块曝光事件
     * 
     * ids 的第一项为 type，其余项以逗号拼接为 videoInfo
     */
    public RecommendShowEvent(String guid, String category, List<String> ids, String tid, String playTime, String position,String origin) {
        this.putParam("guid", guid);
        this.putParam("referrer", category);
        // A list of size 0 or 1 adds neither type nor videoInfo. For example, ["a","b","c"] gives
        // type=a and videoInfo=b,c.
        if(ids != null && ids.size()>1){
            this.putParam("type", ids.get(0));
            StringBuilder builder = new StringBuilder();
            for (int i = 1; i < ids.size(); i++) {
                builder.append(ids.get(i));
                if (i != ids.size() - 1) {
                    builder.append(",");
                }
            }
            this.putParam("videoInfo", builder.toString());
        }
        this.putParam("vvid", tid);
        this.putParam("pt", playTime);
        this.putParam("pos",position);
        // For "homepage", origin is the category, and only if that is non-empty. Any other
        // non-empty origin is sent as it is. An empty origin sets none.
        if(!TextUtils.isEmpty(origin)){
            if (origin.equals("homepage")) {
                if (!TextUtils.isEmpty(category)) {
                    this.putParam("origin", category);
                }
            }else{
                this.putParam("origin", origin);
            }
        }
    }
}
