/*
 * Collects the host names declared by server_name directives across every stored config.
 */
package com.base.service;

import com.base.entity.NgxConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NgxHostService {

    /**
     * Captures the text up to the semicolon, which is then split on whitespace, so server_name
     * a.test b.test; gives a.test and b.test. The pattern does not skip comment lines.
     */
    private static final Pattern SERVER_NAME = Pattern.compile("\\bserver_name\\s+([^;]+);");

    @Autowired
    protected NgxConfigService mNgxConfigService;

    /**
     * 全部配置中 server_name 指令的域名
     */
    public Set<String> getHostHashSet() {
        Set<String> hosts = new HashSet<>();
        for (NgxConfig config : mNgxConfigService.getNgxMyConfigList()) {
            Matcher matcher = SERVER_NAME.matcher(config.getNgxValue());
            while (matcher.find()) {
                // The set removes names that are repeated across configs.
                hosts.addAll(Arrays.asList(matcher.group(1).trim().split("\\s+")));
            }
        }
        return hosts;
    }
}
