#!/bin/sh
# Run by pom.xml (generate-sources) after maven-dependency-plugin copied the AARs to
# target/dependency/<scope>/. Unpacks them, puts each classes.jar on the class path (compile
# scope -> target/classes, test scope -> target/test-classes), runs aapt over the app's and the
# libraries' res (R.java -> target/generated-sources/r, resource apk -> target/resources.ap_) and
# points Robolectric at manifest + apk via com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $FW ]; then
  echo "aar.sh: needs aapt, unzip and $FW: apt-get install -y aapt android-framework-res unzip" >&2; exit 1
fi
T=$PWD/target P=
set --
for a in "$T"/dependency/*/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  case $a in */test/*) c=$T/test-classes ;; *) c=$T/classes ;; esac
  unzip -qo "$d/classes.jar" -d "$c"
  [ -d "$d/res" ] && set -- "$@" -S "$d/res"
  # an R class for each library whose code uses its own R (package from the AAR's manifest)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  unzip -p "$d/classes.jar" | grep -qaF "$(echo $p | tr . /)/R\$" && P=$P${P:+:}$p
done
[ -d src/main/assets ] && set -- "$@" -A src/main/assets
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -S src/main/res "$@" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" ${P:+--extra-packages $P}
echo "aar.sh: R also generated for $P"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
END
