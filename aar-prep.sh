#!/bin/sh
# Makes the AARs in target/aars (copied there by maven-dependency-plugin) usable in a plain JVM build:
#  target/classes      <- every AAR's classes.jar (+ libs/*.jar) unpacked, plus compiled R classes
#  target/aapt/app.ap_ <- app + library resources and binary manifest, compiled by Debian's aapt (aapt1)
#  target/test-classes/com/android/tools/test_config.properties <- tells Robolectric about both
set -eu
T=${1:-$PWD/target}; W=$T/aapt
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
[ -f "$W/.done" ] && [ -z "$(find pom.xml "$0" src/main/AndroidManifest.xml src/main/res "$T/aars" -newer "$W/.done")" ] && exit 0
rm -rf "$W" && mkdir -p "$W/gen" "$T/classes" "$T/test-classes/com/android/tools"
set --; PKGS=
for aar in "$T"/aars/*.aar; do
  d=$W/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d "$T/classes"; done
  [ ! -d "$d/res" ] || set -- "$@" -S "$d/res"
  [ ! -s "$d/R.txt" ] || PKGS=$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
done
# aapt1 lacks aapt2's <id name=".."/> tag; API-29 framework-res lacks android:lStar (API 31), so that
# styleable entry becomes a local attr with the same R field name (ColorStateListItem_android_lStar).
find "$W" -path '*/res/values*' -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "$@" -I "$FW" \
  -F "$W/app.ap_" -J "$W/gen" --extra-packages "${PKGS#:}"
# the app's own R.java is committed in src/main/java; res/values/public.xml keeps aapt's ids equal to it
rm -f "$W/gen/com/jf123689/jifen/R.java"
javac -nowarn -d "$T/classes" $(find "$W/gen" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$W/app.ap_" \
  > "$T/test-classes/com/android/tools/test_config.properties"
touch "$W/.done"
