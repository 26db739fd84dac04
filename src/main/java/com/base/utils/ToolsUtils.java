/*
 * Adds CORS headers that let any origin call with GET, POST or OPTIONS and send the token header
 * that UserService reads.
 */
package com.base.utils;

import javax.servlet.http.HttpServletResponse;

public class ToolsUtils {

    /**
     * 允许任意来源的页面跨域调用接口
     */
    public static void setAllowAccessOrigin(HttpServletResponse response) {
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        response.setHeader("Access-Control-Allow-Headers", "Content-Type, token");
    }
}
