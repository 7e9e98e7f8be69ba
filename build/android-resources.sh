#!/bin/sh
# Runs in generate-sources (pom.xml): Maven puts no AAR on a class path, so this takes the classes of the AARs that
# maven-dependency-plugin copied to target/aar (main ones into target/classes, test-only ones into
# target/test-classes), then has Debian's aapt make R for this module and for each library package, and the resource
# apk that Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
set -e
cd "$(dirname "$0")/.."
top=$(pwd)
mkdir -p target/classes target/test-classes target/generated-sources/r
res=""
packages=""
for scope in main test; do
  [ -d target/aar/$scope ] || continue
  if [ $scope = main ]; then classes=target/classes; else classes=target/test-classes; fi
  for aar in $(find target/aar/$scope -name '*.aar' | sort); do
    dir=$top/${aar%.aar}
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$top/$aar" classes.jar res AndroidManifest.xml)
    [ -f "$dir/classes.jar" ] && (cd $classes && jar xf "$dir/classes.jar" && rm -rf META-INF)
    [ $scope = main ] || continue
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages${packages:+:}$package"
  done
done
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res $res --extra-packages "$packages" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
