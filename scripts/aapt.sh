#!/usr/bin/env bash
# Called from the pom (gmavenplus, generate-sources) with the resolved .aar files as arguments.
# Unzips each to target/aar/<name>/ and runs aapt2: R.java for the app, for the other packages whose R
# the code imports, and for every AAR package with resources (target/generated-sources/r), and the
# resource apk target/resources.ap_. aapt2 (not aapt), because res/values/public.xml pins ids of type
# 0x01 (com/renlarix/sdk/mraid/R.java's anims), which aapt keeps for attr.
set -euo pipefail
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt2 >/dev/null && [ -f $FW ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf target/aar target/aapt2 target/generated-sources/r; mkdir -p target/aar target/aapt2 target/generated-sources/r
res=() pkgs=(com.garvelin.cast.util.connectsdkhelper com.connectsdk)
for a in "$@"; do
  d=target/aar/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  if [ -d "$d/res" ]; then
    # aapt (v1) rejects <id name="x"/> in values files, which newer AARs use
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    aapt2 compile --dir "$d/res" -o "target/aapt2/$(basename "$d").zip"
    res+=(-R "target/aapt2/$(basename "$d").zip")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
aapt2 compile --dir src/main/res -o target/aapt2/app.zip
set -x
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
# every resource set is an overlay, the app's last, so the app's resources win
aapt2 link --auto-add-overlay --manifest src/main/AndroidManifest.xml "${res[@]}" -R target/aapt2/app.zip "${assets[@]}" \
  -I $FW --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  --java target/generated-sources/r -o target/resources.ap_
