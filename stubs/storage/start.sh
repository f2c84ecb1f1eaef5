#!/usr/bin/env bash
# Stand-in for the app's media storage (S3, which cannot be had here): s3rver, an S3-compatible
# server, run by server.js on 127.0.0.1 only. The app reaches it through the resource storageEndpoint
# (src/main/res/values/storage.xml), path-style, with the bucket "files" that every upload key
# starts with. Signed requests must name its default account's key (S3RVER), the one the app's
# credential stand-in answers (stubs/src/storage/StorageCredentialsProvider.java).
# Idempotent: does nothing when the port already answers. Runs in the background; data and log
# under stubs/run/ (git-ignored). Returns once the port answers.
set -euo pipefail

HERE="$(cd "$(dirname "$0")" && pwd)"
RUN="$(cd "$HERE/.." && pwd)/run"
PORT="${STORAGE_PORT:-4569}"
PIDFILE="$RUN/storage.pid"
LOG="$RUN/storage.log"

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; }

if answers; then
  echo "storage stand-in already answers on 127.0.0.1:$PORT"
  exit 0
fi

command -v node >/dev/null || { echo "node is not installed" >&2; exit 1; }
if [ ! -d "$HERE/node_modules/s3rver" ]; then
  (cd "$HERE" && npm ci --no-audit --no-fund --loglevel=error)
fi

mkdir -p "$RUN/storage-data"
nohup node "$HERE/server.js" "$RUN/storage-data" "$PORT" >>"$LOG" 2>&1 </dev/null &
echo $! > "$PIDFILE"

for _ in $(seq 1 100); do
  if answers; then
    echo "storage stand-in started on 127.0.0.1:$PORT (pid $(cat "$PIDFILE"), log $LOG)"
    exit 0
  fi
  kill -0 "$(cat "$PIDFILE")" 2>/dev/null || break
  sleep 0.2
done
echo "storage stand-in did not start; see $LOG" >&2
exit 1
