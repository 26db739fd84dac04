/*
 * Uniform JSON reply with a code, a message and optional data; it has setters only, so its values
 * are read through serialization.
 */
package com.base.model;

public class BaseResp {
    private int code;
    private String msg;
    private Object data;

    public BaseResp() {
    }

    public BaseResp(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
