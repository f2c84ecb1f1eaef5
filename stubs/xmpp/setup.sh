#!/bin/bash
# Stand-in for the app's XMPP server (the app was built against an ejabberd host): a local prosody
# for the domain xmpp.example on 127.0.0.1 only. Idempotent; run as root after `apt-get install prosody`.
# - c2s on 127.0.0.1:5222 with STARTTLS required, certificate stubs/xmpp/xmpp.example.crt (the same
#   PEM the app bundles as src/main/assets/ejabberd_cert.pem);
# - the one account XmppConnectionManager logs in with (credentials read from that file);
# - an XEP-0114 component port 127.0.0.1:5347 for rcp.xmpp.example (the RPC backend, stubs/backend),
#   secret kept in /etc/prosody/rcp-component.secret;
# - prosody started as a daemon (no systemd) with its own config /etc/prosody/xmpp-example.cfg.lua.
set -euo pipefail

HERE="$(cd "$(dirname "$0")" && pwd)"
ROOT="$(cd "$HERE/../.." && pwd)"
CFG=/etc/prosody/xmpp-example.cfg.lua
SECRET_FILE=/etc/prosody/rcp-component.secret
PIDFILE=/run/prosody/xmpp-example.pid
C2S_PORT="${XMPP_C2S_PORT:-5222}"
COMPONENT_PORT="${XMPP_COMPONENT_PORT:-5347}"

command -v prosody >/dev/null || { echo "prosody is not installed (apt-get install prosody)" >&2; exit 1; }

# The account: the literal values of the username/password fields in XmppConnectionManager.
XCM="$ROOT/src/main/java/app/xmpp/XmppConnectionManager.java"
XMPP_USER="$(sed -n 's/^ *private String username = "\([^"]*\)";.*/\1/p' "$XCM" | head -1)"
XMPP_PASS="$(sed -n 's/^ *private String password = "\([^"]*\)";.*/\1/p' "$XCM" | head -1)"
[ -n "$XMPP_USER" ] && [ -n "$XMPP_PASS" ] || { echo "cannot read the XMPP account from $XCM" >&2; exit 1; }

install -d -o prosody -g prosody -m 750 /var/lib/prosody /run/prosody
install -d -o prosody -g adm -m 750 /var/log/prosody
touch /var/log/prosody/xmpp-example.log /var/log/prosody/xmpp-example.err
chown prosody:adm /var/log/prosody/xmpp-example.log /var/log/prosody/xmpp-example.err
install -o root -g prosody -m 640 "$HERE/xmpp.example.crt" /etc/prosody/certs/xmpp.example.crt
install -o root -g prosody -m 640 "$HERE/xmpp.example.key" /etc/prosody/certs/xmpp.example.key

if [ ! -s "$SECRET_FILE" ]; then
  (umask 077; openssl rand -hex 24 > "$SECRET_FILE")
fi
SECRET="$(cat "$SECRET_FILE")"

cat > "$CFG.new" <<EOF
-- Written by stubs/xmpp/setup.sh: xmpp.example on 127.0.0.1 for the app's local tests.
interfaces = { "127.0.0.1" }
c2s_ports = { $C2S_PORT }
c2s_interfaces = { "127.0.0.1" }
component_ports = { $COMPONENT_PORT }
component_interfaces = { "127.0.0.1" }
pidfile = "$PIDFILE"
daemonize = true
admins = { }
modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "ping"; "smacks"; "posix" }
modules_disabled = { "s2s" }
c2s_require_encryption = true
allow_registration = false
authentication = "internal_hashed"
storage = "internal"
log = { info = "/var/log/prosody/xmpp-example.log"; error = "/var/log/prosody/xmpp-example.err" }

VirtualHost "xmpp.example"
  ssl = { certificate = "/etc/prosody/certs/xmpp.example.crt"; key = "/etc/prosody/certs/xmpp.example.key" }

Component "rcp.xmpp.example"
  component_secret = "$SECRET"
EOF
chown root:prosody "$CFG.new"; chmod 640 "$CFG.new"

running() { [ -s "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; }

changed=1
if [ -f "$CFG" ] && cmp -s "$CFG" "$CFG.new"; then changed=0; fi
mv "$CFG.new" "$CFG"

prosodyctl --config "$CFG" register "$XMPP_USER" xmpp.example "$XMPP_PASS" >/dev/null

if running && [ "$changed" = 1 ]; then
  kill "$(cat "$PIDFILE")"
  for _ in $(seq 50); do running || break; sleep 0.2; done
fi
if ! running; then
  # prosody refuses to run as root: start it as its own user (it forks into the background).
  runuser -u prosody -- prosody --config "$CFG" -D
  for _ in $(seq 50); do running && break; sleep 0.2; done
fi
running || { echo "prosody did not start; see /var/log/prosody/xmpp-example.err" >&2; exit 1; }

# Wait until both ports accept connections.
for port in "$C2S_PORT" "$COMPONENT_PORT"; do
  for _ in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.2; done
done
echo "prosody running (pid $(cat "$PIDFILE")): c2s 127.0.0.1:$C2S_PORT, component rcp.xmpp.example on 127.0.0.1:$COMPONENT_PORT"
