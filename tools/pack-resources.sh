#!/usr/bin/env bash
# Packs the app's resources and assets with aapt 1 (Maven runs this in generate-sources). It
# unpacks the AARs that Maven copied into target/aars, puts their classes into target/classes,
# rewrites the values that aapt 1 can't read, and makes the libraries' R classes; the app's own R
# is src's R.java.
set -euo pipefail
target=$1 android_jar=$2
gen=$target/generated-sources/r
rm -rf "$target/aar" "$gen"
mkdir -p "$gen" "$target/classes" "$target/aar"
res=() packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.* package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
# aapt2 forms that aapt 1 refuses: <id>, format on android: attrs, percent dimens, forward
# @id/ references in layouts, and material's <macro> values (inlined where they are used).
MACROS=$(ls "$target"/aar/material-*/res/values/values.xml) \
find "$target/aar" -path '*/res/*' -name '*.xml' -exec perl -0777 -pi -e '
    BEGIN { open my $in, "<", $ENV{MACROS} or die; local $/; %macro = <$in> =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g }
    s/<id name=/<item type="id" name=/g;
    s/<attr format="[^"]*" name="android:/<attr name="android:/g;
    s/(<attr name="android:[^"]*") format="[^"]*"/$1/g;
    s/<dimen name="([^"]*)">([^<]*%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
    s/"\@id\//"\@+id\//g if $ARGV =~ m{/layout[^/]*/};
    s/\@macro\/([\w.]+)/$macro{$1}/g;
    s/^\s*<macro .*\n//mg;
' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$android_jar" \
    -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F "$target/resources.ap_"
rm "$gen/com/zentefen/shufa/R.java"
