#!/bin/sh
# Builds R and the resource package with aapt from the app's res and every unpacked AAR's res,
# puts the AARs' classes where javac and the tests find them, and tells Robolectric where the
# resources are.
set -e
T=$PWD/target
mkdir -p "$T/classes" "$T/generated-sources/aapt" "$T/test-classes/com/android/tools"
RES=""
PACKAGES=com.belnovex.android
for file in "$T"/aars/*.aar; do
    aar="${file%.aar}"
    mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
    if [ -f "$aar/classes.jar" ]; then (cd "$T/classes" && jar xf "$aar/classes.jar"); fi
    if [ -d "$aar/res" ]; then RES="$RES -S $aar/res"; fi
    if [ -s "$aar/R.txt" ]; then
        PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")"
    fi
done
rm -rf "$T/classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/aapt" -F "$T/resources.ap_" --extra-packages "$PACKAGES"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=kr.co.prileno
PROPS
