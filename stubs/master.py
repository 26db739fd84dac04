#!/usr/bin/env python3
"""Stand-in for the master server that the node reports to (ngx.master.url = http://127.0.0.1:PORT/alive).
GET /alive?secretKey=... records the caller, its key and the time; GET / lists the nodes heard from.
Usage: master.py PORT"""
import json, sys, time
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

nodes = {}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/alive":
            key = parse_qs(url.query).get("secretKey", [""])[0]
            nodes[self.client_address[0]] = {"address": self.client_address[0], "secretKey": key, "time": time.strftime("%Y-%m-%d %H:%M:%S")}
            body = {"code": 200, "msg": "success"}
        elif url.path == "/":
            body = list(nodes.values())
        else:
            return self.send_error(404)
        data = json.dumps(body).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.end_headers()
        self.wfile.write(data)


HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
