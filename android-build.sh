#!/bin/sh
# Run by Maven (generate-sources) with the project's AAR files as arguments:
# puts each AAR's classes in target/classes, then has aapt make R (for this app and for every
# library) and the resource apk that Robolectric reads (target/resources.ap_).
set -e
out=target/aars
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/generated-sources/r
res="-S src/main/res"
pkgs=""
for aar in "$@"; do
    dir="$out/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -d "$dir/res" ]; then
        # Debian's aapt (API 29) reads neither <id name=...> tags nor android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's|</id>|</item>|g' -e '/android:lStar/d' {} +
        res="$res -S $dir/res"
    fi
    # androidx.lifecycle.runtime's R is the project's own (src/main/java).
    [ -n "$pkg" ] && [ "$pkg" != androidx.lifecycle.runtime ] && pkgs="$pkgs:$pkg"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package com.platform.epoch --extra-packages "${pkgs#:}" \
    -J target/generated-sources/r -F target/resources.ap_
