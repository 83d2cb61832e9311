#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (see pom.xml). Maven cannot use AARs by itself, so this:
#  1. unpacks each AAR's classes.jar (and libs/*.jar) into target/classes (test-only AARs into
#     target/test-classes), keeping META-INF/*.kotlin_module for kotlinc;
#  2. compiles the app's and every AAR's res/ with Debian's aapt2 and links them into one
#     resource apk against the API 29 framework-res.apk, writing the R class of every package;
#     the app's ids are pinned to the values of the checked-in com/example/bilitv/R.java;
#  3. writes com/android/tools/test_config.properties, which tells Robolectric where they are.
# Usage: prepare-android.sh <project dir> <build dir>
set -euo pipefail
base=$1
out=$2
aapt2=${AAPT2:-/usr/lib/android-sdk/build-tools/debian/aapt2}
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for tool in "$aapt2" "$framework"; do
  [ -e "$tool" ] || { echo "missing $tool: apt-get install aapt android-framework-res" >&2; exit 1; }
done

work=$out/android
mkdir -p "$work/aar" "$work/res" "$out/classes" "$out/test-classes/com/android/tools"

unpack_classes() { # aar dir, destination
  local jar
  for jar in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' -d "$2"
  done
  return 0
}

packages=()
zips=()
for aar in "$out"/aar-deps/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/aar/$name
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -e "$out/aar-deps/main/$name.aar" ]; then
      unpack_classes "$dir" "$out/classes"
    else
      unpack_classes "$dir" "$out/test-classes"
    fi
    touch "$dir/.unpacked"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # API 31's android:lStar is not in the API 29 framework that links here.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
    zip=$work/res/$name.zip
    [ -f "$zip" ] || "$aapt2" compile --dir "$dir/res" -o "$zip"
    zips+=("$zip")
  fi
done

app_zip=$work/res/app.zip
rm -f "$app_zip"
"$aapt2" compile --dir "$base/src/main/res" -o "$app_zip"

# Pin the app's resource ids to those of the checked-in R.java.
awk '
  /public static final class [a-z]+/ { type = $5 }
  /public static int [A-Za-z_0-9]+ *= *0x/ {
    name = $4; id = $6; sub(/;.*/, "", id)
    if (type == "style") gsub(/_/, ".", name)
    print "com.example.bilitv:" type "/" name " = " id
  }' "$base/src/main/java/com/example/bilitv/R.java" > "$work/stable-ids.txt"

# The manifest linked into the apk that Robolectric reads: the app's, plus the activity that
# ui-test-manifest brings for createComposeRule().
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>|' \
  "$base/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"

gen=$out/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen"
extra=$(printf '%s\n' "${packages[@]}" | grep -vx com.example.bilitv | sort -u | paste -sd: -)
"$aapt2" link -o "$work/resources.apk" -I "$framework" --manifest "$work/AndroidManifest.xml" \
  --java "$gen" --auto-add-overlay --stable-ids "$work/stable-ids.txt" --extra-packages "$extra" \
  -R "$app_zip" $(printf -- '-R %s ' "${zips[@]}")
# The app's own R is the checked-in one.
rm -f "$gen/com/example/bilitv/R.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$work/resources.apk
android_merged_manifest=$work/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.example.bilitv
EOF
