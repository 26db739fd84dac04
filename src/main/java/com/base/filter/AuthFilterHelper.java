/*
 * Decides whether a request may use admin calls, accepting either an admin token checked by
 * UserService or the node's secret key sent as the secretKey parameter. On refusal it writes a 401
 * JSON body itself, so the caller must stop handling the request when false is returned.
 */
package com.base.filter;

import com.base.model.BaseResp;
import com.base.service.LocalServerService;
import com.base.service.UserService;
import com.base.utils.GsonHelper;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthFilterHelper {

    public static boolean checkMasterKey(LocalServerService localServerService, String key) {
        // getLocalServer creates and stores a key if none exists yet; a missing parameter is null
        // and never equals it.
        return localServerService.getLocalServer().getSecretKey().equals(key);
    }

    /**
     * 管理员 token 或主控密钥通过时返回 true，否则写出 401 并返回 false
     */
    public static boolean filterAdmin(UserService userService, LocalServerService localServerService, HttpServletRequest request, HttpServletResponse response) {
        if (userService.isAdmin(request) || checkMasterKey(localServerService, request.getParameter("secretKey"))) {
            return true;
        }
        try {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setContentType("application/json;charset=UTF-8");
            // BaseResp carries no data here, and Gson skips null fields by default, so the body
            // holds only code 401 and the message.
            response.getWriter().write(GsonHelper.getInstance().toJson(new BaseResp(HttpServletResponse.SC_UNAUTHORIZED, "没有权限，请先登录")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return false;
    }
}
