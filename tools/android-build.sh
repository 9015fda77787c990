#!/usr/bin/env bash
# Android build steps Maven has no plugin for: called by exec-maven-plugin in generate-sources.
#   1. the classes of every AAR (copied to target/aar-files, unpacked to target/aar/*) go into target/classes, so they are on the
#      compile and test class paths;
#   2. Debian's aapt makes R (final constants) and the resource package, with each AAR's res/;
#   3. gcc builds the stand-in of the native library Utility (stubs/native);
#   4. Robolectric's test_config.properties names the resource package, manifest and assets.
set -euo pipefail
base="$1"; target="$2"
aars="$target/aar"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/native" "$target/test-classes/com/android/tools"

for f in "$target"/aar-files/*.aar; do
  d="$aars/$(basename "$f" .aar)"
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$f" -d "$d"; }
done
stamp="$target/aar/.classes-unpacked"
if [ ! -f "$stamp" ] || [ ! -d "$target/classes/android/support" ]; then
  for d in "$aars"/*/; do
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$target/classes"; fi
    done
  done
  rm -rf "$target/classes/META-INF"
  touch "$stamp"
fi

res_args=(); pkgs=()
for d in "$aars"/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

java_home="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  "$base/stubs/native/Utility.c" -o "$target/native/libUtility.so"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=es.fenralio
PROPS
