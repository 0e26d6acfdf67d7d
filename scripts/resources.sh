#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks the AAR libraries, puts their classes on the
# class path (target/classes), links the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_ and the R classes, and tells Robolectric where they are.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
T=${BUILD_DIR:-target}; [[ $T = /* ]] || T=$PWD/$T
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

packages=()
resdirs=()
for aar in target/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt (v1) reads older resource syntax than the libraries use
      find "$dir/res" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
        s/<id name=/<item type="id" name=/g;
        s/<attr(\s+name="android:[^"]*")\s+format="[^"]*"/<attr$1/g;
        s/<attr\s+format="[^"]*"(\s+name="android:[^"]*")/<attr$1/g;
        s/"\@id\//"\@+id\//g if $ARGV =~ m{/layout[^/]*/};
        s{(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)}{ my ($o,$b,$c)=($1,$2,$3); my %s; $b =~ s/(\s*<attr\b[^>]*?\bname="([^"]+)"[^>]*?(?:\/>|>.*?<\/attr>))/$s{$2}++ ? "" : $1/gse; "$o$b$c" }gse;'
    fi
    touch "$dir/.done"
  fi
  # the library's classes go on the class path of the app and its tests
  if [ -f "$dir/classes.jar" ]; then (cd $T/classes && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' 2>/dev/null || true); fi
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && (cd $T/classes && unzip -q -o "$jar" -x 'META-INF/*' 2>/dev/null || true); done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res "${resdirs[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.ap_
# the program keeps its own Manifest class
rm -f $T/generated-sources/r/com/weltadex/dashvpn/Manifest.java
# the build leaves out the tree's copy of androidx/cardview/R.java, and with it this path in every
# source root: the generated one is compiled here
javac -nowarn -d $T/classes $T/generated-sources/r/androidx/cardview/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.weltadex.dashvpn
EOF
