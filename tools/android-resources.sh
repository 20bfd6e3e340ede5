#!/usr/bin/env bash
# Unpacks the androidx AARs that Maven copied to target/aars: their classes go to target/classes,
# where javac and surefire see them. Then Debian's aapt links the app's res with each AAR's res
# into target/resources.ap_ and writes the R classes to target/generated-sources/r.
# Arguments: the app package, the framework-res.apk to link against.
set -euo pipefail
cd "$(dirname "$0")/.."
pkg=$1 framework=$2
out=target
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/native" "$out/aar"
res=() packages=()
for aar in "$out"/aars/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes" -x 'META-INF/*'
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" --custom-package "$pkg" --extra-packages "$extra" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
