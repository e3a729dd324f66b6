#!/usr/bin/env bash
# Run by the build (exec-maven-plugin): puts the classes of the AARs in target/aar on the class
# paths, links the app's and the AARs' resources with aapt2 into target/resources.ap_, keeping the
# ids of the hand-written R.java, compiles the AARs' R classes, and hands the apk to Robolectric.
set -euo pipefail
t=target x=target/android
rm -rf $x && mkdir -p $x/res $x/gen $t/classes $t/test-classes/com/android/tools
classes() { unzip -qqo "$1" '*.class' 'META-INF/*.kotlin_module' -d $t/classes 2>/dev/null || [ $? = 11 ]; }
pkgs=()
for a in $t/aar/*; do
  n=$(basename "$a")
  if [[ $a == *.jar ]]; then classes "$a"; continue; fi
  d=$x/${n%.aar}
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || classes "$j"; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # android:lStar is newer than Debian's framework-res.apk
    find "$d/res" -name "*.xml" -exec sed -i /lStar/d {} +
    aapt2 compile --dir "$d/res" -o "$x/res/${n%.aar}.zip"
  fi
done
# The ids R.java gives, as aapt2 stable ids (styles: '_' stands for '.')
awk '/static final class/ { type = $5 }
     /static int/ { sub(";", "", $6); name = $4; if (type == "style") gsub("_", ".", name)
                    printf "dk.mo2.pixelmapper:%s/%s = 0x%x\n", type, name, $6 }' \
  src/main/java/dk/mo2/pixelmapper/R.java > $x/ids.txt
aapt2 compile --dir src/main/res -o $x/app.zip
libs=(); for z in $x/res/*.zip; do libs+=(-R "$z"); done
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --stable-ids $x/ids.txt --auto-add-overlay --java $x/gen --custom-package "${pkgs[0]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]:1}")" -o $t/resources.ap_ "${libs[@]}" -R $x/app.zip
javac -nowarn -d $t/classes $(find $x/gen -name R.java)
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
