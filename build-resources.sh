#!/usr/bin/env bash
# Run by the pom in generate-sources: build-resources.sh JAR AAR...
# Unpacks each AAR into target/aars, its classes into target/classes, then has aapt make R (for the
# app and each AAR with resources) and target/app.ap_, the app's resources for Robolectric.
set -eu
jar=$1; shift
mkdir -p target/aars target/classes target/generated-sources/r
res=(-S src/main/res); packages=()
for aar in "$@"; do
  # Named by the last part of the group too: two different AARs are both runtime-1.1.1.aar.
  dir=target/aars/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)
  [ -d "$dir" ] || (mkdir -p "$dir" && cd "$dir" && "$jar" xf "$aar")
  [ -f "$dir/classes.jar" ] && (cd target/classes && "$jar" xf "../../$dir/classes.jar")
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$extra" -J target/generated-sources/r -F target/app.ap_
