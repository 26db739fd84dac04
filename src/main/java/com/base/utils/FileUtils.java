/*
 * Reads and writes whole UTF-8 text files and copies streams for HttpUtils and ShellUtils.
 */
package com.base.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils {

    public static String readText(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    public static void saveText(String path, String text) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            // Creates any missing parent directories first, and Files.write then replaces any
            // existing content.
            file.getParentFile().mkdirs();
        }
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop; neither stream is closed
        // here.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
