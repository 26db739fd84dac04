/*
 * Runs the web application in a Spring test context against a real nginx binary at
 * /usr/sbin/nginx, firewalld and a small local HTTP server. setUpHosts points every path property
 * at a fresh temporary directory before any test, so the db files, conf.d snippets and logs all
 * live there. The local server on port 2222 answers both as the status service and as the master
 * that receives alive pings. Requests go through MockMvc with the admin header or the node key,
 * and scheduled jobs are switched off so each test calls the timer methods itself. Tests share the
 * directory, the nginx process and the stored key.
 */
package com.base.controller.api;

import com.base.controller.NgxTimerTask;
import com.base.drives.DatabaseConst;
import com.base.model.NginxModuleVtsRespTest;
import com.base.nginx.consts.NginxTools;
import com.base.service.LocalServerService;
import com.base.utils.FileUtils;
import com.base.utils.HttpUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.scheduling.annotation.ScheduledAnnotationBeanPostProcessor;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:spring-mvc.xml")
public class ApiNgxCommonControllerTest {

    /**
     * Set as ngx.admin.token below, so sending it in the token header passes UserService.isAdmin.
     */
    private static final String TOKEN = "test-token";
    /**
     * A complete server block on port 28081 that returns ok, with two server names for the host
     * list check.
     */
    private static final String SITE = "server { listen 127.0.0.1:28081; server_name a.test b.test; location / { return 200 ok; } }";
    private static String sConf;
    private static HttpServer sStatusServer;
    /**
     * Written by the test thread and read by the HTTP server's handler threads, hence volatile.
     */
    private static volatile String sDomainStatus;
    /**
     * Holds the last query string seen on /alive; other requests leave it unchanged.
     */
    private static volatile String sAliveQuery;

    @Autowired
    private WebApplicationContext mContext;
    @Autowired
    private LocalServerService mLocalServerService;
    @Autowired
    private NgxTimerTask mTimerTask;
    private MockMvc mMockMvc;

