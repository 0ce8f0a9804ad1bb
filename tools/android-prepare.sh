#!/usr/bin/env bash
# Android "pre-compile" step for a Maven-only build (run by exec-maven-plugin in generate-sources).
#
#   android-prepare.sh <basedir> <build-dir> <main-classpath-file> <test-classpath-file>
#
# Inputs: the two classpath files written by maven-dependency-plugin:build-classpath (compile and
# test scope, ':'-separated, *.aar files included).
# Does:
#   1. unpacks every AAR (classes.jar, libs/*.jar, res/, AndroidManifest.xml)
#   2. compiles app + library resources with Debian's aapt into one resource APK
#      (target/android/resources.ap_) and generates R.java for the app package and for
#      every library package (same ids everywhere, like AGP's non-namespaced R)
#   3. compiles all R.java into target/classes
#   4. writes target/android/classpath.properties (read by properties-maven-plugin):
#        android.main.classpath / android.test.classpath  - full ':'-separated class paths
#        android.test.extra                                 - ','-separated AAR jars for surefire
#   5. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
# Needs: bash, aapt, framework-res.apk (apt-get install aapt android-framework-res), a JDK.
set -euo pipefail

BASEDIR=$(cd "$1" && pwd)
BUILD=$2
MAIN_CP_FILE=$3
TEST_CP_FILE=$4
APP_PACKAGE=${APP_PACKAGE:-app.torroro}
MANIFEST=${ANDROID_MANIFEST:-$BASEDIR/src/main/AndroidManifest.xml}
APP_RES=${ANDROID_RES:-$BASEDIR/src/main/res}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MIN_SDK=${ANDROID_MIN_SDK:-24}
TARGET_SDK=${ANDROID_TARGET_SDK:-34}

WORK=$BUILD/android
CLASSES=$BUILD/classes
TEST_CLASSES=$BUILD/test-classes

die() { echo "android-prepare: $*" >&2; exit 1; }
command -v aapt >/dev/null || die "aapt not found (apt-get install aapt android-framework-res)"
[ -f "$FRAMEWORK_RES" ] || die "$FRAMEWORK_RES not found (apt-get install android-framework-res)"
JAVAC=${JAVA_HOME:+$JAVA_HOME/bin/}javac
command -v "$JAVAC" >/dev/null || JAVAC=javac

rm -rf "$WORK"
mkdir -p "$WORK/aar" "$WORK/r-src" "$CLASSES" "$TEST_CLASSES/com/android/tools"

# ---- 1. unpack AARs ---------------------------------------------------------------------------
declare -A AAR_JARS=()        # aar path -> ':'-separated jars inside it (classes.jar, libs/*.jar)
AARS=()                       # aar paths, in class path order
RES_DIRS=()                   # library res dirs (aapt overlays, in class path order)
LIB_PACKAGES=()               # library packages that get an R class
IFS=: read -r -a TEST_CP <<<"$(cat "$TEST_CP_FILE")"   # test scope = superset of compile scope
for aar in "${TEST_CP[@]}"; do
  [[ $aar == *.aar ]] || continue
  AARS+=("$aar")
  dir=$WORK/aar/$(printf '%03d' ${#AARS[@]})-$(basename "$aar" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  jars=""
  [ -f "$dir/classes.jar" ] && jars=$dir/classes.jar
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && jars=$jars${jars:+:}$j; done
  AAR_JARS[$aar]=$jars
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_DIRS+=("$dir/res")
  fi
  if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && LIB_PACKAGES+=("$pkg")
  fi
done

# ---- 2. resources --------------------------------------------------------------------------
# Library res/ were written for aapt2 and a newer framework; Debian's aapt (v1) with the API-29
# framework-res.apk needs two rewrites:
#   <id name="x"/>               (aapt2 short form)          -> <item type="id" name="x"/>
#   android:lStar (API 31 attr, androidx.core ColorStateListItem) -> dropped
if [ ${#RES_DIRS[@]} -gt 0 ]; then
  grep -rlE '<id |android:lStar' "${RES_DIRS[@]}" --include='*.xml' | while read -r f; do
    sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g;
               /<attr name="android:lStar"\s*\/>/d; s/\s+android:lStar="[^"]*"//g' "$f"
  done
fi

S_ARGS=(-S "$APP_RES")
for d in "${RES_DIRS[@]}"; do S_ARGS+=(-S "$d"); done
EXTRA=$(printf '%s\n' "${LIB_PACKAGES[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" "${S_ARGS[@]}" \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -J "$WORK/r-src" -F "$WORK/resources.ap_" >"$WORK/aapt.log" 2>&1 \
  || { cat "$WORK/aapt.log" >&2; die "aapt failed"; }

# ---- 3. R classes ------------------------------------------------------------------------------
find "$WORK/r-src" -name R.java >"$WORK/r-sources.txt"
"$JAVAC" -nowarn -encoding UTF-8 --release 17 -d "$CLASSES" @"$WORK/r-sources.txt"

# ---- 4. class paths --------------------------------------------------------------------------
expand() {   # ':'-separated maven class path -> same with every .aar replaced by its jars
  local out="" e
  IFS=: read -r -a parts <<<"$(cat "$1")"
  for e in "${parts[@]}"; do
    if [[ $e == *.aar ]]; then e=${AAR_JARS[$e]:-}; fi
    [ -n "$e" ] && out=$out${out:+:}$e
  done
  echo "$out"
}
MAIN_CP="$CLASSES:$(expand "$MAIN_CP_FILE")"
TEST_CP="$TEST_CLASSES:$CLASSES:$(expand "$TEST_CP_FILE")"
EXTRA_RT=""                   # surefire adds these after Maven's own test class path
for aar in "${AARS[@]}"; do
  [ -n "${AAR_JARS[$aar]}" ] && EXTRA_RT=$EXTRA_RT${EXTRA_RT:+,}${AAR_JARS[$aar]//:/,}
done
{
  echo "android.main.classpath=$MAIN_CP"
  echo "android.test.classpath=$TEST_CP"
  echo "android.test.extra=$EXTRA_RT"
} >"$WORK/classpath.properties"

# ---- 5. Robolectric: where the app's manifest and compiled resources are --------------------------
cat >"$TEST_CLASSES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$WORK/resources.ap_
android_custom_package=$APP_PACKAGE
EOF

echo "android-prepare: ${#AARS[@]} AARs, ${#RES_DIRS[@]} with resources, R for $APP_PACKAGE + $(printf '%s\n' "${LIB_PACKAGES[@]}" | sort -u | wc -l) library packages"
