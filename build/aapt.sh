#!/usr/bin/env bash
# Build step run by maven-antrun-plugin with the resolved AAR files as arguments: unpacks each AAR,
# puts its classes on the class path, makes R.java and the resource apk with Debian's aapt, writes
# Robolectric's test_config.properties and, once, the replacement servers' key store.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aars" "$t/generated-sources/r"
mkdir -p "$t/aars" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res) pkgs=""
for a in "$@"; do
  d="$t/aars/$(echo "${a#*repository/}" | tr / _)"
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$t/classes" -x 'META-INF/*'
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs="$pkgs$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1):"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.belrorel.uknowvamobileapp
P
[ -f stubs/portal.p12 ] || keytool -genkeypair -alias portal -keyalg RSA -validity 3650 \
  -storetype PKCS12 -keystore stubs/portal.p12 -storepass changeit -dname CN=portal.example \
  -ext SAN=dns:portal.example,dns:api.example,dns:instance-check.example >/dev/null 2>&1
