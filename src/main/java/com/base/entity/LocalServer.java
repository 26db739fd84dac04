/*
 * Holds this node's secret key, the single value that LocalServerService persists and that
 * requests are checked against.
 */
package com.base.entity;

/**
 * 本节点，secretKey 为与主控服务器通信的密钥
 */
public class LocalServer {
    private String secretKey;

    public LocalServer(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
