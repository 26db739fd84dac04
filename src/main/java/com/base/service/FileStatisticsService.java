/*
 * Appends file access records to FileStatistics.db; each add rewrites the whole file, so its cost
 * grows with the number of stored records.
 */
package com.base.service;

import com.base.drives.xfdb.XFDataBaseTool;
import com.base.entity.FileStatistics;

import org.springframework.stereotype.Service;

@Service
public class FileStatisticsService {

    private final XFDataBaseTool<FileStatistics> mDataBaseTool = new XFDataBaseTool<>(FileStatistics.class);

    public void addRecord(FileStatistics record) {
        mDataBaseTool.add(record);
    }
}
