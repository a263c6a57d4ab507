#!/bin/sh
# Android resource step for a Maven build. Run after maven-dependency-plugin copied every AAR to <target>/aars/*.aar.
# 1) unpacks each AAR; its classes.jar (+ libs/*.jar) go into <target>/classes (= compile + test class path)
# 2) one aapt run over the app's res/assets + every AAR's res/assets -> R.java with final ids for the
#    app package and every library package, and the binary resource apk that Robolectric loads
# 3) writes com/android/tools/test_config.properties (read by Robolectric) into <target>/test-classes
# Usage: sh aapt.sh <target dir> <app package>      (paths must not contain spaces)
set -eu
T=$1; PKG=$2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=""; ASSETS=""; PKGS=""
if [ -d src/main/assets ]; then ASSETS="-A src/main/assets"; fi
for a in "$T"/aars/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
  if [ -n "$(ls -A "$d/assets" 2>/dev/null)" ]; then ASSETS="$ASSETS -A $d/assets"; fi
  PKGS="$PKGS $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
# the observable scroll views are built against the support library: point them at AndroidX
python3 jetify.py "$T/classes/com/github/ksoichiro"
rm -f "$T/classes/module-info.class"   # would make surefire switch to the module path
aapt package -f -m --auto-add-overlay -I "$FW" -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
  --extra-packages "$(echo $PKGS | tr ' ' '\n' | sort -u | paste -sd: -)" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
P
