#!/bin/bash
# Called by the pom: resources.sh CAPACITOR_SRC_MAIN AAR... Puts the AARs' classes in target/classes, builds the
# resource apk and the libraries' R classes with aapt, and makes the tracker stand-in's certificate.
set -e
cap=$1; shift
rm -rf target/aar target/generated-sources/r; mkdir -p target/aar target/classes target/generated-sources/r
res=(-S "$cap/res"); packages=""
for aar in "$@"; do
  d=target/aar/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d target/classes -x 'META-INF/*'; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
# aapt 1 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
find target/aar -path '*/res/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
aapt p -f -m -J target/generated-sources/r --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets -A "$cap/assets" \
  -F target/app.apk --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
[ -f target/tracker.p12 ] || keytool -genkeypair -alias tracker -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=tracker.example -ext SAN=dns:tracker.example -storetype PKCS12 -keystore target/tracker.p12 -storepass changeit
