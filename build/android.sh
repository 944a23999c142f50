#!/usr/bin/env bash
# Brings the AARs that Maven copied into target/aars onto the build: their classes (classes.jar and
# libs/*.jar) unzipped into target/aar-classes, then one aapt run over the app's res/ and every AAR's
# res/ that writes R for the app and each library package (target/generated-sources/r) and the
# resource package that Robolectric loads (target/casa.ap_).
set -euo pipefail
target=$1
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
classes=$target/aar-classes
work=$target/aar-res
stamp=$target/aar-classes.stamp
if [ ! -f "$stamp" ] || [ -n "$(find "$target/aars" -newer "$stamp" -name '*.aar')" ]; then
  rm -rf "$classes" "$work"
  mkdir -p "$classes" "$work"
  for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    mkdir -p "$dir"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' R.txt AndroidManifest.xml -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes" ; fi
    done
    rm -rf "$dir"/classes.jar "$dir"/libs
    if [ -d "$dir/res" ]; then
      # aapt v1 reads <id name=".."/> only as <item type="id" name=".."/>, and the framework it
      # links against has no android:lStar.
      find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"/d' {} +
    fi
  done
  touch "$stamp"
fi
packages=()
overlays=()
for dir in "$work"/*/; do
  [ -d "$dir/res" ] && overlays+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
out=$target/generated-sources/r
rm -rf "$out"
mkdir -p "$out"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${overlays[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$framework" -J "$out" -F "$target/casa.ap_"
