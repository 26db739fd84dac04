/*
 * Keeps every entity of one class as a single JSON array file, named after the class's simple
 * name, under the db directory. Reads parse the whole file with GsonHelper, and each write
 * replaces the whole file, so add is a read, an append and a full rewrite. All three methods lock
 * the tool instance, which keeps concurrent add calls on one tool from losing each other's
 * records.
 */
package com.base.drives.xfdb;

import com.base.drives.DatabaseConst;
import com.base.utils.FileUtils;
import com.base.utils.GsonHelper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 以 JSON 数组文件保存一类实体，文件为 db 目录下的 类名.db
 */
public class XFDataBaseTool<T> {

    public String dbName;

    private final Class<T> mClass;

    public XFDataBaseTool(Class<T> clazz) {
        mClass = clazz;
        dbName = clazz.getSimpleName() + ".db";
    }

    /**
     * Built on every call, so a later change to ngx.base.path redirects the file.
     */
    private String getPath() {
        return DatabaseConst.getDbBasePath() + dbName;
    }

    public synchronized List<T> findAll() {
        try {
            if (!new File(getPath()).exists()) {
                return new ArrayList<>();
            }
            List<T> list = GsonHelper.getInstance().fromListJson(FileUtils.readText(getPath()), mClass);
            // Gson yields null for an empty file, and that is turned into an empty list.
            return list == null ? new ArrayList<>() : list;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized void saveAll(List<T> list) {
        try {
            FileUtils.saveText(getPath(), GsonHelper.getInstance().toJson(list));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized void add(T t) {
        List<T> list = findAll();
        list.add(t);
        saveAll(list);
    }
}
