#!/usr/bin/env bash
# Puts the Android libraries' classes on the class path (target/classes) and links the app's and the
# libraries' resources with Debian's aapt: R classes for every package, target/resources.ap_ with the
# assets, and the test_config.properties through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar $T/test-classes/com/android/tools

if [ ! -f $T/aar/.unzipped ]; then
  for lib in $T/android-libs/*; do
    name=$(basename "$lib")
    case "$name" in
      *.jar) unzip -o -q "$lib" -d $T/classes ;;
      *.aar)
        dir=$T/aar/${name%.aar}
        unzip -o -q "$lib" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -o -q "$dir/classes.jar" -d $T/classes
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -o -q "$jar" -d $T/classes; done
        # aapt1 reads neither aapt2's <id name=".."/> nor API-31 android:lStar (framework-res is API 29)
        for values in "$dir"/res/values*/values*.xml; do
          [ -f "$values" ] || continue
          sed -i -E -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
            -e 's#<id name="([^"]+)"\s*>\s*</id>#<item name="\1" type="id"/>#g' \
            -e '/name="android:lStar"/d' "$values"
        done ;;
    esac
  done
  touch $T/aar/.unzipped
fi

res_args=()
packages=()
[ -d src/main/res ] && res_args+=(-S src/main/res)
for dir in $T/aar/*/; do
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A stubs/assets \
  -I $FRAMEWORK -F $T/resources.ap_ -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name '*.java')

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.solrivia.admtest
PROPS
