#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks the AAR dependencies (classes into
# target/classes, res/ for aapt), runs Debian's aapt to make com.dormerio.R and the libraries' R
# classes plus the resource package Robolectric loads, and makes the server replacement's
# certificate (stubs/server) with keytool. Argument: the key store password.
set -euo pipefail
cd "$(dirname "$0")/.."
pass="$1"
t=target
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
# AARs that Robolectric needs (androidx.test): their classes go to the test classpath.
# (a folder of their own: surefire would take their *Test classes for tests in test-classes).
for aar in $t/test-aars/*.aar; do
    unzip -qo "$aar" classes.jar -d $t/test-aar && unzip -qo $t/test-aar/classes.jar -d $t/test-aar/classes
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    -F $t/app.ap_ --extra-packages "$extra"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.dormerio
PROPS
if [ ! -f $t/stub-trust.p12 ]; then
    names=$(sed -n 's/^127\.0\.0\.1[[:space:]]*//p' stubs/hosts | tr -s ' \t' '\n' | grep . | sed 's/^/dns:/' | paste -sd, -)
    rm -f $t/stub-server.p12 $t/stub.cer
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub.example \
        -ext "SAN=$names" -storetype PKCS12 -keystore $t/stub-server.p12 -storepass "$pass" -keypass "$pass" >/dev/null
    keytool -exportcert -alias stub -keystore $t/stub-server.p12 -storepass "$pass" -file $t/stub.cer >/dev/null
    keytool -importcert -noprompt -alias stub -file $t/stub.cer -storetype PKCS12 \
        -keystore $t/stub-trust.p12 -storepass "$pass" >/dev/null
fi
