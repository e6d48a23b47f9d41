#!/usr/bin/env bash
# The README's start command: starts the stand-ins (stubs/start.sh; stubs/stop.sh stops them), then
# MainActivity under Robolectric as the launcher starts it (StartApp), lets it settle and writes a
# PNG of the screen: target/start.png, or the path given as the first argument.
set -euo pipefail
cd "$(dirname "$0")/.."
png="$(realpath -m "${1:-target/start.png}")"
bash stubs/start.sh
bash tools/android.sh
mvn -B -q test -Dtest=StartApp -Dstart.png="$png" -Dsurefire.failIfNoSpecifiedTests=false
echo "screen: $png"
