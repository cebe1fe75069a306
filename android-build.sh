#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the AARs that Maven listed (classes onto the
# class paths, res/ to aapt), generates R with Debian's aapt and packages the resources for Robolectric.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
work=$target/aar
rm -rf "$work"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

main=$(tr ':' '\n' < "$target/aars-main.txt")
res=()
pkgs=()
n=0
for aar in $(tr ':' '\n' < "$target/aars-test.txt"); do
    n=$((n + 1))
    dir=$work/$n
    unzip -qo "$aar" -d "$dir"
    out=$target/test-classes
    if grep -qxF "$aar" <<< "$main"; then
        out=$target/classes
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.galranor.sclima
PROPS
