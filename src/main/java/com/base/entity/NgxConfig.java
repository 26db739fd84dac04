/*
 * Represents one stored nginx snippet: the key names the conf.d file key.conf and the value is its
 * text. Implementing ISaveInterface lets it be passed straight to NgxConfigService.saveToServer.
 */
package com.base.entity;

import com.base.utils.test.ISaveInterface;

/**
 * 按 key 保存的一段 nginx 配置
 */
public class NgxConfig implements ISaveInterface {
    private String ngxKey;
    private String ngxValue;

    public NgxConfig(String ngxKey, String ngxValue) {
        this.ngxKey = ngxKey;
        this.ngxValue = ngxValue;
    }

    @Override
    public String getNgxKey() {
        return ngxKey;
    }

    @Override
    public String getNgxValue() {
        return ngxValue;
    }
}
