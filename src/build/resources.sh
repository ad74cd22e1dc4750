#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path (target/classes) and makes every R class
# with aapt from src/main/res and the AARs' resources; then points Robolectric at the packaged resources.
# Usage: resources.sh <project dir> <build dir>
set -euo pipefail
base=$1; out=$2
aars=$out/aar-files; work=$out/aar; classes=$out/classes; gen=$out/generated-sources/r
rm -rf "$work" "$gen"; mkdir -p "$work" "$classes" "$gen"
res_args=(); pkgs="com.belvovio.digitaldna:com.belvovio.ddna.core:com.belvovio.ddna.timestamp:com.belvovio.bit4signtool:net.egordmitriev.libmupdf"
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir=$work/$name
  mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*' || true
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.belvovio.ddna --extra-packages "$pkgs" -F "$out/resources.ap_"
config=$out/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.belvovio.ddna
PROPS
