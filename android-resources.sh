#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied into target/aars (classes into target/classes,
# test AARs into target/test-classes), compiles the app's res with theirs through Debian's aapt into
# R.java and a resource apk, and writes the config through which Robolectric finds them.
set -euo pipefail
base=$1
target=$2
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes" || [ $? -eq 11 ]
    fi
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$target"/test-aars/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/test-aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$target/test-classes" || [ $? -eq 11 ]
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    "${res_args[@]}" --auto-add-overlay --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -A "$base/src/main/assets" -F "$target/resources.ap_"

{
    echo "android_resource_apk=$target/resources.ap_"
    echo "android_merged_manifest=$base/src/main/AndroidManifest.xml"
    echo "android_custom_package=com.mivorio.dev.sholawat.terbaru.dan.tersedih"
    echo "android_merged_assets=$base/src/main/assets"
} > "$target/test-classes/com/android/tools/test_config.properties"
