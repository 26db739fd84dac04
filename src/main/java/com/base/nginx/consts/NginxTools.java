/*
 * Runs nginx and host commands through ShellUtils and returns their exit status and output. Every
 * nginx call passes the configured directory as both prefix and config location, so relative paths
 * inside nginx.conf, including logs/, resolve there, and the liveness check reads the pid file
 * from that same place. Log clearing truncates files through the shell, and the firewall helpers
 * call systemctl and firewall-cmd. One shared instance is used, and it holds no state of its own.
 */
package com.base.nginx.consts;

import com.base.utils.FileUtils;
import com.base.utils.ShellUtils;

import java.io.File;
import java.io.IOException;

/**
 * 以 ngx.nginx.conf 为前缀目录执行 nginx、日志与防火墙命令
 */
public class NginxTools {

    private static final NginxTools sInstance = new NginxTools();

    public static NginxTools getInstance() {
        return sInstance;
    }

    private ShellUtils.CommandResult execNginx(String args) {
        String conf = NgxConst.getNginxConfigPath();
        // With the defaults, reload runs /usr/local/openresty/nginx/sbin/nginx -p
        // /usr/local/openresty/nginx/conf/ -c /usr/local/openresty/nginx/conf/nginx.conf -s
        // reload; every args string must begin with a space.
        return ShellUtils.execCommand(NgxConst.getNginxBinPath() + " -p " + conf + "/ -c " + conf + "/nginx.conf" + args);
    }

    public ShellUtils.CommandResult execStart() {
        // With no -s flag, this launches a new master rather than signalling an existing one.
        return execNginx("");
    }

    public ShellUtils.CommandResult execReload() {
        return execNginx(" -s reload");
    }

    public ShellUtils.CommandResult execStop() {
        return execNginx(" -s stop");
    }

    public ShellUtils.CommandResult execReopen() {
        return execNginx(" -s reopen");
    }

    public ShellUtils.CommandResult execQuit() {
        return execNginx(" -s quit");
    }

    public ShellUtils.CommandResult execTestConfig() {
        return execNginx(" -t");
    }

    /**
     * 配置测试不通过时抛出带错误信息的异常
     */
    public void checkNginxConfigIsLegal() throws Exception {
        ShellUtils.CommandResult result = execTestConfig();
        if (result.result != 0) {
            // nginx -t reports its problems on stderr, so the thrown message carries text such as
            // invalid number of arguments.
            throw new Exception(result.errorMsg);
        }
    }

    public boolean checkOpenRestyAlive() {
        try {
            String pid = FileUtils.readText(NgxConst.getNginxConfigPath() + "/logs/nginx.pid").trim();
            // Alive means a non-empty pid file whose process directory exists under /proc; a
            // missing pid file gives false through the IOException.
            return !pid.isEmpty() && new File("/proc/" + pid).exists();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 0 清空 access.log，1 清空 error.log
     */
    public String execLogCommand(int code) {
        switch (code) {
            case 0:
                return execEmptyFile(NgxConst.getNginxConfigPath() + "/logs/access.log");
            case 1:
                return execEmptyFile(NgxConst.getNginxConfigPath() + "/logs/error.log");
            default:
                return "未知的日志命令: " + code;
        }
    }

    public String execEmptyFile(String path) {
        // The shell redirection truncates the file to zero length in place rather than deleting
        // it; the path is wrapped in single quotes.
        ShellUtils.CommandResult result = ShellUtils.execCommand(": > '" + path + "'");
        return result.result == 0 ? "清空成功: " + path : result.errorMsg;
    }

    public void execFileDeleteAll(String folder) {
        // Deletes only the regular files directly inside the folder and leaves subfolders alone; a
        // missing folder makes listFiles return null, so nothing happens, and failed individual
        // deletes are ignored.
        File[] files = new File(folder).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    public ShellUtils.CommandResult execFirewallStart() {
        return ShellUtils.execCommand("systemctl start firewalld");
    }

    public ShellUtils.CommandResult execFirewallStop() {
        return ShellUtils.execCommand("systemctl stop firewalld");
    }

    public ShellUtils.CommandResult execFirewallRestart() {
        return ShellUtils.execCommand("systemctl restart firewalld");
    }

    public ShellUtils.CommandResult execFirewallState() {
        return ShellUtils.execCommand("firewall-cmd --state");
    }

    public ShellUtils.CommandResult execFirewallList() {
        return ShellUtils.execCommand("firewall-cmd --list-ports");
    }

    public ShellUtils.CommandResult execFirewallPortOpen(int port) {
        // The && runs the reload only when the permanent rule was added, and the returned status
        // is that of the last command run.
        return ShellUtils.execCommand("firewall-cmd --zone=public --add-port=" + port + "/tcp --permanent && firewall-cmd --reload");
    }

    public ShellUtils.CommandResult execFirewallPortClose(int port) {
        return ShellUtils.execCommand("firewall-cmd --zone=public --remove-port=" + port + "/tcp --permanent && firewall-cmd --reload");
    }

    public ShellUtils.CommandResult execFirewallPortState(int port) {
        // firewall-cmd prints yes or no here, which the test reads from successMsg.
        return ShellUtils.execCommand("firewall-cmd --zone=public --query-port=" + port + "/tcp");
    }
}
