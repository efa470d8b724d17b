#!/usr/bin/env bash
# Maven runs this in generate-sources: it puts the AARs' classes on the class path, links the app's and
# the AARs' resources with Debian's aapt into the resource APK that Robolectric loads, and compiles R.
set -e
cd target
rm -rf aar-x gen && mkdir -p aar-x gen classes/com/android/tools assets
res=() packages=()
for aar in aar/*.aar; do
    dir=aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d classes
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
# the few lines of the AARs' values that aapt v1 rejects
sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#' aar-x/*/res/values/values.xml
sed -i '/<attr .*name="android:/s# format="[^"]*"##' aar-x/constraintlayout-*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J gen -F resources.apk
javac -nowarn -d classes $(find gen -name R.java)
cat > classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/resources.apk
android_merged_manifest=$(cd ../src/main && pwd)/AndroidManifest.xml
android_merged_assets=$PWD/assets
android_custom_package=com.milevel.betxmomo_ci2
PROPS
