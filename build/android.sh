#!/usr/bin/env bash
# Copies the app's sources into $T/src-main, less those in build/excluded.txt; puts the AndroidX/Lottie AARs on the class path and builds the resource table with Debian's aapt 1
# (see ANDROID-BUILD notes in the README): unpack each AAR, its classes.jar into target/classes
# (test AARs into target/test-classes), patch the AARs' resources for aapt 1, then run aapt once for
# the app's resources and every library's, which also writes each library's R class.
set -euo pipefail
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/src-main"
cp -r src/main/java "$T/src-main"
grep -v '^#' build/excluded.txt | while read -r f; do [ -n "$f" ] && rm -f "$T/src-main/$f"; done
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=() pkgs=()
for dir in aar aar-test; do
  out="$T/classes"; [ "$dir" = aar-test ] && out="$T/test-classes"
  for a in "$T/$dir"/*.aar; do
    x="$T/aar-x/$(basename "$a" .aar)"
    mkdir -p "$x" && unzip -qo "$a" -d "$x"
    [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$out"
    [ "$dir" = aar-test ] && continue
    if [ -d "$x/res" ]; then
      find "$x/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res+=(-S "$x/res")
    fi
    if [ -s "$x/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done
mkdir -p "$T/assets"; [ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
node build/quran.mjs "$T"   # surahs.txt + quran.txt from the npm packages quran-json and quran-meta
assets=(-A "$T/assets")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^androidx.fragment$' | paste -sd: -)
aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --auto-add-overlay -I "$FW" "${assets[@]}" -F "$T/resources.ap_" --extra-packages "$extra"
# The app's R and androidx.fragment's R are first-commit sources; aapt's copies are not compiled.
rm -f "$T/generated-sources/r/com/privaria/app/R.java" "$T/generated-sources/r/androidx/fragment/R.java"
