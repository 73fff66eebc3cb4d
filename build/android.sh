#!/bin/sh
# Unpacks the AARs that Maven copied, puts their classes on the class path and builds the resources with aapt.
# $1 = project dir, $2 = target dir.
set -e
P="$1"; T="$2"; FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt" "$T/res-r"
STAMP="$T/android.stamp"
if [ -f "$STAMP" ] && [ -d "$T/classes/androidx" ] && [ -d "$T/generated-sources/aapt" ] && [ -z "$(find "$P/pom.xml" "$P/build" \
    "$P/src/main/AndroidManifest.xml" "$P/src/main/res" "$P/src/main/assets" "$P/stubs/server" -newer "$STAMP" | head -1)" ]; then
  SKIP=1
fi
# The app's assets, with the stand-in server binaries of stubs/server that the server setup uploads.
rm -rf "$T/assets"; mkdir -p "$T/assets"; cp -R "$P/src/main/assets/." "$P/stubs/server/." "$T/assets/"
EXTRA=""; LIBRES=""
[ -n "$SKIP" ] || {
for aar in "$T"/aar/*.aar; do
  n=$(basename "$aar" .aar); d="$T/aar/$n"
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/MANIFEST.MF' -d "$T/classes"
  if [ -d "$d/res" ]; then
    pkg=$(unzip -p "$aar" AndroidManifest.xml | tr '\n' ' ' | sed -n 's/.*package="\([^"]*\)".*/\1/p')
    [ -n "$pkg" ] && EXTRA="$EXTRA:$pkg" && LIBRES="$LIBRES -S $d/res"
    # aapt 1 knows <item type="id">, not the newer <id> tag.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e '/<attr name="android:lStar"/d' -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
  fi
done
for aar in "$T"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  n=$(basename "$aar" .aar); [ -f "$T/aar/$n.aar" ] && continue
  d="$T/aar-test/$n"; rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$aar" classes.jar -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/MANIFEST.MF' -d "$T/test-classes"
done
rm -rf "$T/res-r"/*; mkdir -p "$T/aapt"
# Debian's framework-res is older than API 34: its aapt gets the manifest without the attributes it does not know.
sed -e 's/android:dataExtractionRules="[^"]*"//' -e 's/android:foregroundServiceType="[^"]*"//' \
  "$P/src/main/AndroidManifest.xml" > "$T/aapt/AndroidManifest.xml"
aapt package -f --auto-add-overlay --no-version-vectors -M "$T/aapt/AndroidManifest.xml" -S "$P/src/main/res" $LIBRES \
  -I "$FW" -A "$T/assets" -F "$T/resources.ap_" -J "$T/res-r" --extra-packages "${EXTRA#:}"
# This aapt writes one R.java for all packages: each library package gets a copy; the app keeps its own R.java.
rm -rf "$T/generated-sources/aapt"
for pkg in $(echo "${EXTRA#:}" | tr ':' ' '); do
  dir="$T/generated-sources/aapt/$(echo "$pkg" | tr '.' '/')"; mkdir -p "$dir"
  sed "s/^package .*;/package $pkg;/" "$T/res-r/R.java" > "$dir/R.java"
done
touch "$STAMP"
}
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=com.cyberex.client
PROPS
