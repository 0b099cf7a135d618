#!/usr/bin/env bash
# Android steps of the Maven build (generate-sources): unpacks the AARs onto the class path,
# makes R and the resource apk with Debian's aapt, and builds the native stand-ins.
# Usage: build/android.sh <build dir> <framework-res.apk>
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$1
framework=$2
app="$root/src/main"

# 1. AARs: classes.jar and libs/*.jar into classes/ (by way of aar-classes/), res/ and package kept for aapt.
mkdir -p "$out/classes" "$out/aar-x" "$out/aar-classes"
res_args=()
packages=()
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aar-x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/aar-classes"
    done
    # aapt v1 reads no <id name="x"/> in values (lifecycle, savedstate); the item form is the same id.
    if [ -d "$dir/res/values" ]; then
      sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$dir"/res/values/*.xml
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$out/aar-classes/META-INF"
cp -r "$out/aar-classes"/. "$out/classes"/

# 2. R for the app package and the engine's two R packages, and the resource apk Robolectric reads.
extra=$(IFS=:; echo "com.dornero.uvs:com.dornero.uvs.core:${packages[*]}")
mkdir -p "$out/generated-sources/r"
assets=()
[ -d "$app/assets" ] && assets=(-A "$app/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$app/AndroidManifest.xml" -S "$app/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"

# 3. The native stand-ins (stubs/native) under the names the code loads, in native/ (java.library.path of the tests).
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out/native"
native() {
  gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/native/lib$1.so" "$root/stubs/native/$2" "${@:3}"
}
native uvs_local.com.dornero.uvs.carlink.16 uvs_local.c -ljpeg
native uvs_audio.com.dornero.uvs.carlink.21_64 uvs_audio.c
ln -sf libuvs_audio.com.dornero.uvs.carlink.21_64.so "$out/native/libuvs_audio.com.dornero.uvs.carlink.21_32.so"
native uvs_util_helper uvs_util_helper.c
