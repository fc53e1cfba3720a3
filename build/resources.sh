#!/usr/bin/env bash
# Unpacks the AARs onto the class path and makes R (and the resource package Robolectric reads) with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar/unpacked
res=(-S src/main/res)
pkgs=()
for aar in $T/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/unpacked/$name
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; }
  if [ -f "$T/aar/main/$name.aar" ]; then out=$T/classes; else out=$T/test-libs; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true
  done
  [ -f "$T/aar/main/$name.aar" ] || continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res") || true
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
[ -d stubs/res ] && res+=(-S stubs/res) || true
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets) || true
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/onlineorder.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/onlineorder.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.melnevik.onlineorder
PROPS
