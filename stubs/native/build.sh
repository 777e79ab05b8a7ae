#!/usr/bin/env bash
# Builds the replacement of the native library anDeliveryCore (see anDeliveryCore.c) for this machine
# (Arm or x86): <out-dir>/libanDeliveryCore.so. Needs gcc and Debian's zlib1g-dev and libssl-dev.
# usage: stubs/native/build.sh <out-dir> [<java-home>]
set -euo pipefail
OUT=$1
JHOME=${2:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
SRC=$(cd "$(dirname "$0")" && pwd)/anDeliveryCore.c
mkdir -p "$OUT"
[ "$OUT/libanDeliveryCore.so" -nt "$SRC" ] && exit 0
gcc -shared -fPIC -O2 -Wall -I"$JHOME/include" -I"$JHOME/include/linux" \
  -o "$OUT/libanDeliveryCore.so" "$SRC" -lcrypto -lz -lpthread
echo "native: $OUT/libanDeliveryCore.so"
