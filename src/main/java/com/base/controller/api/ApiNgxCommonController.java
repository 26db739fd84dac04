/*
 * Serves the /api/ngx/ HTTP API. It reads and saves nginx configuration entries, runs nginx and
 * firewall commands, streams log and config-backup files, restores a backup, and reports live
 * traffic status. getConfig, postConfig, command and the download and apply handlers first call
 * AuthFilterHelper.filterAdmin and return no body when it refuses; getConfigList instead requires
 * the master secret key. Configuration changes go through NgxConfigService, whose refreshAllConfig
 * is called after a restore or on request. The status handlers read the static snapshots refreshed
 * by NgxTimerTask and, like proxyCall, splice raw JSON into a serialized BaseResp by replacing a
 * placeholder string.
 */
package com.base.controller.api;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.base.controller.BaseController;
import com.base.controller.NgxTimerTask;
import com.base.drives.DatabaseConst;
import com.base.drives.xfdb.XFDataBaseTool;
import com.base.entity.EncodeData;
import com.base.entity.NgxConfig;
import com.base.filter.AuthFilterHelper;
import com.base.model.BaseResp;
import com.base.nginx.consts.NginxTools;
import com.base.nginx.consts.NgxConst;
import com.base.service.LocalServerService;
import com.base.service.NgxConfigService;
import com.base.service.NgxHostService;
import com.base.service.ServerService;
import com.base.utils.FileUtils;
import com.base.utils.GsonHelper;
import com.base.utils.HttpUtils;
import com.base.utils.ListUtil;
import com.base.utils.ShellUtils;
import com.base.utils.TextUtils;
import com.base.utils.ToolsUtils;
import com.base.utils.test.ISaveInterface;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@CrossOrigin
@Controller
@RequestMapping("/api/ngx/")
public class ApiNgxCommonController extends BaseController {

    @Autowired
    protected ServerService mServerService;

    @Autowired
    protected LocalServerService mLocalServerConfigService;

    @Autowired
    protected NgxConfigService mNgxConfigService;

    @Autowired
    protected NgxHostService mNgxHostService;

    /**
     * Looks up the stored entries for the key and, when there is at least one, returns the entity
     * getNgxConfigEntity builds from the first entry's stored value. An unknown key leaves the
     * data unset but still answers 200 "success"; exceptions become 500 with their message.
     */
    @ResponseBody
    @RequestMapping("/getConfig.do")
    public BaseResp getConfig(HttpServletRequest request, HttpServletResponse response) {
        ToolsUtils.setAllowAccessOrigin(response);
        if (!AuthFilterHelper.filterAdmin(mUserServiceImpl, mLocalServerConfigService, request, response)) {
            return null;
        }
        BaseResp baseResp = new BaseResp(HttpURLConnection.HTTP_OK, "success");
        // A missing key and a blank key both end up as an empty string, which the check below
        // rejects.
        String key = "";
        if (TextUtils.hasParameter(request, "key")) {
            key = TextUtils.getParameter(request, "key", "");
        }
        if(TextUtils.isEmpty(key)) {
            baseResp.setCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
            baseResp.setMsg("key不能为空");
            return baseResp;
        }
        try {
            List<NgxConfig> ngxConfigs = mNgxConfigService.getNgxConfigList(key);
            if (!CollectionUtils.isEmpty(ngxConfigs)) {
                baseResp.setData(mNgxConfigService.getNgxConfigEntity(key, ngxConfigs.get(0).getNgxValue()));
            }
        } catch (Exception e) {
            baseResp.setCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
            baseResp.setMsg(e.getMessage());
        }
        return baseResp;
    }

