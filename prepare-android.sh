#!/usr/bin/env bash
# Build step (Maven runs it at generate-sources): unpacks the AARs that maven-dependency-plugin
# copied, puts their classes on the class path, makes R for the app and every AAR package with
# Debian's aapt, and writes the resources apk with the test config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
packages=()

unpack() { # $1 the AAR, $2 the classes folder it goes to
    local d="$t/aar/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
}

for aar in "$t"/aars/*.aar; do
    unpack "$aar" "$t/classes"
    d="$t/aar/$(basename "$aar" .aar)"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    if [ -d "$d/res" ]; then
        # Debian's aapt (API 29) reads neither <id name="x"/> nor the API 31 attribute android:lStar.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
        res+=(-S "$d/res")
    fi
done
for aar in "$t"/aars-test/*.aar; do unpack "$aar" "$t/test-classes"; done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.apk"

# core's bytecode reads R.styleable.ColorStateListItem_android_lStar: it points at core's own lStar.
sed -i -E 's#(public static (final )?int ColorStateListItem_lStar ?= ?([0-9]+);)#\1 public static final int ColorStateListItem_android_lStar=\3;#' \
    "$t/generated-sources/r/androidx/core/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=mx.lanrilix.training
EOF
