#!/usr/bin/env python3
# Stand-in for the market server's self-update API, which can't be had. SoftUpdateUtil asks
# GET /index.php/api/bao?bao=<package> and expects one <appdata version="N" download="URL"/>.
# This server builds that answer from the APKs in a folder: `aapt dump badging` gives each APK's
# package name and versionCode; the highest versionCode of the asked package is answered, and the
# APK itself is served under /apk/<file>. No APK for the package gives an answer without appdata.
# Usage: stubs/softupdate/serve.py APK_DIR [PORT]   (127.0.0.1; PORT 0 or none picks a free one,
# printed on the first line). Point the app at it with the MARKET_SEARCH_ADDR extra of
# SoftUpdateService: http://127.0.0.1:PORT
import os
import re
import subprocess
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlparse
from xml.sax.saxutils import quoteattr

apk_dir = sys.argv[1]


def badging(path):
    out = subprocess.run(["aapt", "dump", "badging", path], capture_output=True, text=True).stdout
    m = re.search(r"package: name='([^']*)' versionCode='(\d+)'", out)
    return (m.group(1), int(m.group(2))) if m else (None, None)


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/index.php/api/bao":
            pkg = parse_qs(url.query).get("bao", [""])[0]
            best = None
            for name in sorted(os.listdir(apk_dir)):
                if name.endswith(".apk"):
                    p, v = badging(os.path.join(apk_dir, name))
                    if p == pkg and (best is None or v > best[1]):
                        best = (name, v)
            host = "http://%s:%d" % self.server.server_address[:2]
            item = "" if best is None else '<appdata version="%d" download=%s/>' % (
                best[1], quoteattr(host + "/apk/" + quote(best[0])))
            self.send(200, ('<?xml version="1.0" encoding="UTF-8"?><data>%s</data>' % item).encode(), "text/xml")
        elif url.path.startswith("/apk/"):
            path = os.path.join(apk_dir, os.path.basename(unquote(url.path[5:])))
            if os.path.isfile(path):
                with open(path, "rb") as f:
                    self.send(200, f.read(), "application/vnd.android.package-archive")
            else:
                self.send(404, b"", "text/plain")
        else:
            self.send(404, b"", "text/plain")


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 0), Handler)
print(server.server_address[1], flush=True)
server.serve_forever()
