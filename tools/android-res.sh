#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, Robolectric's own into
# target/test-classes), makes R for this library and each AAR with aapt, and tells Robolectric the
# resource APK. Run by Maven in generate-sources.
set -euo pipefail
T=target; X=$T/aar-x; G=$T/gen-r
rm -rf "$X" "$G"; mkdir -p "$X" "$G" "$T/classes" "$T/test-classes/com/android/tools"
res=(); pkgs=()
for aar in "$T"/aars/*.aar; do
  d=$X/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  case $aar in */monitor-*|*/espresso-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither <id name="x"/> nor android:lStar (API 31, not in Debian's framework-res).
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/"android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M example/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$G" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
# core's code reads the styleable index of the dropped android:lStar: point it at lStar's.
sed -i 's/\(\s*\)public static final int ColorStateListItem_lStar=\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' "$G/androidx/core/R.java"
javac -nowarn -d "$T/classes" $(find "$G" -name '*.java')
echo "android_resource_apk=$PWD/$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
