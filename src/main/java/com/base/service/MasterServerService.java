/*
 * Pings the master URL from ngx.master.url with this node's key as the query string; when the
 * property is unset or empty, nothing is sent.
 */
package com.base.service;

import com.base.utils.HttpUtils;
import com.base.utils.TextUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MasterServerService {

    @Autowired
    protected LocalServerService mLocalServerService;

    /**
     * 通知主控服务器（系统属性 ngx.master.url）本节点在线，并带上本节点密钥
     */
    public void notifyMasterToAlive() {
        String url = System.getProperty("ngx.master.url", "");
        if (!TextUtils.isEmpty(url)) {
            // A URL ending in /alive gets ?secretKey= and the key appended. The reply is ignored,
            // and HttpUtils.get returns null on failure, so an unreachable master does not throw.
            HttpUtils.get(url + "?secretKey=" + mLocalServerService.getLocalServer().getSecretKey());
        }
    }
}
