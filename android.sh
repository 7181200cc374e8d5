#!/bin/bash
# Run by Maven before compiling: puts the classes of the AARs listed in $1 (joined by ':') in
# target/classes, and compiles the app's, Capacitor's and the AARs' resources with Debian's aapt
# into target/interpay.apk, writing the libraries' R classes (the app's committed R stays).
set -e
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/generated-sources/r && mkdir -p target/aar target/classes target/generated-sources/r
res=()
IFS=: read -ra aars <<< "$1"
for aar in "${aars[@]}"; do
  d=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  if [ -d "$d/res" ]; then
    # aapt1 knows no <id> tag, and API 29's framework has no android:lStar.
    grep -rlE '<id |android:lStar' "$d/res" | xargs -r sed -i -E \
      -e 's#<id ([^>]*[^/])/?>#<item type="id" \1/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' -e 's/android:lStar/android_lStar/g'
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -A src/main/assets -A $cap/assets -F target/interpay.apk -J target/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.biometric:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.activity:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
