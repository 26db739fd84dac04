#!/usr/bin/env python3
"""Stand-in for OpenResty's status server on 127.0.0.1:2222: /domain_status answers the layout of the
nginx VTS module and /get_rank a ranking of requested paths, both counted from nginx's access log in
the tab-separated format of stubs/openresty/conf/nginx.conf. Usage: ngx_status.py [access.log]"""
import json, os, socket, subprocess, sys, time
from http.server import BaseHTTPRequestHandler, HTTPServer

LOG = sys.argv[1] if len(sys.argv) > 1 else "/usr/local/openresty/nginx/conf/logs/access.log"
CACHE = ("miss", "bypass", "expired", "stale", "updating", "revalidated", "hit", "scarce")
LOADED = int(time.time() * 1000)
zones, upstreams, ranks, offset = {}, {}, {}, 0


def number(text):
    return int(text) if text.isdigit() else 0


def read_log():
    """Counts the whole lines added since the last read; an emptied log is read on from its start."""
    global offset
    size = os.path.getsize(LOG) if os.path.exists(LOG) else 0
    offset = 0 if size < offset else offset
    with open(LOG, "rb") if size else open(os.devnull, "rb") as log:
        log.seek(offset)
        data = log.read()
    data = data[:data.rfind(b"\n") + 1]
    offset += len(data)
    for line in data.decode("utf-8", "replace").splitlines():
        fields = line.split("\t")
        if len(fields) != 11:
            continue
        host, uri, status, request_bytes, sent, seconds, cache, proxy, peers, peer_sent, peer_received = fields
        for name in (host, "*"):
            zone = zones.setdefault(name, {"requestCounter": 0, "inBytes": 0, "outBytes": 0, "requestMsecCounter": 0,
                                           "responses": dict.fromkeys(("1xx", "2xx", "3xx", "4xx", "5xx") + CACHE, 0)})
            zone["requestCounter"] += 1
            zone["inBytes"] += number(request_bytes)
            zone["outBytes"] += number(sent)
            zone["requestMsecCounter"] += int(float(seconds) * 1000)
            zone["requestMsec"] = zone["requestMsecCounter"] // zone["requestCounter"]
            for key in (status[0] + "xx", cache.lower()):
                if key in zone["responses"]:
                    zone["responses"][key] += 1
        for peer, to_peer, from_peer in zip(peers.split(", "), peer_sent.split(", "), peer_received.split(", ")):
            if proxy != "-" and peer != "-":
                counts = upstreams.setdefault(proxy, {}).setdefault(peer, {"server": peer, "requestCounter": 0, "inBytes": 0, "outBytes": 0})
                counts["requestCounter"] += 1
                counts["inBytes"] += number(from_peer)
                counts["outBytes"] += number(to_peer)
        ranks[host, uri] = ranks.get((host, uri), 0) + 1


def nginx_version():
    try:
        return subprocess.run(["nginx", "-v"], capture_output=True, text=True).stderr.strip().split("/")[-1]
    except OSError:
        return ""


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        read_log()
        if self.path == "/domain_status":
            body = {"hostName": socket.gethostname(), "nginxVersion": nginx_version(), "loadMsec": LOADED,
                    "nowMsec": int(time.time() * 1000), "connections": {"requests": zones.get("*", {}).get("requestCounter", 0)},
                    "serverZones": zones, "upstreamZones": {name: list(peers.values()) for name, peers in upstreams.items()},
                    "cacheZones": {}}
        elif self.path == "/get_rank":
            body = [{"host": host, "path": path, "count": count} for (host, path), count in sorted(ranks.items(), key=lambda item: -item[1])]
        else:
            return self.send_error(404)
        data = json.dumps(body).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


HTTPServer(("127.0.0.1", 2222), Handler).serve_forever()
