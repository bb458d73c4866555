#!/usr/bin/env bash
# Stand-in for the operator's app market server: builds its folder with make-market.sh and serves it
# with serve.py on 127.0.0.1:16330 (the store page, the catalog, the APKs and the force-install host).
# Usage: stubs/market/serve.sh OUT_DIR   (runs in the foreground)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
"$here/make-market.sh" "$1"
exec python3 "$here/serve.py" "$1" 16330
