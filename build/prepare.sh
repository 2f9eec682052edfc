#!/usr/bin/env bash
# Build step run by the pom (generate-sources): Maven resolves the AARs but puts none on a class
# path, so this unpacks them, runs Debian's aapt over the app's and the AARs' resources, and writes
# what Robolectric and the backend stand-in read.
set -euo pipefail
base=$1 out=$2 fwres=$3
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res_args=() packages=()
for aar in "$out"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*'
  done
  # aapt 1 does not know aapt2's short <id name="x"/>
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$fwres" \
  -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$extra" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
PROPS
# Key store of the backend stand-in (stubs/backend), also the test JVM's trust store.
rm -f "$out/stubs.p12"
hosts=$(awk '$1 == "127.0.0.1" { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$base/stubs/hosts")
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext "SAN=${hosts}ip:127.0.0.1" -storetype PKCS12 -keystore "$out/stubs.p12" \
  -storepass changeit -keypass changeit >/dev/null 2>&1
# Conscrypt trusts only certificate entries, so the certificate goes in beside the key.
keytool -exportcert -alias backend -keystore "$out/stubs.p12" -storepass changeit -file "$out/stubs.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias backend-cert -file "$out/stubs.crt" -keystore "$out/stubs.p12" -storepass changeit >/dev/null 2>&1
