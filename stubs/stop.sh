#!/usr/bin/env bash
# Stops the stand-ins that stubs/start.sh started (stubs/server.py and mosquitto), by their pid files.
set -u
OUT="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)/out"
for name in server mosquitto; do
    pidfile="$OUT/$name.pid"
    [ -f "$pidfile" ] || continue
    pid="$(cat "$pidfile")"
    if kill -0 "$pid" 2>/dev/null && tr '\0' ' ' <"/proc/$pid/cmdline" 2>/dev/null | grep -q "$name"; then
        kill "$pid"
        for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
        echo "stubs: stopped $name (pid $pid)"
    fi
    rm -f "$pidfile"
done
exit 0
