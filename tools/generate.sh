#!/usr/bin/env bash
# Run by Maven before compiling. Puts the AARs' classes on the class path (Maven leaves AARs off
# it), makes R for the app and each library from their resources (aapt), the AIDL interface
# (aidl) and BKProto (protoc), and tells Robolectric where the app's resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
GEN=$T/generated-sources
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$GEN/r" "$GEN/aidl" "$GEN/proto"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$GEN/r" "$GEN/aidl" "$GEN/proto"

res=(-S src/main/res)
packages=()
for aar in "$T"/aars/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*' 2> /dev/null
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$FRAMEWORK" \
    -J "$GEN/r" -F "$T/resources.apk" --extra-packages "$(IFS=:; echo "${packages[*]}")"

aidl -Isrc/main/aidl -o"$GEN/aidl" \
    src/main/aidl/com/telsara/blackey/board/background/IConnectServiceAidlInterface.aidl

protoc -Isrc/main/proto --java_out="$GEN/proto" src/main/proto/BKProto.proto

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.telsara.blackey
PROPS
