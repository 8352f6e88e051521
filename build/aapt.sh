#!/usr/bin/env bash
# Unpacks the library AARs (jetifying the three support-library ones), puts their classes in target/classes and
# makes the resource APK and R.java with Debian's aapt. Run by Maven in generate-sources.
set -e
T=target; rm -rf $T/aar $T/generated-sources/r; mkdir -p $T/aar $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
if [ ! -f $T/jetifier.cp ]; then
  mvn -q -f build/jetifier/pom.xml dependency:build-classpath -Dmdep.outputFile=$PWD/$T/jetifier.cp
fi
for a in $T/aars/expandablerecyclerview-*.aar $T/aars/core-0.9.*.aar $T/aars/library-1.4.*.aar; do
  [ -f $a.jetified ] || { java -cp "$(cat $T/jetifier.cp)" build/jetifier/Jetify.java $a $a.tmp.aar && mv $a.tmp.aar $a && touch $a.jetified; }
done
S=""; PK=""
for a in $T/aars/*.aar; do n=$(basename $a .aar); mkdir -p $T/aar/$n; unzip -qo $a -d $T/aar/$n
  [ -f $T/aar/$n/classes.jar ] && unzip -qo $T/aar/$n/classes.jar -d $T/classes -x 'META-INF/*' >/dev/null
  for j in $T/aar/$n/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes -x 'META-INF/*'; done
  [ -d $T/aar/$n/res ] && S="$S -S $T/aar/$n/res"
  p=$(grep -o 'package="[^"]*"' $T/aar/$n/AndroidManifest.xml | cut -d'"' -f2)
  [ "$p" != androidx.cardview ] && [ -d $T/aar/$n/res ] && PK="$PK:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --extra-packages ${PK#:} -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.torvovo.applica
P
