#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied,
# puts their classes on the class path (test AARs on the test class path) and links the app's,
# Capacitor's and the AARs' res with Debian's aapt into target/app.ap_, which Robolectric loads.
# It writes the R classes of Capacitor and the AARs; the app keeps its own hand-written R.java.
set -euo pipefail
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar/x" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aar/x" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools" "$t/assets"
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  d=$t/aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  dest=$t/classes
  case $aar in "$t"/aar/test/*) dest=$t/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
  done
  [ "$dest" = "$t/classes" ] || continue
  if [ -d "$d/res" ]; then
    # aapt1 wants <item type="id"> where some AARs write <id>.
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
    res+=(-S "$d/res")
  fi
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done
cp -r "$cap/assets/." src/main/assets/. "$t/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" -A "$t/assets" \
  -I "$t/android-all-14.jar" -J "$t/generated-sources/r" --extra-packages "$pkgs" \
  -F "$t/app.ap_"
# The app's R is the hand-written one.
rm -f "$t/generated-sources/r/br/gov/rs/seberi/grifochat/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=br.gov.rs.seberi.grifochat
PROPS
