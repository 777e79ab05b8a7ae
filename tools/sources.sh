#!/usr/bin/env bash
# Lays out the sources the build compiles: a tree of links, in <out>, to every .kt and .java file under
# src/main/java and stubs/java, less the paths that build-excluded.txt leaves out (one path or folder prefix a
# line, with its reason after '#'). Kotlin (kapt and compile) and javac all read this one tree.
# usage: tools/sources.sh <out-dir>
set -euo pipefail
OUT=$1
rm -rf "$OUT"; mkdir -p "$OUT"
excluded=$(sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' build-excluded.txt)
n=0
for root in src/main/java stubs/java; do
  [ -d "$root" ] || continue
  while IFS= read -r f; do
    path=$root/$f
    out=0
    while IFS= read -r p; do
      [ -n "$p" ] || continue
      case "$path" in "$p"*) out=1; break;; esac
    done <<< "$excluded"
    [ $out = 1 ] && continue
    mkdir -p "$OUT/$(dirname "$f")"
    ln -sf "$PWD/$path" "$OUT/$f"
    n=$((n + 1))
  done < <(cd "$root" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort)
done
echo "sources: $n files in the build"
