#!/usr/bin/env bash
# Unpacks the aars that Maven copied into target/aar (their classes.jar and libs/*.jar into the
# class folders) and makes R and the resource package target/ringtone.ap_ with Debian's aapt.
set -e
cd "$(dirname "$0")/target"
res=() pkgs=()
for scope in compile test; do
  out=classes; [ $scope = test ] && out=test-classes
  mkdir -p $out
  for aar in aar/$scope/*.aar; do
    [ -f "$aar" ] || continue
    dir=aar/x/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $out -x 'META-INF/*'
    done
    if [ $scope = compile ] && [ -d "$dir/res" ]; then
      res+=(-S "$dir/res")
      pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
  done
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F ringtone.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
