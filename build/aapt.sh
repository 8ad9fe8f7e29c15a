#!/bin/bash
# Unpacks the AARs (classes into target/classes), links the app's and the libraries' res with Debian's aapt
# into R classes and target/resources.ap_, and writes Robolectric's test_config.properties.
set -euo pipefail
BASE="$1"; OUT="$2"
FILES="$OUT/aar-files"; AARS="$OUT/aars"; GEN="$OUT/generated-sources/r"; APK="$OUT/resources.ap_"
CLASSES="$OUT/classes"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$AARS" "$CLASSES"
for f in "$FILES"/*.aar; do
  n=$(basename "$f" .aar); d="$AARS/$n"
  if [ ! -f "$d/.done" ] || [ "$f" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$f")
    if [ -f "$d/classes.jar" ]; then (cd "$CLASSES" && jar xf "$d/classes.jar" && rm -f META-INF/MANIFEST.MF); fi
    if [ -d "$d/res" ]; then   # aapt1 reads neither <id name=.../> nor a format on an android: attr
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    fi
    touch "$d/.done"
  fi
done
rm -rf "$GEN"; mkdir -p "$GEN"
args=(-S "$BASE/src/main/res"); pkgs=(com.welterex.androidsdk.core)
for d in "$AARS"/*/; do
  d="${d%/}"
  [ -d "$d/res" ] && args+=(-S "$d/res")
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${args[@]}" -J "$GEN" -F "$APK" --extra-packages "$extra"
CFG="$OUT/test-classes/com/android/tools"; mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=$(grep -o 'package="[^"]*"' "$BASE/src/main/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
P
