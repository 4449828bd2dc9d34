#!/usr/bin/env bash
# Android build step that Maven lacks: from the AARs in target/aar and src/main/res, Debian's aapt makes the
# resource table target/app.ap_ (read by Robolectric) and the androidx R classes (target/generated-sources/r);
# the AARs' classes go to target/classes, where javac and the tests find them.
set -euo pipefail
cd "$(dirname "$0")/.."
gen=target/generated-sources/r
rm -rf "$gen" target/aar/*/
mkdir -p "$gen" target/classes
res=()
packages=()
for aar in target/aar/*.aar
do
    dir=${aar%.aar}
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")" classes.jar res R.txt AndroidManifest.xml)
    [ -f "$dir/classes.jar" ] && (cd target/classes && jar xf "../../$dir/classes.jar")
    [ -d "$dir/res" ] || continue
    # Debian's aapt refuses <id name="…"/>
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/app.ap_
# the app's own R is src/main/java's
rm -rf "$gen/bet"
