#!/usr/bin/env bash
# Unpacks the AARs that Maven lists ($1, ':'-separated) into target/aar, puts their classes in target/classes,
# rewrites what aapt v1 rejects in their res/values*, and runs aapt to make R (target/generated-sources/r)
# and the resources apk (target/resources.ap_).
set -euo pipefail
aars=target/aar gen=target/generated-sources/r
rm -rf "$aars" "$gen"; mkdir -p "$aars" "$gen" target/classes
res=(-S src/main/res) pkgs=()
IFS=: read -ra list <<< "$1"
for aar in "${list[@]}"; do
  d=$aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d" && rm -rf "$d/jni"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d target/classes; fi
  done
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
      -e '/<attr[^>]*name="android:/ s#\s+format="[^"]*"##' {} +
    res+=(-S "$d/res")
  fi
  pkg=$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -s "$d/R.txt" ] && [ "$pkg" != androidx.recyclerview ]; then pkgs+=("$pkg"); fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J "$gen" \
  --custom-package com.pelvolio --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/resources.ap_
