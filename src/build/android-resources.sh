#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path and
# runs Debian's aapt once: R for the app and every library package, and the binary resources
# (target/resources.ap_) that Robolectric reads through test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")/../.." && pwd)
t="$root/target"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/aar-unpacked"
res_args=() packages=()
for aar in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$t/aar-unpacked/$name"
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  case "$aar" in
    "$t"/aar-test/*) [ -e "$t/aar/$name.aar" ] && continue; out="$t/test-classes" ;;
    *) out="$t/classes" ;;
  esac
  # exit 11: the jar holds nothing outside META-INF
  [ -f "$dir/classes.jar" ] && { unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
  [ "$out" = "$t/classes" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages+=("$pkg")
    # the old support libraries define the same resources as androidx, in formats aapt won't merge:
    # they get an R from androidx's resources
    case "$pkg" in android.support.*) ;; *) res_args+=(-S "$dir/res") ;; esac
  fi
done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" "${assets[@]}" -I "$fw" -F "$t/resources.ap_" \
  ${extra:+--extra-packages "$extra"}
mkdir -p "$t/classes/com/android/tools"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=de.obretra.bikecomputer
PROPS
