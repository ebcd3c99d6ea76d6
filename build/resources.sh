#!/usr/bin/env bash
# Called by the pom in generate-sources: puts the unpacked AARs' classes on the class path and
# packages the app's manifest and resources, with those of Capacitor and the AARs, through
# Debian's aapt into target/resources.ap_, which Robolectric loads.
set -euo pipefail
target=$1
capacitor=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/assets"
for kind in main test; do
    for aar in "$target"/aar/$kind/*.aar; do
        rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
    done
    out=$target/classes
    [ "$kind" = test ] && out=$target/test-classes
    for jar in "$target"/aar/$kind/*/classes.jar "$target"/aar/$kind/*/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
done

# Library resources in the order of their priority, after the app's own. Debian's aapt reads no
# attribute newer than its framework (API 29), so android:lStar (API 31) is left out, and it
# knows ids only in the long form <item type="id">.
resources=(-S "$base/src/main/res" -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/main/*/; do
    [ -d "$aar/res" ] || continue
    grep -rl 'android:lStar' "$aar/res" | xargs -r sed -i '/android:lStar/d' || true
    grep -rl '<id ' "$aar/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/' || true
    resources+=(-S "$aar/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
done
cp -r "$capacitor/assets/." "$base/src/main/assets/." "$target/assets/"

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" "${resources[@]}" -A "$target/assets" \
    -I "$framework" --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The app keeps its own R (src/main/java/app/zendato/R.java), whose ids public.xml fixes.
rm -f "$target/generated-sources/r/app/zendato/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=app.zendato
PROPERTIES
