/*
 * Reads a bundled asset through the global app context and decodes it with FileUtils.readStream.
 */
package com.quamerio.lib.android.content.assets;

import com.quamerio.lib.android.app.AppContextHolder;
import com.quamerio.lib.android.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;

public final class AssetReader {

    /**
     * The whole asset as UTF-8 text.
     */
    public static String readText(String assetName) throws IOException {
        InputStream in = AppContextHolder.getContext().getAssets().open(assetName);
        try {
            return FileUtils.readStream(in);
        } finally {
            // Closing in finally releases the asset stream even when reading throws; the
            // IOException still reaches the caller.
            in.close();
        }
    }

    private AssetReader() {}
}
