#!/usr/bin/env bash
# Stops the storage stand-in started by start.sh (the process in stubs/run/storage.pid). The
# stored files are kept in stubs/run/storage-data.
set -euo pipefail

RUN="$(cd "$(dirname "$0")/.." && pwd)/run"
PIDFILE="$RUN/storage.pid"

[ -f "$PIDFILE" ] || { echo "storage stand-in is not running"; exit 0; }
PID="$(cat "$PIDFILE")"
if kill -0 "$PID" 2>/dev/null; then
  kill "$PID"
  for _ in $(seq 1 50); do
    kill -0 "$PID" 2>/dev/null || break
    sleep 0.1
  done
fi
rm -f "$PIDFILE"
echo "storage stand-in stopped"
