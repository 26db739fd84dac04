/*
 * Models a web server's JSON traffic-status report and turns it into per-server summaries. Gson
 * fills the top-level fields, but the server, upstream and cache zone maps are kept as raw
 * JsonObjects keyed by zone name. Each entry is later re-parsed into a typed bean, whose name
 * field is set from its key. calculateAverageValue compares two snapshots to get per-interval
 * rates, while parserJsonAndConvertToDomainStatus reports one snapshot's cumulative totals; both
 * return a JsonObject of DomainStatus trees keyed by server name. getUpstreamMissFlow adds up a
 * server's upstream traffic from the upstream groups whose keys derive from the server name.
 */
package com.base.model;

import com.base.entity.DomainStatus;
import com.base.utils.GsonHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class NginxModuleVtsResp {
	public String hostName;
	public String nginxVersion;
	public long loadMsec;
	public long nowMsec;
	public ConnectionsBean connections;
	public SharedZonesBean sharedZones;


	/**
	 * The zone maps stay as raw JSON so that their keys, the zone names, are kept; the parser
	 * methods and both converters read them entry by entry.
	 */
	public JsonObject serverZones;
	public JsonObject upstreamZones;
	public JsonObject cacheZones;
	/**
	 * These lists are null until parserServerZones, parserUpstreamZones or parserCacheZones runs,
	 * and each call replaces its list with a new one.
	 */
	public List<ServerZones> serverZoneList;
	public List<UpstreamZones> upstreamZoneList;
	public List<CacheZones> cacheZoneList;

	public static class ConnectionsBean {
		public long active;
		public long reading;
		public long writing;
		public long waiting;
		public long accepted;
		public long handled;
		public long requests;
	}

	public static class SharedZonesBean {
		public String name;
		//分配空间
		public long maxSize;
		public long usedSize;
		public long usedNode;
	}

	public static class ServerZones {
		public String serverName;
		public long requestCounter;
		public long inBytes;
		public long outBytes;
		public ResponsesBean responses;
		public long requestMsecCounter;
		public long requestMsec;
		public RequestMsecsBean requestMsecs;
		public OverCountsBean overCounts;

		public static class ResponsesBean {
			/**
			 * The JSON keys 1xx to 5xx are not valid Java identifiers, so SerializedName maps them
			 * onto these fields; the same pattern repeats in the other response and over-count
			 * beans.
			 */
			@SerializedName("1xx")
			public long _$1xx;
			@SerializedName("2xx")
			public long _$2xx;
			@SerializedName("3xx")
			public long _$3xx;
			@SerializedName("4xx")
			public long _$4xx;
			@SerializedName("5xx")
			public long _$5xx;
			public long miss;
			public long bypass;
			public long expired;
			public long stale;
			public long updating;
			public long revalidated;
			public long hit;
			public long scarce;
		}

		public static class RequestMsecsBean {
			public List<Long> times;
			public List<Integer> msecs;
		}

		public static class OverCountsBean {
			public String maxIntegerSize;
			public long requestCounter;
			public long inBytes;
			public long outBytes;
			@SerializedName("1xx")
			public int _$1xx;
			@SerializedName("2xx")
			public int _$2xx;
			@SerializedName("3xx")
			public int _$3xx;
			@SerializedName("4xx")
			public int _$4xx;
			@SerializedName("5xx")
			public int _$5xx;
			public long miss;
			public long bypass;
			public long expired;
			public long stale;
			public long updating;
			public long revalidated;
			public long hit;
			public long scarce;
			public long requestMsecCounter;
		}
	}

	public static class UpstreamZones {
		public String serverName;
		/**
		 * Filled from the JSON array stored under one upstream group key, one element per upstream
		 * peer.
		 */
		public List<UpstreamZonesBeanDetail> upstreamIpDetail;

		/**
		 * key is the upstream group name and json the text of its array value; the group name
		 * becomes serverName.
		 */
		public static UpstreamZones parserJson(String key, String json) {
			UpstreamZones up = new UpstreamZones();
			up.serverName = key;
			up.upstreamIpDetail = GsonHelper.getInstance().fromListJson(json, UpstreamZonesBeanDetail.class);
			return up;
		}


		public static class UpstreamZonesBeanDetail {
			public String upstreamIp;
			public String server;
			public long requestCounter;
			public long inBytes;
			public long outBytes;
			public ResponsesBean responses;
			public long requestMsecCounter;
			public long requestMsec;
			public RequestMsecsBean requestMsecs;
			public long responseMsecCounter;
			public long responseMsec;
			public ResponseMsecsBean responseMsecs;
			public ResponseBucketsBean responseBuckets;
			public long weight;
			public long maxFails;
			public long failTimeout;
			public boolean backup;
			public boolean down;
			public OverCountsBean overCounts;

			public static class ResponsesBean {
				@SerializedName("1xx")
				public long _$1xx;
				@SerializedName("2xx")
				public long _$2xx;
				@SerializedName("3xx")
				public long _$3xx;
				@SerializedName("4xx")
				public long _$4xx;
				@SerializedName("5xx")
				public long _$5xx;
			}

			public static class RequestMsecsBean {
				public List<Long> times;
				public List<Integer> msecs;
			}

			public static class ResponseMsecsBean {
				public List<Long> times;
				public List<Integer> msecs;
			}

			public static class ResponseBucketsBean {
				public List<?> msecs;
				public List<?> counters;
			}

			public static class OverCountsBean {
				public String maxIntegerSize;
				public long requestCounter;
				public long inBytes;
				public long outBytes;
				@SerializedName("1xx")
				public long _$1xx;
				@SerializedName("2xx")
				public long _$2xx;
				@SerializedName("3xx")
				public long _$3xx;
				@SerializedName("4xx")
				public long _$4xx;
				@SerializedName("5xx")
				public long _$5xx;
				public long requestMsecCounter;
				public long responseMsecCounter;
			}
		}
	}

	public static class CacheZones {
		public String cachePath;
		public long maxSize;
		public long usedSize;
		public long inBytes;
		public long outBytes;
		public ResponsesBean responses;
		public OverCountsBean overCounts;

		public static class ResponsesBean {
			public long miss;
			public long bypass;
			public long expired;
			public long stale;
			public long updating;
			public long revalidated;
			public long hit;
			public long scarce;
		}

		public static class OverCountsBean {
			public String maxIntegerSize;
			public long inBytes;
			public long outBytes;
			public long miss;
			public long bypass;
			public long expired;
			public long stale;
			public long updating;
			public long revalidated;
			public long hit;
			public long scarce;
		}
	}

	/**
	 * Parses one full report; the zone lists stay null until the parser methods are called on the
	 * result.
	 */
	public static NginxModuleVtsResp parserJson(String json) {
		return GsonHelper.getInstance().fromJson(json, NginxModuleVtsResp.class);
	}
	/**
	 * Subtracts each of the old snapshot's cumulative counters from the new one's and divides by
	 * interval. Returns an empty object if there is no old snapshot or if either snapshot lacks
	 * server zones. interval must not be zero, because the request rate uses integer division and
	 * would throw.
	 */
	public static  JsonObject calculateAverageValue(NginxModuleVtsResp oldStatus, NginxModuleVtsResp newStatus, int interval) {
		JsonObject jsonObject = new JsonObject();
		if (oldStatus == null){
			return jsonObject;
		}

		JsonObject newServerZones = newStatus.serverZones;
		JsonObject oldServerZones = oldStatus.serverZones;
		if (oldStatus.serverZones == null || newStatus.serverZones == null){
			return jsonObject;
		}
		newServerZones.entrySet().forEach(e -> {
			ServerZones newSta = GsonHelper.getInstance().fromJson(e.getValue().toString(), ServerZones.class);

			// A zone found only in the new snapshot is skipped because it has no baseline to
			// subtract. A zone found only in the old snapshot is never visited.
			JsonObject asJsonObject = (JsonObject) oldServerZones.get(e.getKey());
			if (asJsonObject != null) {
				ServerZones oldSta = GsonHelper.getInstance().fromJson(asJsonObject, ServerZones.class);
				newSta.serverName = e.getKey();
				//计算差异值
				DomainStatus node = new DomainStatus();
				// Example: requestCounter going from 1000 to 1300 with interval 10 gives 30.
				node.setActive((newSta.requestCounter  - oldSta.requestCounter) / interval);
				// This is not a difference: it is the new snapshot's requestMsec divided by 1000,
				// so 250 becomes 0.25.
				node.setReqt(newSta.requestMsec / 1000.0f);
				//计算流量
				node.setFlow((newSta.inBytes + newSta.outBytes- (oldSta.inBytes + oldSta.outBytes)) / interval);
				// Upstream traffic is summed over the server's upstream groups in each snapshot,
				// and the float cast keeps the fraction; for example, 9000 minus 6000 over 10
				// gives 300.0.
				node.setMiss((float) (getUpstreamMissFlow(newStatus, newSta.serverName) - getUpstreamMissFlow(oldStatus, newSta.serverName)) / interval);
				node.setType(0);
				if (newSta.responses != null) {
					DomainStatus.StatusBean statusBean = new DomainStatus.StatusBean();
					// Integer division, so the per-second code rates are truncated like the
					// counters above.
					statusBean.setCode_200((newSta.responses._$2xx - oldSta.responses._$2xx) / interval);
					statusBean.setCode_300((newSta.responses._$3xx - oldSta.responses._$3xx) / interval);
					statusBean.setCode_400((newSta.responses._$4xx - oldSta.responses._$4xx) / interval);
					statusBean.setCode_500((newSta.responses._$5xx - oldSta.responses._$5xx) / interval);
					node.setStatus(statusBean);

					//命中率
					float requestCounter = newSta.requestCounter - oldSta.requestCounter;
					// This is the hit ratio over requests made during the interval only: 120 more
					// hits against 300 more requests gives 0.4. With no new requests it is set to
					// 0 rather than dividing by zero.
					if (requestCounter > 0){
						node.setHit((newSta.responses.hit - oldSta.responses.hit) / requestCounter);
					}else{
						node.setHit(0);
					}


				}
				// The key * is treated as all servers by getUpstreamMissFlow; here it is marked
				// type 1 and stored under a fixed summary label instead of *.
				if (newSta.serverName.equals("*")) {
					node.setType(1);
					newSta.serverName = "全部汇总";
				}

				jsonObject.add(newSta.serverName, GsonHelper.getInstance().getGson().toJsonTree(node));
			}

		});
		return jsonObject;
	}

	/**
	 * Performs the same mapping as calculateAverageValue but from a single snapshot, so every
	 * figure is a cumulative total rather than a rate. The request time is still the current
	 * requestMsec divided by 1000.
	 */
	public static JsonObject parserJsonAndConvertToDomainStatus(String json) {
		NginxModuleVtsResp nginxModuleVtsResp = GsonHelper.getInstance().fromJson(json, NginxModuleVtsResp.class);
		JsonObject jsonObject = new JsonObject();
		nginxModuleVtsResp.serverZones.entrySet().forEach(e->{
			ServerZones sta = GsonHelper.getInstance().fromJson(e.getValue().toString(), ServerZones.class);
			sta.serverName = e.getKey();

			DomainStatus node = new DomainStatus();
			node.setActive(sta.requestCounter);
			node.setReqt(sta.requestMsec / 1000.0f);
			node.setFlow(sta.inBytes + sta.outBytes);
			node.setMiss(getUpstreamMissFlow(nginxModuleVtsResp, sta.serverName));
			node.setType(0);
			if (sta.responses != null) {
				DomainStatus.StatusBean statusBean = new DomainStatus.StatusBean();
				statusBean.setCode_200(sta.responses._$2xx);
				statusBean.setCode_300(sta.responses._$3xx);
				statusBean.setCode_400(sta.responses._$4xx);
				statusBean.setCode_500(sta.responses._$5xx);
				node.setStatus(statusBean);
				//命中率
				if (sta.requestCounter > 0) {
					// The cast makes this a float division; with long division the ratio would be 0
					// unless every request was a hit.
					node.setHit((float) sta.responses.hit / sta.requestCounter);
				} else {
					node.setHit(0);
				}
			}

			// The * entry is only renamed to the summary label here; its type stays 0.
			if (sta.serverName.equals("*")){
				sta.serverName = "全部汇总";
			}

			jsonObject.add(sta.serverName, GsonHelper.getInstance().getGson().toJsonTree(node));

		});

		// Prints the whole result as formatted JSON to standard output on every call.
		System.out.println(GsonHelper.getInstance().toFormatJson(jsonObject));

		return jsonObject;
	}

	/**
	 * Adds inBytes plus outBytes for every peer entry in the upstream groups that belong to
	 * serverName. Returns 0 when the report has no upstream zones. Each group value must be a JSON
	 * array of objects that carry both fields, or the Gson getters throw.
	 */
	private static long getUpstreamMissFlow(NginxModuleVtsResp nginxModuleVtsResp, String serverName){
		// This is a one-element array because a lambda cannot reassign a captured local variable
		// but can change an array slot.
		long[] missFlowCount = {0};
		if (nginxModuleVtsResp.upstreamZones == null) {
			return 0;
		}
		// * stands for all servers, so every upstream group is added in, whatever its name.
		if (serverName.equals("*")){
			nginxModuleVtsResp.upstreamZones.entrySet().forEach(f -> {
				JsonArray jsonArray = f.getValue().getAsJsonArray();

				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.size(); i++) {
						missFlowCount[0] = missFlowCount[0] + jsonArray.get(i).getAsJsonObject().get("inBytes").getAsLong() + jsonArray.get(i).getAsJsonObject().get("outBytes").getAsLong();
					}
				}
			});
		}else{
			//计算miss流量
			JsonElement jsHttps = nginxModuleVtsResp.upstreamZones.get(serverName + ".https.ups");
			// Otherwise only the two groups named after the server with the .https.ups and
			// .http.ups suffixes are looked up, and either one may be absent.
			JsonElement jsHttp = nginxModuleVtsResp.upstreamZones.get(serverName + ".http.ups");

			// Example: server a.com whose https group has one peer with 100 in and 200 out, and
			// whose http group has one peer with 50 and 50, gives 400.
			if (jsHttps != null) {
				JsonArray asJsonArray = jsHttps.getAsJsonArray();
				if (asJsonArray != null) {
					for (int j = 0; j < asJsonArray.size(); j++) {
						missFlowCount[0] = missFlowCount[0] + asJsonArray.get(j).getAsJsonObject().get("inBytes").getAsLong() + asJsonArray.get(j).getAsJsonObject().get("outBytes").getAsLong();
					}
				}
			}
			if (jsHttp != null) {
				JsonArray asJsonArray = jsHttp.getAsJsonArray();
				if (asJsonArray != null) {
					for (int j = 0; j < asJsonArray.size(); j++) {
						missFlowCount[0] = missFlowCount[0] + asJsonArray.get(j).getAsJsonObject().get("inBytes").getAsLong() + asJsonArray.get(j).getAsJsonObject().get("outBytes").getAsLong();
					}
				}
			}
		}

		return missFlowCount[0];
	}





	/**
	 * Rebuilds serverZoneList from the raw map, one bean per zone with the key as serverName, in
	 * the map's iteration order. Unlike the other two parser methods, it requires serverZones to
	 * be set.
	 */
	public void parserServerZones() {

		serverZoneList = new ArrayList<>();
		serverZones.entrySet().forEach(e->{
			ServerZones sta = GsonHelper.getInstance().fromJson(e.getValue().toString(), ServerZones.class);
			sta.serverName = e.getKey();
			serverZoneList.add(sta);
		});
	}
	/**
	 * Leaves an empty list, not null, when the report has no upstream zones.
	 */
	public void parserUpstreamZones() {

		upstreamZoneList = new ArrayList<>();
		if (upstreamZones == null) {
			return;
		}
		upstreamZones.entrySet().forEach(e->{
			UpstreamZones up = UpstreamZones.parserJson(e.getKey(), e.getValue().toString());
			up.serverName = e.getKey();
			upstreamZoneList.add(up);
		});

	}

	/**
	 * Each cache zone key is stored as cachePath; an empty list means the report had no cache
	 * zones.
	 */
	public void parserCacheZones() {
		cacheZoneList = new ArrayList<>();
		if (cacheZones == null) {
			return;
		}
		cacheZones.entrySet().forEach(e -> {
			CacheZones ca = GsonHelper.getInstance().fromJson(e.getValue().toString(), CacheZones.class);
			ca.cachePath = e.getKey();
			cacheZoneList.add(ca);
		});
	}
}
