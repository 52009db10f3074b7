#!/bin/sh
# Unpacks each AAR into a folder of its own and its classes into the class output, then makes
# R.java for the app and for every library package, and the resource apk that Robolectric
# loads, with Debian's aapt: aapt.sh <aar folder> <classes dir> <R source dir> <apk>
set -e
aars="$1"; classes="$2"; gen="$3"; apk="$4"
res=""; packages=""
mkdir -p "$classes" "$gen"
for aar in "$aars"/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages="${packages:+$packages:}$package"
done
rm -rf "$classes/META-INF"
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res $res \
    --auto-add-overlay --extra-packages "$packages" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$apk"
