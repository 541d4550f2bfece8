#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AARs in target/aars on the class path,
# makes R and the resource apk with Debian's aapt from src/main/res and the AARs' res,
# and writes the test config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target; work=$t/aar-unpacked; rm -rf "$work" $t/generated-sources/r; mkdir -p "$work" $t/generated-sources/r $t/classes $t/test-classes
res=(-S src/main/res); packages=()
for aar in $t/aars/*/*.aar; do
  name=$(basename "$aar" .aar); dir=$work/$name
  unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  if [[ "$aar" == */test/* ]]; then unzip -qo "$dir/classes.jar" -d $t/test-classes; continue; fi
  unzip -qo "$dir/classes.jar" -d $t/classes
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 does not read aapt 2's <id name="x"/>
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/resources.apk
mkdir -p $t/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/resources.apk" "$PWD/src/main/AndroidManifest.xml" \
  > $t/test-classes/com/android/tools/test_config.properties
