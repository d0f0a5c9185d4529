#!/bin/bash
# Unpacks the AndroidX .aar files that Maven copied to target/aar, puts their classes into
# target/classes, and has aapt write the R sources (target/r) and the resource apk that
# Robolectric loads (target/res.apk).
set -e
cd target
mkdir -p classes r
res=() packages=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'
    if [ -d "$dir/res" ]; then
        # aapt 1 rejects the <id name=".."/> shorthand
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J r -F res.apk
