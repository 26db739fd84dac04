/*
 * Carries only host and path, so any other JSON fields, such as a count, are dropped when parsed
 * into it.
 */
package com.base.entity;

/**
 * 状态服务 get_rank 排行中的一条访问路径
 */
public class FileStatistics {
    private String host;
    private String path;

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }
}
