#!/usr/bin/env bash
# Makes R (the app's and each AAR's) and the resource package with Debian's aapt, and the
# test_config.properties that Robolectric reads to find them.
set -e
main=$1; aars=$2; target=$3
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/test-classes/com/android/tools"
res=(-S "$main/res"); pkgs=()
for dir in "$aars"/*/; do
    case "$dir" in *support-compat*) continue;; esac
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
assets=(); [ -d "$main/assets" ] && assets=(-A "$main/assets")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F "$target/xunyu.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_resource_apk=$target/xunyu.ap_
android_custom_package=com.jalvozo.xunyu
END
