#!/bin/sh
# Unpacks each AAR that Maven copied: its classes (and libs/*.jar) into the class output folder,
# which is on the compile and test class paths, and its res/ and manifest for the resource link.
set -e
aars="$1"; classes="$2"; res="$3"
mkdir -p "$classes" "$res"
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  stamp="$res/$name.unpacked"
  [ "$stamp" -nt "$aar" ] && [ -d "$classes/META-INF" ] && continue
  tmp="$res/$name"
  rm -rf "$tmp"; mkdir -p "$tmp"
  unzip -q -o "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -q -o "$jar" -d "$classes" || [ $? -le 1 ]; }
  done
  rm -rf "$tmp"/classes.jar "$tmp"/libs "$tmp"/jni
  touch "$stamp"
done
