#!/usr/bin/env bash
# Build step that Maven can't do itself: unpacks the AARs (classes onto target/classes), links the app's
# and the libraries' res/ with Debian's aapt v1 into R.java and a resources apk, builds the native
# stand-in of stubs/, and tells Robolectric where the app's resources, manifest and assets are.
set -euo pipefail
base=$1
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools" "$t/native"

resdirs=()
pkgs=()
for f in "$t"/aars/*.aar; do
  n=$(basename "$f" .aar)
  d=$t/aar/$n
  if [ ! -f "$d/.hecho" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes"; fi
    for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$t/classes"; fi; done
    if [ -d "$d/res" ]; then
      # aapt v1 reads only what aapt2 and API 29 understand: folders for API 30 and later go
      find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9])(-.*)?$' -exec rm -rf {} +
      # aapt2's macros: put each one's value where it is used
      cat "$d"/res/values*/*.xml 2>/dev/null | perl -0ne 'while (m{<macro name="([^"]+)">([^<]*)</macro>}g) { print "$1=$2\n" }' > "$d/macros" || true
      if [ -s "$d/macros" ]; then
        grep -rl '@macro/' "$d/res" | MACROS="$d/macros" xargs -r perl -0pi -e 'BEGIN { local $/ = "\n"; open my $f, "<", $ENV{MACROS}; our %m = map { chomp; split /=/, $_, 2 } <$f> }
            for my $i (1..3) { s{\@macro/([\w.]+)}{$m{$1} // "\@macro/$1"}ge }'
      fi
      find "$d/res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e '
        s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
        s{(<attr name="android:[^"]+")\s+format="[^"]*"}{$1}g;
        s{<attr\s+format="[^"]*"\s+(name="android:[^"]+")}{<attr $1}g;
        s{\s*<macro name="[^"]+">[^<]*</macro>}{}g;
        s{<dimen name="([^"]+)">([\d.]+%)</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
        s{<attr name="android:lStar"[^>]*/>}{}g;
        s{<item name="android:lStar">[^<]*</item>}{}g;
        s{\s+android:lStar="[^"]*"}{}g;'
      find "$d/res" -path '*/color*/*.xml' -print0 | xargs -0 -r perl -0pi -e 's{\s+(android|app):lStar="[^"]*"}{}g'
      find "$d/res" -path '*/layout*/*.xml' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
    fi
    touch "$d/.hecho"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    resdirs+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^com.solnolor.doyob$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
  -A "$base/src/main/assets" --extra-packages "$extra" -I "$fw" -J "$t/generated-sources/r" -F "$t/resources.apk"

# androidx.core's colour state lists ask for android:lStar, which API 29's framework lacks
cr=$t/generated-sources/r/androidx/core/R.java
if [ -f "$cr" ] && ! grep -q 'ColorStateListItem_android_lStar' "$cr"; then
  perl -0pi -e 's{(public static final int ColorStateListItem_lStar\s*=\s*(\d+);)}{$1\n        public static final int ColorStateListItem_android_lStar = $2;}' "$cr"
fi

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.solnolor.doyob
EOF

# stand-ins of native libraries that no package serves for this machine (stubs/)
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for c in "$base"/stubs/native/*.c; do
  [ -f "$c" ] || continue
  so=$t/native/lib$(basename "$c" .c).so
  [ "$so" -nt "$c" ] || gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$so" "$c" -lpthread
done
