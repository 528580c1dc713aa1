/*
 * Opens a local file in whichever app handles its type.
 */
package com.quamerio.lib.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

public final class IntentUtils {

    /**
     * Views the file with the MIME type of its extension, in a new task.
     */
    public static void openFile(Context context, String path) {
        String name = new File(path).getName();
        // Takes the text after the last dot; a name with no dot yields the whole name, and an
        // unknown extension gives a null MIME type.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
        // Needed because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private IntentUtils() {}
}
