/*
 * Reads and writes whole files or streams as UTF-8 strings. readStream does the decoding both for
 * readFile and for other callers such as AssetReader.
 */
package com.quamerio.lib.android.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Whole text files in UTF-8.
 */
public final class FileUtils {

    public static String readFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            return readStream(in);
        } finally {
            in.close();
        }
    }

    public static void writeFile(String content, String path) throws IOException {
        // FileOutputStream overwrites an existing file, and it throws if the parent directory is
        // missing.
        OutputStream out = new FileOutputStream(path);
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * The caller owns the stream: this reads it to the end but never closes it. Bytes are buffered
     * and decoded once at the end, so a multi-byte character split across two reads still decodes
     * correctly.
     */
    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private FileUtils() {}
}
