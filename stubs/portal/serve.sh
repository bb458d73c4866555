#!/usr/bin/env bash
# Stand-in for the operator's portal server: serves the files of make-portal.sh on
# 127.0.0.1:16310, the port the launcher's acceleration client forwards portal.example to.
# Usage: stubs/portal/serve.sh OUT_DIR   (runs in the foreground)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
"$here/make-portal.sh" "$1"
exec python3 -m http.server 16310 --bind 127.0.0.1 --directory "$1"
