#!/usr/bin/env bash
# Build step (run by Maven in target/): unpacks the AARs, puts their classes on the class paths and
# makes R, the resources apk and Robolectric's test_config.properties with Debian's aapt.
# Usage: aapt.sh <project dir> <framework-res.apk>
set -euo pipefail
base=$1
framework=$2
rm -rf exploded generated-sources/r
mkdir -p exploded classes test-aar-classes/com/android/tools generated-sources/r
res_dirs=()
packages=()
for aar in aar-test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=exploded/$name
    unzip -q -o "$aar" -d "$dir"
    if [ -e "aar/$name.aar" ]; then out=classes; else out=test-aar-classes; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
    done
    if [ "$out" = classes ] && [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" \
    -A "$base/src/main/assets" -I "$framework" -J generated-sources/r -F resources.ap_
cat > test-aar-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.belnevo.toucher
PROPS