    @BeforeClass
    public static void setUpHosts() throws Exception {
        // Each run gets a new directory, so no db file, key or snippet survives from an earlier
        // run.
        File root = Files.createTempDirectory("ngx").toFile();
        sConf = root + "/conf";
        new File(sConf, "logs").mkdirs();
        // The fresh directory means Files.copy finds no existing target; nginx.conf is taken from
        // the project tree.
        Files.copy(Paths.get("stubs/openresty/conf/nginx.conf"), Paths.get(sConf, "nginx.conf"));
        // DatabaseConst, NgxConst, UserService and MasterServerService read these properties on
        // each call, so setting them here redirects the whole application.
        System.setProperty("ngx.base.path", root + "/base/");
        System.setProperty("ngx.nginx.conf", sConf);
        System.setProperty("ngx.nginx.bin", "/usr/sbin/nginx");
        System.setProperty("ngx.admin.token", TOKEN);
        System.setProperty("ngx.master.url", "http://127.0.0.1:2222/alive");
        // Binds the loopback interface at port 2222, the same port as in the master property, so
        // that port must be free.
        sStatusServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 2222), 0);
        sStatusServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only /alive updates the recorded query; other paths keep the previous value.
            sAliveQuery = path.equals("/alive") ? exchange.getRequestURI().getQuery() : sAliveQuery;
            // /domain_status returns whatever sDomainStatus holds, /get_rank returns a fixed
            // three-entry rank, and any other path returns the text not found.
            String body = path.equals("/domain_status") ? sDomainStatus : path.equals("/get_rank")
                    ? "[{\"host\":\"a.test\",\"path\":\"/x.js\",\"count\":9},{\"host\":\"a.test\",\"path\":\"/\",\"count\":5},"
                    + "{\"host\":\"127.0.0.1\",\"path\":\"/y.js\",\"count\":3}]" : "not found";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The 404 status follows from the body text, and the length counts UTF-8 bytes rather
            // than characters.
            exchange.sendResponseHeaders(body.equals("not found") ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        sStatusServer.start();
    }

    @AfterClass
    public static void tearDownHosts() {
        // Stops the nginx started during the tests, then closes the local server without delay.
        NginxTools.getInstance().execStop();
        sStatusServer.stop(0);
    }

    @Before
    public void setUp() {
        // the tests call the timer jobs themselves
        mContext.getBean(ScheduledAnnotationBeanPostProcessor.class).destroy();
        // Rebuilt for each test on the shared context.
        mMockMvc = MockMvcBuilders.webAppContextSetup(mContext).build();
    }

    private MockHttpServletResponse call(MockHttpServletRequestBuilder request) throws Exception {
        return mMockMvc.perform(request).andReturn().getResponse();
    }

    private JsonObject json(MockHttpServletRequestBuilder request) throws Exception {
        // Decoded as UTF-8 so the Chinese messages compare correctly.
        return JsonParser.parseString(call(request).getContentAsString(StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Takes name and value pairs, so command("type", "8", "code", "0") sends type=8 and code=0
     * with the admin header.
     */
    private JsonObject command(String... params) throws Exception {
        MockHttpServletRequestBuilder request = get("/api/ngx/command.do").header("token", TOKEN);
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return json(request);
    }

    private JsonObject postConfig(String key, String text) throws Exception {
        // Encodes the text as Base64 inside a data field, the shape EncodeData decodes; the key
        // travels as a query parameter.
        String body = "{\"data\":\"" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "\"}";
        return json(post("/api/ngx/postConfig.do").header("token", TOKEN).param("key", key)
                .contentType("application/json").content(body));
    }

    @Test
    public void postedConfigIsServedAndListed() throws Exception {
        // A listen directive with no argument fails nginx -t, and the 500 reply carries nginx's
        // own error text.
        JsonObject broken = postConfig("site", "server { listen; }");
        assertEquals(500, broken.get("code").getAsInt());
        assertTrue(broken.get("msg").getAsString().contains("invalid number of arguments"));

        // Saving the valid block under the same key replaces the broken one, after which nginx
        // serves ok on port 28081.
        assertEquals(200, postConfig("site", SITE).get("code").getAsInt());
        assertEquals("ok", HttpUtils.get("http://127.0.0.1:28081/"));
        assertEquals(SITE, json(get("/api/ngx/getConfig.do").header("token", TOKEN).param("key", "site"))
                .getAsJsonObject("data").get("ngxValue").getAsString());
        // getConfig without a key answers with code 500 in the JSON body.
        assertEquals(500, json(get("/api/ngx/getConfig.do").header("token", TOKEN)).get("code").getAsInt());
        // The host list needs no token and must contain both server_name entries.
        JsonArray hosts = json(get("/api/ngx/getHostList.do")).getAsJsonArray("data");
        assertTrue(hosts.toString().contains("\"a.test\"") && hosts.toString().contains("\"b.test\""));
    }

    @Test
    public void configListNeedsTheSecretKey() throws Exception {
        postConfig("listed", "# empty");
        String key = mLocalServerService.getLocalServer().getSecretKey();
        // getConfigList is authorized by the node key parameter alone.
        JsonArray all = json(get("/api/ngx/getConfigList.do").param("secretKey", key)).getAsJsonArray("data");
        assertTrue(all.toString().contains("\"listed\""));
        // keys is comma separated; none matches nothing, which leaves exactly one entry.
        JsonArray some = json(get("/api/ngx/getConfigList.do").param("secretKey", key).param("keys", "listed,none"))
                .getAsJsonArray("data");
        assertEquals(1, some.size());
        // A wrong key yields code 500 in the body here, unlike the 401 status that the admin calls
        // return.
        assertEquals(500, json(get("/api/ngx/getConfigList.do").param("secretKey", "wrong")).get("code").getAsInt());
    }

    private void quitNginx() throws Exception {
        // Type 4 must exit with 0; because the process can linger, the alive check is polled up to
        // 50 times at 100 ms, about 5 s in total.
        assertEquals(0, command("type", "4").getAsJsonObject("data").get("result").getAsInt());
        for (int i = 0; i < 50 && NginxTools.getInstance().checkOpenRestyAlive(); i++) {
            Thread.sleep(100);
        }
        assertFalse(NginxTools.getInstance().checkOpenRestyAlive());
    }

    @Test
    public void commandsAndTimerTestWriteStartAndQuitNginx() throws Exception {
        postConfig("quit", "# empty");
        // Type 1 must exit with 0 once the snippet has been written.
        assertEquals(0, command("type", "1").getAsJsonObject("data").get("result").getAsInt());
        quitNginx();
        new File(sConf, "conf.d/quit.conf").delete();
        // With nginx stopped and the quit snippet deleted, type -1 must rewrite conf.d/quit.conf
        // from storage and leave nginx running.
        assertEquals(200, command("type", "-1").get("code").getAsInt());
        assertTrue(new File(sConf, "conf.d/quit.conf").exists());
        assertTrue(NginxTools.getInstance().checkOpenRestyAlive());

        quitNginx();
        // The timer job must notice the stopped nginx and start it again.
        mTimerTask.checkOpenrestyStatus();
        assertTrue(NginxTools.getInstance().checkOpenRestyAlive());
    }

    @Test
    public void timerTellsTheMasterThisNodesKey() {
        mTimerTask.notifyMasterToAlive();
        // The local server must have seen exactly secretKey= followed by the node key as its
        // query.
        assertEquals("secretKey=" + mLocalServerService.getLocalServer().getSecretKey(), sAliveQuery);
    }

    @Test
    public void resetServerMakesANewKey() throws Exception {
        String key = mLocalServerService.getLocalServer().getSecretKey();
        // Type 6 clears the stored node, so the next read generates a new key.
        command("type", "6");
        assertNotEquals(key, mLocalServerService.getLocalServer().getSecretKey());
    }

    @Test
    public void logCommandEmptiesTheAccessLog() throws Exception {
        File log = new File(sConf, "logs/access.log");
        FileUtils.saveText(log.getPath(), "a line\n");
        // Type 8 with code 0 must truncate access.log to zero bytes; the unknown code 9 returns
        // the unknown-command text from execLogCommand in data.message.
        command("type", "8", "code", "0");
        assertEquals(0, log.length());
        assertTrue(command("type", "8", "code", "9").getAsJsonObject("data").get("message").getAsString().contains("未知"));
    }

    @Test
    public void adminCallsNeedTheTokenOrTheKey() throws Exception {
        // With no token and no key, the status is 401 and the body mentions 401.
        MockHttpServletResponse refused = call(get("/api/ngx/command.do").param("type", "1"));
        assertEquals(401, refused.getStatus());
        assertTrue(refused.getContentAsString().contains("401"));
        assertEquals(401, call(get("/api/ngx/command.do").header("token", "wrong").param("type", "1")).getStatus());
        assertEquals(401, call(get("/api/ngx/getConfig.do").param("key", "site")).getStatus());
        String key = mLocalServerService.getLocalServer().getSecretKey();
        // The node key parameter alone is enough to run an admin command.
        assertEquals(200, call(get("/api/ngx/command.do").param("secretKey", key).param("type", "1")).getStatus());
    }

    @Test
    public void downloadsAndBackupRestore() throws Exception {
        FileUtils.saveText(sConf + "/logs/error.log", "an error\n");
        // downloadLog must return error.log's exact content as an attachment named error.log.
        MockHttpServletResponse log = call(get("/api/ngx/downloadLog.do").header("token", TOKEN));
        assertEquals("an error\n", log.getContentAsString());
        assertTrue(log.getHeader("Content-Disposition").contains("error.log"));

        postConfig("kept", "# kept");
        byte[] backup = call(get("/api/ngx/downloadConfig.do").header("token", TOKEN)).getContentAsByteArray();
        // The downloaded backup is saved in the base directory, and applyConfig is given only its
        // file name.
        Files.write(Paths.get(DatabaseConst.getBasePath(), "config.bkp"), backup);
        // Changing kept after the backup lets applyConfig show that it restores # kept to
        // conf.d/kept.conf with the success message.
        postConfig("kept", "# changed");
        JsonObject applied = json(get("/api/ngx/applyConfig.do").header("token", TOKEN).param("configPath", "config.bkp"));
        assertEquals("配置成功", applied.get("msg").getAsString());
        assertEquals("# kept", FileUtils.readText(sConf + "/conf.d/kept.conf"));
        // A path that is not a backup yields code 500.
        assertEquals(500, json(get("/api/ngx/applyConfig.do").header("token", TOKEN).param("configPath", "a.txt"))
                .get("code").getAsInt());
    }

    @Test
    public void statusJobsAndStatusEndpoints() throws Exception {
        // Two snapshots are fed through updateCurrentStatus before the endpoints are read.
        sDomainStatus = NginxModuleVtsRespTest.snapshot(100, 1000, 0, 10);
        mTimerTask.updateCurrentStatus();
        sDomainStatus = NginxModuleVtsRespTest.snapshot(150, 1500, 25, 10);
        mTimerTask.updateCurrentStatus();

        JsonObject rates = json(get("/api/ngx/getDomainStatus.do")).getAsJsonObject("data");
        // The checked values are: a.test reports active 10, the summary entry reports hit 0.5, and
        // the cumulative view shows 150 requests for a.test.
        assertEquals(10, rates.getAsJsonObject("a.test").get("active").getAsLong());
        assertEquals(0.5f, rates.getAsJsonObject("全部汇总").get("hit").getAsFloat(), 0.001f);
        JsonObject totals = json(get("/api/ngx/getNginxStatus.do")).getAsJsonObject("data");
        assertEquals(150, totals.getAsJsonObject("serverZones").getAsJsonObject("a.test").get("requestCounter").getAsLong());

        mTimerTask.recordStatusStatistics();
        String stored = FileUtils.readText(DatabaseConst.getDbBasePath() + "StatusStatistics.db");
        // The stored record must begin with host a.test, active 10 and flow 200, in that field
        // order.
        assertTrue(stored.contains("\"host\":\"a.test\",\"active\":10,\"flow\":200"));

        mTimerTask.recordFileStatistics();
        // Of the three rank entries, only a.test /x.js is stored, and count is gone because
        // FileStatistics holds only host and path.
        assertEquals("[{\"host\":\"a.test\",\"path\":\"/x.js\"}]", FileUtils.readText(DatabaseConst.getDbBasePath() + "FileStatistics.db"));
    }

    @Test
    public void proxyCallToTheStatusServer() throws Exception {
        // A body must be set before domain_status is proxied.
        sDomainStatus = NginxModuleVtsRespTest.snapshot(1, 1, 0, 0);
        // proxyCall forwards the path to the status service: domain_status data reports hostName
        // node, get_rank returns all three entries, and an empty path fails with 500.
        assertEquals("node", json(get("/api/ngx/proxyCall.do").param("path", "domain_status"))
                .getAsJsonObject("data").get("hostName").getAsString());
        assertEquals(3, json(get("/api/ngx/proxyCall.do").param("path", "get_rank")).getAsJsonArray("data").size());
        assertEquals(500, json(get("/api/ngx/proxyCall.do").param("path", "")).get("code").getAsInt());
    }

    @Test
    public void firewallCommands() throws Exception {
        // Needs firewalld on the host and changes its live state. Going by the outputs: code 0
        // starts it and 3 reports running; 5 opens port 8081, after which 7 answers yes; 4 lists
        // 8081/tcp; 6 closes the port and 7 answers no; 1 stops the service, after which 3 and 5
        // fail.
        assertEquals(0, firewall("0", null).get("result").getAsInt());
        assertEquals("running", firewall("3", null).get("successMsg").getAsString().trim());
        assertEquals(0, firewall("5", "8081").get("result").getAsInt());
        assertEquals("yes", firewall("7", "8081").get("successMsg").getAsString().trim());
        assertTrue(firewall("4", null).get("successMsg").getAsString().contains("8081/tcp"));
        assertEquals(0, firewall("6", "8081").get("result").getAsInt());
        assertEquals("no", firewall("7", "8081").get("successMsg").getAsString().trim());
        assertEquals(0, firewall("1", null).get("result").getAsInt());
        assertNotEquals(0, firewall("3", null).get("result").getAsInt());
        assertNotEquals(0, firewall("5", "8081").get("result").getAsInt());
    }

    private JsonObject firewall(String code, String port) throws Exception {
        // Sends the port only when one is given, and returns the data object with its result and
        // successMsg.
        return port == null ? command("type", "7", "code", code).getAsJsonObject("data")
                : command("type", "7", "code", code, "port", port).getAsJsonObject("data");
    }
}
