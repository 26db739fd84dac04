/*
 * Treats a request as admin when its token equals the ngx.admin.token system property.
 */
package com.base.service;

import com.base.utils.TextUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

@Service
public class UserService {

    /**
     * 请求的 token（请求头，否则参数）等于非空的系统属性 ngx.admin.token
     */
    public boolean isAdmin(HttpServletRequest request) {
        String adminToken = System.getProperty("ngx.admin.token", "");
        String token = request.getHeader("token");
        // A token header, even an empty one, takes precedence over the parameter; when the
        // property is unset or empty, no request is admin.
        if (token == null) {
            token = request.getParameter("token");
        }
        return !TextUtils.isEmpty(adminToken) && adminToken.equals(token);
    }
}
