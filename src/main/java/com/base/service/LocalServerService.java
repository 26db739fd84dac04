/*
 * Keeps this node's identity as the first entry of LocalServer.db and creates it with a random key
 * on first access. Clearing the list makes the next access generate a different key.
 */
package com.base.service;

import com.base.drives.xfdb.XFDataBaseTool;
import com.base.entity.LocalServer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Service;

@Service
public class LocalServerService {

    private final XFDataBaseTool<LocalServer> mDataBaseTool = new XFDataBaseTool<>(LocalServer.class);

    /**
     * 本节点信息，首次使用时生成随机密钥并保存
     */
    public synchronized LocalServer getLocalServer() {
        List<LocalServer> servers = mDataBaseTool.findAll();
        if (!servers.isEmpty()) {
            return servers.get(0);
        }
        // A UUID with its dashes removed gives 32 hex characters.
        LocalServer server = new LocalServer(UUID.randomUUID().toString().replace("-", ""));
        mDataBaseTool.add(server);
        return server;
    }

    /**
     * 重置服务器：删除本节点信息，下次使用时生成新密钥
     */
    public synchronized void removeServer(HttpServletRequest request, HttpServletResponse response) {
        // request and response are not used; an empty array replaces the stored entry.
        mDataBaseTool.saveAll(new ArrayList<>());
    }
}
