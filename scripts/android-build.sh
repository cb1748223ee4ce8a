#!/usr/bin/env bash
# Maven's part of an Android build: unpacks the AARs that copy-dependencies left in target/aars
# (their classes into target/classes), runs Debian's aapt over the app's and the AARs' resources
# into target/resources.ap_, keeps the libraries' R classes (the committed R.java stays the app's),
# and tells Robolectric where the manifest and resources are.
# Usage: android-build.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
target=$PWD/target
rm -rf "$target/aar" "$target/r-scratch" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/r-scratch" "$target/generated-sources/r" "$target/classes/com/android/tools"

res_dirs=() packages=()
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither <id name=…/> nor a format on a styleable's android: attribute.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"\s+(name="android:[^"]*")#<attr \1#g' {} +
    res_dirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -I "$framework" \
  --extra-packages "$extra" -J "$target/r-scratch" -F "$target/resources.ap_"

for package in "${packages[@]}"; do
  path=${package//.//}
  mkdir -p "$target/generated-sources/r/$path"
  cp "$target/r-scratch/$path/R.java" "$target/generated-sources/r/$path/R.java"
done

cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$target/resources.ap_
PROPS
