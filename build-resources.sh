#!/usr/bin/env bash
# Unpacks the support library's AARs (copied by maven-dependency-plugin into target/aars),
# puts their classes on the class path and links all resources with Debian's aapt, writing R.
# Called by Maven (antrun, generate-sources) as: build-resources.sh BASEDIR TARGETDIR
set -euo pipefail
base=$1; target=$2
classes="$target/classes"; testclasses="$target/test-classes"; rdir="$target/generated-sources/r"
mkdir -p "$classes" "$testclasses" "$rdir"
cd "$target/aars"
res=()
for aar in *.aar; do
  d="unpacked/${aar%.aar}"
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  out="$classes"
  case "$aar" in androidx.test*) out="$testclasses" ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
  -J "$rdir" -F "$target/resources.ap_"
