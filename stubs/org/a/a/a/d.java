// Stand-in for obfuscated commons-io FilenameUtils, handed to org.apache.commons.io.FilenameUtils.
package org.a.a.a;

import org.apache.commons.io.FilenameUtils;

public class d {
    public static String d(String fileName) {
        return FilenameUtils.getName(fileName);
    }

    public static String e(String fileName) {
        return FilenameUtils.getExtension(fileName);
    }
}
