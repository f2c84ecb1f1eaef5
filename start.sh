#!/usr/bin/env bash
# Starts the app: the stand-in servers, then MainApplication and SplashActivity under Robolectric (the host here).
# The screen the start reaches is saved as target/screenshots/start.png.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/start-servers.sh
mvn -B -q test -Dtest=AppStartTest -Dsurefire.failIfNoSpecifiedTests=false
echo "screenshot: $(pwd)/target/screenshots/start.png"
