#!/usr/bin/env bash
# Stops the stand-ins that start.sh started (HTTPS, sync and SMTP are one node process), by the pid
# it wrote, if they still run.
cd "$(dirname "$0")"
if [ -f records/server.pid ]; then
  pid="$(cat records/server.pid)"
  if kill -0 "$pid" 2>/dev/null; then
    kill "$pid"
    for _ in $(seq 1 25); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
    echo "stubs stopped (pid $pid)"
  fi
  rm -f records/server.pid
fi
