#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs' classes onto the class paths and compiles the
# app's resources, Capacitor's and the AARs' with Debian's aapt into the package Robolectric loads.
set -euo pipefail
T=$PWD/target
CAP=$PWD/node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
R_DIR=$T/generated-sources/r
rm -rf "$T/aar" "$T/shim" "$T/assets" "$R_DIR"
mkdir -p "$T/aar" "$T/shim/res/values" "$T/assets" "$R_DIR" "$T/classes" "$T/test-classes/com/android/tools"

# Each AAR's classes.jar (and libs/*.jar) goes into the class output it serves.
unpack() { # aar, class output
    local dir=$T/aar/$(basename "$1" .aar)
    mkdir -p "$dir" && (cd "$dir" && jar xf "$1")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$2" && jar xf "$jar")
    done
    return 0
}

res=() packages=(com.getcapacitor.android)
for aar in "$T"/aars/*.aar; do
    unpack "$aar" "$T/classes"
    dir=$T/aar/$(basename "$aar" .aar)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know aapt2's <id name="x"/>.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
        res+=(-S "$dir/res")
    fi
done
for aar in "$T"/test-aars/*.aar; do
    [ -f "$T/aars/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

# android:lStar (API 31) is unknown to Debian's framework-res: a one-attribute shim package.
cat > "$T/shim/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$T/shim/res/values/values.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$T/shim/AndroidManifest.xml" -S "$T/shim/res" -I "$FRAMEWORK" -F "$T/shim.apk"

cp -r "$CAP/assets/." "$T/assets/"
cp -r src/main/assets/. "$T/assets/"
extra=$(IFS=:; echo "${packages[*]}"):com.rallatec.nativeextras:com.rallatec.capture
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res -S "$CAP/res" "${res[@]}" -A "$T/assets" \
    -I "$FRAMEWORK" -I "$T/shim.apk" --extra-packages "$extra" \
    -J "$R_DIR" -F "$T/resources.ap_" 2>&1 | grep -v -e 'entry count inconsistent' -e 'beyond type entryCount' || true
[ -f "$T/resources.ap_" ]

# The hand-written R classes stay: each id of theirs that aapt gave must match, then aapt's copy goes.
for written in src/main/java/com/rallatec/*/R.java; do
    generated=$R_DIR/${written#src/main/java/}
    type=
    while read -r line; do
        case $line in
            *"static final class "*) type=$(echo "$line" | sed 's/.*class \([a-z]*\).*/\1/') ;;
            *"public static int "*)
                name=$(echo "$line" | sed 's/.*int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1/')
                id=$(echo "$line" | sed 's/.*= \([0-9]*\);/\1/')
                hex=$(awk -v t="$type" -v n="$name" '
                    /static final class/ { c = $5 }
                    c == t && $0 ~ ("int " n "=") { sub(/.*=/, ""); sub(/;.*/, ""); print }' "$generated")
                if [ -n "$hex" ] && [ $((hex)) -ne "$id" ]; then
                    echo "$written: $type.$name is $id, aapt gave $hex" >&2
                    exit 1
                fi ;;
        esac
    done < "$written"
    rm "$generated"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.rallatec.app
PROPS
