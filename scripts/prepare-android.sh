#!/usr/bin/env bash
# Explode AARs onto the class paths, compile resources with aapt, write Robolectric's test_config.
# Run from the project base dir (exec-maven-plugin, phase generate-sources).
set -euo pipefail
BASE="$(pwd)"
T="$BASE/target"
FRAMEWORK_RES="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
EXP="$T/aar-exploded"
GEN="$T/generated-sources/r"
CFG="$T/generated-test-resources/robolectric/com/android/tools"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$EXP" "$GEN" "$CFG"
mkdir -p "$EXP" "$GEN" "$CFG" "$T/classes" "$T/test-classes"

# explode one AAR: classes.jar + libs/*.jar -> $2 ; prints "<resdir> <package>" if it has resources
explode() {
  local aar="$1" dest="$2" d
  d="$EXP/$(basename "$aar" .aar)"
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  local j
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    # aapt (v1) does not know the aapt2 shorthand <id name="x"/>; rewrite it to <item type="id" name="x"/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id([[:space:]]+name="[^"]*")[[:space:]]*/>#<item type="id"\1/>#g' {} +
    local pkg
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')
    echo "$d/res $pkg"
  fi
}

res_args=()
pkgs=()
shopt -s nullglob
for aar in "$T"/aars/*.aar; do
  out=$(explode "$aar" "$T/classes")
  if [ -n "$out" ]; then
    res_args+=(-S "${out% *}")
    pkgs+=("${out#* }")
  fi
done
# test-only AARs (e.g. androidx.test:monitor pulled by Robolectric): classes only, test class path
for aar in "$T"/test-aars/*.aar; do
  if [ -f "$T/aars/$(basename "$aar")" ]; then continue; fi
  explode "$aar" "$T/test-classes" >/dev/null
done

extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx 'com.telsatro' | sort -u | paste -sd: -)
asset_args=()
if [ -d "$BASE/src/main/assets" ]; then asset_args=(-A "$BASE/src/main/assets"); fi

set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  --extra-packages "$extra" \
  -F "$T/resources.ap_"
set +x

{
  echo "android_merged_manifest=$BASE/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$T/resources.ap_"
  echo "android_custom_package=com.telsatro"
  if [ -d "$BASE/src/main/assets" ]; then echo "android_merged_assets=$BASE/src/main/assets"; fi
} > "$CFG/test_config.properties"
echo "prepare-android: ${#pkgs[@]} AARs with resources; R packages: $extra"
