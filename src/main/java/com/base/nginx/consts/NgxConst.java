/*
 * Reads the nginx config directory and binary path from system properties on every call, falling
 * back to OpenResty default locations.
 */
package com.base.nginx.consts;

public class NgxConst {

    /**
     * nginx.conf 所在目录，系统属性 ngx.nginx.conf
     */
    public static String getNginxConfigPath() {
        // Returned without a trailing slash; callers append /conf.d/, /logs/ and similar.
        return System.getProperty("ngx.nginx.conf", "/usr/local/openresty/nginx/conf");
    }

    /**
     * nginx 可执行文件，系统属性 ngx.nginx.bin
     */
    public static String getNginxBinPath() {
        return System.getProperty("ngx.nginx.bin", "/usr/local/openresty/nginx/sbin/nginx");
    }
}
