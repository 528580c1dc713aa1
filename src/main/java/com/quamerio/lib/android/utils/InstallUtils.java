package com.quamerio.lib.android.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public final class InstallUtils {

    /**
     * Hands the APK file to the package installer, in a new task.
     */
    public static void installApk(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private InstallUtils() {}
}
