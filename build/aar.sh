#!/bin/bash
# Unpacks the AARs that dependency:copy left in target/aar: their classes go to target/classes
# (test-*.aar to target/test-lib, which surefire adds to the tests' class path), their res to
# aapt, which makes R for the app and for each library package that reads its own R, and the
# resource package that Robolectric loads.
set -euo pipefail
t=target
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  out=$t/classes; [[ $aar == */test-* ]] && out=$t/test-lib
  unzip -qo "$d/classes.jar" -d "$out"
done
res=()
for lib in appcompat core cardview material-dialogs materialprogressbar recyclerview-v7; do res+=(-S "$t/aar/$lib/res"); done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages androidx.appcompat:androidx.core:androidx.cardview:com.afollestad.materialdialogs:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:me.zhanghai.android.materialprogressbar
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=ixtavio.myiliadarea
END
