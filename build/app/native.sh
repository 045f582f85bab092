#!/usr/bin/env bash
# Builds each stand-in native library stubs/native/<name>/*.c into <out>/lib<name>.so with the
# machine's gcc, for whichever processor this machine has.
set -euo pipefail
root=$(cd "$1" && pwd); out=$2
jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
for d in "$root"/stubs/native/*/; do
  [ -d "$d" ] || continue
  n=$(basename "$d")
  gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$out/lib$n.so" "$d"/*.c -lm
done
