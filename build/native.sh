#!/bin/bash
# Builds each JNI library: src/main/c/<name>/*.c and stubs/native/<name>/*.c become <out>/lib<name>.so.
set -euo pipefail
BASE="$1"; OUT="$2"; JH="$3"
mkdir -p "$OUT"
for d in "$BASE"/src/main/c/*/ "$BASE"/stubs/native/*/; do
  [ -d "$d" ] || continue
  n=$(basename "$d")
  gcc -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" -o "$OUT/lib$n.so" "$d"*.c -lm
done