    /**
     * Authenticated by the secretKey parameter rather than an admin session. Returns every entry
     * from getNgxMyConfigList when keys is absent; otherwise returns the matching entries in the
     * order the keys were given.
     */
    @ResponseBody
    @RequestMapping("/getConfigList.do")
    public BaseResp getConfigList(HttpServletRequest request, HttpServletResponse response) {
        ToolsUtils.setAllowAccessOrigin(response);
        BaseResp baseResp = new BaseResp(HttpURLConnection.HTTP_OK, "success");
        String secretKey = "";
        String[] keys = null;
        if (TextUtils.hasParameter(request, "keys")) {
            // For example, keys=a,b gives ["a","b"], while an empty keys= gives [""] of length 1,
            // not 0. The full list is then not returned, and only an entry whose key is the empty
            // string could match.
            keys = TextUtils.getParameter(request, "keys", "").split(",");
        }
        if (TextUtils.hasParameter(request, "secretKey")) {
            secretKey = TextUtils.getParameter(request, "secretKey", "");
        }
        if(TextUtils.isEmpty(secretKey) || !AuthFilterHelper.checkMasterKey(mLocalServerConfigService, secretKey)) {
            baseResp.setCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
            baseResp.setMsg("key不能为空或非法");
            return baseResp;
        }
        List<NgxConfig> ngxConfigList = mNgxConfigService.getNgxMyConfigList();
        if (keys == null || keys.length == 0) {
            baseResp.setCode(HttpURLConnection.HTTP_OK);
            baseResp.setData(ngxConfigList);
            return baseResp;
        }
        List<NgxConfig> tempList = new ArrayList<>();
        // A key repeated in the request adds its entry again, and keys with no match are skipped
        // without error.
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            NgxConfig config = ListUtil.find(ngxConfigList, new ListUtil.Condition<NgxConfig>() {
                @Override
                public boolean test(NgxConfig ngxConfig) {
                    return ngxConfig.getNgxKey().equals(key);
                }
            });
            if (config != null) {
                tempList.add(config);
            }
        }
        baseResp.setData(tempList);
        return baseResp;
    }

    /**
     * The request body carries the encoded value. Its decoded text is turned into a saveable
     * entity for the key and handed to saveToServer; only RuntimeException is caught.
     */
    @ResponseBody
    @RequestMapping("/postConfig.do")
    public BaseResp postConfig(@RequestBody EncodeData data, HttpServletRequest request, HttpServletResponse response) {
        ToolsUtils.setAllowAccessOrigin(response);
        if (!AuthFilterHelper.filterAdmin(mUserServiceImpl, mLocalServerConfigService, request, response)) {
            return null;
        }
        BaseResp baseResp = new BaseResp(HttpURLConnection.HTTP_OK, "success");
        String key = "";
        if (TextUtils.hasParameter(request, "key")) {
            key = TextUtils.getParameter(request, "key", "");
        }
        if(TextUtils.isEmpty(key)) {
            baseResp.setCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
            baseResp.setMsg("key不能为空");
            return baseResp;
        }

        try {
            ISaveInterface saveData = mNgxConfigService.getNgxConfigEntity(key, data.getDecodeData());
            // A null entity stops the request here, so nothing is saved.
            if(saveData == null) {
                baseResp.setCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
                baseResp.setMsg("请求失败");
                return baseResp;
            }
            mNgxConfigService.saveToServer(saveData);
        } catch (RuntimeException e) {
            baseResp.setCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
            baseResp.setMsg(e.getMessage());
        }
        return baseResp;
    }


    /**
     * Maps the numeric type parameter to one action: -1 refreshes all config, and 0 to 5 are
     * reload, test, stop, reopen, quit and start. Type 6 removes the server record, 7 runs a
     * firewall action and 8 a log command; types 7 and 8 are chosen further by the code parameter.
     */
    @ResponseBody
    @RequestMapping("/command.do")
    public BaseResp execCommand(HttpServletRequest request, HttpServletResponse response) {
        ToolsUtils.setAllowAccessOrigin(response);
        if (!AuthFilterHelper.filterAdmin(mUserServiceImpl, mLocalServerConfigService, request, response)) {
            return null;
        }
        BaseResp baseResp = new BaseResp(HttpURLConnection.HTTP_OK, "success");
        // A missing type defaults to -1, so a bare call runs refreshAllConfig. A type outside
        // -1..8 matches no case and still answers "运行成功!" with null data.
        int type = -1;
        if (TextUtils.hasParameter(request, "type")) {
            type = TextUtils.getParameter(request, "type", -1).intValue();
        }
        int code = -1;
        try {
            ShellUtils.CommandResult result = null;
            switch (type) {
                case -1:
                    mNgxConfigService.refreshAllConfig();
                    break;
                case 0:
                    result = NginxTools.getInstance().execReload();
                    break;
                case 1:
                    result = NginxTools.getInstance().execTestConfig();
                    break;
                case 2:
                    result = NginxTools.getInstance().execStop();
                    break;
                case 3:
                    result = NginxTools.getInstance().execReopen();
                    break;
                case 4:
                    result = NginxTools.getInstance().execQuit();
                    break;
                case 5:
                    result = NginxTools.getInstance().execStart();
                    break;
                case 6:
                    mLocalServerConfigService.removeServer(request, response);
                    // Removal produces no shell output, so a result is built here to carry the
                    // success text back to the client.
                    result = new ShellUtils.CommandResult(HttpURLConnection.HTTP_OK, "重置服务器成功！请退出登录后重新登录！", "");
                    break;
                case 7:
                    if (TextUtils.hasParameter(request, "code")) {
                        code = TextUtils.getParameter(request, "code", -1).intValue();
                    }
                    result = execFirewallCommand(request, code);
                    break;
                case 8:
                    if (TextUtils.hasParameter(request, "code")) {
                        code = TextUtils.getParameter(request, "code", -1).intValue();
                    }
                    // execLogCommand returns only text, so it is wrapped in a CommandResult built
                    // with 0 to give the same shape as the other cases.
                    result = new ShellUtils.CommandResult(0);
                    result.message = NginxTools.getInstance().execLogCommand(code);
                    break;
            }
            baseResp.setMsg("运行成功!");
            baseResp.setData(result);
        } catch (RuntimeException e) {
            baseResp.setCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
            baseResp.setMsg(e.getMessage());
        }
        return baseResp;
    }

    /**
     * Maps code 0 to 7 onto firewall start, stop, restart, state, list, and port open, close and
     * state. The port is read from the request and used only by codes 5 to 7; it defaults to -1
     * when absent.
     */
    private ShellUtils.CommandResult execFirewallCommand(HttpServletRequest request, int code) {
        int port = -1;
        if (TextUtils.hasParameter(request, "port")) {
            port = TextUtils.getParameter(request, "port", -1).intValue();
        }
        switch (code) {
            case 0:
                return NginxTools.getInstance().execFirewallStart();
            case 1:
                return NginxTools.getInstance().execFirewallStop();
            case 2:
                return NginxTools.getInstance().execFirewallRestart();
            case 3:
                return NginxTools.getInstance().execFirewallState();
            case 4:
                return NginxTools.getInstance().execFirewallList();
            case 5:
                return NginxTools.getInstance().execFirewallPortOpen(port);
            case 6:
                return NginxTools.getInstance().execFirewallPortClose(port);
            case 7:
                return NginxTools.getInstance().execFirewallPortState(port);
        }
        // Any other code, including the -1 default, gives a null result.
        return null;
    }

    /**
     * Streams error.log from the logs folder under the nginx config path, offered under that file
     * name.
     */
    @RequestMapping("/downloadLog.do")
    public void downloadLog(HttpServletRequest request, HttpServletResponse response) {
        if (!AuthFilterHelper.filterAdmin(mUserServiceImpl, mLocalServerConfigService, request, response)) {
            return;
        }
        try {
            HttpUtils.proxyUrlFile(response, NgxConst.getNginxConfigPath() + "/logs/error.log", null, "error.log");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as downloadLog, for access.log.
     */
    @RequestMapping("/downloadAccessLog.do")
    public void accessLog(HttpServletRequest request, HttpServletResponse response) {
        if (!AuthFilterHelper.filterAdmin(mUserServiceImpl, mLocalServerConfigService, request, response)) {
            return;
        }
        try {
            HttpUtils.proxyUrlFile(response, NgxConst.getNginxConfigPath() + "/logs/access.log", null, "access.log");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Serves the NgxConfig database file as config.bkp, the same file applyConfig overwrites when
     * restoring.
     */
    @RequestMapping("/downloadConfig.do")
    public void downloadConfig(HttpServletRequest request, HttpServletResponse response) {
        if (!AuthFilterHelper.filterAdmin(mUserServiceImpl, mLocalServerConfigService, request, response)) {
            return;
        }
        try {
            String configPath = DatabaseConst.getDbBasePath() + new XFDataBaseTool<>(NgxConfig.class).dbName;
            HttpUtils.proxyUrlFile(response, configPath, null, "config.bkp");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The path request parameter is passed directly to proxyUrlFile with no download name.
     */
    @RequestMapping("/downloadFile.do")
    public void downloadFile(HttpServletRequest request, HttpServletResponse response, String path) {
        if (!AuthFilterHelper.filterAdmin(mUserServiceImpl, mLocalServerConfigService, request, response)) {
            return;
        }
        try {
            HttpUtils.proxyUrlFile(response, path, null, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores configuration from a .bkp file. The path is taken relative to
     * DatabaseConst.getBasePath(), the file's text replaces the NgxConfig database file, and
     * refreshAllConfig then runs.
     */
    @ResponseBody
    @RequestMapping("/applyConfig.do")
    public BaseResp applyConfig(HttpServletRequest request, HttpServletResponse response, String configPath) {
        ToolsUtils.setAllowAccessOrigin(response);
        if (!AuthFilterHelper.filterAdmin(mUserServiceImpl, mLocalServerConfigService, request, response)) {
            return null;
        }
        BaseResp resp = new BaseResp();
        try {
            // For example, configPath=backup/a.bkp passes and becomes getBasePath() plus
            // backup/a.bkp; a.txt or an empty value is rejected before any file is touched.
            if (TextUtils.isEmpty(configPath) || !configPath.endsWith(".bkp")) {
                resp.setCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
                resp.setMsg("配置路径为空或文件不合法");
                return resp;
            }
            configPath = DatabaseConst.getBasePath() + configPath;
            if (new File(configPath).exists()) {
                String jsonConfig = FileUtils.readText(configPath);
                // This is the same location downloadConfig serves, so a file it produced can be
                // applied back here.
                String configLocalPath = DatabaseConst.getDbBasePath() + new XFDataBaseTool<NgxConfig>(NgxConfig.class).dbName;
                FileUtils.saveText(configLocalPath, jsonConfig);
                resp.setCode(HttpURLConnection.HTTP_OK);
                resp.setMsg("配置成功");
                // The refresh runs only after the new file is saved. If it throws, the catch below
                // replaces the 200 already set with 500.
                mNgxConfigService.refreshAllConfig();
            } else {
                resp.setCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
                resp.setMsg("配置路径不存在");
            }
        } catch (Exception e) {
            e.printStackTrace();
            resp.setCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
            resp.setMsg(e.getMessage());
        }
        return resp;
    }

    /**
     * Returns the host set from NgxHostService; being a Set, it holds no duplicates.
     */
    @ResponseBody
    @RequestMapping("/getHostList.do")
    public BaseResp getHostList(HttpServletRequest request, HttpServletResponse response) {
        ToolsUtils.setAllowAccessOrigin(response);
        Set<String> domainMapSet = mNgxHostService.getHostHashSet();
        BaseResp resp = new BaseResp();
        resp.setCode(HttpURLConnection.HTTP_OK);
        resp.setData(domainMapSet);
        return resp;
    }

    /**
     * Returns the per-domain snapshot from NgxTimerTask inside the BaseResp envelope.
     */
    @ResponseBody
    @RequestMapping("/getDomainStatus.do")
    public JSONObject getDomainStatus(HttpServletRequest request, HttpServletResponse response) {
        ToolsUtils.setAllowAccessOrigin(response);
        BaseResp baseResp = new BaseResp(HttpURLConnection.HTTP_OK, "success");
        try {
            baseResp.setData("place_holder");
            // BaseResp is serialized with "place_holder" as data, then the quoted placeholder is
            // replaced by the snapshot's JSON. The snapshot therefore appears as a nested object
            // rather than an escaped string, e.g. "place_holder" becomes {"a.com":{...}}. Any
            // failure returns a JSON object with only an error field.
            return JSONObject.parseObject(new Gson().toJson(baseResp).replace("\"place_holder\"", GsonHelper.getInstance().toJson(NgxTimerTask.sDomainStatusBySecs)));
        } catch (Exception e) {
            JSONObject result = new JSONObject();
            result.put("error", TextUtils.getExceptionInfo(e));
            return result;
        }
    }


    @ResponseBody
    @RequestMapping("/getNginxStatus.do")
    public JSONObject getNginxStatus(HttpServletRequest request, HttpServletResponse response) {
        ToolsUtils.setAllowAccessOrigin(response);
        BaseResp baseResp = new BaseResp(HttpURLConnection.HTTP_OK, "success");
        try {
            baseResp.setData("place_holder");
            // Uses the same splicing as getDomainStatus, with the totals of the latest poll.
            return JSONObject.parseObject(new Gson().toJson(baseResp).replace("\"place_holder\"", GsonHelper.getInstance().toJson(NgxTimerTask.sLastDomainStatusTotal)));
        } catch (Exception e) {
            JSONObject result = new JSONObject();
            result.put("error", TextUtils.getExceptionInfo(e));
            return result;
        }
    }


    @ResponseBody
    @RequestMapping("/proxyCall.do")
    public JSONObject proxyCall(HttpServletRequest request, HttpServletResponse response) {
        try {
            ToolsUtils.setAllowAccessOrigin(response);
            BaseResp baseResp = new BaseResp(HttpURLConnection.HTTP_OK, "success");
            String path = null;
            if (TextUtils.hasParameter(request, "path")) {
                path = TextUtils.getParameter(request, "path", "");
            }
            String baseUrl = "http://127.0.0.1:2222/";
            // An empty path answers 500 without calling the local service.
            if (TextUtils.isEmpty(path)) {
                baseResp.setCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
                baseResp.setMsg("path不能为空");
                return JSONObject.parseObject(new Gson().toJson(baseResp));
            }
            baseResp.setData("place_holder");
            String json = HttpUtils.get(baseUrl + path);
            // A reply that isJsonObject rejects is serialized by Gson as a quoted JSON string,
            // e.g. ok becomes "ok", so the spliced text below still parses.
            if (!isJsonObject(json)) {
                json = new Gson().toJson(json);
            }
            return JSONObject.parseObject(new Gson().toJson(baseResp).replace("\"place_holder\"", json));
        } catch (Exception e) {
            JSONObject result = new JSONObject();
            result.put("error", TextUtils.getExceptionInfo(e));
            return result;
        }
    }

    /**
     * Returns true when fastjson parses the text as an object, and also when it parses but cannot
     * be cast to an object, such as an array. Any other parse error returns false, so the caller
     * quotes the text.
     */
    private boolean isJsonObject(String json) {
        try {
            JSONObject.parseObject(json);
            return true;
        } catch (ClassCastException e) {
            return true;
        } catch (JSONException e) {
            // fastjson 1.2.83 wraps the failed cast of a JSON array in a JSONException
            return e.getCause() instanceof ClassCastException;
        }
    }
}
