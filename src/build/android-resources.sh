#!/bin/sh
# Puts the AARs that Maven copied into target/aar on the class path and makes their resources
# usable: Maven can't do either. Each AAR is unzipped into a folder of its own and its jars into
# target/classes; Debian's aapt then writes R for the app and every library, and the resource table
# that Robolectric reads, found through com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")/../.."
package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
t=target
rm -rf $t/aar-unpacked $t/generated-sources/r
mkdir -p $t/aar-unpacked $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=""
packages=""
for aar in $t/aar/*.aar; do
  dir=$t/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then
    # This aapt reads ids only in the form <item type="id" name="…"/>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id /<item type="id" /g' -e 's#</id>#</item>#g' {} +
    res="$res -S $dir/res"
  fi
  packages="$packages $(package_of "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(echo $packages | tr ' ' '\n' | sort -u | paste -sd: -)"
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=$(package_of src/main/AndroidManifest.xml)
END
