#!/bin/bash
# Run by Maven before compiling: unpacks the AARs in target/aar, puts their classes on the class
# path (target/classes), and lets aapt make R for the app and for each AAR package whose code reads
# its own R, and the resource file and test_config.properties that Robolectric reads.
set -e
cd target
packages=
resources=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir
  unzip -q $aar -d $dir
  unzip -qo $dir/classes.jar -d classes
  if [ -s $dir/R.txt ]; then
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
  fi
  if [ -n "$(ls $dir/res 2>/dev/null)" ]; then
    resources="$resources -S $dir/res"
  fi
done
rm -rf generated-sources/r
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $resources \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${packages#:} \
  -m -J generated-sources/r -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_custom_package=com.jaldemex.prison_escape_map
END
