#!/usr/bin/env bash
# The README's test command: starts the server stand-ins (stubs/server), runs every test, stops the stand-ins.
set -uo pipefail
cd "$(dirname "$0")/.."
bash stubs/server/start.sh || exit 1
trap 'bash stubs/server/stop.sh >/dev/null 2>&1' EXIT
mvn -B test "$@"
