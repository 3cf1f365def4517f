#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies
# has copied every AAR into target/aars/<scope>/. Unpacks the AARs, puts their classes on
# the classpath (target/classes, or target/test-classes for test-scoped AARs), runs Debian
# aapt over app + library resources (R.java for every package + resource APK) and writes
# Robolectric's com/android/tools/test_config.properties.
set -euo pipefail; shopt -s inherit_errexit
cd "$(dirname "$0")/.."
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
APP_PKG=$(pkg src/main/AndroidManifest.xml)
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f "$FW" ] ||
  { echo "missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }

unpack() { # $1 = aar, $2 = classes output dir
  local d=$T/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  rm -rf "$d"/res/*-v3[0-9]   # qualified for API 30+: framework-res.apk (API 29) lacks what they use
  echo "$d"
}

rm -rf "$T/aar"; mkdir -p "$T/aar" "$T/classes" "$T/test-classes"
S=(-S src/main/res); A=()
# the project's own packages that the code imports R from
PKGS=(com.android.launcher3 com.syvano.core com.syvano.consentmodule com.syvano.utils com.syvano.purchases
  com.syvano.common.ads com.valsalor.analyticsmodule)
[ -d src/main/assets ] && A+=(-A src/main/assets)
for aar in "$T"/aars/{compile,runtime,provided}/*.aar; do
  [ -f "$aar" ] || continue
  d=$(unpack "$aar" "$T/classes")
  [ -d "$d/res" ] && S+=(-S "$d/res")
  [ -d "$d/assets" ] && A+=(-A "$d/assets")
  # Library code references <its package>.R; generate one for every AAR with a non-empty R.txt.
  # The first commit's own R files (androidx/cardview, androidx/lifecycle/*, ...) stay: no second copy.
  p=$(pkg "$d/AndroidManifest.xml")
  [ -s "$d/R.txt" ] && [ ! -f "src/main/java/${p//.//}/R.java" ] && PKGS+=("$p")
done
for aar in "$T"/aars/test/*.aar; do
  [ -f "$aar" ] && unpack "$aar" "$T/test-classes" >/dev/null
done

perl tools/res-filter.pl "$FW" "$T"/aar/*/res   # aapt2-only syntax -> aapt1

rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FW" "${S[@]}" ${A[@]+"${A[@]}"} \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -J "$T/generated-sources/r" -F "$T/app-resources.apk"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app-resources.apk
android_custom_package=$APP_PKG
PROPS
