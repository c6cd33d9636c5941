#!/bin/bash
# Unpacks the AAR dependencies (classes on the class paths) and runs aapt over the app's and their
# resources, writing R for com.lormevio.accounting, com.belnorex.yyad and each library package.
set -e
T=${BUILD_DIR:-target}
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
RES=()
PKGS=(com.belnorex.yyad)
for f in $T/aar-main/*.aar; do
  n=$(basename $f .aar); d=$T/aar/$n
  if [ ! -d $d ]; then mkdir -p $d; unzip -qq -o $f -d $d; fi
  if [ -f $d/classes.jar ] && [ ! -f $d/.done ]; then unzip -qq -o $d/classes.jar -d $T/classes -x 'META-INF/*' >/dev/null 2>&1 || true; touch $d/.done; fi
  [ -d $d/res ] && RES+=(-S $d/res)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); [ -n "$p" ] && [ -d $d/res -o -f $d/R.txt ] && PKGS+=($p)
done
for f in $T/aar-test/*.aar; do
  n=$(basename $f .aar); [ -f $T/aar-main/$n.aar ] && continue; d=$T/aar/$n
  if [ ! -d $d ]; then mkdir -p $d; unzip -qq -o $f -d $d; [ -f $d/classes.jar ] && unzip -qq -o $d/classes.jar -d $T/test-classes -x 'META-INF/*' >/dev/null 2>&1; fi
done
X=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --extra-packages "$X" \
  -F $T/resources.ap_ --no-version-vectors
