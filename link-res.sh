#!/bin/bash
# Unpacks the AARs that Maven copied into target/aar (classes onto the class path) and links the
# app's res with every library's res through Debian's aapt into the resource package that
# Robolectric loads, writing R for the libraries' packages.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/unpacked" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/unpacked" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

RES=(-S src/main/res -S "$CAP/res")
PACKAGES=com.getcapacitor.android
for kind in aar aar-test; do
    classes=$T/classes
    [ "$kind" = aar-test ] && classes=$T/test-classes
    for aar in "$T/$kind"/*.aar; do
        dir=$T/unpacked/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
        done
        if [ -d "$dir/res" ]; then
            # This framework-res predates android:lStar (API 31): drop that attribute, which only
            # tints colour state lists. aapt also predates the <id> tag: write it as an id item.
            grep -rlZ 'android:lStar' "$dir/res" | xargs -0r sed -i -e 's/ android:lStar="[^"]*"//' -e '/<attr name="android:lStar"\/>/d' || true
            sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values/*.xml 2>/dev/null || true
            # Its API 29 attributes lack the platform splash screen's: the splash theme's API 31
            # variant, which only copies the compat attributes onto those, is left out.
            rm -rf "$dir/res/values-v31"
            RES+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            PACKAGES+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
        fi
    done
done

cp -r src/main/assets/. "$CAP/assets/." "$T/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml "${RES[@]}" -A "$T/assets" -I "$FRAMEWORK" \
    --extra-packages "$PACKAGES" -J "$T/generated-sources/r" -F "$T/app.ap_"
# The app's R and androidx.viewpager.R are committed and kept as they are.
rm "$T/generated-sources/r/com/evribex/app/R.java" "$T/generated-sources/r/androidx/viewpager/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.evribex.app
EOF
