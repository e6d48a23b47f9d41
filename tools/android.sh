#!/usr/bin/env bash
# Android build steps that Maven lacks, run before Maven (README): fetches the AARs that pom.xml
# lists into target/aars, unpacks them, joins their classes into
# target/aar-classes.jar, and runs Debian's aapt over the app's and the AARs' resources, which
# writes R.java for the app and each library package and the binary resources apk that
# Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mvn -B -q dependency:copy@copy-aars dependency:copy@compose-plugin
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/generated-sources/r"
res_args=() pkgs=()
for aar in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$aar" .aar)"
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
        if [ -d "$d/res" ]; then
            # Old aapt reads <id name="x"/> only as <item type="id" name="x"/>, and can't link
            # android:lStar (API 31; framework-res is API 29).
            find "$d/res" -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
        fi
    fi
    if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
python3 - "$T" <<'PY'
import glob, sys, zipfile
t = sys.argv[1]
seen = set()
with zipfile.ZipFile(f"{t}/aar-classes.jar", "w", zipfile.ZIP_DEFLATED) as out:
    for jar in sorted(glob.glob(f"{t}/aar/*/classes.jar") + glob.glob(f"{t}/aar/*/libs/*.jar")):
        with zipfile.ZipFile(jar) as z:
            for n in z.namelist():
                if n not in seen and not n.endswith("/"):
                    seen.add(n)
                    out.writestr(n, z.read(n))
PY
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.apk"
