#!/usr/bin/env bash
# Maven puts no AAR on a class path: this expands their classes into target/classes and links all
# resources and assets with aapt into the apk that Robolectric loads and the R classes they need.
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
packages=()
mkdir -p target/classes target/generated-sources/aapt
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -q "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt v1 takes no <id> tag among values.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
# The committed com.cylalin.app.R stays the app's R, so aapt writes Capacitor's and the AARs' alone.
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -A src/main/assets -A "$cap/assets" -m -J target/generated-sources/aapt \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F target/resources.ap_
