#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied into
# target/aar, puts their classes where javac and the tests see them, compiles the app's
# resources with theirs through Debian's aapt into R classes and a resource apk, and writes
# the test_config.properties through which Robolectric reads that apk.
# Usage: android-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  [ -d "$dir" ] && continue
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
done
for dir in "$unpacked"/*/; do
  dir=${dir%/}
  name=$(basename "$dir")
  if [ -f "$target/aar/$name.aar" ]; then classes=$target/classes; else classes=$target/test-classes; fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  [ -f "$target/aar/$name.aar" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 knows resources up to API 29; core names API 31's android:lStar once.
    [ -f "$dir/res/values/values.xml" ] &&
      sed -i 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' "$dir/res/values/values.xml"
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -J "$gen" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -I "$framework" -A "$root/src/main/assets" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.dallatix.FocusRealtaAumentata
EOF
