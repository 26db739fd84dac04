/*
 * Holds one domain's status figures: active and flow counts, hit, miss and reqt values, a type,
 * and a nested StatusBean with response counts grouped by status class. Under Gson's default field
 * mapping the field names are the JSON keys, so renaming a field changes the JSON.
 */
package com.base.entity;

/**
 * 一个域名的状态：每秒速率或累计值
 */
public class DomainStatus {
    private long active;
    private long flow;
    private float reqt;
    private float miss;
    private float hit;
    private int type;
    /**
     * Null until set; no default StatusBean is created.
     */
    private StatusBean status;

    /**
     * Four counters, one per status class; with field-based JSON they appear as code_200,
     * code_300, code_400 and code_500 exactly as declared.
     */
    public static class StatusBean {
        private long code_200;
        private long code_300;
        private long code_400;
        private long code_500;

        public long getCode_200() {
            return code_200;
        }

        public void setCode_200(long code_200) {
            this.code_200 = code_200;
        }

        public long getCode_300() {
            return code_300;
        }

        public void setCode_300(long code_300) {
            this.code_300 = code_300;
        }

        public long getCode_400() {
            return code_400;
        }

        public void setCode_400(long code_400) {
            this.code_400 = code_400;
        }

        public long getCode_500() {
            return code_500;
        }

        public void setCode_500(long code_500) {
            this.code_500 = code_500;
        }
    }

    public long getActive() {
        return active;
    }

    public void setActive(long active) {
        this.active = active;
    }

    public long getFlow() {
        return flow;
    }

    public void setFlow(long flow) {
        this.flow = flow;
    }

    public float getReqt() {
        return reqt;
    }

    public void setReqt(float reqt) {
        this.reqt = reqt;
    }

    public float getMiss() {
        return miss;
    }

    public void setMiss(float miss) {
        this.miss = miss;
    }

    public float getHit() {
        return hit;
    }

    public void setHit(float hit) {
        this.hit = hit;
    }

    /**
     * type has a setter but no getter, so only field-based serialization reads it.
     */
    public void setType(int type) {
        this.type = type;
    }

    public StatusBean getStatus() {
        return status;
    }

    public void setStatus(StatusBean status) {
        this.status = status;
    }
}
