#!/usr/bin/env bash
# Run by Maven before compiling. Maven puts no AAR on a class path, so the AARs it copied to
# target/aar (the app's) and target/aar-test (the tests') are unzipped here: their classes into
# target/classes or target/test-classes, their res/ into Debian's aapt, which packages them with the
# app's manifest, res/ and assets as target/resources.ap_ for Robolectric and writes the R classes
# of the libraries. The app's own R.java is kept as written: res/values/public.xml keeps its ids.
set -euo pipefail
t=target
rm -rf $t/aar-x $t/gen
mkdir -p $t/classes $t/test-classes/com/android/tools $t/gen
res=() packages=()
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  name=$(basename "$aar" .aar) out=$t/classes
  if [[ $aar == $t/aar-test/* ]]; then [ -e $t/aar/$name.aar ] && continue; out=$t/test-classes; fi
  dir=$t/aar-x/$name
  mkdir -p $dir && unzip -qo "$aar" -d $dir
  for jar in $dir/classes.jar $dir/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d $out; done
  if [ -d $dir/res ] && [ $out = $t/classes ]; then
    # aapt v1 reads neither <id name="x"/> nor android:lStar, which its framework (API 29) lacks.
    find $dir/res -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
    res+=(-S $dir/res)
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1))
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --min-sdk-version 24 --target-sdk-version 34 \
  -J $t/gen --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
rm $t/gen/ru/obtelin/todobichi/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
