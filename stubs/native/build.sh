#!/bin/sh
# Builds the palm engine stand-ins into OUTDIR: libverysdk.so (the JNI bridge) and libPalmAPISaas.so (the engine file).
set -e
[ -n "$1" ] || { echo "usage: $0 OUTDIR" >&2; exit 2; }
HERE=$(cd "$(dirname "$0")" && pwd)
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
fi
mkdir -p "$1"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$1/libverysdk.so" "$HERE/verysdk.c" -lpthread
sh "$HERE/make-engine.sh" "$1/libPalmAPISaas.so"
