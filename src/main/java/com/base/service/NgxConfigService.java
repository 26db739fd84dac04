/*
 * Stores nginx snippets by key in NgxConfig.db and turns them into files under conf.d.
 * saveToServer replaces the entry with the same key, saves the list, then calls refreshAllConfig,
 * which rewrites every stored snippet, runs nginx -t, and then reloads or starts nginx. Both
 * methods lock the service, so a save and a refresh cannot interleave their file writes.
 */
package com.base.service;

import com.base.drives.xfdb.XFDataBaseTool;
import com.base.entity.NgxConfig;
import com.base.nginx.consts.NginxTools;
import com.base.nginx.consts.NgxConst;
import com.base.utils.FileUtils;
import com.base.utils.ShellUtils;
import com.base.utils.TextUtils;
import com.base.utils.test.ISaveInterface;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class NgxConfigService {

    private final XFDataBaseTool<NgxConfig> mDataBaseTool = new XFDataBaseTool<>(NgxConfig.class);

    public List<NgxConfig> getNgxConfigList(String key) {
        // key must not be null, because equals is called on it.
        return getNgxMyConfigList().stream().filter(config -> key.equals(config.getNgxKey())).collect(Collectors.toList());
    }

    public List<NgxConfig> getNgxMyConfigList() {
        return mDataBaseTool.findAll();
    }

    public NgxConfig getNgxConfigEntity(String key, String value) {
        // A null or empty value yields null instead of an entity.
        return TextUtils.isEmpty(value) ? null : new NgxConfig(key, value);
    }

    /**
     * 保存配置（替换同 key 的配置）并刷新全部配置
     */
    public synchronized void saveToServer(ISaveInterface saveData) {
        List<NgxConfig> configs = getNgxMyConfigList();
        configs.removeIf(config -> config.getNgxKey().equals(saveData.getNgxKey()));
        configs.add(new NgxConfig(saveData.getNgxKey(), saveData.getNgxValue()));
        // The list is saved before nginx tests it, so a snippet that fails the test stays stored
        // and on disk until the same key is saved again, as the test does with its broken site.
        mDataBaseTool.saveAll(configs);
        refreshAllConfig();
    }

    /**
     * 把全部配置写到 conf.d/key.conf，测试通过后重载 nginx，nginx 未运行则启动
     */
    public synchronized void refreshAllConfig() {
        NginxTools tools = NginxTools.getInstance();
        try {
            for (NgxConfig config : getNgxMyConfigList()) {
                // The key becomes the file name, so key site writes conf.d/site.conf; all files
                // are written before nginx -t so that the test checks what was just written.
                FileUtils.saveText(NgxConst.getNginxConfigPath() + "/conf.d/" + config.getNgxKey() + ".conf", config.getNgxValue());
            }
            tools.checkNginxConfigIsLegal();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        // Reload only signals a running master, so a dead nginx is started instead.
        ShellUtils.CommandResult result = tools.checkOpenRestyAlive() ? tools.execReload() : tools.execStart();
        if (result.result != 0) {
            throw new RuntimeException(result.errorMsg);
        }
    }
}
