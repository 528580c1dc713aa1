/*
 * Attaches and detaches ViewTreeObserver global-layout listeners, choosing the removal call by
 * Android API level. It also offers a one-shot wrapper that removes itself on its first callback
 * before forwarding it.
 */
package com.obnoro.tvbrowser.util;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import com.quamerio.lib.android.util.Logger;

public class GlobalLayoutHelper {

    private static final String TAG = GlobalLayoutHelper.class.getSimpleName();

    /**
     * Below API 16 only the older removeGlobalOnLayoutListener exists, so the SDK level picks the
     * call; each path logs which one ran.
     */
    public static void removeLayoutListener(final View view, final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);
            Logger.debug(TAG, "View " + view + " is removing the OnGlobalLayoutListener when " +
                    "Build.VERSION.SDK_INT < 16");
        } else {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
            Logger.debug(TAG, "View " + view + " is removing the OnGlobalLayoutListener when " +
                    "Build.VERSION.SDK_INT >= 16");
        }
    }

    // One-shot listener: detaches itself before forwarding the first layout callback
    public static void addLayoutListener(final View view, final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Removing before forwarding keeps later layout passes from reaching the wrapper;
                // `this` is the anonymous wrapper that was registered, not the caller's listener.
                removeLayoutListener(view, this);
                onGlobalLayoutListener.onGlobalLayout();
            }
        });
    }
}
