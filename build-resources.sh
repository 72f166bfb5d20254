#!/bin/bash
# Build step run by Maven (generate-sources): puts the classes of the unpacked AARs on the
# class path, generates R with Debian's aapt from the app's and the AARs' resources, and
# packs the resources file that Robolectric reads (binary resource mode).
set -e
T=${1:-target}
AAR=$T/aar
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
res_args=()
packages=()
for aar in $AAR/*.aar; do
  dir=${aar%.aar}
  [ -d $dir ] || unzip -qo $aar -d $dir
  [ -f $dir/classes.jar ] && unzip -qo $dir/classes.jar -d $T/classes -x 'META-INF/*' 2>/dev/null || true
  for lib in $dir/libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -d $T/classes -x 'META-INF/*' 2>/dev/null || true; done
  if [ -d $dir/res ] && [ -n "$(ls -A $dir/res)" ]; then
    # androidx.* repeat the support library's resources under new packages: R only
    case $(basename $dir) in androidx.*) ;; *) res_args+=(-S $dir/res) ;; esac
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1))
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I $FRAMEWORK \
  ${extra:+--extra-packages $extra} \
  -J $T/generated-sources/r -F $T/resources.ap_
# the app keeps its own Manifest class with the permission names
rm -f $T/generated-sources/r/com/telrinia/ooredoo/android/eztoken/Manifest.java
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(realpath $T/resources.ap_)
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_merged_assets=$(realpath src/main/assets)
android_custom_package=com.telrinia.ooredoo.android.eztoken
PROPS
