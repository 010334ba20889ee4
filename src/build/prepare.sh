#!/bin/sh
# Unpacks the support library AARs (Maven puts no AAR on a class path) and has aapt make R.java
# and the resource package that Robolectric reads.
set -e
T=target
unpack() { # $1: folder of AARs, $2: class folder
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    d="$T/aar/$(basename "$aar" .aar)"
    rm -rf "$d"; mkdir -p "$d" "$2"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
rm -rf "$T/aar"
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes"
res="" pkgs=""
for d in "$T"/aar/*; do
  case "$d" in *androidx.test*) continue;; esac
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  pkgs="${pkgs:+$pkgs:}$p"
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
