#!/usr/bin/env bash
# Run by Maven before compiling: unpacks each AAR that the build copied into target/aars, puts its
# classes.jar on the class path (test AARs on the test class path), and gives its res folder and
# package to Debian's aapt, which writes R.java for the app and each library and the .ap_ file
# that Robolectric reads through com/android/tools/test_config.properties.
set -e
target=$1; gen=$target/generated-sources/r; tests=$target/test-classes
mkdir -p "$gen" "$target/classes" "$tests/com/android/tools"
res=(); pkgs=()
for aar in "$target"/aars/*.aar; do
  dir=${aar%.aar}; rm -rf "$dir"; mkdir "$dir"; unzip -qo "$aar" -d "$dir"
  to=$target/classes
  case $(basename "$aar") in monitor-*|espresso-*) to=$tests;; esac
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$to"; fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$target/resources.ap_" > "$tests/com/android/tools/test_config.properties"
