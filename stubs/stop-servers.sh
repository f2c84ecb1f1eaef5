#!/bin/bash
# Stops what stubs/start-servers.sh started: the RPC/push backend stand-in and the local prosody.
set -uo pipefail
for pidfile in /run/rcp-backend.pid /run/prosody/xmpp-example.pid; do
  if [ -s "$pidfile" ]; then
    pid="$(cat "$pidfile")"
    if kill -0 "$pid" 2>/dev/null; then
      kill "$pid"
      for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
      echo "stopped pid $pid ($pidfile)"
    fi
    rm -f "$pidfile"
  fi
done
bash "$(dirname "$0")/storage/stop.sh"
