#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, called by pom.xml:
#   main: unpack the runtime AARs, run Debian's aapt over the app's and the AARs' resources
#         (R.java into target/generated-sources/r, the resource APK target/app.ap_), and put the
#         AARs' classes into target/classes;
#   test: put the test-scope AARs' classes (androidx.test) into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target

unpack() { # $1 = aar folder, $2 = classes folder
  mkdir -p "$T/aars" "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aars/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
  done
  return 0
}

if [ "${1:-main}" = test ]; then
  unpack "$T/aar-files/test" "$T/test-classes"
  exit 0
fi

unpack "$T/aar-files/main" "$T/classes"
res=() packages=()
for d in "$T"/aars/*/; do
  [ -d "$d/res" ] || continue
  # Debian's aapt (Android 10) reads neither <id name/> nor the android:lStar attribute (API 31).
  find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
    's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g; s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p "$T/generated-sources/r" "$T/robolectric"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$extra" \
  --rename-manifest-package com.example.app -F "$T/app.ap_"
# The manifest Robolectric reads carries the application id, as the packaged one does.
sed 's/package="com.zentania.app"/package="com.example.app"/' src/main/AndroidManifest.xml > "$T/robolectric/AndroidManifest.xml"
