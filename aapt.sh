#!/bin/bash
# Run by Maven (pom.xml) before compiling: unpacks the AARs that Maven copied to target/aar, puts
# their classes into target/classes, and builds R and target/resources.apk with Debian's aapt from
# the app's res and every AAR's res, so that the androidx R classes get the same ids.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes generated-sources/r
res=() packages=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
# aapt rejects format= on android: attributes, which constraintlayout's values.xml gives.
sed -i -E 's/ format="[^"]*"( name="android:[^"]*")/\1/g' aar/constraintlayout-*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.apk \
    -I /usr/share/android-framework-res/framework-res.apk
