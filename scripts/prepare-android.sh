#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (their classes into target/classes, the test-only ones into
# target/test-classes), runs aapt over the app's and the AARs' resources to make the R classes and
# resources.ap_, and writes Robolectric's test_config.properties.
set -euo pipefail
base=$1; target=$2; framework=$3
aars=$target/aars
mkdir -p "$aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/merged-assets" "$target/generated-sources/r"

read_list() { tr ':' '\n' < "$1" | grep '\.aar$' | sort -u || true; }
read_list "$target/aars-runtime.txt" > "$aars/runtime.lst"
read_list "$target/aars-test.txt" | comm -23 - "$aars/runtime.lst" > "$aars/test.lst"

unpack() { # aar, classes destination
    local dir=$aars/$(basename "$1" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -qqo "$jar" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? -eq 11 ] # 11: nothing to exclude
        fi
    done
    echo "$dir"
}

res_args=(-S "$base/src/main/res")
packages=com.belrito.zsdk
while read -r aar; do
    dir=$(unpack "$aar" "$target/classes")
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/merged-assets/"
    if [ -s "$dir/R.txt" ]; then
        pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        packages=$packages:$pkg
    fi
done < "$aars/runtime.lst"
while read -r aar; do
    unpack "$aar" "$target/test-classes" > /dev/null
done < "$aars/test.lst"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/merged-assets/"

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -A "$target/merged-assets" -I "$framework" --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/merged-assets
PROPS
