#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar/{main,test}, puts their classes in target/classes or target/test-classes, then
# packages the app's and the AARs' resources with Debian's aapt into target/beaconear.ap_ and
# generates the androidx R classes. The app's own R.java is hand-written and its ids are pinned by
# src/main/res/values/public.xml, so aapt's copy of it is dropped.
set -euo pipefail
framework_res=$1
t=target
gen=$t/generated-sources/r
x=$t/aar/unpacked
rm -rf "$x" "$gen"
mkdir -p "$x" "$gen" $t/classes $t/test-classes
res=()
pkgs=()
for kind in main test; do
  out=$t/classes
  [ $kind = test ] && out=$t/test-classes
  for aar in $t/aar/$kind/*.aar; do
    d=$x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d $out -x 'META-INF/*'; fi
    done
    if [ $kind = main ] && [ -d "$d/res" ]; then
      # aapt1 wants <item type="id" .../> where some AARs write the short <id .../> form.
      find "$d/res" -path '*/values*' -name '*.xml' \
        -exec sed -i -E 's|<id name="([^"]*)"/>|<item type="id" name="\1"/>|g' {} +
      res+=(-S "$d/res")
      pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework_res" -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $gen -F $t/beaconear.ap_
rm $gen/com/fennovo/beaconear/R.java
