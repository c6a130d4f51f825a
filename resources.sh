#!/usr/bin/env bash
# Maven's resource step: unpacks the AARs in target/aars into target/classes and compiles the app's,
# Capacitor's and the AARs' resources and assets with aapt (target/app.apk, target/r, target/assets).
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/r target/assets
mkdir -p target/aar target/classes target/r target/assets
res=(-S src/main/res -S $cap/res)
packages=(com.getcapacitor.android)
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither <id name=.../> nor android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
  fi
done
cp -r $cap/assets/. src/main/assets/. target/assets
aapt package -f -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay -J target/r \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk -A target/assets
# Debian's aapt writes one flat R.java: each package that has resources gets a copy of it, and
# core's classes read the dropped attribute's index under its own name.
sed -i 's/\(.* int ColorStateListItem_\)lStar = \([0-9]*\);/&\n\1android_lStar = \2;/' target/r/R.java
for package in "${packages[@]}"; do
  mkdir -p "target/r/${package//.//}"
  sed "s/^package .*;/package $package;/" target/r/R.java > "target/r/${package//.//}/R.java"
done
rm target/r/R.java
