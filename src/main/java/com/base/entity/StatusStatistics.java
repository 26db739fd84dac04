/*
 * Write-only record of one host's status figures plus a timestamp, appended to StatusStatistics.db
 * by StatusStatisticsService. It has setters but no getters, so the values are read back only from
 * the stored JSON.
 */
package com.base.entity;

import java.util.Date;

/**
 * 每 5 分钟记录一次的域名状态
 */
public class StatusStatistics {
    /**
     * Gson writes fields in declaration order, and the test's substring check on host, then
     * active, then flow relies on this order.
     */
    private String host;
    private long active;
    private long flow;
    private float hit;
    private float reqt;
    private float miss;
    private long status200;
    private long status300;
    private long status400;
    private long status500;
    private Date addTime;

    public void setHost(String host) {
        this.host = host;
    }

    public void setActive(long active) {
        this.active = active;
    }

    public void setFlow(long flow) {
        this.flow = flow;
    }

    public void setHit(float hit) {
        this.hit = hit;
    }

    public void setReqt(float reqt) {
        this.reqt = reqt;
    }

    public void setMiss(float miss) {
        this.miss = miss;
    }

    public void setStatus200(long status200) {
        this.status200 = status200;
    }

    public void setStatus300(long status300) {
        this.status300 = status300;
    }

    public void setStatus400(long status400) {
        this.status400 = status400;
    }

    public void setStatus500(long status500) {
        this.status500 = status500;
    }

    public void setAddTime(Date addTime) {
        this.addTime = addTime;
    }
}
