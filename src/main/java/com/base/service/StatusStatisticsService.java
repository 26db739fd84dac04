/*
 * Appends periodic status records to StatusStatistics.db and rewrites the whole file on each add.
 */
package com.base.service;

import com.base.drives.xfdb.XFDataBaseTool;
import com.base.entity.StatusStatistics;

import org.springframework.stereotype.Service;

@Service
public class StatusStatisticsService {

    private final XFDataBaseTool<StatusStatistics> mDataBaseTool = new XFDataBaseTool<>(StatusStatistics.class);

    public void addRecord(StatusStatistics record) {
        mDataBaseTool.add(record);
    }
}
