#!/bin/bash
# Stand-in for the app's server side: starts the local XMPP server (prosody, stubs/xmpp/setup.sh) and
# the RPC/push backend (stubs/backend/Backend.java, run from source), then waits until the backend is
# connected as the component rcp.xmpp.example. Installs nothing (needs prosody, openssl and a JDK 17).
# Idempotent: a running backend is left as it is. Run as root. Stop with stubs/stop-servers.sh.
#   c2s 127.0.0.1:5222, component 127.0.0.1:5347, pushes http://127.0.0.1:${PUSH_PORT:-5380}/pushes?token=T,
#   image moderation (Rekognition's stand-in) POST http://127.0.0.1:${PUSH_PORT:-5380}/
#   backend log /var/log/rcp-backend.log; set BACKEND_STORE=/path/file to keep the store across restarts.
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
PIDFILE=/run/rcp-backend.pid
LOG=/var/log/rcp-backend.log
export PUSH_PORT="${PUSH_PORT:-5380}"

bash "$HERE/xmpp/setup.sh"
bash "$HERE/storage/start.sh"

status() {
  ( exec 3<>"/dev/tcp/127.0.0.1/$PUSH_PORT" && printf 'GET /status HTTP/1.0\r\n\r\n' >&3 && cat <&3 ) 2>/dev/null || true
}

if [ -s "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
  echo "backend already running (pid $(cat "$PIDFILE"))"
else
  setsid nohup java "$HERE/backend/Backend.java" >>"$LOG" 2>&1 < /dev/null &
  echo $! > "$PIDFILE"
fi

for _ in $(seq 120); do
  if status | grep -q '"component":"connected"'; then
    echo "backend connected as rcp.xmpp.example (pid $(cat "$PIDFILE")); pushes on http://127.0.0.1:$PUSH_PORT/pushes?token=T"
    exit 0
  fi
  kill -0 "$(cat "$PIDFILE")" 2>/dev/null || break
  sleep 0.5
done
echo "backend did not connect; see $LOG" >&2
tail -20 "$LOG" >&2
exit 1
