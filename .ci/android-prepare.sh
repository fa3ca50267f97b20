#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin
# (copy-dependencies) has put every AAR into target/aars/{main,test}/<groupId>.<artifactId>.aar.
#  1. unzip each AAR into target/aar/{main,test}/<groupId>.<artifactId>/
#  2. classes.jar (+ libs/*.jar) of main AARs -> target/classes
#     classes.jar (+ libs/*.jar) of test AARs -> target/test-classes
#  3. aapt: app res + every AAR res/ -> R.java for the app and each library package,
#     plus a resource apk (target/app-resources.apk) for Robolectric.
set -euo pipefail

BASEDIR=$1
TARGET=$2
FRAMEWORK_RES=$3

GEN=$TARGET/generated-sources/r
APK=$TARGET/app-resources.apk

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

extract() { # $1 = zip file, $2 = destination dir
  mkdir -p "$2"
  if command -v unzip >/dev/null; then
    unzip -q -o "$1" -d "$2"
  else
    (cd "$2" && jar xf "$1")
  fi
}

# 1 + 2
for scope in main test; do
  case $scope in main) out=$TARGET/classes ;; test) out=$TARGET/test-classes ;; esac
  rm -rf "$TARGET/aar/$scope"
  for aar in "$TARGET/aars/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    dir=$TARGET/aar/$scope/$(basename "$aar" .aar)
    extract "$aar" "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && extract "$jar" "$out"
    done
  done
done

# 3. resource dirs: the app's first (aapt: first -S wins), then every AAR that ships res/.
RES_ARGS=(-S "$BASEDIR/src/main/res")
# in binary resource mode Robolectric reads assets from the resource apk
[ -d "$BASEDIR/src/main/assets" ] && RES_ARGS+=(-A "$BASEDIR/src/main/assets")
EXTRA_PKGS=()
for dir in "$TARGET"/aar/main/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  RES_ARGS+=(-S "${dir%/}/res")
  EXTRA_PKGS+=("$pkg")
done
EXTRA=$(IFS=:; echo "${EXTRA_PKGS[*]}")

rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${RES_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$APK"
echo "android-prepare: R for com.mivorio.dev677517.app724106 + $EXTRA; resource apk $APK"
