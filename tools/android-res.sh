#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that target/aars.txt lists (classes into
# target/classes, resources beside them), links the app's and the AARs' resources with aapt into
# R classes and target/resources.ap_, and points Robolectric at the manifest and that apk.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
rm -rf "$target/aars" "$target/generated-sources/r"
mkdir -p "$target/aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=(-S src/main/res)
packages=()
for aar in $(tr ':' ' ' < "$target/aars.txt"); do
    dir=$target/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
        # Debian's aapt takes no <id name="..."/> shorthand.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.melvovio.intuitapp300000812
EOF
