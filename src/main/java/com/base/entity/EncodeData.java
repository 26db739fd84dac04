/*
 * Wraps a request body whose data field holds Base64 text and decodes it to a UTF-8 string; for
 * example, aGk= gives hi.
 */
package com.base.entity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * postConfig.do 的请求体：{"data": "UTF-8 文本的 Base64"}
 */
public class EncodeData {
    private String data;

    public String getDecodeData() {
        // Input that is not valid Base64 makes the decoder throw IllegalArgumentException.
        return new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
    }
}
