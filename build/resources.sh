#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that dependency:copy-dependencies left in target/aars:
# their classes go to target/classes (compile scope) or target/test-aar-classes (test scope); then aapt
# makes R for the app and every library package, and target/resources.ap_ that Robolectric loads.
set -euo pipefail
export LC_ALL=C
framework=$1
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-aar-classes $t/generated-sources/r
res=(-S src/main/res)
packages=()
for scope in compile test; do
  out=$t/classes
  [ $scope = test ] && out=$t/test-aar-classes
  for aar in $t/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$t/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ $scope = compile ]; then
      [ -d "$dir/res" ] && res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
aapt package -f -m -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" --auto-add-overlay \
  --no-version-vectors --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
