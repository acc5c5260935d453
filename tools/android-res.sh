#!/usr/bin/env bash
# Android resource + AAR step for a plain-Maven build; exec-maven-plugin runs it in generate-sources.
# Args: <project basedir> <android-all jar>
#  1. unpacks target/aar-files/*.aar (copied there by maven-dependency-plugin) into target/aar/<name>/
#  2. extracts each AAR's classes.jar (+ libs/*.jar) into target/classes -> compile and test class path
#  3. builds target/android-extra.apk: the framework attrs that Debian's framework-res.apk (API 29) lacks,
#     ids read from android-all's android.R$attr (e.g. android:lStar used by androidx.core)
#  4. runs aapt (v1) over app res + every AAR's res -> target/generated-sources/r/**/R.java, target/resources.ap_
#  5. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
BASE=$(cd "$1" && pwd); ANDROID_ALL=$2
T=$BASE/target
APP_PKG=${APP_PKG:-com.melnobex.host}
EXTRA_PKGS=${EXTRA_PKGS:-com.melnobex.sdk:com.melnobex.sdk.ui:com.melnobex.sdk.uikit}
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
APP_ASSETS=$BASE/src/main/assets   # packed into resources.ap_ (e.g. privacy.html for file:///android_asset/)
for c in aapt unzip javap; do command -v $c >/dev/null || { echo "$c missing (apt-get install -y aapt android-framework-res unzip)" >&2; exit 1; }; done
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }
[ -f "$ANDROID_ALL" ] || { echo "android-all jar not found: $ANDROID_ALL" >&2; exit 1; }

# 1+2. AARs
mkdir -p "$T/aar" "$T/classes/META-INF/aar-extracted"
for f in "$T"/aar-files/*.aar; do
  [ -e "$f" ] || continue
  name=$(basename "$f" .aar); d=$T/aar/$name
  if [ ! -f "$d/.done" ] || [ "$f" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    if [ -d "$d/res" ]; then   # aapt v1 does not know aapt2's <id name="x"/> shorthand
      { grep -rlE '<id name=' "$d/res" --include='*.xml' || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    fi
    touch "$d/.done"; rm -f "$T/classes/META-INF/aar-extracted/$name"
  fi
  if [ ! -f "$T/classes/META-INF/aar-extracted/$name" ]; then
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes" -x 'META-INF/*' 2>&1 | { grep -v 'caution: excluded filename not matched' || true; }; fi
    done
    touch "$T/classes/META-INF/aar-extracted/$name"
  fi
done

# 3. framework attrs missing from Debian's framework-res.apk (API 29), as an extra "android" package (id 0x01)
EXTRA_APK=$T/android-extra.apk
if [ ! -f "$EXTRA_APK" ]; then
  w=$T/android-extra; rm -rf "$w"; mkdir -p "$w/res/values"
  aapt dump resources "$FW" | sed -nE 's/.*spec resource 0x[0-9a-f]+ android:attr\/([A-Za-z0-9_]+):.*/\1/p' | sort -u > "$w/have.txt"
  (cd "$w" && unzip -q -o "$ANDROID_ALL" 'android/R$attr.class')
  javap -constants -cp "$w" 'android.R$attr' | sed -nE 's/.*public static final int ([A-Za-z0-9_]+) = ([0-9]+);/\1 \2/p' | sort > "$w/all.txt"
  { echo '<resources>'
    join -v1 "$w/all.txt" "$w/have.txt" | while read -r n v; do
      printf '  <attr name="%s"/>\n  <public type="attr" name="%s" id="0x%08x"/>\n' "$n" "$n" "$v"; done
    echo '</resources>'; } > "$w/res/values/attrs.xml"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$w/AndroidManifest.xml"
  aapt package -f -x -M "$w/AndroidManifest.xml" -S "$w/res" -F "$EXTRA_APK"   # -x: package id 0x01
fi
FRAMEWORK_I=(-I "$FW" -I "$EXTRA_APK")

# 4. aapt -- skipped when nothing changed, so the compiler plugin sees no new R.java
if [ -f "$T/resources.ap_" ] && [ -d "$T/generated-sources/r" ] && \
   [ -z "$(find "$APP_RES" "$APP_ASSETS" "$MANIFEST" "$T/aar-files" "$0" -newer "$T/resources.ap_" -print -quit)" ]; then
  echo "android-res: resources up to date"
