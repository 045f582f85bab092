#!/usr/bin/env bash
# Links src/main/res with the unpacked AARs' res through Debian's aapt: writes R.java for the app and
# for each library package that has resources, and the resource apk that Robolectric loads.
set -euo pipefail
root=$(cd "$1" && pwd); out=$2
aar=$root/target/aar
mkdir -p "$out/generated-sources/r" "$out/test-config/com/android/tools" "$root/src/main/assets"
res=(-S "$root/src/main/res"); pkgs=()
for d in "$aar"/*/; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.quavavo.health
PROPS
