#!/usr/bin/env bash
# Puts the classes of every AAR dependency on the class path, makes R for the app and each AAR with aapt,
# writes the config that tells Robolectric where the manifest, resources and assets are, and builds the
# app's native library for this machine.
set -euo pipefail
t=$(mkdir -p "${1:-target}" && cd "${1:-target}" && pwd)
rm -rf $t/src
mkdir -p $t/classes $t/generated-sources/r
res=(); pkgs=()
for a in $t/aars/*.aar; do rm -rf "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"; done
# aapt 1 knows <item type="id"> but not the short <id> tag of newer AARs
find $t/aars -path "*/res/values*/*.xml" -exec sed -i 's/<id name=/<item type="id" name=/' {} +
# the API 29 framework has no android:lStar (API 31): a local attr of the same R field name stands in for it
find $t/aars -path "*/res/values*/*.xml" -exec sed -i 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' {} +
for d in $t/aars/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.beltaro
P
mkdir -p $t/native
gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o $t/native/libAntiDebugger.so src/main/cpp/AntiDebugger.c
