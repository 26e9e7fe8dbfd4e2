#!/bin/bash
# Unpacks the AARs that Maven copied (target/aars-main, target/aars-test): their classes.jar and libs/*.jar go
# into target/classes (test AARs into target/test-classes); then aapt packages src/main/res with each AAR's res/,
# writes R.java for the app's packages and for every AAR package that has resources, and the resource APK
# (target/resources.ap_) that Robolectric reads.
set -eu
target=$1
framework=$2
mkdir -p "$target/classes" "$target/test-classes" "$target/aars" "$target/generated-sources/r"
unpack() {
    local from=$1 into=$2
    [ -d "$from" ] || return 0
    for aar in "$from"/*.aar; do
        [ -e "$aar" ] || continue
        [ "$from" != "$target/aars-main" ] && [ -e "$target/aars-main/$(basename "$aar")" ] && continue
        local dir="$target/aars/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] || continue
            unzip -q -o "$jar" -d "$into" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
        done
    done
}
unpack "$target/aars-main" "$target/classes"
unpack "$target/aars-test" "$target/test-classes"

res=(-S src/main/res)
packages="net.wellevo.matchup.common:net.wellevo.matchup.common.video:net.wellevo.matchup.translate"
for aar in "$target"/aars-main/*.aar; do
    dir="$target/aars/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
        res+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages="$packages:$pkg"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
    -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_"
