/*
 * Checks how NginxModuleVtsResp turns two parsed VTS snapshots into per-host rates over an
 * interval in seconds. Each test builds JSON with snapshot, parses it with parserJson, and passes
 * the older and newer result to calculateAverageValue, then reads host entries and the "全部汇总"
 * aggregate.
 */
package com.base.model;

import com.google.gson.JsonObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NginxModuleVtsRespTest {

    /**
     * A VTS snapshot with the zones a.test and "*" alike, and the upstream zone a.test.http.ups.
     */
    public static String snapshot(long requests, long bytes, long hits, long upstreamBytes) {
        // 2xx is requests minus 5, 4xx is fixed at 5, and in and out bytes are equal, so flow
        // counts each byte delta twice.
        String zone = String.format("{\"requestCounter\":%d,\"inBytes\":%d,\"outBytes\":%d,\"responses\":{\"1xx\":0,\"2xx\":%d,"
                + "\"3xx\":0,\"4xx\":%d,\"5xx\":0,\"hit\":%d,\"miss\":0},\"requestMsecCounter\":0,\"requestMsec\":1500}",
                requests, bytes, bytes, requests - 5, 5, hits);
        // Upstream in and out bytes are equal too, so the upstream delta doubles:
        // (40+40)-(10+10)=60.
        return String.format("{\"hostName\":\"node\",\"nginxVersion\":\"1.22.1\",\"loadMsec\":1,\"nowMsec\":2,"
                + "\"connections\":{\"active\":1},\"serverZones\":{\"a.test\":%s,\"*\":%s},"
                + "\"upstreamZones\":{\"a.test.http.ups\":[{\"server\":\"127.0.0.1:9\",\"requestCounter\":1,\"inBytes\":%d,\"outBytes\":%d}]},"
                + "\"cacheZones\":{}}", zone, zone, upstreamBytes, upstreamBytes);
    }

    @Test
    public void ratesOverTheInterval() {
        NginxModuleVtsResp old = NginxModuleVtsResp.parserJson(snapshot(100, 1000, 0, 10));
        // Between snapshots: 12 requests, 600 bytes each way and 6 hits.
        NginxModuleVtsResp now = NginxModuleVtsResp.parserJson(snapshot(112, 1600, 6, 40));

        // With no older snapshot there is nothing to diff, so the result is empty.
        assertEquals(0, NginxModuleVtsResp.calculateAverageValue(null, now, 5).size());
        JsonObject rates = NginxModuleVtsResp.calculateAverageValue(old, now, 5);
        JsonObject host = rates.getAsJsonObject("a.test");
        assertEquals(2, host.get("active").getAsLong());          // 12 requests / 5 s, truncated
        assertEquals(240, host.get("flow").getAsLong());          // (1200 in + out) / 5 s
        assertEquals(12f, host.get("miss").getAsFloat(), 0.001f); // (80 - 20) upstream bytes / 5 s
        assertEquals(0.5f, host.get("hit").getAsFloat(), 0.001f); // 6 hits of 12 requests
        assertEquals(1.5f, host.get("reqt").getAsFloat(), 0.001f);
        assertEquals(0, host.get("type").getAsInt());
        // 2xx rises from 95 to 107, and 12 over 5 s truncates to 2.
        assertEquals(2, host.getAsJsonObject("status").get("code_200").getAsInt());

        // "*" is reported only under "全部汇总", with type 1 rather than a host's 0.
        assertFalse(rates.has("*"));
        JsonObject total = rates.getAsJsonObject("全部汇总");
        assertEquals(1, total.get("type").getAsInt());
        assertEquals(12f, total.get("miss").getAsFloat(), 0.001f); // every upstream zone

        // Zero requests between identical snapshots must give a hit ratio of 0, not NaN.
        JsonObject unchanged = NginxModuleVtsResp.calculateAverageValue(now, now, 5).getAsJsonObject("a.test");
        assertEquals(0f, unchanged.get("hit").getAsFloat(), 0f);
        // A host absent from the newer snapshot is dropped, yet the aggregate is still built.
        now.serverZones.remove("a.test");
        assertTrue(NginxModuleVtsResp.calculateAverageValue(old, now, 5).has("全部汇总"));
        assertFalse(NginxModuleVtsResp.calculateAverageValue(old, now, 5).has("a.test"));
    }

    @Test
    public void countersPastTheIntRangeAndNoUpstreamZones() {
        // Beyond Integer.MAX_VALUE, so counters must be parsed and diffed as long.
        long big = 3_000_000_000L;
        // Strips the upstreamZones object up to its first "]},", leaving the old snapshot without
        // that section.
        String noUpstreams = snapshot(big, 1000, 0, 10).replaceAll("\"upstreamZones\":\\{.*?\\]\\},", "");
        NginxModuleVtsResp old = NginxModuleVtsResp.parserJson(noUpstreams);
        NginxModuleVtsResp now = NginxModuleVtsResp.parserJson(snapshot(big + 10, 1000, 0, 10));
        // Covers a null upstreamZones field, where miss stays 0.
        now.upstreamZones = null;

        JsonObject host = NginxModuleVtsResp.calculateAverageValue(old, now, 5).getAsJsonObject("a.test");
        assertEquals(2, host.getAsJsonObject("status").get("code_200").getAsLong());
        assertEquals(0f, host.get("miss").getAsFloat(), 0f);
        // Gives cumulative totals rather than rates, so code_200 equals the raw 2xx count.
        JsonObject totals = NginxModuleVtsResp.parserJsonAndConvertToDomainStatus(noUpstreams);
        assertEquals(big - 5, totals.getAsJsonObject("a.test").getAsJsonObject("status").get("code_200").getAsLong());
    }
}
