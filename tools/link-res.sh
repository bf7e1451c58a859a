#!/bin/bash
# Unpacks each AAR that Maven copied to <build>/aar-files and puts its classes into <build>/classes
# (the class path of kotlinc, javac and surefire); then links src/main/res with the res of every
# AAR into <build>/resources.ap_ and writes their R classes to <build>/generated-sources/aapt
# (Debian's aapt1; see ../shared/BUILD.md). The app's own R.java is given in src/main/java, so the
# one aapt writes is dropped.
set -e
out=$1
base=$(cd "$(dirname "$0")/.." && pwd)
for f in "$out"/aar-files/*.aar; do
  d=$out/aars/$(basename "$f" .aar)
  [ -d "$d" ] && [ "$d" -nt "$f" ] && continue
  rm -rf "$d"
  mkdir -p "$d"
  (cd "$d" && jar xf "$f")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (mkdir -p "$out/classes" && cd "$out/classes" && jar xf "$j")
  done
done
res=$out/aar-res
gen=$out/generated-sources/aapt
rm -rf "$res" "$gen"
mkdir -p "$res" "$gen"
args=()
pkgs=()
for d in "$out"/aars/*/; do
  n=$(basename "$d")
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$res/$n"
    args+=(-S "$res/$n")
  fi
done
# aapt1 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
# Nor the API 34 foreground-service type specialUse: its copy of the manifest goes without it.
mkdir -p "$out/aapt"
sed 's/android:foregroundServiceType="specialUse"//' "$base/src/main/AndroidManifest.xml" > "$out/aapt/AndroidManifest.xml"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$out/aapt/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" "${assets[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$out/resources.ap_"
rm -f "$gen/tech/melnorel/prime/R.java"
