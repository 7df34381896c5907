#!/usr/bin/env bash
# Turns the Android libraries (AARs) into something javac, kotlinc and Robolectric can read:
# their classes.jar go into target/classes (test-only ones into target/test-classes), and Debian's
# aapt compiles the app's and the libraries' resources into R.java and a resources apk.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aarres"

unpack() { # aar, destination
  local stamp="$T/aarres/$(basename "$1").$(basename "$2").done"
  [ -f "$stamp" ] && return 0
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" classes.jar -d "$tmp" 2>/dev/null || true
  [ -f "$tmp/classes.jar" ] && { unzip -q -o "$tmp/classes.jar" -x "META-INF/MANIFEST.MF" -d "$2" || [ $? -eq 11 ]; }
  rm -rf "$tmp"; touch "$stamp"
}

packages=()
res_args=()
for aar in "$T"/aars/*.aar; do
  unpack "$aar" "$T/classes"
  name=$(basename "$aar" .aar)
  dir="$T/aarres/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"/d' {} +
    fi
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
for aar in "$T"/test-aars/*.aar; do
  [ -f "$T/aars/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.apk" \
  --extra-packages "$extra" 2>&1 | grep -v 'nothing matches overlay file' || true
[ -f "$T/resources.apk" ]

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$T/resources.apk")
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.fentafen
PROPS