else
  S_ARGS=(-S "$APP_RES"); PKGS=$EXTRA_PKGS     # first -S wins: app res override AAR res
  for d in "$T"/aar/*/; do
    d=${d%/}
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S_ARGS+=(-S "$d/res"); fi
    p=$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$p" ]; then PKGS="$PKGS:$p"; fi   # every AAR's code needs its own <package>.R
  done

  # aapt v1 honours <public> type ids, but (a) type 0x01, if used, must be attr ("First type is not attr!")
  # and (b) a type with no <public> entry goes to the lowest free slot, i.e. 0x01 when attr is pinned elsewhere.
  # So refuse non-attr pins at 0x7f01, and pin one entry of every unpinned type to a free slot >= 0x02.
  PINS=$T/res-typepins; rm -rf "$PINS"; mkdir -p "$PINS/values"
  { grep -rhoE '<public [^>]*>' "$APP_RES"/values*/ 2>/dev/null || true; } | while read -r e; do
    t=$(sed -nE 's/.*type="([^"]+)".*/\1/p' <<<"$e"); i=$(sed -nE 's/.*id="0x7f([0-9a-fA-F]{2}).*/\1/p' <<<"$e")
    if [ -n "$t" ] && [ -n "$i" ]; then echo "$t $((16#$i))"; fi
  done | sort -u > "$T/pinned-types.txt"
  if awk '$2==1 && $1!="attr"{bad=1} END{exit !bad}' "$T/pinned-types.txt"; then
    echo "error: public.xml puts a non-attr type at 0x7f01xxxx; aapt v1 requires type 0x01 to be attr" >&2; exit 1
  fi
  echo '<resources>' > "$PINS/values/public.xml"
  if [ -s "$T/pinned-types.txt" ]; then
    # pass 1, without the app's public.xml: learn which types exist, with one real name each
    P1=$T/aapt-pass1; rm -rf "$P1"; mkdir -p "$P1/gen"; cp -r "$APP_RES" "$P1/res"; find "$P1/res" -name 'public*.xml' -delete
    P1_S=("${S_ARGS[@]}"); P1_S[1]="$P1/res"
    aapt package -f -m --auto-add-overlay --no-version-vectors -M "$MANIFEST" "${P1_S[@]}" "${FRAMEWORK_I[@]}" \
      -J "$P1/gen" -F "$P1/pass1.ap_" 2> >(grep -v -E 'ResourceType W ' >&2)
    # real names from the table (R.txt turns style "A.B" into "A_B")
    aapt dump resources "$P1/pass1.ap_" | sed -nE 's/^ +spec resource 0x7f[0-9a-f]+ [^:]+:([a-z-]+)\/([^:]+):.*/\1 \2/p' \
      | sort -u -k1,1 > "$P1/types.txt"
    used=" $(awk '{print $2}' "$T/pinned-types.txt" | tr '\n' ' ')"; slot=2
    while read -r t n; do
      if grep -q "^$t " "$T/pinned-types.txt"; then continue; fi
      while [[ "$used" == *" $slot "* ]]; do slot=$((slot+1)); done
      printf '  <public type="%s" name="%s" id="0x7f%02x0000"/>\n' "$t" "$n" "$slot" >> "$PINS/values/public.xml"
      used="$used$slot "
    done < "$P1/types.txt"
  fi
  echo '</resources>' >> "$PINS/values/public.xml"
  S_ARGS=("${S_ARGS[@]:0:2}" -S "$PINS" "${S_ARGS[@]:2}")

  GEN=$T/generated-sources/r
  rm -rf "$GEN"; mkdir -p "$GEN"
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$MANIFEST" "${S_ARGS[@]}" "${FRAMEWORK_I[@]}" \
    --custom-package "$APP_PKG" --extra-packages "$PKGS" \
    -A "$APP_ASSETS" -J "$GEN" -F "$T/resources.ap_" --output-text-symbols "$T" 2> >(grep -v -E 'ResourceType W ' >&2)
fi

# 5. Robolectric's build-system config (read from the test class path)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
