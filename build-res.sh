#!/usr/bin/env bash
# Prépare l'hôte Android pour Maven : Capacitor depuis npm, les aar de target/aar
# (classes et ressources), R par aapt, et la configuration que lit Robolectric.
set -euo pipefail
[ -d node_modules/@capacitor/android ] || npm ci
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/assets $t/generated-sources/r
mkdir -p $t/aar-x $t/assets $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res)
pkgs=()
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'; fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
        # aapt (API 29) ne lit ni <id name="x"/> ni android:lStar (API 31).
        if [ -f "$d/res/values/values.xml" ]; then
            sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"\/>/d' "$d/res/values/values.xml"
        fi
        res+=(-S "$d/res")
    fi
done
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.elbetec.mobility\n' \
    "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
