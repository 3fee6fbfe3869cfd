#!/usr/bin/env bash
# Turns the AARs that Maven copied into target/android/aar-{main,test} into
#   - classes on the classpath: AAR classes.jar + libs/*.jar unpacked into target/classes
#     (test-only AARs into target/test-classes),
#   - one resource apk (target/android/resources.ap_) built by Debian's aapt (v1) from
#     src/main/res + Capacitor's res + every AAR's res, pinned by src/main/res/values/public.xml,
#   - R.java for Capacitor (com.getcapacitor.android) and every AAR package that has an R.txt,
#     into target/generated-sources/aapt (com.gartelor.app.R stays the checked-in one),
#   - com/android/tools/test_config.properties for Robolectric's binary resources mode.
# Usage: android-resources.sh <project basedir> <capacitor android dir>
set -euo pipefail

BASE=$(cd "$1" && pwd)
CAP=$(cd "$2" && pwd)              # .../node_modules/@capacitor/android/capacitor
T="$BASE/target"
A="$T/android"
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$A/unpacked" "$A/res" "$A/assets" "$T/generated-sources/aapt"
mkdir -p "$A/unpacked" "$A/res" "$A/assets" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"

# Merged assets: Capacitor's native-bridge.js + the app's (the app wins).
cp -r "$CAP/src/main/assets/." "$A/assets/"
cp -r "$BASE/src/main/assets/." "$A/assets/"

# 1. Unpack every AAR; test-only ones are those in aar-test that are not in aar-main.
unpack() { # $1 = aar file, $2 = classes destination
  local name dir
  name=$(basename "$1" .aar)
  dir="$A/unpacked/$name"
  mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
  if [ -d "$dir/libs" ]; then
    for jar in "$dir"/libs/*.jar; do unzip -q -o "$jar" -d "$2"; done
  fi
  return 0
}
for aar in "$A"/aar-main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$A"/aar-test/*.aar; do
  [ -f "$A/aar-main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

# 2. Copy each AAR's res into a directory aapt1 can read:
#    - aapt1 does not know the <id name="x"/> shorthand (activity, lifecycle, savedstate use it):
#      error: Found tag id where item is expected
#    - androidx.core >= 1.6 declares <attr name="android:lStar"/> (API 31) in ColorStateListItem,
#      which API 29's framework-res lacks: error: No resource found that matches the given name: attr 'android:lStar'
#      The line is dropped and R.styleable.ColorStateListItem_android_lStar is added back below.
S=(-S "$BASE/src/main/res" -S "$CAP/src/main/res")
PACKAGES=()
for dir in "$A"/unpacked/*/; do
  name=$(basename "$dir")
  if [ -s "$dir/R.txt" ]; then
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  cp -r "$dir/res" "$A/res/$name"
  find "$A/res/$name" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
  S+=(-S "$A/res/$name")
done
EXTRA=$(printf '%s\n' "${PACKAGES[@]}" | sort -u | paste -sd: -)

# 3. One aapt1 run: resource apk + R.java for Capacitor (as custom package, so no
#    com.gartelor.app.R is written) and for every library package.
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${S[@]}" \
  -A "$A/assets" \
  -I "$FRAMEWORK" \
  -F "$A/resources.ap_" \
  -J "$T/generated-sources/aapt" \
  --custom-package com.getcapacitor.android \
  --extra-packages "$EXTRA" \
  --output-text-symbols "$A"

# 4. androidx.core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar.
#    It now aliases ColorStateListItem_lStar (app:lStar), so android:lStar in a color XML is ignored.
for r in $(grep -l 'int ColorStateListItem_lStar' -r "$T/generated-sources/aapt"); do
  sed -i 's/^\(\s*\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' "$r"
done

# 5. Each resource that the app defines keeps its id in the checked-in com.gartelor.app.R
#    (pinned by public.xml); the build fails when aapt assigned another.
awk '/public static final class/ { t=$5; next }
     /public static int/ { n=$4; v=$6; sub(/;/, "", v); print t, n, v }' \
  "$BASE/src/main/java/com/gartelor/app/R.java" > "$A/R.checked-in.txt"
awk 'NR == FNR { if ($1 == "int") id[$2 " " $3] = $4; next }
     ($1 " " $2) in id && id[$1 " " $2] != $3 { print; bad = 1 }
     END { exit bad }' "$A/R.txt" "$A/R.checked-in.txt" >&2 \
  || { echo "Checked-in R.java ids that differ from aapt's (see $A/R.txt)" >&2; exit 1; }

# 6. Robolectric binary resources mode (read from the test classpath).
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$A/assets
android_resource_apk=$A/resources.ap_
android_custom_package=com.gartelor.app
EOF
echo "android-resources: $(printf '%s\n' "${PACKAGES[@]}" | sort -u | wc -l) R packages, resources.ap_ $(stat -c %s "$A/resources.ap_") bytes"
