/*
 * Package queries made against the global app context.
 */
package com.quamerio.lib.android.util;

import android.content.pm.PackageManager;

import com.quamerio.lib.android.app.AppContextHolder;

public final class AppUtils {

    public static String getCurrentPackageName() {
        return AppContextHolder.getContext().getPackageName();
    }

    /**
     * Only NameNotFoundException counts as not installed. Flags 0 asks for the basic package info,
     * which is enough to show the package exists.
     */
    public static boolean isInstalled(String packageName) {
        try {
            AppContextHolder.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private AppUtils() {}
}
