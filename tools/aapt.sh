#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (cwd = project basedir).
#   $1 = framework-res.apk to link against, $2 = classpath holding jetifier-processor
# In:  target/aar/main/*.aar, target/aar/test/*.aar   (maven-dependency-plugin copy-dependencies)
# Out: AAR classes unzipped into target/classes (test-scope AARs: target/test-classes),
#      R.java for the app and every library package in target/generated-sources/r,
#      binary resource apk target/resources.ap_ (Robolectric reads it via test_config.properties).
set -euo pipefail
FW=${1:-/usr/share/android-framework-res/framework-res.apk}
JCP=${2:-}
T=target
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# nothing changed since the last run -> keep outputs (and javac's incremental state)
if [ -f "$T/resources.ap_" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml stubs/carbon/res \
     "$T"/aar tools -newer "$T/resources.ap_" -print -quit)" ]; then exit 0; fi

unpack() { rm -rf "${1%.aar}"; unzip -qo "$1" -d "${1%.aar}"; }
classes() { # $1 = unpacked aar dir, $2 = classes dir
  mkdir -p "$2"
  for j in "$1"/classes.jar "$1"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  rm -f "$2/META-INF/MANIFEST.MF"
}

# 1) unpack; jetify AARs whose classes still use the old support library (android/support refs, no androidx refs)
old=()
for a in "$T"/aar/main/*.aar; do
  unpack "$a"
  [ -f "${a%.aar}/classes.jar" ] || continue
  refs=$(unzip -p "${a%.aar}/classes.jar" | { grep -aoE 'android/support/|androidx/' || true; } | sort -u | paste -sd' ')
  [ "$refs" = "android/support/" ] && old+=("$a")
done
if [ ${#old[@]} -gt 0 ]; then
  java -cp "$JCP" tools/Jetify.java "${old[@]}"
  for a in "${old[@]}"; do unpack "$a"; done
fi

# 2) classes onto the compile / test classpath
for a in "$T"/aar/test/*.aar; do
  [ -f "$a" ] || continue
  unpack "$a"; classes "${a%.aar}" "$T/test-classes"
done
res=(-S src/main/res -S stubs/carbon/res)
pkgs=(carbon)   # the Carbon stand-in in stubs/
for a in "$T"/aar/main/*.aar; do
  d=${a%.aar}
  classes "$d" "$T/classes"
  if [ -d "$d/res" ]; then
    # aapt2-era values aapt1 rejects: <id name=".."/>, and format= on android: attrs in declare-styleable
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    # aapt1 does not resolve forward @id/ references (aapt2 does): make them @+id/
    find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] || continue   # no resources visible to the library -> its code uses no R class
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && pkgs+=("$p")
done

# 3) link: one resources apk + R.java of the app package
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -I "$FW" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

# 4) R for each library package: empty subclasses of the app's R classes (getstatic resolves fields
#    through the superclass), instead of aapt --extra-packages' full 2 MB copy per package
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n1)
appr="$T/generated-sources/r/${app//.//}/R.java"
sed -i 's/public static final class /public static class /' "$appr"
types=$(sed -n 's/^ *public static class \([a-z_]*\) .*/\1/p' "$appr")
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$p" = "$app" ] && continue
  mkdir -p "$T/generated-sources/r/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for t in $types; do echo "  public static final class $t extends $app.R.$t {}"; done
    echo "}"; } > "$T/generated-sources/r/${p//.//}/R.java"
done
