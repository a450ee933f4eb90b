#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs' classes into the app's classes, as a dex
# would hold them, makes R and the resource package with Debian's aapt, and writes the file that
# tells Robolectric where the manifest and the resources are.
# Arguments: project dir, build dir, classes dir, test classes dir, framework-res.apk
set -e
base=$1 build=$2 classes=$3 testclasses=$4 framework=$5
mkdir -p "$classes" "$build/generated-sources/r" "$testclasses/com/android/tools"
cd "$build/aars"
for f in *.aar; do
    n=${f%.aar}
    rm -rf "$n"; mkdir "$n"; unzip -q -o "$f" -d "$n"
    if [ -f "$n/classes.jar" ]; then unzip -q -o "$n/classes.jar" -d "$classes" -x 'META-INF/*'; fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    -S design/res -S appcompat-v7/res -S recyclerview-v7/res -S transition/res -I "$framework" \
    --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.transition \
    -J "$build/generated-sources/r" -F "$build/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.valvinix.ajeruremovilrokarpedido\n' \
    "$base/src/main/AndroidManifest.xml" "$build/resources.ap_" > "$testclasses/com/android/tools/test_config.properties"
