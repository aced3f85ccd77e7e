#!/bin/bash
# Runs in generate-sources, after dependency:copy-dependencies (includeTypes aar) put every AAR, transitive ones too, in
# <build dir>/aar/.
# 1) unzips every AAR's classes.jar (+ libs/*.jar) into <build dir>/classes (on javac's, kotlinc's and surefire's class path);
# 2) aapt: app res + every AAR's res -> R.java for the app, for each package of the app that uses R, and for each AAR
#    package, and <build dir>/app-res.apk.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r $T/classes
RES=(-S src/main/res); PKGS=()
# the app's own packages that use R (the first commit's R$xxx tables, or R.xxx without an import)
PKGS+=($(grep -v '^#' build/r-packages.txt))
for a in $T/aar/*.aar; do
  d=${a%.aar}/; rm -rf "$d"; unzip -qqo "$a" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || [ $? -eq 11 ]
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    # aapt2-only syntax that aapt1 rejects: <id name="x"/>  ->  <item type="id" name="x"/>
    find "$d"res -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    RES+=(-S "$d"res)
  fi
  if [ -f "$d"AndroidManifest.xml ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)"); fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
# Debian's framework-res.apk is API 29; androidx.core >= 1.7 declares android:lStar (API 31). A tiny extra "android"
# package (aapt -x gives it id 0x01) supplies that attr with its real id, so aapt can link; add more attrs here if needed.
mkdir -p $T/fw-extra/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/fw-extra/AndroidManifest.xml
cat > $T/fw-extra/res/values/attrs.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $T/fw-extra/AndroidManifest.xml -S $T/fw-extra/res -F $T/fw-extra/fw-extra.apk
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -A src/main/assets "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I $T/fw-extra/fw-extra.apk \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -J $T/generated-sources/r -F $T/app-res.apk 2> >(grep -v 'entry index(1607) is beyond\|entry count inconsistent' >&2)
