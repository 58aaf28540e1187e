# bash aar-prep.sh BASEDIR FRAMEWORK_APK API -- unpack the AARs Maven copied to target/aar-{main,test}; classes into
# target/classes (test AARs: target/test-classes); link all res with aapt v1 -> R.java (app + every lib package) + resources.ap_
set -euo pipefail
BASE=$1; FRAMEWORK=$2; API=${3:-29}; T=$BASE/target; PKG=mx.org.solbevik.denuemv; RES=(); PKGS=()
rm -rf "$T/aar" "$T/generated-sources/r" "$T/generated-test-resources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/generated-test-resources/aapt/com/android/tools"
unpack() {  # $1 folder of .aar files, $2 class output folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar/$(basename "$aar" .aar); mkdir -p "$d"; (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$2" && jar xf "$j"); done
    rm -f "$2/module-info.class"; PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
    # aapt v1 vs AAPT2-era AARs: <id name=x/>; format= on android: attrs in styleables; % dimens
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' -e 's#<attr name="android:\([^"]*\)" format="[^"]*"#<attr name="android:\1"#g' \
      -e 's#<dimen name="\([^"]*\)">\([0-9.]*%p\{0,1\}\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    # drop folders for APIs newer than the framework we link against (values-v31 ...)
    for r in "$d"/res/*-v[0-9]*; do [ -d "$r" ] && [ "${r##*-v}" -gt "$API" ] && rm -rf "$r"; done
    if grep -rqs '<macro ' "$d/res"; then  # AAPT2 <macro> (material >= 1.9): inline @macro/x, drop definitions
      sed -n 's#.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*#\1 \2#p' "$d"/res/values*/*.xml | while read -r n v; do
        v=${v//\\/\\\\}; v=${v//#/\\#}; v=${v//&/\\&}; printf 's#@macro/%s\\b#%s#g\n' "$n" "$v"; done > "$d/macros.sed"
      for pass in 1 2 3; do find "$d/res" -name '*.xml' -exec sed -i -f "$d/macros.sed" {} +; done
      find "$d/res" -path '*/values*/*.xml' -exec sed -i '/<macro name=/d' {} +
    fi
    find "$d/res" -name '*.xml' ! -path '*/values*/*' -exec sed -i 's#"@id/#"@+id/#g' {} +  # forward id references
    RES+=(-S "$d/res")
  done
}
unpack "$T/aar-main" "$T/classes"; unpack "$T/aar-test" "$T/test-classes"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -v "^$PKG\$" | sort -u | paste -sd: -)
echo "aar-prep: $((${#RES[@]} / 2)) AAR res folders, $(echo "$EXTRA" | tr : '\n' | wc -l) library R packages"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$EXTRA" -F "$T/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' "$BASE/src/main/AndroidManifest.xml" \
  "$T/resources.ap_" "$PKG" > "$T/generated-test-resources/aapt/com/android/tools/test_config.properties"
