// Stand-in for the Yunshang SDK manager: init is recorded, nothing runs.
package com.yunshang.android.sdk.manager;

import android.content.Context;
import android.util.Log;

public class SdkManager {
    private static SdkManager instance;

    public static synchronized SdkManager getInstance(Context context) {
        if (instance == null) {
            instance = new SdkManager();
        }
        return instance;
    }

    public void init(int key) {
        Log.d("SdkManager", "init " + key);
    }
}
