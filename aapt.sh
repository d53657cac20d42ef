set -e
T=$1; cd "$(dirname "$0")"
rm -rf $T/aar-res $T/generated-sources/r; mkdir -p $T/aar-res $T/generated-sources/r $T/classes
RES=""; PK=""
for a in $T/aar/*.aar; do
  n=$(basename $a .aar); d=$T/aar/$n; rm -rf $d; mkdir -p $d; (cd $d && unzip -qo $a)
  (cd $T/classes && unzip -qo $d/classes.jar -x 'META-INF/*')
  if [ -d $d/res ]; then
    cp -r $d/res $T/aar-res/$n
    grep -rl '<id name' $T/aar-res/$n | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    RES="$RES -S $T/aar-res/$n"
    PK="$PK:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $RES \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ --extra-packages "biz.lanverel.openimagegallery$PK"
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/src/main/assets
android_custom_package=biz.lanverel.freepics2
P
