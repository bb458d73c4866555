#!/usr/bin/env python3
"""Stand-in for the operator's app market server (another program, not in this project).

Serves, on 127.0.0.1, a market folder:
  GET /market/...                      the store web app (TvAppStoreActivity loads market/app.html)
  GET /apks/<file>.apk, /icons/<f>     the APK files and icons, as they are
  GET /api/applist                     the catalog: one <appdata> per APK in apks/, read from the APK
                                       itself with `aapt dump badging` (package, version, label)
  GET /api/force?model_id=<id>         force-install orders for a terminal model (ForceInstallManager):
                                       an <appdata ... download=""/> per APK in force/<id>/, and an
                                       <appdata apk_name="" action="uninstall"/> per line of
                                       force/<id>/uninstall.txt
Usage: stubs/market/serve.py DIR [PORT]   (PORT 16330 by default, the one res/values/market.xml and
assets/market_service_cfg.xml name; 0 picks a free one, printed on start)
"""
import os, re, subprocess, sys, urllib.parse
from functools import partial
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import quoteattr, escape


def badging(apk):
    out = subprocess.run(["aapt", "dump", "badging", apk], capture_output=True, text=True).stdout
    pkg = re.search(r"package: name='([^']*)' versionCode='([^']*)' versionName='([^']*)'", out)
    label = re.search(r"application(?:-label:| label=)'([^']+)'", out)
    if not pkg:
        return None
    return {"apk_name": pkg.group(1), "ver_code": pkg.group(2) or "0", "version": pkg.group(3),
            "label": label.group(1) if label else pkg.group(1)}


class Handler(SimpleHTTPRequestHandler):
    def base(self):
        return "http://%s" % self.headers.get("Host", "127.0.0.1:%d" % self.server.server_port)

    def appdata(self, folder, rel):
        items = []
        for name in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
            path = os.path.join(folder, name)
            info = name.endswith(".apk") and badging(path)
            if not info:
                continue
            icon = info["apk_name"] + ".png"
            attrs = dict(apk_name=info["apk_name"], ver_code=info["ver_code"], version=info["version"],
                         apk_size=str(os.path.getsize(path)), cate_id="0",
                         download="%s/%s/%s" % (self.base(), rel, urllib.parse.quote(name)),
                         ico="%s/icons/%s" % (self.base(), icon) if os.path.isfile(os.path.join(self.directory, "icons", icon)) else "")
            items.append("<appdata%s>%s</appdata>" % ("".join(" %s=%s" % (k, quoteattr(v)) for k, v in attrs.items()),
                                                      escape(info["label"])))
        return items

    def send_xml(self, items):
        body = ("<content>%s</content>" % "".join(items)).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/xml; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        query = urllib.parse.parse_qs(url.query)
        if url.path == "/api/applist":
            return self.send_xml(self.appdata(os.path.join(self.directory, "apks"), "apks"))
        if url.path == "/api/force":
            model = os.path.basename(query.get("model_id", [""])[0])
            folder = os.path.join(self.directory, "force", model)
            items = self.appdata(folder, "force/" + urllib.parse.quote(model)) if model else []
            orders = os.path.join(folder, "uninstall.txt")
            if model and os.path.isfile(orders):
                items += ["<appdata apk_name=%s action=\"uninstall\"/>" % quoteattr(l.strip())
                          for l in open(orders) if l.strip()]
            return self.send_xml(items)
        return super().do_GET()


if __name__ == "__main__":
    root = os.path.abspath(sys.argv[1])
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 16330),
                                 partial(Handler, directory=root))
    print("market server on 127.0.0.1:%d serving %s" % (server.server_port, root), flush=True)
    server.serve_forever()
