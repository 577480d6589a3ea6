#!/bin/sh
# Puts the AARs that Maven resolved (target/aars.txt) on the class path (their classes unzipped into
# target/classes) and makes R and the resource apk (target/app.ap_) with aapt from src/main/res and
# every AAR's res. Each AAR package gets an R whose inner classes extend the app's.
set -e
T=target
APP=com.dalrelio.raindrop
mkdir -p $T/aar $T/classes $T/generated-sources/r
RES="-S src/main/res"
PKGS=""
for a in $(tr ':' ' ' < $T/aars.txt); do
  d=$T/aar/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes -x 'META-INF/*'; done
    if [ -d "$d/res" ]; then
      # aapt 1 reads no newer resource syntax: mend what it rejects
      find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's/"@id\//"@+id\//g' -e 's/android:lStar/android_lStar/g' \
        -e 's/\(<attr name="android:[A-Za-z_]*"\) format="[^"]*"/\1/g' \
        -e 's/<attr format="[^"]*" \(name="android:\)/<attr \1/g' {} +
      grep -rl 'android_lStar' "$d/res" | head -1 | grep -q . && \
        printf '<resources><attr name="android_lStar" format="float"/></resources>\n' > "$d/res/values/lstar_attr.xml"
    fi
  fi
  [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ] && RES="$RES -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$APP" ] && PKGS="$PKGS $p"
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES $ASSETS \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/app.ap_
R=$T/generated-sources/r/$(echo $APP | tr . /)/R.java
sed -i 's/public static final class/public static class/' "$R"
INNER=$(sed -n 's/.*public static class \([a-z_]*\) {.*/\1/p' "$R")
for p in $(echo $PKGS | tr ' ' '\n' | sort -u); do
  f=$T/generated-sources/r/$(echo $p | tr . /)/R.java
  mkdir -p "$(dirname "$f")"
  { echo "package $p;"; echo "public final class R {"
    for i in $INNER; do echo "  public static class $i extends $APP.R.$i {}"; done
    echo "}"; } > "$f"
done
