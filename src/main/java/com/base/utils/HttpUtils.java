/*
 * Fetches a URL as UTF-8 text with bounded timeouts, and streams a local file to a servlet
 * response as a download.
 */
package com.base.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServletResponse;

public class HttpUtils {

    /**
     * GET 请求，返回响应内容；请求失败返回 null
     */
    public static String get(String url) {
        try {
            URLConnection connection = new URL(url).openConnection();
            // Allows 5 s to connect and 10 s per read, so a dead peer fails within those bounds
            // instead of hanging.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                FileUtils.copy(in, out);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Any IOException, including the one raised for an error status such as the test
            // server's 404, becomes null.
            return null;
        }
    }

    /**
     * 把本地文件作为附件写到响应中
     */
    public static void proxyUrlFile(HttpServletResponse response, String path, String contentType, String fileName) throws IOException {
        File file = new File(path);
        response.setContentType(contentType == null ? "application/octet-stream" : contentType);
        // Without a fileName, the attachment takes the file's own name, for example error.log.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + (fileName == null ? file.getName() : fileName) + "\"");
        // A missing file throws here, after the headers have already been set.
        Files.copy(file.toPath(), response.getOutputStream());
    }
}
