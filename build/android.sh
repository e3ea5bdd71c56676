#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs, makes R with Debian's aapt, builds the native
# library (main), and makes the resources APK and Robolectric's test config (test).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
PKGS=androidx.core:androidx.work:androidx.startup:androidx.coordinatorlayout:android.support.compat:android.support.coordinatorlayout:android.support.v7.appcompat:com.google.android.gms.common:com.google.android.gms.base

unpack() { # $1 aar dir, $2 exploded dir
    for aar in "$1"/*.aar; do
        d="$2/$(basename "$aar" .aar)"
        [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$aar" -d "$d"; }
    done
}

res_args() {
    for d in "$T"/aar/*/res; do
        case "$d" in *support-compat-28*|*coordinatorlayout-28*) continue ;; esac
        [ -d "$d" ] && printf -- '-S\n%s\n' "$d"
    done
}

if [ "$1" = main ]; then
    unpack "$T/aars" "$T/aar"
    mkdir -p "$T/generated-sources/r" "$T/classes" "$T/native"
    mapfile -t RES < <(res_args)
    aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
        -S src/main/res "${RES[@]}" -I "$FW" --extra-packages "$PKGS"
    # androidx last, so its newer copies of the classes that support-compat also holds win
    for d in $(ls -d "$T"/aar/* | grep -v '/androidx\.') $(ls -d "$T"/aar/androidx.*); do
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*'
        done
    done
    JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
    gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" src/main/c/avsonicboom.c \
        -o "$T/native/libAVsonicboom.so" -lm
else
    unpack "$T/test-aars" "$T/test-aar"
    mkdir -p "$T/test-classes/com/android/tools"
    for j in "$T"/test-aar/*/classes.jar; do unzip -qo "$j" -d "$T/test-classes" -x 'META-INF/*'; done
    mapfile -t RES < <(res_args)
    aapt package -f --auto-add-overlay -F "$T/resources.apk" -M src/test/AndroidManifest.xml \
        -S src/main/res -S src/test/res "${RES[@]}" -I "$FW"
    cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/test/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.lordevia.example
PROPS
fi
