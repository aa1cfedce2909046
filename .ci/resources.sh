#!/usr/bin/env bash
# Called by the build (generate-sources): puts the classes of each AAR in the build's class folder (Maven puts no
# AAR on a class path), rewrites the
# short <id name=".."/> form Debian's aapt 1 doesn't read, makes com.obrolio.R and each library's R with aapt, and
# writes Robolectric's test_config.properties.
set -euo pipefail
base=$1; out=$2; fwres=$3
aar=$out/aar; classes=$out/classes; gen=$out/generated-sources/r
mkdir -p "$gen" "$out/robolectric/com/android/tools"
if [ ! -f "$aar/.unpacked" ]; then
  rm -rf "$aar/x"; mkdir -p "$aar/x"
  for f in "$aar"/files/*.aar; do
    n=$(basename "$f" .aar); d="$aar/x/$n"; mkdir -p "$d"
    unzip -q -o "$f" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$aar/classes" -x 'META-INF/*'
  done
  for f in "$aar"/files/*.jar; do unzip -q -o "$f" -d "$aar/classes" -x 'META-INF/*'; done
  find "$aar/x" -path '*/res/values*/*.xml' -print0 | xargs -0 -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
  touch "$aar/.unpacked"
fi
# The class folder starts from the AARs' classes alone each build (no class of a file left out stays behind).
rm -rf "$classes"; cp -al "$aar/classes" "$classes"
# Assets: src/main/assets, and the apps the launcher ships (src/main/apps/<name>/) as the assets <name>.zip that
# deployFromAssets reads.
rm -rf "$out/assets"; mkdir -p "$out/assets"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$out/assets/"
for d in "$base"/src/main/apps/*/; do
  [ -d "$d" ] || continue
  (cd "$d" && zip -q -r -X "$out/assets/$(basename "$d").zip" .)
done
# Make R: the app's resources plus each AAR's, linked against Debian's framework-res (API 29).
args=(); pkgs=()
for d in "$aar"/x/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    args+=(-S "$d/res")
    p=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -A "$out/assets" -I "$fwres" -J "$gen" --extra-packages "$extra" -F "$out/resources.ap_"
cat > "$out/robolectric/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$out/assets
android_custom_package=com.obrolio
PROPS
