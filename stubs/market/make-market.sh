#!/usr/bin/env bash
# Stand-in for the operator's app market server: builds the folder serve.py serves: the store web app
# (market/app.html), sample APKs packed with aapt from demo/AndroidManifest.xml (apks/ for the catalog,
# force/7/ as force-install orders for model 7, the model assets/market_service_cfg.xml names).
# Usage: stubs/market/make-market.sh OUT_DIR
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$1
mkdir -p "$out/apks" "$out/icons" "$out/force/7" "$out/market"
cp -r "$here/www/market/." "$out/market/"
apk() { # PACKAGE LABEL OUT.apk
    tmp=$(mktemp -d)
    sed -e "s/PACKAGE/$1/" -e "s/LABEL/$2/" "$here/demo/AndroidManifest.xml" > "$tmp/AndroidManifest.xml"
    aapt package -f -M "$tmp/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$3"
    rm -rf "$tmp"
}
apk com.example.market.notes "Notes" "$out/apks/notes.apk"
apk com.example.market.clock "Clock" "$out/apks/clock.apk"
apk com.example.market.news "News" "$out/force/7/news.apk"
