#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# class paths (androidx.test's on the test one) and links R and target/resources.ap_ with aapt.
set -e
cd target
mkdir -p classes test-classes/com/android/tools generated-sources/r
res=()
pkgs=()
for aar in aars/*/*.aar; do
  dir=$(dirname "$aar")
  (cd "$dir" && jar xf "$(basename "$aar")")
  case "$dir" in aars/monitor-*|aars/espresso-idling-resource-*) out=test-classes ;; *) out=classes ;; esac
  [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "../$dir/classes.jar")
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J generated-sources/r -F resources.ap_
echo "android_resource_apk=$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
