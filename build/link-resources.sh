#!/bin/sh
# Compiles src/main/res and the res of every AAR with Debian's aapt2 against framework-res.apk (API 29),
# links them into the resource APK that Robolectric loads, writes R.java for the library packages and for
# the project packages that have no R.java of their own, and keeps the ids that the project's R.java files give.
set -e
base="$1"; res="$2"; out="$3"
fw=/usr/share/android-framework-res/framework-res.apk
gen="$out/generated-sources/r"; flat="$out/res-flat"; cfg="$out/test-config/com/android/tools"
# Project packages without an R.java in src/main/java whose code uses R.
project_packages=$(cat "$base/build/r-packages.txt" | tr '\n' ':')
rm -rf "$gen" "$flat"; mkdir -p "$gen" "$flat" "$cfg"
packages="$project_packages"
for dir in "$res"/*/; do
  [ -d "$dir/res" ] || continue
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  packages="$packages$pkg:"
  # API 29 knows neither android:lStar nor resource folders for API 31 and up.
  rm -rf "$dir"/res/*-v31 "$dir"/res/*-v3[2-9] "$dir"/res/*-v31-* "$dir"/res/*-v3[2-9]-*
  grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i 's/ android:lStar="[^"]*"//g; s/<attr name="android:lStar"[^>]*\/>//g'
  aapt2 compile --dir "$dir/res" -o "$flat/$name.zip"
done
aapt2 compile --dir "$base/src/main/res" -o "$flat/project.zip"
# Stable ids from the project's own R.java files.
python3 "$base/build/stable-ids.py" "$base/src/main/java" > "$out/stable-ids.txt"
libs=$(for z in "$flat"/*.zip; do [ "$z" = "$flat/project.zip" ] || printf -- '-R %s ' "$z"; done)
# The manifest's <queries> (API 30) is unknown to aapt2 2.19: its validation only warns.
aapt2 link -I "$fw" --manifest "$base/src/main/AndroidManifest.xml" -o "$out/resources.ap_" \
  --auto-add-overlay --warn-manifest-validation $libs -R "$flat/project.zip" --stable-ids "$out/stable-ids.txt" \
  --java "$gen" --extra-packages "${packages%:}" --no-version-vectors --min-sdk-version 24 --target-sdk-version 35
# The project's own R.java files stay; drop the generated twins.
for r in $(cd "$base/src/main/java" && find . -name R.java); do rm -f "$gen/$r"; done
cat > "$cfg/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.shopify.banking
PROPS
