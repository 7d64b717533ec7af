#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (one folder a scope): their classes go to
# target/classes, or target/test-aar-classes for test-only ones, and Debian's aapt links src/main/res
# with their resources into target/resources.ap_, the apk that Robolectric loads, and writes the
# libraries' R classes to target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
resources=()
packages=()
for aar in "$target"/aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    unpacked=$target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$unpacked"
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-aar-classes
    [ -f "$unpacked/classes.jar" ] && unzip -qo "$unpacked/classes.jar" -d "$classes"
    if [ "$scope" != test ] && [ -s "$unpacked/R.txt" ]; then
        # aapt 1 reads an id in a values file only in its long form.
        [ -d "$unpacked/res" ] && find "$unpacked/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        [ -d "$unpacked/res" ] && resources+=(-S "$unpacked/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${resources[@]}" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
# The first commit holds these R classes.
rm "$target"/generated-sources/r/com/lanlezo/rpolalert/R.java \
    "$target"/generated-sources/r/androidx/recyclerview/R.java \
    "$target"/generated-sources/r/androidx/lifecycle/runtime/R.java
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.lanlezo.rpolalert
PROPERTIES
