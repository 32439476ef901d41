#!/usr/bin/env bash
# Puts the classes of every AAR dependency on Maven's class paths and generates R with aapt.
# Run by exec-maven-plugin in the initialize phase, after dependency:build-classpath wrote
# target/aar-main.txt (compile-scope AARs) and target/aar-test.txt (all AARs), ':'-separated.
#   main AARs -> unzipped into target/classes, test-only AARs -> target/test-classes
#   aapt      -> target/generated-sources/r/**/R.java (app + every library package)
#                target/resources.ap_ (resource apk) + Robolectric's test_config.properties
#   BuildConfig  -> target/generated-sources/buildconfig (args: COUNTER true|false, SITE_URL)
set -euo pipefail
trap 'echo "aar-prep.sh: failed at line $LINENO" >&2' ERR
cd "$(dirname "$0")"
T=target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "aar-prep: need Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2; exit 1; }
MAIN=$(tr ':' '\n' < $T/aar-main.txt); ALL=$(tr ':' '\n' < $T/aar-test.txt)
B=$T/generated-sources/buildconfig/app/calroren; mkdir -p $B
cat > $B/BuildConfig.java.new <<JAVA
package app.calroren;

/** The edition, fixed at build time from Maven's properties counter and site.url. */
public final class BuildConfig {
    public static final boolean COUNTER = ${1:-false};
    public static final String SITE_URL = "${2:-}";
}
JAVA
cmp -s $B/BuildConfig.java.new $B/BuildConfig.java && rm $B/BuildConfig.java.new || mv $B/BuildConfig.java.new $B/BuildConfig.java
KEY=$( { echo "$ALL"; find src/main/res src/main/assets src/main/AndroidManifest.xml "$0" -type f -printf '%p %T@\n' 2>/dev/null || true; } | md5sum)
[ -f $T/aar/.stamp ] && [ "$(cat $T/aar/.stamp)" = "$KEY" ] && [ -f $T/resources.ap_ ] && exit 0
rm -rf $T/aar $T/generated-sources/r; mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=(-S src/main/res); PKGS=(); ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
for aar in $ALL; do
  d=$T/aar/$(awk -F/ '{print $(NF-3) "_" $NF}' <<< "$aar")   # e.g. test_core-1.7.0.aar
  unzip -qqo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || [ $? = 11 ]  # 11: a pattern had no match
  # aapt v1 + API 29 framework-res: rewrite aapt2's <id name=".."/> and drop android:lStar (API 31)
  [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
  if grep -qxF "$aar" <<< "$MAIN"; then out=$T/classes; else out=$T/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d $out; done
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# aapt v1 knows no foregroundServiceType newer than API 29: it gets a copy without it (Robolectric reads the original)
mkdir -p $T/aapt; sed 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/aapt/AndroidManifest.xml "${RES[@]}" ${ASSETS[@]+"${ASSETS[@]}"} -I "$FW" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
PROPS
echo "$KEY" > $T/aar/.stamp
