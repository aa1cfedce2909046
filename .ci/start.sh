#!/usr/bin/env bash
# The README's start command: starts the server stand-ins, then launches the program in its host (Robolectric) as a
# user does, with the launcher intent to StartActivity through the real Application; prints the screen it reaches
# (class, id, text) and writes a PNG of it (target/screen.png, or the path given as the first argument).
set -uo pipefail
cd "$(dirname "$0")/.."
png=$(realpath -m "${1:-target/screen.png}"); shift || true; MVN_ARGS=("$@")
bash stubs/server/start.sh || exit 1
trap 'bash stubs/server/stop.sh >/dev/null 2>&1' EXIT
mvn -q -B test "${MVN_ARGS[@]}" -Dtest=ProgramStart -Dsurefire.failIfNoSpecifiedTests=false -Dscreen.png="$png" -DtrimStackTrace=false \
  -Dsurefire.useFile=false
