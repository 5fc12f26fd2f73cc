#!/usr/bin/env bash
# Called from the pom (gmavenplus, generate-sources) with the resolved .aar files as arguments.
# Unzips each to target/aar/<name>/ and runs aapt: R.java for the app, for the other packages whose R
# the code imports, and for every AAR package with resources (target/generated-sources/r), and the
# resource apk target/resources.ap_.
set -euo pipefail
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf target/aar target/generated-sources/r; mkdir -p target/aar target/generated-sources/r
res=(-S src/main/res) pkgs=(com.garvelin.cast.util.connectsdkhelper com.connectsdk)
for a in "$@"; do
  d=target/aar/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  if [ -d "$d/res" ]; then
    # aapt (v1) rejects <id name="x"/> in values files, which newer AARs use
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
set -x
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I $FW --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
