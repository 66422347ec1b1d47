#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator. Online (the default): the stand-in server of
# stubs/server is started on 127.0.0.1 and the JAD points Glu-NetworkDownload-URL at it.
#   ./run.sh            online, with the stand-in server
#   ./run.sh --offline  Glu-No-Network: true, no server
#   ./run.sh --files    also switches on the JSR-75 file system (the song cache folder)
#   ./run.sh [--offline] [--files] "Name: value" ...   extra JAD properties, one argument each
set -euo pipefail
cd "$(dirname "$0")"
offline=false
if [ "${1:-}" = "--offline" ]; then offline=true; shift; fi
files=()
if [ "${1:-}" = "--files" ]; then files=(--impl org.microemu.cldc.file.FileSystem); shift; fi
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
jad=target/run.jad
cp target/game.jad "$jad"
if $offline; then
    echo "Glu-No-Network: true" >> "$jad"
else
    port=${SERVER_PORT:-8642}
    mkdir -p target/server-data
    cp -rn stubs/server/data/. target/server-data/
    java stubs/server/StandInServer.java "$port" target/server-data &
    server=$!
    trap 'kill $server 2>/dev/null' EXIT
    echo "Glu-NetworkDownload-URL: http://127.0.0.1:$port/" >> "$jad"
    echo "Glu-NetworkDownload-Format: midi" >> "$jad"
fi
for property in "$@"; do echo "$property" >> "$jad"; done
java -cp "$(cat target/cp.txt):target/game.jar" org.microemu.app.Main --appclassloader system \
    --resizableDevice 240 320 ${files[@]+"${files[@]}"} GameMIDletGHWoR --propertiesjad "$jad"
