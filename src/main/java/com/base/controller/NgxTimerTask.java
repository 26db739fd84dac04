/*
 * Runs the scheduled maintenance jobs for the local nginx/OpenResty host: a per-minute heartbeat
 * to the master, log truncation and deletion, a health check that refreshes all configuration when
 * the server is down or its config test fails, and traffic statistics collection. Statistics move
 * in two stages. Every 5 seconds updateCurrentStatus polls the local status endpoint and turns the
 * difference from the previous totals into per-domain values. Every 5 minutes
 * recordStatusStatistics stores whatever snapshot is current. Both public static snapshots are
 * also read directly by ApiNgxCommonController.
 */
package com.base.controller;

import com.base.entity.DomainStatus;
import com.base.entity.FileStatistics;
import com.base.entity.StatusStatistics;
import com.base.model.NginxModuleVtsResp;
import com.base.nginx.consts.NginxTools;
import com.base.service.FileStatisticsService;
import com.base.service.LocalServerService;
import com.base.service.MasterServerService;
import com.base.service.NgxConfigService;
import com.base.service.NgxHostService;
import com.base.service.ServerService;
import com.base.service.StatusStatisticsService;
import com.base.utils.GsonHelper;
import com.base.utils.HttpUtils;
import com.base.utils.TextUtils;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class NgxTimerTask {

    @Autowired
    protected ServerService mServerService;

    @Autowired
    protected LocalServerService mLocalServerConfigService;

    @Autowired
    protected NgxHostService mNgxHostService;

    @Autowired
    protected NgxConfigService mNgxConfigService;

    @Autowired
    protected FileStatisticsService mFileStatisticsService;

    @Autowired
    protected StatusStatisticsService mStatusStatisticsService;

    @Autowired
    protected MasterServerService mMasterServerService;

    /**
     * Counts minute ticks of deleteNginxAccessLog; being static, it is one counter per JVM and
     * restarts from 0 with the process.
     */
    private static int sLogTimeCount = 0;
    /**
     * At one tick per minute, 1440 ticks make one day.
     */
    private static int MAX_DELETE_LOG_TIME = 1440;

    private static final int RECORD_MAX_COUNT_TIME = 5;
    /**
     * Passed to calculateAverageValue as the time between the two totals compared, so it matches
     * the 5-second cron of updateCurrentStatus.
     */
    private static final int UPDATE_CURRENT_STATUS_INTERVAL = 5;//每5秒记录一次
    private int currentCount = 0;

    /**
     * Totals from the most recent poll, kept as the baseline for the next poll and served as they
     * are by getNginxStatus.
     */
    public static NginxModuleVtsResp sLastDomainStatusTotal;
    /**
     * Per-domain values keyed by host, derived from the last two polls; null until
     * updateCurrentStatus has run once.
     */
    public static JsonObject sDomainStatusBySecs;

    @Scheduled(cron="0 */1 * * * ?")
    public void notifyMasterToAlive() {
        mMasterServerService.notifyMasterToAlive();
    }

    @Scheduled(cron="0 */1 * * * ?")
    public void deleteNginxAccessLog () {
        // The counter is checked before it is incremented, so execLogCommand(0) first runs on tick
        // 1442; the reset leaves the counter at 1 after that tick, so later runs come every 1441
        // ticks.
        if (sLogTimeCount > MAX_DELETE_LOG_TIME){
            sLogTimeCount = 0;
            NginxTools.getInstance().execLogCommand(0);
        }
        sLogTimeCount ++;
    }

    /**
     * 定时检测nginx运行状态，如果nginx挂了或配置有问题，刷新全部配置
     */
    @Scheduled(cron="0 */5 * * * ?")
    public void checkOpenrestyStatus() {
        // The liveness check and the config test are independent, so refreshAllConfig can run
        // twice in one pass when both fail.
        if (!NginxTools.getInstance().checkOpenRestyAlive()) {
            // 异常则刷新配置
            mNgxConfigService.refreshAllConfig();
        }
        // checkNginxConfigIsLegal reports an invalid config by throwing, and any exception it
        // raises triggers the refresh.
        try {
            NginxTools.getInstance().checkNginxConfigIsLegal();
        } catch (Exception e) {
            // 配置测试不合法则刷新配置
            mNgxConfigService.refreshAllConfig();
        }
    }

    /**
     * 每天0点 清空error.log
     */
    @Scheduled(cron="0 0 0 * * ?")
    public void deleteLogFile() {
        NginxTools.getInstance().execEmptyFile("/usr/local/openresty/nginx/conf/logs/error.log");
    }

    /**
     * 每天23点 清空java 日志
     */
    @Scheduled(cron="0 0 23 * * ?")
    public void deleteJavaLogFile() {
        NginxTools.getInstance().execFileDeleteAll("/root/NgExpert/apache-tomcat-8.5.57/logs/");
    }

    /**
     * 统计域名访问排序  每分钟采集一次
     */
    @Scheduled(cron="0/60 * * * * ?")
    public void recordFileStatistics() {
        String json = HttpUtils.get("http://127.0.0.1:2222/get_rank");
        // A null or empty reply from the local rank endpoint skips this run.
        if (!TextUtils.isEmpty(json)) {
            try {
                List<FileStatistics> statistics = GsonHelper.getInstance().fromListJson(json, FileStatistics.class);
                if (statistics != null && statistics.size() > 0) {
                    statistics.forEach(fileStatistics -> {
                        if (!TextUtils.isEmpty(fileStatistics.getHost()) && !fileStatistics.getHost().contains("127.0.0.1") && !fileStatistics.getPath().endsWith("/")) {
                            mFileStatisticsService.addRecord(fileStatistics);
                        }
                    });
                }
            } catch (Exception e) {
                // An exception from parsing or from any addRecord call ends the run here, so
                // entries after the failing one are not stored.
                e.printStackTrace();
            }
        }
    }

    /**
     * 统计各个域名状态数据  每5分钟采集一次
     */
    @Scheduled(cron="0 */5 * * * ?")
    public void recordStatusStatistics() {
        // There is nothing to store before the first 5-second poll.
        if(sDomainStatusBySecs == null) {
            return;
        }
        sDomainStatusBySecs.entrySet().forEach(entry -> {
            StatusStatistics statusStatistics = new StatusStatistics();
            statusStatistics.setHost(entry.getKey());
            DomainStatus domainStatus = GsonHelper.getInstance().fromJson(entry.getValue(), DomainStatus.class);
            statusStatistics.setActive(domainStatus.getActive());
            statusStatistics.setFlow(domainStatus.getFlow());
            statusStatistics.setHit(domainStatus.getHit());
            statusStatistics.setReqt(domainStatus.getReqt());
            statusStatistics.setMiss(domainStatus.getMiss());
            // The four status-code counts are copied only when the domain's object has a status
            // block; otherwise they keep the values StatusStatistics starts with.
            if (domainStatus.getStatus() != null) {
                statusStatistics.setStatus200(domainStatus.getStatus().getCode_200());
                statusStatistics.setStatus300(domainStatus.getStatus().getCode_300());
                statusStatistics.setStatus400(domainStatus.getStatus().getCode_400());
                statusStatistics.setStatus500(domainStatus.getStatus().getCode_500());
            }
            // Each row gets the time of insertion, not the time of the poll that produced the
            // values.
            statusStatistics.setAddTime(new Date());
            mStatusStatisticsService.addRecord(statusStatistics);
        });
        currentCount = 0;
    }

    /**
     * 统计各个域名状态数据  每5秒采集一次
     */
    @Scheduled(cron="0/5 * * * * ?")
    public void updateCurrentStatus() {
        String json = HttpUtils.get("http://127.0.0.1:2222/domain_status");
        NginxModuleVtsResp newValue = NginxModuleVtsResp.parserJson(json);
        // The previous totals must be read here before sLastDomainStatusTotal is overwritten on
        // the next line; swapping the two statements would compare the new totals with themselves.
        sDomainStatusBySecs = NginxModuleVtsResp.calculateAverageValue(sLastDomainStatusTotal, newValue, UPDATE_CURRENT_STATUS_INTERVAL);
        sLastDomainStatusTotal = newValue;
    }
}
