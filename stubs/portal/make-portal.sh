#!/usr/bin/env bash
# Stand-in for the operator's portal/package server: builds the files it serves into a folder
# (download/ZIP_CONFIG_31.xml and the zip it names, holding portal_31/html/xtream.html).
# Usage: stubs/portal/make-portal.sh OUT_DIR [VERSION]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
out=$(cd "$1" && pwd)
version=${2:-$(date +%Y%m%d%H%M)}
mkdir -p "$out/download"
rm -f "$out/download/portal_31.zip"
(cd "$here" && python3 -m zipfile -c "$out/download/portal_31.zip" portal_31)
cat > "$out/download/ZIP_CONFIG_31.xml" <<XML
<resources><string name="portal_31" version="$version" url="portal_31.zip"/></resources>
XML
# reachability check of plugins.SystemInitExpands.getNetState (<server>/return.php answers "1")
echo 1 > "$out/return.php"
# licence list of Activator.checkLicense_by_url: this stand-in licenses no device, so it always refuses
: > "$out/tva_lic.lst"
