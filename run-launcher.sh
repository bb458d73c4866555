#!/usr/bin/env bash
# Starts the launcher (HomeActivity) under Robolectric, its host here, against the portal
# stand-in, and prints what the screen loads.
set -euo pipefail
cd "$(dirname "$0")"
grep -q '[[:space:]]portal\.example' /etc/hosts || echo '127.0.0.1 portal.example' >> /etc/hosts
mkdir -p target
stubs/portal/serve.sh target/portal > target/portal.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
sleep 1
mvn -B -q test -Dtest=LauncherStart -Dsurefire.failIfNoSpecifiedTests=false
