/*
 * Resolves the data directory from the ngx.base.path system property, falling back to
 * /root/NgExpert/, and derives the db directory beneath it.
 */
package com.base.drives;

public class DatabaseConst {

    /**
     * 数据目录，系统属性 ngx.base.path，以 / 结尾
     */
    public static String getBasePath() {
        String path = System.getProperty("ngx.base.path", "/root/NgExpert/");
        // Ensures exactly one trailing slash so callers can append names: /tmp/x becomes /tmp/x/,
        // and getDbBasePath then gives /tmp/x/db/.
        return path.endsWith("/") ? path : path + "/";
    }

    public static String getDbBasePath() {
        return getBasePath() + "db/";
    }
}
