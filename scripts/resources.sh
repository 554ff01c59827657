#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes into
# target/classes, their res/ for aapt), compiles the app's resources with them into R classes and
# target/resources.ap_ for Robolectric, and makes the stand-in server's TLS keystore.
set -euo pipefail
keystore=$1
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar $t/r-new
mkdir -p $t/aar $t/classes $t/r-new $t/generated-sources/r $t/test-classes/com/android/tools
res_args=(-S src/main/res)
packages=()
for aar in $t/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes
  done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -f "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -aF "${package//.//}/R\$" >/dev/null; then
    packages+=("$package")
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  # What aapt v1 can't read in these AARs, rewritten on the unpacked copy.
  find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
    -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
  ids=$(grep -rhoE '@id/[A-Za-z0-9_]+' "$dir/res" | sort -u | sed -E 's#@id/(.*)#<item type="id" name="\1"/>#' || true)
  if [ -n "$ids" ]; then
    mkdir -p "$dir/res/values"
    printf '<resources>\n%s\n</resources>\n' "$ids" > "$dir/res/values/aapt_ids.xml"
  fi
  res_args+=(-S "$dir/res")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors --max-res-version 30 \
  -M src/main/AndroidManifest.xml -I $framework "${res_args[@]}" \
  -J $t/r-new --extra-packages "$extra" -F $t/resources.ap_
# Unchanged R classes keep their dates, so the compiler need not build them again.
if ! diff -rq $t/r-new $t/generated-sources/r >/dev/null; then
  rm -rf $t/generated-sources/r && mv $t/r-new $t/generated-sources/r
fi
rm -rf $t/aars
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.torrotia
PROPS
if [ ! -f "$keystore" ]; then
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -dname CN=stubs -validity 3650 \
    -ext SAN=dns:app-data.example,dns:api.satpass.example,dns:api.satellite-tracker.example,dns:get.geojs.io \
    -storetype PKCS12 -keystore "$keystore" -storepass stubpass -keypass stubpass
fi
