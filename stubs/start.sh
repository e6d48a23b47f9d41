#!/usr/bin/env bash
# Starts the local stand-ins in the background: stubs/server.py (HTTPS on 127.0.0.1:443 for TMDB,
# Cinemeta, TVMaze, OMDb, Kinopoisk, iTunes, Wikipedia, Wikidata, the IMDb pack, the update feed and
# the poster hosts) and mosquitto (MQTT on 127.0.0.1:1883, MQTT over TLS on 127.0.0.1:8883).
# Makes the certificate and the JVM trust store in stubs/out/ first. Safe to run twice.
# Env: STUB_PORT (443), MQTT_PORT (1883), MQTTS_PORT (8883), STUB_WAIT_SECONDS (20), plus the
# server's own STUB_* variables (see README.md).
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
OUT="$DIR/out"
PORT="${STUB_PORT:-443}"
MQTT_PORT="${MQTT_PORT:-1883}"
MQTTS_PORT="${MQTTS_PORT:-8883}"
WAIT="${STUB_WAIT_SECONDS:-20}"
mkdir -p "$OUT"
chmod 755 "$OUT"

# A pid file counts only while its process is still ours (server.py / mosquitto), not a reused pid.
alive() {
    local pid
    pid="$(cat "$OUT/$1.pid" 2>/dev/null)" || return 1
    kill -0 "$pid" 2>/dev/null && tr '\0' ' ' <"/proc/$pid/cmdline" 2>/dev/null | grep -q "$1"
}

# --- certificate (every name in stubs/hosts) and the PKCS12 trust store
if [ ! -s "$OUT/cert.pem" ] || [ ! -s "$OUT/truststore.p12" ] || [ "$DIR/hosts" -nt "$OUT/cert.pem" ]; then
    names=$(grep -v '^\s*#' "$DIR/hosts" | awk '{for (i = 2; i <= NF; i++) print $i}' | sort -u)
    {
        printf '[req]\ndistinguished_name = dn\nx509_extensions = v3\nprompt = no\n'
        printf '[dn]\nCN = elnelio local stand-ins\n'
        printf '[v3]\nbasicConstraints = critical, CA:TRUE\nkeyUsage = critical, digitalSignature, keyEncipherment, keyCertSign\n'
        printf 'extendedKeyUsage = serverAuth\nsubjectKeyIdentifier = hash\nsubjectAltName = @alt\n[alt]\nIP.1 = 127.0.0.1\n'
        i=0; for n in $names; do i=$((i + 1)); printf 'DNS.%d = %s\n' "$i" "$n"; done
    } > "$OUT/openssl.cnf"
    openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 825 -config "$OUT/openssl.cnf" \
        -keyout "$OUT/key.pem" -out "$OUT/cert.pem" 2>/dev/null
    chmod 644 "$OUT/key.pem"   # a throw-away local key; mosquitto reads it after dropping root
    rm -f "$OUT/truststore.p12"
    keytool -importcert -noprompt -alias elnelio-stubs -file "$OUT/cert.pem" \
        -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
    echo "stubs: new certificate for $(echo $names | wc -w) names, trust store $OUT/truststore.p12"
fi

# --- HTTPS stand-in server
if alive server; then
    echo "stubs: server.py already running (pid $(cat "$OUT/server.pid"))"
else
    nohup python3 "$DIR/server.py" --port "$PORT" --cert "$OUT/cert.pem" --key "$OUT/key.pem" \
        >"$OUT/server.log" 2>&1 </dev/null &
    echo $! > "$OUT/server.pid"
fi

# --- mosquitto
if alive mosquitto; then
    echo "stubs: mosquitto already running (pid $(cat "$OUT/mosquitto.pid"))"
else
    cat > "$OUT/mosquitto.conf" <<EOF
# Written by stubs/start.sh: the MQTT brokers of matchBrokers() (tcp :1883, ssl :8883).
per_listener_settings false
allow_anonymous true
persistence false
log_dest stderr
listener $MQTT_PORT 127.0.0.1
listener $MQTTS_PORT 127.0.0.1
certfile $OUT/cert.pem
keyfile $OUT/key.pem
EOF
    nohup /usr/sbin/mosquitto -c "$OUT/mosquitto.conf" >"$OUT/mosquitto.log" 2>&1 </dev/null &
    echo $! > "$OUT/mosquitto.pid"
fi

# --- wait (bounded) until both answer
https_ok() {
    python3 - "$PORT" "$OUT/cert.pem" <<'EOF' >/dev/null 2>&1
import socket, ssl, sys
ctx = ssl.create_default_context(cafile=sys.argv[2])
with ctx.wrap_socket(socket.create_connection(("127.0.0.1", int(sys.argv[1])), timeout=2),
                     server_hostname="api.themoviedb.org") as s:
    s.sendall(b"GET /3/configuration HTTP/1.0\r\nHost: api.themoviedb.org\r\n\r\n")
    sys.exit(0 if s.recv(64).startswith(b"HTTP/1.") else 1)
EOF
}
port_ok() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

deadline=$((SECONDS + WAIT))
until https_ok && port_ok "$MQTT_PORT" && port_ok "$MQTTS_PORT"; do
    if [ $SECONDS -ge $deadline ] || ! alive server || ! alive mosquitto; then
        echo "stubs: the stand-ins did not come up within ${WAIT}s" >&2
        tail -n 20 "$OUT/server.log" "$OUT/mosquitto.log" >&2 || true
        exit 1
    fi
    sleep 0.2
done
echo "stubs: HTTPS stand-ins on 127.0.0.1:$PORT (pid $(cat "$OUT/server.pid")), mosquitto on 127.0.0.1:$MQTT_PORT and :$MQTTS_PORT/TLS (pid $(cat "$OUT/mosquitto.pid"))"
