// Stand-in for obfuscated commons-io FileUtils, handed to org.apache.commons.io.FileUtils.
package org.a.a.a;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class c {
    public static void a(InputStream source, File destination) throws IOException {
        FileUtils.copyInputStreamToFile(source, destination);
    }

    public static void d(File directory) throws IOException {
        FileUtils.deleteDirectory(directory);
    }
}
