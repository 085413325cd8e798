#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks the support-library AARs, compiles the
# resources with Debian's aapt into R classes and an .ap_, and writes Robolectric's test config.
set -e
cd "$(dirname "$0")/.."
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar-exploded"

RES_ARGS=(-S src/main/res)
PACKAGES=()
for scope in compile runtime test; do
    for aar in "$T"/aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir="$T/aar-exploded/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        if [ "$scope" = test ]; then out="$T/test-classes"; else out="$T/classes"; fi
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" || [ $? -eq 11 ]
        if [ "$scope" != test ]; then
            [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
            PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" \
    -I "$FRAMEWORK" \
    -J "$T/generated-sources/r" \
    --extra-packages "$EXTRA" \
    -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.FenraRix
EOF
