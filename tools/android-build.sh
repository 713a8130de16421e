#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so this unpacks the classes of
# the AARs that maven-dependency-plugin copied (target/aar into target/classes, target/aar-test into
# target/test-classes), then links the app's resources with the libraries' through Debian's aapt:
# the R classes go to target/generated-sources/r, the compiled resources to target/resources.ap_,
# and Robolectric finds both through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
X=$T/aar-x
rm -rf "$X" "$T/generated-sources/r"
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res=()
packages=()
unpack() {
  local from=$1 to=$2 a n d
  for a in "$from"/*.aar; do
    [ -f "$a" ] || continue
    [ "$from" != "$T/aar" ] && [ -f "$T/aar/${a##*/}" ] && continue
    n=$(basename "$a" .aar)
    d=$X/$n
    unzip -qo "$a" -d "$d"
    # unzip answers 1 for a jar that is empty, as some are
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && { unzip -qo "$j" -d "$to" || [ $? = 1 ]; }; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt 1 with Android 10's framework-res cannot read three forms that newer libraries use.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
        -e 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
      res+=(-S "$d/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  done
}
unpack "$T/aar" "$T/classes"
unpack "$T/aar-test" "$T/test-classes"

# A library class that reads its own R needs that R class generated beside the app's.
used=$(grep -rhoaE '[a-z0-9_]+(/[a-z0-9_]+)+/R\$' "$T/classes" "$T/test-classes" | sort -u)
extra=()
for p in $(printf '%s\n' "${packages[@]}" | sort -u); do
  [ "$p" != com.norvario.core ] && grep -qxF "${p//.//}/R\$" <<<"$used" && extra+=("$p")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.norvario.core
EOF
