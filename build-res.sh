#!/usr/bin/env bash
# Runs before Kotlin compiles (pom.xml, generate-sources): puts the classes of each AAR on the class path
# (main AARs into target/classes, test-only ones into target/test-classes), links the libraries' resources
# and the app's into target/resources.ap_ with Debian's aapt2, and compiles the libraries' R classes.
# The app keeps its own hand-written R.java; res/values/public.xml pins the ids it names.
set -eu
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/res" "$T/gen"
mkdir -p "$T/aar-x" "$T/res" "$T/gen" "$T/classes" "$T/test-classes"

overlays=() packages=()
for aar in "$T"/aars/all/*.aar; do
    name=$(basename "$aar" .aar) x="$T/aar-x/$name"
    dest="$T/test-classes"; [ -f "$T/aars/main/$name.aar" ] && dest="$T/classes"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$x" 2>/dev/null || true
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"; done
    [ "$dest" = "$T/classes" ] || continue
    if [ -d "$x/res" ]; then aapt2 compile --dir "$x/res" -o "$T/res/$name.zip"; overlays+=(-R "$T/res/$name.zip"); fi
    [ -s "$x/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
done

# androidx.core declares android:lStar (API 31), which the API-29 framework-res lacks: a tiny "android" package
# with that attribute at its real id lets the link go through.
mkdir -p "$T/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$T/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$T/lstar/res/values/lstar.xml"
aapt2 compile --dir "$T/lstar/res" -o "$T/lstar/res.zip"
aapt2 link -x -o "$T/lstar/lstar.apk" --manifest "$T/lstar/AndroidManifest.xml" "$T/lstar/res.zip"

aapt2 compile --dir src/main/res -o "$T/res/app.zip"
aapt2 link -o "$T/resources.ap_" -I "$FW" -I "$T/lstar/lstar.apk" --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay "${overlays[@]}" -R "$T/res/app.zip" --java "$T/gen" --output-text-symbols "$T/R.txt" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm "$T/gen/com/telledor/chronograph/R.java"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
